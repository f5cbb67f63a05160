/*
 * Acts as the write step that turns each visited symbol into its own XML file. write dedupes
 * symbols by UUID and revision and queues the new ones on a five-thread pool, where each task
 * writes one file through a single lazily built SymbolXML. finished must run after the last write:
 * it stops the pool, waits for every task, and rethrows the first failure it meets. Only then does
 * it write the images and icons that imageUtil collected. init clears the dedupe set.
 */
package se.pelrabex.mt.publish.custom.engine.steps.write;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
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
import se.pelrabex.extensions.publish.custom.step.ConfigStepSymbols;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.publish.custom.config.ExportStep;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.publish.custom.engine.steps.WriteStep;

@ConfigStepElement(tagName = "symbols")
public class SymbolsStep implements ExportStep, WriteStep {

    /**
     * Shared by all writer threads through SymbolXML; every use is synchronized on this object.
     */
    private ImageUtil imageUtil;
    private SymbolXML symXML;
    private Context context;
    private ConfigStepSymbols config;

    /**
     * Five threads, created once per step instance in the constructor and shut down in finished.
     */
    private final ExecutorService executorService;
    /**
     * Only added to inside the lock on visited, and read in finished once no more writes arrive.
     */
    private final Set<Future> futures = new HashSet<>();

    public SymbolsStep() {
        this.executorService = Executors.newFixedThreadPool(5);
    }
    /**
     * Holds UUID and revision pairs, so the same symbol at the same revision is written once,
     * while a new revision gets its own file.
     */
    private final Set<Map.Entry<String, Integer>> visited;

    {
        visited = new HashSet<>();
    }

    @Override
    public void init(MTStore store, Context context, ConfigStep config, WidgetFactory widgets)
            throws CustomPublishException {
        this.context = context;
        this.config = (ConfigStepSymbols) config;
        this.imageUtil = new ImageUtil(store);
        visited.clear();
    }

    @Override
    public void write(MTCompleteVertex vertex) throws Exception {
        // SimpleEntry compares by key and value, so two entries for ("u1", 3) count as equal in
        // the set.
        Map.Entry<String, Integer> entry = entry(vertex.getSymbol());
        // The check and the add happen under one lock, so two callers cannot both submit the same
        // symbol.
        synchronized (visited) {
            if (!visited.contains(entry)) {
                visited.add(entry);
                futures.add(executorService.submit(() -> {
                    try {
                        writeSymbol(vertex);
                    } catch (Throwable ex) {
                        // Wrapping every Throwable, checked exceptions included, lets a failure
                        // reach finished through Future.get as an ExecutionException.
                        throw new RuntimeException("Failed to write symbol", ex);
                    }
                }));
            }
        }
    }

    public void write(MTCompleteModel model) throws Exception {
    }

    public void write(Document document) throws Exception {
    }

    /**
     * shutdown refuses new tasks but lets queued and running ones finish. The futures are drained
     * in HashSet order, which is not the order they were submitted, and the set is cleared even
     * when a failure is rethrown.
     */
    public void finished() {
        executorService.shutdown();
        // enforce all forked processes to finish
        try {
            for (Future future : futures) {
                try {
                    future.get();
                } catch (ExecutionException ex) {
                    // The cause is the RuntimeException thrown inside the task, which in turn
                    // wraps the original failure.
                    throw new RuntimeException(ex.getCause());
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag before giving up, so callers further up can
                    // still see it.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(ex);
                }
            }
        } finally {
            futures.clear();
        }
        try {
            executorService.awaitTermination(1, TimeUnit.DAYS);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
        // Runs only after every task has finished, so all images and icons met in descriptions are
        // collected before they are written.
        synchronized (imageUtil) {
            imageUtil.writeImages(context.getOutputDirectory());
            imageUtil.writeIcons(context.getOutputDirectory());
        }
    }

    private void writeSymbol(MTCompleteVertex vertex) throws IOException, XMLStreamException {
        MTCompleteSymbol symbol = vertex.getSymbol();
        Writer w = StepHelper.createWriter(getTarget(symbol).toFile());
        try {
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            XMLStreamWriter writer = factory.createXMLStreamWriter(w);
            getSymbolXML().emit(writer, vertex, context.getCache());
            // XMLStreamWriter.close does not close the underlying Writer, which is why w is closed
            // in the finally block.
            writer.flush();
            writer.close();
        } finally {
            w.close();
        }
    }

    private Map.Entry<String, Integer> entry(MTCompleteSymbol symbol) {
        return new AbstractMap.SimpleEntry<>(symbol.getUUID(), symbol.getRevision().getRevision());
    }

    /**
     * For example, with reference "S-12" at revision 4, the file is "S-12-rev4.xml" inside the
     * configured target folder under the output directory.
     */
    private Path getTarget(MTCompleteSymbol symbol) throws IOException {
        Path base = context.getOutputDirectory().toPath().resolve(config.getTarget());
        int symbolRevision = symbol.getRevision().getRevision();
        return base.resolve(symbol.getReferenceID() + "-rev" + symbolRevision + ".xml");
    }

    // lazily created once, shared by the writer threads
    private SymbolXML getSymbolXML() {
        // executorService doubles as the lock object, so only one instance is ever built, even
        // when several tasks ask at once.
        synchronized (executorService) {
            if (symXML == null) {
                symXML = new SymbolXML(context, config.getTargetRelURL(), imageUtil, context.getLanguages());
                symXML.setExtensionDocumentIconDir(new File(context.getOutputDirectory(), config.getExtensionDocumentIcons()));
                symXML.setUsePrefix(config.isShowPrefix());
            }
            return symXML;
        }
    }

}
