/*
 * A publish step that writes one XML file per distinct document, running DocumentXML on a pool of
 * five worker threads, and then writes the collected images and icons once all work is done. init
 * must run first: it stores the context and config, creates a fresh ImageUtil and clears the set
 * of seen documents. Each write(Document) queues work only for a global ID not seen before.
 * finished shuts the pool down, waits on each queued task, rethrows the first failure it meets,
 * and then writes images and icons.
 */
package se.pelrabex.mt.publish.custom.engine.steps.write;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.publish.custom.step.ConfigStepDocuments;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.publish.custom.config.ExportStep;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.publish.custom.engine.steps.WriteStep;
import se.pelrabex.mt.tools.file.FileUtil;

@ConfigStepElement(tagName = "documents")
public class DocumentsStep implements ExportStep, WriteStep{

	private ImageUtil imageUtil;
	private DocumentXML docXML;
	private Context context;
	private ConfigStepDocuments config;

	@Override
	public void init(MTStore store, Context context, ConfigStep config, WidgetFactory widgets) throws CustomPublishException {
		this.context = context;
		this.config = (ConfigStepDocuments)config;
		this.imageUtil = new ImageUtil(store);
		visited.clear();
	}

	@Override
	public void write(MTCompleteModel model) {
		// NOP
	}
	
	/**
	 * Created with the step and shut down in finished; a shut-down pool rejects further
	 * submissions.
	 */
	private final ExecutorService executorService = Executors.newFixedThreadPool(5);
	/**
	 * Handles of queued writes, checked and then cleared by finished even when one of them failed.
	 */
	private final Set<Future> futures = new HashSet<>();

	/**
	 * Global IDs already queued in this run, so a document reached more than once is written only
	 * once.
	 */
	private final Set<Document.DocumentID> visited = new HashSet<>();
	
	@Override
	public void write(MTCompleteVertex vertex) {
		// NOP
	}

	@Override
	public void write(Document document) throws Exception {
		if(!visited.contains(document.getGlobalID())) {
			visited.add(document.getGlobalID());
			futures.add(executorService.submit(() -> {
				try {
					writeDocument(document);
				} catch (Throwable ex) {
					// Wrapping lets the checked exceptions leave the lambda; finished sees this
					// wrapper as the cause of an ExecutionException.
					throw new RuntimeException("Failed to write document", ex);
				}
			}));
		}
	}

	@Override
	public void finished() {
		// Shutting down first lets queued tasks run to completion while refusing new ones.
		executorService.shutdown();
		try {
			for (Future future: futures) {
				try {
					future.get();
				} catch (ExecutionException ex) {
					// Throwing leaves the loop, so later futures are not checked and the images
					// and icons are not written.
					throw new RuntimeException(ex.getCause());
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					throw new RuntimeException(ex);
				}
			}
		}finally {
			futures.clear();
		}
		try {
			executorService.awaitTermination(1, TimeUnit.DAYS);
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
		// Runs only after all writes are done, so every image and icon registered during HTML
		// conversion is included; the lock is the same one DocumentXML holds.
		synchronized(imageUtil){
			imageUtil.writeImages(context.getOutputDirectory());
			imageUtil.writeIcons(context.getOutputDirectory());
		}
	}
	
	private void writeDocument(Document document) throws IOException, XMLStreamException {
		// Target "docs", source file name "s1" and id file name "42" give "docs/s1/42.xml" under
		// the output directory.
		String targetName = config.getTarget() + "/%s/%s.xml";
		String path = String.format(targetName, document.getGlobalID().sourceAsFileName(), document.getGlobalID().idAsFileName());
		Writer w = StepHelper.createWriter(new File(context.getOutputDirectory(), path));
		try {
			XMLOutputFactory factory = XMLOutputFactory.newInstance();
			XMLStreamWriter writer = factory.createXMLStreamWriter(w);
			getDocumentXML().emit(writer, document);
			writer.flush();
			writer.close();
		}finally {
			w.close();
		}
		if(config.getInternalDocsTarget() != null && "MANAGED".equals(DocumentBridge.getContentSource(document))) {
			// copy the written document XML to the internal docs target
			File source = new File(context.getOutputDirectory(), path);
			// The internal target is a format pattern filled with the raw id from getId, not
			// idAsFileName; for example, "internal/%s.xml" with id "42" gives "internal/42.xml".
			File target = new File(context.getOutputDirectory(), String.format(config.getInternalDocsTarget(), document.getGlobalID().getId()));
			target.getParentFile().mkdirs();
			FileUtil.copy(source, target);
		}
	}
	
	/**
	 * Built lazily once and shared by all worker threads; the executorService monitor makes sure
	 * concurrent first calls create a single instance.
	 */
	private DocumentXML getDocumentXML(){
		synchronized(executorService){
			if(docXML == null){
				docXML = new DocumentXML(context, config.getTargetRelURL(), imageUtil, context.getLanguages());
				docXML.setCopiedDocsTarget(config.getCopiedDocsTarget());
				docXML.setUsePrefix(config.isShowPrefix());
			}
			return docXML;
		}
	}
		
}
