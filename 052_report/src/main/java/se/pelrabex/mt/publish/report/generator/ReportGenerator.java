/*
 * Builds a report from the models in a store and uploads it to a profile, reporting five progress
 * steps along the way. execute indexes the image exporters by MIME type, reads options from props,
 * and creates DOCX and/or PDF renderers that all write into one temporary directory. It hands
 * those renderers to a Template along with a Content that selects the models. The template is
 * started, fed each model in iterator order, then stopped, and the directory is uploaded only when
 * the user has not aborted. Once the temporary directory exists, it is closed whether the run
 * succeeds, aborts or fails.
 */
package se.pelrabex.mt.publish.report.generator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.fop.FOPFactory;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.publish.MenuProvider;
import se.pelrabex.extensions.publish.PublishException;
import se.pelrabex.extensions.publish.ReportImageProvider;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.mt.graph.ModelOrderGenerator;
import se.pelrabex.mt.publish.report.AttributeHelper;
import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.generator.renderer.DOCXViewRenderer;
import se.pelrabex.mt.publish.report.generator.renderer.PDFViewRenderer;
import se.pelrabex.mt.publish.report.generator.template.Template;
import se.pelrabex.mt.publish.report.generator.template.view.IViewRenderer;
import se.pelrabex.mt.publish.report.settings.AdvancedPart;
import se.pelrabex.mt.publish.report.settings.ReportSettings;
import se.pelrabex.mt.publish.report.settings.SettingsInfoPart;
import se.pelrabex.mt.publish.report.settings.filter.FilterPart;
import se.pelrabex.mt.tools.file.TempDirectory;

public class ReportGenerator {
    /**
     * Localized bundle that supplies the step labels and the writingModel format string passed to
     * the progress callback.
     */
    private final ResourceBundle lang = Babel.getInstance().getBundle();
    
    /** Create and populate report.
     * 
     * @param settings report settings
     * @param target upload target
     * @param removeExistingFilter if an existing resource was found at upload path, this
     *        way the resource can be skipped or replaced
     * @param progress callback to display progress
     * @param props additional properies
     *
     * @throws PublishException see message for explanation
     * @throws IOException for file system errors
     */
    public void execute(ReportSettings settings,
            UploadProfile target,
            BiFunction<Path, String, Boolean> removeExistingFilter,
            ProgressCallback progress,
            Map<String, Object> props,
            MTStore store,
            List<ModelImageExporter> exporters,
            DrawableIconFactory dif,
            AttributeHelper attrHelper,
            Collection<ModelExtension> exts,
            FOPFactory fopFactory,
            List<DrawableFactory> drawables,
            RendererService rs,
            ModelOrderGenerator modelOrderGenerator,
            List<MenuProvider> menuProviders,
            List<ReportImageProvider> reportImageProviders)
                throws PublishException, IOException {
        
        // Five steps are announced, and startStep is then called with indexes 0 to 4 in order.
        progress.startProgress(5);
        progress.startStep(0, lang.getString("ReportGenerator.initializingReport"), true);

        Map<String, ModelImageExporter> exportersByMime = new HashMap<>();
        
        for (ModelImageExporter exp : exporters) {
            String mime = exp.getMimeType();
            // A second exporter for the same MIME type fails the whole call. This runs before the
            // try block, so the RuntimeException reaches the caller instead of progress.exception.
            if (exportersByMime.containsKey(mime)) {
                throw new RuntimeException("mime-type already registered: " + mime);
            }
            exportersByMime.put(mime, exp);
        }
        
        PictureFactory pf = new PictureFactory(dif, drawables, rs,
                store.getCurrentRepository().getCurrentColorScheme(),
                store, exts);

        // A null props is replaced by an empty map, so every option read below falls back to its
        // default.
        if (props == null) {
            props = new HashMap<>();
        }
        
        int modelLimit = Integer.MAX_VALUE;
        // Without model-limit the loop is bounded only by the iterator. When present the value
        // must be an Integer, and because the cast runs outside the try, a wrong type is thrown to
        // the caller.
        if (props.containsKey("model-limit")) {
            modelLimit = (Integer) props.get("model-limit");
        }
        
        TempDirectory tempDir = null;
        try {
           tempDir = new TempDirectory("report");
            String contentTypeAskedFor = (String) props.get("content-type");
            if (contentTypeAskedFor == null) {
                contentTypeAskedFor = "";
            }

            List<IViewRenderer> renderers = new ArrayList<>();
            // No content-type means DOCX only. Otherwise each MIME string is matched as a
            // substring, so a value naming both types yields both renderers, and a value naming
            // neither leaves the list empty.
            if (contentTypeAskedFor.isEmpty()) {
                renderers.add(
                        new DOCXViewRenderer(tempDir.getPath(), store,
                                (String) props.get("visibleLayers")));
            }
            else {
                if (contentTypeAskedFor.contains("application/docx")) {
                    renderers.add(
                            new DOCXViewRenderer(tempDir.getPath(), store,
                                    (String) props.get("visibleLayers")));
                }
                if (contentTypeAskedFor.contains("application/pdf")) {
                    renderers.add(
                            new PDFViewRenderer(tempDir.getPath(), fopFactory, store,
                                    (String) props.get("visibleLayers")));
                }
            }

            // Only the presence of lists-only-content counts, so a key mapped to false still
            // passes true.
            Content content = new Content(store, props,
                            settings.getPart(FilterPart.class), 
                            settings.getPart(SettingsInfoPart.class),
                            exts, modelOrderGenerator,
                            props.containsKey("lists-only-content"));

            boolean documentPerModel = false;
            // When present, document-per-model must map to a Boolean; when absent it means false.
            if (props.containsKey("document-per-model")) {
                documentPerModel = (Boolean) props.get("document-per-model");
            }
            String fileName = settings.getPart(AdvancedPart.class).getFileName();
            Template layout = new Template(settings, documentPerModel, fileName,
                    content.getLanguage(), tempDir.getPath(),
                    exportersByMime,
                    pf,
                    content, attrHelper);
            
            for (IViewRenderer renderer : renderers) {
                layout.addRenderer(renderer);
            }
            // Rendering is started before the models are fetched, so each renderer is ready when
            // renderModel is first called.
            layout.startRendering();

            progress.startStep(1, lang.getString("ReportGenerator.gettingSelectedModels"), true);
            MTIterator<MTCompleteModel> it = content.getModels();

            progress.startStep(2, lang.getString("ReportGenerator.loadingDocuments"), true);
            content.preloadDocuments();

            progress.startStep(3, lang.getString("ReportGenerator.writingReport"), false);
            // The loop stops at the end of the iterator, on user abort, or after modelLimit
            // models. With a limit of 2 and ten models, counts 0 and 1 run and the test fails at
            // count 2.
            for (int count = 0; it.hasNext() && !progress.isUserAborting() && count < modelLimit; ++count) {
                
                progress.stepDescription(lang.getString("ReportGenerator.loadingModel"));
                MTCompleteModel model = it.next();
                // Fetching the model with next() can take time, so abort is checked again before
                // the model is written.
                if (progress.isUserAborting()) {
                    break;
                }

                progress.stepDescription(String.format(
                        lang.getString("ReportGenerator.writingModel"),
                        model.getTitle()));

                layout.renderModel(model);
                // Dividing as doubles avoids integer truncation, so position 3 of 12 gives 25.
                progress.stepProgress((int) (((double)
                        it.getPosition() / (double) it.getSize()) * 100.0));
            }

            progress.startStep(4, lang.getString("ReportGenerator.closingReport"), true);
            // The abort check is passed as a lambda so stopRendering can query it while it
            // finishes rather than seeing a single snapshot.
            layout.stopRendering(() -> progress.isUserAborting());

            if (!progress.isUserAborting()) {

                // The browsable path becomes the name of the first file found in the temporary
                // directory. It is left unchanged when the directory is empty or the listing
                // fails.
                getFileName(tempDir).ifPresent(target::setBrowsablePath);
                // The whole temporary directory is passed to upload, together with the caller's
                // filter and progress callback.
                target.upload(tempDir.getFile(), removeExistingFilter, progress);

                progress.finished();
            }
            else {
                progress.aborted();
            }

       } catch (Exception ex) {
           // Any failure inside the try, including PublishException and IOException, is handed to
           // the callback and not rethrown, so the declared exceptions do not reach the caller
           // from this block.
           progress.exception(ex);
       }
       finally {
           // tempDir stays null if creating the directory failed. A failed close is only logged, so it
           // never replaces the outcome reported above.
           if (tempDir != null) {
                try {
                    tempDir.close();
                } catch (Exception ex) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING,
                            "Failed to delete tmp dir.", ex);
                }
           }
        }
    }

    /**
     * Returns the name of the first entry listed in dir. Files.list guarantees no order, so with
     * several files any one of them may be chosen. An IOException is logged and yields an empty
     * result.
     */
    private Optional<String> getFileName(TempDirectory dir) {
        // The try-with-resources closes the directory stream, which holds an open directory
        // handle.
        try (Stream<Path> files = Files.list(dir.getPath()))  {
            return files.findFirst()
                    .map(path -> path.getFileName().toString());
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName())
                    .log(Level.WARNING, null, ex);
            return Optional.empty();
        }
    }
}
