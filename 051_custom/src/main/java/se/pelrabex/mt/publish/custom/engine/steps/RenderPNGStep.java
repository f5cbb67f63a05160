/*
 * Renders each model to PNG images on a fixed pool of five threads, in one of two ways chosen by
 * the configured mode. STANDARD mode draws the model with the renderer service, once per language,
 * into <target>/<language UUID>/<referenceID>.png. Any other mode hands the model to an image
 * exporter that lists a png extension, which writes <target>/<referenceID>.png.
 * write(MTCompleteModel) only queues the work; finished shuts the pool down and waits, and a
 * failed render propagates out of finished. The chosen language is resolved once and kept in a
 * field that all tasks share.
 */
package se.pelrabex.mt.publish.custom.engine.steps;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.publish.custom.step.ConfigStepRenderPNG;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.publish.custom.config.ExportStep;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.tools.file.FileUtil;

@ConfigStepElement(tagName = "render-png")
public class RenderPNGStep implements ExportStep, WriteStep {

    private Context context;
    private ConfigStepRenderPNG config;
    private MTStore store;

    /**
     * Language resolved on the first render, from the config or failing that from the store's
     * current language, and reused for every later model of this instance.
     */
    private MTLanguage languageCache;
    private final ExecutorService executorService;
    private final List<Future> futures = new ArrayList<>();
    
    public RenderPNGStep() {
        executorService = Executors.newFixedThreadPool(5);
    }
    
    @Override
    public void init(MTStore store, Context context, ConfigStep config,
                     WidgetFactory widgets) throws CustomPublishException {
        this.store = store;
        this.context = context;
        this.config = (ConfigStepRenderPNG) config;
    }

    @Override
    public void write(MTCompleteVertex vertex) {
    }
    
    @Override
    public void write(MTCompleteModel model) throws IOException {
        // writePNG's IOException is wrapped in a RuntimeException so the future fails; finished
        // unwraps it from the ExecutionException and rethrows it.
        futures.add(executorService.submit(() -> {
            try {
                writePNG(model);
            } catch (IOException ex) {
                throw new RuntimeException("Failed to render model to PNG", ex);
            }
        }));
    }

    @Override
    public void write(Document document) {
    }

    @Override
    public void finished() {
        executorService.shutdown();
        try {
            // If one future fails, the loop throws at once without waiting for the rest; the pool
            // is already shut down, so the remaining tasks still run to completion in the
            // background.
            for (Future future : futures) {
                try {
                    future.get();
                } catch (InterruptedException e) {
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
            executorService.awaitTermination(1, TimeUnit.DAYS);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }    

    private void writePNG(MTCompleteModel model) throws IOException {
        // A missing or empty language setting means every publish language in STANDARD mode;
        // otherwise only the single resolved language is used.
        boolean allLanguages = 
                (config.getLanguage() == null) || 
                (config.getLanguage().length() == 0);
        if (languageCache == null) {
            // With no language configured, findLanguage returns null, so the cache still ends up
            // holding the store's current language, which the exporter branch uses.
            languageCache = findLanguage(config.getLanguage());
            if (languageCache == null) {
                languageCache = store.getCurrentLanguage();
            }
        }

        File directory = new File(context.getOutputDirectory(),
                config.getTarget());
        directory.mkdirs();

        try {
            if (config.getMode() == ConfigStepRenderPNG.Mode.STANDARD) {
                List<MTLanguage> languages = new ArrayList<>();
                if (allLanguages) {
                    languages.addAll(context.getLanguages());
                } else {
                    languages.add(languageCache);
                }
                // One image per language, each in a directory named by the language UUID, so one
                // reference ID rendered in several languages gives separate files.
                for (MTLanguage lang : languages) {
                    File languageDir = new File(directory, lang.getUUID());
                    languageDir.mkdirs();
                    File file = new File(languageDir, 
                                         model.getReferenceID() + ".png");
                    RendererService rs = context.getRenderService();
                    ModelRenderer<Graphics2D> renderer = 
                            rs.createModelRenderer(rs.getDefaultFlavor());
                    renderer.setAttribute("draw.web.component", false);
                    renderer.setAttribute("watermark", config.isWatermark());
                    renderer.setAttribute("use.shadows", config.isDrawShadows());
                    renderer.setColorScheme(context.getColorScheme());
                    renderer.setBackgroundColor(config.getBackgroundColor());
                    renderer.setLanguages(Arrays.asList(lang));
                    renderer.setModel(model);
                    List<ModelDecorator> result = new ArrayList<>();
                    // Decorators are taken from the context, except the one with this fixed UUID,
                    // which is left out when isShowPrefix is false.
                    UUID prefixDecoratorUUID = UUID.fromString("5fedf160-1eda-11e3-8224-0800200c9a66");
                    for (ModelDecorator d : context.getModelDecorators()) {
                        if (prefixDecoratorUUID.equals(d.getUUID())) {
                            if (!config.isShowPrefix()) {
                                continue;
                            }
                        }
                        result.add(d);
                    }
                    renderer.setDecorators(result);                    
                    // Only the first layer flagged as background is rendered; if the model has
                    // none, an empty layer set is passed to the renderer.
                    Set<MTCompleteLayer> layers = new HashSet<>();
                    for (MTCompleteLayer layer : model.getLayers()) {
                        if (layer.isBackgroundLayer()) {
                            layers.add(layer);
                            break;
                        }
                    }
                    renderer.setLayers(layers);
                    // The renderer is asked for its dimension only after model, languages and
                    // layers are set, and the image is allocated at exactly that size.
                    Dimension dim = renderer.getDimension();
                    BufferedImage img = new BufferedImage(dim.width, dim.height, 
                            BufferedImage.TYPE_INT_RGB);
                    Graphics2D g2 = img.createGraphics();
                    g2.setRenderingHint(RenderingHints.KEY_RENDERING, 
                                        RenderingHints.VALUE_RENDER_QUALITY);
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                                        RenderingHints.VALUE_ANTIALIAS_ON);
                    // TYPE_INT_RGB has no alpha, so the canvas is filled white before rendering to
                    // give a defined backdrop under whatever the renderer draws.
                    g2.setColor(Color.WHITE);
                    g2.fillRect(0, 0, img.getWidth(), img.getHeight());
                    renderer.render(g2);
                    g2.dispose();
                    ImageIO.write(img, "png", file);                
                }
            } else {
                File file = new File(directory, model.getReferenceID() + ".png");
                // The exporter call reads the language from the store, so the resolved language is
                // made current first; this changes the store's state for all of its users.
                if (languageCache != null) {
                    store.setCurrentLanguage(languageCache);
                }
                ModelImageExporter exp = null;
                Collection<ModelImageExporter> exporterServices = 
                        context.getImageExporters();
                // Every exporter and extension is checked, and the last exporter listing png
                // (ignoring case) is kept; with none found, the render fails.
                for (ModelImageExporter exporter : exporterServices) {
                    for (String ext : exporter.getFilter().getExtensions()) {
                        if ("png".equalsIgnoreCase(ext)) {
                            exp = exporter;
                        }
                    }
                }
                if (exp == null) {
                    throw new RuntimeException("Could not find png renderer");
                }
                renderWithImageExporter(exp, model, file);
            }
        } catch (Exception ex) {
            // Any failure in either branch, including the missing-exporter RuntimeException, is
            // rethrown as an IOException.
            throw new IOException("Failed to create image", ex);
        }
    }

    /**
     * Render using the image exporter
     *
     * @param exporter the exporter to use
     *
     * @param model the model to render
     *
     * @param file the file to write to
     *
     */
    private void renderWithImageExporter(ModelImageExporter exporter, 
                MTCompleteModel model, File file) throws IOException {
        // The exporter gets shadows switched on and a fresh temporary directory for fill images.
        // The finally deletes that directory even when writing fails, after try-with-resources has
        // closed the output file.
        Properties props = new Properties();
        props.setProperty("use.shadows", "true");
        Path fillImgDir = Files.createTempDirectory("ModelImageExporter");
        props.setProperty("fillImgDirectory", fillImgDir.toString());
        try {
            try (OutputStream out = new BufferedOutputStream(
                                    new FileOutputStream(file))) {
                exporter.write(model, store.getCurrentLanguage(), 
                               out, props);
            }
        } finally {
            // Delete the temporary fill image directory
            FileUtil.deltree(fillImgDir.toFile());
        }
    }

    /**
     * Matches by title ignoring case or by exact UUID; when several languages match, the last one
     * in context order wins. A null or blank argument returns null without a warning, and an
     * unmatched one logs a warning and also returns null.
     */
    private MTLanguage findLanguage(String nameOrUUID) {
        MTLanguage selectedLanguage = null;
        if (nameOrUUID != null && nameOrUUID.trim().length() > 0) {
            for (MTLanguage lang : context.getLanguages()) {
                if (lang.getTitle().equalsIgnoreCase(nameOrUUID) || 
                    lang.getUUID().equals(nameOrUUID)) {
                    selectedLanguage = lang;
                }
            }
            if (selectedLanguage == null) {
                Logger.getLogger(getClass().getSimpleName()).warning(
                    "Failed to find language: " + nameOrUUID);
            }
        }
        return selectedLanguage;
    }    
}
