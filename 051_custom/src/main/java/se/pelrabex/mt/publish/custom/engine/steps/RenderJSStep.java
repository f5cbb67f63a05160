/*
 * Renders each model to a JavaScript file through the renderer service, running the renders
 * concurrently on a fixed pool of five threads. write(MTCompleteModel) only queues a task and
 * records its future; finished must be called afterwards to shut the pool down and wait for every
 * queued render. Each task resolves the output directory from the configured target and writes
 * <referenceID><fileEnding> in UTF-8. Config options reach the renderer as attributes. Vertex and
 * document writes are ignored.
 */
package se.pelrabex.mt.publish.custom.engine.steps;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.publish.custom.step.ConfigStepRenderJS;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererFlavor;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.publish.custom.config.ExportStep;
import se.pelrabex.mt.publish.custom.engine.Context;

@ConfigStepElement(tagName = "render-js")
public class RenderJSStep implements ExportStep, WriteStep {

    private ConfigStepRenderJS config;
    private Context context;
    private MTStore store;
    /**
     * Created in the constructor and shut down in finished, so an instance accepts models only
     * until finished runs; the executor rejects any later submit.
     */
    private final ExecutorService executorService;
    private final Set<Future> futures = new HashSet<>();
    
    public RenderJSStep() {
        executorService = Executors.newFixedThreadPool(5);
    }
    
    @Override
    public void init(MTStore store, Context context, ConfigStep config, 
                     WidgetFactory widgets) throws CustomPublishException {
        this.store = store;
        this.context = context;
        this.config = (ConfigStepRenderJS) config;
    }

    @Override
    public void write(MTCompleteVertex vertex) {
    }
    
    @Override
    public void write(MTCompleteModel model) {
        // Exceptions from writeJS are caught and logged inside the task, so these futures complete
        // normally and a failed model neither stops the others nor makes finished throw.
        futures.add(executorService.submit(() -> {
            try {
                writeJS(model);
            } catch (Exception ex) {
                Logger.getLogger(RenderJSStep.class.getName()).log(
                    Level.SEVERE, "Failed to render to js", ex);
            }
        }));
    }

    @Override
    public void write(Document document) {
    }

    @Override
    public void finished() {
        // Shutting down first lets the queued tasks finish while refusing new ones; the loop then
        // blocks on each future in turn.
        executorService.shutdown();
        try {
            for (Future future : futures) {
                try {
                    future.get();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before rethrowing so callers further up can
                    // still see the interruption.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                } catch (ExecutionException ex) {
                    throw new RuntimeException(ex.getCause());
                }
            }
        } finally {
            futures.clear();
        }
        
        try {
            // By this point every recorded future has completed, so this wait normally returns at
            // once; the one-day limit only bounds it.
            executorService.awaitTermination(1, TimeUnit.DAYS);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    private void writeJS(MTCompleteModel model) {
        File directory = new File(context.getOutputDirectory(), 
                                              config.getTarget());
        // A failed mkdirs is only logged; the FileOutputStream below then fails, and that
        // exception is rethrown as a RuntimeException, which the task wrapper logs.
        if (!directory.exists() && !directory.mkdirs()) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, 
                "RenderJSStep failed to create directory {0}", directory);
        }

        try {
            // For example reference ID M1 with file ending .js gives <output>/<target>/M1.js, and
            // an existing file of that name is overwritten.
            File file = new File(directory, model.getReferenceID() + 
                    config.getFileEnding());
            Writer w = 
                    new BufferedWriter(new OutputStreamWriter(
                            new FileOutputStream(file), "UTF-8"));
            PrintWriter writer = new PrintWriter(w);
            try {
            RendererService rs = context.getRenderService();
            RendererFlavor flavor = 
                    rs.getFlavor("text/javascript", PrintWriter.class);
            ModelRenderer<PrintWriter> renderer = 
                    rs.createModelRenderer(flavor);

            renderer.setColorScheme(context.getColorScheme());
            renderer.setLanguages(context.getLanguages());
            renderer.setModel(model);
            List<ModelDecorator> result = new ArrayList<>();
            // Decorators are copied from the context, except the one with this fixed UUID, which
            // is dropped when isShowPrefix is false.
            UUID prefixDecoratorUUID = 
                  UUID.fromString("5fedf160-1eda-11e3-8224-0800200c9a66");
            for (ModelDecorator d : context.getModelDecorators()) {
                if (prefixDecoratorUUID.equals(d.getUUID())) {
                    if(!config.isShowPrefix()) {
                        continue;
                    }
                }
                result.add(d);
            }
            renderer.setDecorators(result);
            renderer.setAttribute("useShadow", config.isDrawShadows());
            // The renderer is given the shadows, fill-image and label-image subdirectories of the
            // target directory through these attributes.
            renderer.setAttribute("shadowDirectory", 
                                  new File(directory, "shadows"));
            renderer.setAttribute("fillImgDirectory", 
                                  new File(directory, "fill-image"));
            renderer.setAttribute("labelImgDirectory", 
                                  new File(directory, "label-image"));
            renderer.setAttribute("minifyJS", config.isMinify());
            renderer.setAttribute("target-rel-url", config.getTargetRelURL());
            renderer.render(writer);
            } finally {
                // PrintWriter swallows I/O errors instead of throwing, so checkError after close
                // is the only place a failed write shows up; it is logged rather than thrown.
                try {
                    writer.flush();
                    writer.close();
                    if (writer.checkError()) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, 
                            "Failed to write " + file);
                    }
                } catch (Exception ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, 
                        "Failed to close/flush " + file, ex);
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
