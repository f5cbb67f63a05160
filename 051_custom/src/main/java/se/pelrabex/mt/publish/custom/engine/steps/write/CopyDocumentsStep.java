/*
 * Copies file-sourced documents that are marked copy-on-publish into the output directory, once
 * for each publish language, on a five-thread pool. The execute method walks the summary cache,
 * submits one open-and-copy task per document and language, then shuts the pool down and waits. A
 * failing task is only logged, so the other copies still run. Public overloads take either a
 * Document or a cache summary and build the same relative target path from the global ID, language
 * and source extension.
 */
package se.pelrabex.mt.publish.custom.engine.steps.write;

import java.io.BufferedInputStream;
import java.io.File;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.publish.custom.step.ConfigStepCopyDocuments;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.publish.custom.Babel;
import se.pelrabex.mt.publish.custom.config.ExportStep;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.publish.custom.engine.SummaryCache;
import se.pelrabex.mt.publish.custom.engine.steps.PostStep;
import se.pelrabex.mt.tools.file.FileUtil;

@ConfigStepElement(tagName = "copy-documents")
public class CopyDocumentsStep implements ExportStep, PostStep {
	private MTStore store;
	private Context context;
	private ConfigStepCopyDocuments config;
	/**
	 * Shut down at the end of execute.
	 */
	private final ExecutorService executorService = Executors.newFixedThreadPool(5);

	@Override
	public void init(MTStore store, Context context, ConfigStep config, WidgetFactory widgets) throws CustomPublishException {
		this.store = store;
		this.context = context;
		this.config = (ConfigStepCopyDocuments) config;
	}

	@Override
	public String getDescription() {
		return Babel.getInstance().getString("CopyDocumentsStep.description");
	}

	@Override
	public boolean isIndeterminate() {
		// True because execute never reports a percentage.
		return true;
	}

	@Override
	public void execute(SummaryCache cache, ProgressCallback progress) throws Exception {
		for (Document.DocumentID id : cache.getDocumentIDs()) {
			SummaryCache.DocumentSummary doc = cache.getDocumentSummaryByID(id);
			// Only summaries whose content source is "FILE" and which are flagged copy-on-publish
			// are copied.
			if ("FILE".equals(doc.getContentSource()) && doc.isCopyOnPublish()) {
				for (MTLanguage lang : context.getLanguages()) {
					executorService.submit(() -> {
						try {
							// Each language's content is expanded for environment variables and
							// opened as a URL, so it must be a valid URL, such as a file: URL.
							String href = context.substituteEnviromentVariables(doc.getContent(lang));
							BufferedInputStream in = new BufferedInputStream(new URL(href).openStream());
							File newFile = new File(context.getOutputDirectory(), generateCopyOnPublishHref(context, config.getCopiedDocsTarget(), doc, lang));
							newFile.getParentFile().mkdirs();
							FileUtil.copy(in, newFile);
						}
						catch (Throwable ex) {
							// Any failure, including a bad URL or a missing source, is only
							// logged.
							Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
						}
					});
				}
			}
		}
		executorService.shutdown();
		try {
			// Blocks until every copy ends or one day passes. An interrupt is rethrown unchecked.
			executorService.awaitTermination(1, TimeUnit.DAYS);
		}
		catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public static String generateCopyOnPublishHref(Context context, String copiedDocumentsTarget, Document doc, MTLanguage lang) {
		// This overload reads the content through DocumentBridge; the summary overload reads it
		// from the cache summary.
		return generateCopyOnPublishHref(context, copiedDocumentsTarget, doc.getGlobalID().sourceAsFileName(), doc.getGlobalID().idAsFileName(), DocumentBridge.getContent(doc, lang), lang);
	}
	
	public static String generateCopyOnPublishHref(Context context, String copiedDocumentsTarget, SummaryCache.DocumentSummary doc, MTLanguage lang) {
		return generateCopyOnPublishHref(context, copiedDocumentsTarget, doc.getID().sourceAsFileName(), doc.getID().idAsFileName(), doc.getContent(lang), lang);
	}

	private static String generateCopyOnPublishHref(Context context, String copiedDocumentsTarget, String source, String id, String href, MTLanguage lang) {
		// Variables are expanded first, so the extension comes from the resolved path.
		href = context.substituteEnviromentVariables(href);
		int idx = href.lastIndexOf(".");
		// A dot at index 0, a dot before the last '/', or no dot at all, gives no file ending.
		String fileEnding = idx > 0 && idx > href.lastIndexOf('/') ? href.substring(idx) : "";
		// For example, target "docs", source name "src", id "42", language code "en" and href
		// "file:/x/manual.pdf" give "docs/src/42_en.pdf".
		return String.format(copiedDocumentsTarget + "/%s/%s_%s%s", source, id, lang.getLocale().getLanguageISOCode(), fileEnding);
	}
}
