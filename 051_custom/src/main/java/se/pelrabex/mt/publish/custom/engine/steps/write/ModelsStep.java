/*
 * Writes one XML file per model, running each write as a task on a five-thread pool so models are
 * exported in parallel. The expected sequence is init, then write for each model, then finished
 * once. finished waits for every task, rethrows the first failure it meets, and then writes the
 * images and icons gathered in the shared ImageUtil. A single ModelXML is created lazily and
 * shared by all tasks. Vertices and documents are ignored.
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
import se.pelrabex.extensions.publish.custom.step.ConfigStepModels;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.publish.custom.config.ExportStep;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.publish.custom.engine.steps.WriteStep;

/**
 * Export models by creating one XML file each for all models.
 */
@ConfigStepElement(tagName = "models")
public class ModelsStep implements ExportStep, WriteStep {

    /**
     * Shared by all model tasks and by the final image and icon output in finished.
     */
    private ImageUtil imageUtil;
    private ModelXML modelXML;
    private Context context;
    private ConfigStepModels config;
    private final ExecutorService executorService;
    /**
     * Futures of the submitted model tasks. Because this is a HashSet, the wait order in finished,
     * and so which failure is reported, does not follow submission order.
     */
    private final Set<Future> futures = new HashSet<>();

    public ModelsStep() {
        // Each step instance owns its pool. Once finished shuts it down, later write calls are
        // rejected by the executor.
        executorService = Executors.newFixedThreadPool(5);
    }

    @Override
    public void init(
            MTStore store,
            Context context,
            ConfigStep config,
            WidgetFactory widgets) throws CustomPublishException {
        this.config = (ConfigStepModels) config;
        this.context = context;
        this.imageUtil = new ImageUtil(store);
    }

    @Override
    public void write(MTCompleteModel model) throws Exception {
        // The task wraps any Throwable, errors included, in a RuntimeException, which surfaces in
        // finished as the cause of an ExecutionException.
        futures.add(executorService.submit(() -> {
            try {
                writeModel(model);
            } catch (Throwable ex) {
                throw new RuntimeException("Failed to write model", ex);
            }
        }));
    }

    @Override
    public void write(MTCompleteVertex vertex) throws Exception {
    }

    @Override
    public void write(Document document) throws Exception {
    }

    @Override
    public void finished() {
        // Stops new submissions, while tasks already queued keep running.
        executorService.shutdown();

        try {
            for (Future future : futures) {
                try {
                    future.get();
                } catch (ExecutionException ex) {
                    // The first failed model rethrows its cause. The remaining futures are not
                    // awaited, and images and icons are not written.
                    throw new RuntimeException(ex.getCause());
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(ex);
                }
            }
        } finally {
            // Clears the set whether the waits succeed or throw.
            futures.clear();
        }

        try {
            // Runs after every future has completed, waiting at most one day for the pool threads
            // to end.
            executorService.awaitTermination(1, TimeUnit.DAYS);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }

        // Images and icons are written only after all model tasks have finished, while holding
        // imageUtil's monitor.
        synchronized (imageUtil) {
            imageUtil.writeImages(context.getOutputDirectory());
            imageUtil.writeIcons(context.getOutputDirectory());
        }
    }

    private void writeModel(MTCompleteModel model) throws IOException, XMLStreamException {
        // All tasks share this directory. mkdirs is called by each task, and its result is not
        // checked.
        File targetDirectory = new File(this.context.getOutputDirectory(), config.getTarget());
        targetDirectory.mkdirs();

        // Files are named by reference ID, so "P-7" becomes "P-7.xml". Two models with the same
        // reference ID write to the same file.
        String targetName = String.format("%s.xml", model.getReferenceID());
        File file = new File(targetDirectory, targetName);

        Writer w = StepHelper.createWriter(file);
        try {
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            XMLStreamWriter writer = factory.createXMLStreamWriter(w);
            getModelXML().emit(writer, model, targetDirectory.toPath(), context.getCache());
            writer.flush();
            // Closes the stream writer, and the finally block then closes the underlying Writer
            // even if emit throws.
            writer.close();
        } finally {
            w.close();
        }
    }

    private ModelXML getModelXML() {
        // Locks on the executor so that concurrent tasks create exactly one ModelXML. It relies on
        // config and context set in init.
        synchronized (executorService) {
            if (modelXML == null) {
                modelXML = new ModelXML(
                        context,
                        config.getTargetRelURL(),
                        imageUtil,
                        context.getLanguages());
                modelXML.setExportContent(context.getContent());
                modelXML.setExtensionDocumentIconDir(new File(context.getOutputDirectory(),
                        config.getExtensionDocumentIcons()));
                modelXML.setUsePrefix(config.isShowPrefix());
            }
            return modelXML;
        }
    }
}
