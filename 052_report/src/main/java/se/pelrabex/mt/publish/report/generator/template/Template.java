/*
 * Coordinates rendering of report models into one or more output documents through a list of
 * registered IViewRenderer instances. Callers add renderers, then call startRendering, then
 * renderModel once per model, and stopRendering last. With documentPerModel false, one document is
 * opened on every renderer at start and closed at stop, and an optional models attachment collects
 * each model and is rendered at the end. With documentPerModel true, renderModel opens and closes
 * a separate document per model. The constructor prepares a scaled logo as a temporary PNG that
 * each ModelView receives and stopRendering deletes.
 */
package se.pelrabex.mt.publish.report.generator.template;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.Unit;
import se.pelrabex.mt.publish.report.AttributeHelper;
import se.pelrabex.mt.publish.report.generator.Content;
import se.pelrabex.mt.publish.report.generator.PictureFactory;
import se.pelrabex.mt.publish.report.generator.template.view.IView;
import se.pelrabex.mt.publish.report.generator.template.view.IViewRenderer;
import se.pelrabex.mt.publish.report.generator.template.view.Picture;
import se.pelrabex.mt.publish.report.generator.template.view.impl.ModelView;
import se.pelrabex.mt.publish.report.generator.template.view.impl.ModelsAttachmentView;
import se.pelrabex.mt.publish.report.settings.LogoPart;
import se.pelrabex.mt.publish.report.settings.ReportSettings;
import se.pelrabex.mt.publish.report.settings.layout.LayoutsPart;
import se.pelrabex.mt.publish.report.settings.layout.PageLayout;
import se.pelrabex.mt.tools.file.FileUtil;

public class Template {

    /**
     * Every step visits these in insertion order, so document entry, rendering, exit and disposal
     * all follow the order of addRenderer calls.
     */
    private final List<IViewRenderer> renderers = new ArrayList<>();
    private final Map<String, ModelImageExporter> exportersByMime;
    private final Path dir;
    private final PictureFactory pf;
    private final ReportSettings settings;
    private final Content content;
    private final AttributeHelper attr;
    /**
     * Taken once at construction and passed to each ModelView, so all models in one run share the
     * same start time.
     */
    private final Date publishStarted = new Date();
    private final boolean documentPerModel;
    /**
     * Not final because startRendering replaces it with a sanitized or generated name in
     * single-document mode.
     */
    private String fileName;
    private final MTLanguage language;
    private final ModelsAttachmentView modelsAttachment;
    private Picture logo;
    /**
     * Temporary PNG written by createLogo; it stays null when no logo image could be produced,
     * which also makes stopRendering skip deletion.
     */
    private Path logoPath;

    public Template(ReportSettings settings, boolean documentPerModel, String fileName, MTLanguage language, Path dir, Map<String, ModelImageExporter> exportersByMime, PictureFactory pf, Content content, AttributeHelper attr) {
        this.documentPerModel = documentPerModel;
        this.fileName = fileName;
        this.exportersByMime = exportersByMime;
        this.dir = dir;
        this.pf = pf;
        this.settings = settings;
        this.content = content;
        this.attr = attr;
        this.language = language;
        //the modelsattachment is not required when we have separate documents for all models
        this.modelsAttachment = !documentPerModel && settings.getPart(LayoutsPart.class).getFunctionsLayout().isUseModelsAttachment() ? new ModelsAttachmentView(exportersByMime, dir, content, settings) : null;
        createLogo(settings);
    }
    
    public void addRenderer(IViewRenderer renderer) {
        Objects.requireNonNull(renderer, "renderer can not be null");
        renderers.add(renderer);
    }
    
    /**
     * Only acts in single-document mode; in document-per-model mode the documents are opened in
     * renderModel instead, so this call has no effect there.
     */
    public void startRendering() throws Exception {
        if (!documentPerModel) {
            // A null or whitespace-only name counts as missing and is replaced by the sanitized
            // report title, a space and a minute-resolution timestamp; a supplied name is still
            // passed through getAllowedFileName.
            if (fileName == null || fileName.trim().isEmpty()) {
                 DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm");
                fileName = String.format("%s %s", FileUtil.getAllowedFileName(settings.getTitle()), df.format(new Date()));
            }
            else {
                fileName = FileUtil.getAllowedFileName(fileName);
            }

            for(IViewRenderer renderer:renderers) {
                renderer.enterDocument(settings, settings.getTitle(), fileName, language);
            }
        }
    }
    
    public void renderModel(MTCompleteModel model) throws Exception {
        if (documentPerModel) {
            // Each per-model document is named from the model reference ID and the language UUID
            // joined by an underscore, and titled with the model title in that language.
            String file = String.format("%s_%s", model.getReferenceID(), language.getUUID());
            for(IViewRenderer renderer:renderers) {
                 renderer.enterDocument(settings, model.getTitle(language), file, language);
            }
        }
        
        // One ModelView instance is built per model and rendered into each renderer in turn,
        // carrying the shared logo, start time and report title.
        IView modelBlock = new ModelView(model, settings, exportersByMime, dir, pf, content, attr, publishStarted, logo, settings.getTitle());
        for(IViewRenderer renderer:renderers) {
            modelBlock.render(renderer);
        }
        
        // Collects the model for the attachment that stopRendering builds once all models are
        // rendered.
        if (modelsAttachment != null) {
            modelsAttachment.prerender(model);
        }
        
        if (documentPerModel) {
             for(IViewRenderer renderer:renderers) {
                 // The per-model document is closed at once with a supplier that always reports no
                 // abort, and a garbage collection is requested after each renderer exits.
                 renderer.exitDocument(() -> false);
                 System.gc();
             }
        }
    }
    
    public void stopRendering(Supplier<Boolean> aborted) throws Exception {
        if (!documentPerModel) {
            // The attachment is only built and rendered when the run was not aborted; its dispose
            // follows rendering into every renderer.
            if (!aborted.get() && modelsAttachment != null) {
                modelsAttachment.build();
                for(IViewRenderer renderer:renderers) {
                    modelsAttachment.render(renderer);
                }
                modelsAttachment.dispose();
            }
        }

        // Cleanup keeps going past failures, so each renderer is still disposed and the logo file
        // still deleted; the first exception is thrown at the end, with later ones attached as
        // suppressed.
        Exception failure = null;
        for(IViewRenderer renderer:renderers) {
            try {
                // In document-per-model mode each document was already exited in renderModel, so
                // only dispose runs here.
                if (!documentPerModel) {
                    renderer.exitDocument(aborted);
                }
            }
            catch(Exception ex) {
                failure = keepFirst(failure, ex);
            }
            try {
                renderer.dispose();
            }
            catch(Exception ex) {
                failure = keepFirst(failure, ex);
            }
        }
        
        if (logoPath != null) {
            try {
                Files.delete(logoPath);
            }
            catch(IOException ex) {
                failure = keepFirst(failure, ex);
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Returns next when nothing has failed yet, otherwise attaches next to first; for example
     * exitDocument throwing A and then dispose throwing B yields A carrying B as suppressed.
     */
    private static Exception keepFirst(Exception first, Exception next) {
        if (first == null) {
            return next;
        }
        first.addSuppressed(next);
        return first;
    }

    private void createLogo(ReportSettings settings) {
        LogoPart part = settings.getPart(LogoPart.class);
        BufferedImage img = part.getLogoImage();
        // Without a configured image the bundled default logo resource is read; if reading fails
        // the error is logged and no logo is made.
        if (img == null) {
            try (InputStream in = Template.this.getClass().getResourceAsStream("/default_logo.png")) {
                img = ImageIO.read(in);
            } catch (IOException ex) {
                Logger.getLogger(Template.class.getName()).log(Level.SEVERE, "Failed to load default logo", ex);
            }
        }
        if (img != null) {
            LayoutsPart layouts = settings.getPart(LayoutsPart.class);
            PageLayout page = layouts.getPageLayout();
            //resize logo to fit into content area
            Length paperWidth = page.getPaperSize().getWidth();
            Length marginLeft = page.getMarginLeft();
            Length marginRight = page.getMarginRight();
            Length contentWidth = paperWidth.subtract(marginLeft).subtract(marginRight);
            contentWidth = contentWidth.multiply(new Length("0.9px"));//use 0.9 of allowed content width
            //calculate width based on 1/3 of the content width
            Length column = contentWidth.divide(new Length("3px"));
            // Worked example: a content width of 800px becomes 720px after the 0.9 factor and
            // 240px per third, so width is 240; the cast truncates any fraction.
            long width = (long)column.get(Unit.PX);
            long height;
            // Only images wider than the column are scaled, keeping their aspect ratio: 480x240
            // gives ratio 2.0 and height 120. Narrower images keep their own size.
            if (img.getWidth() > width) {
                double ratio = (double)img.getWidth() / (double)img.getHeight();
                height = (long)(width / ratio);
            }
            else {
                width = img.getWidth();
                height = img.getHeight();
            }
            try {
                // The logo is written as a PNG temp file inside the output directory, and the
                // Picture refers to it by path.
                logoPath = Files.createTempFile(dir, "logo-", ".png");
                ImageIO.write(img, "png", logoPath.toFile());
                logo = new Picture(logoPath, "image/png", new Length(String.format("%dpx", width)), new Length(String.format("%dpx", height)));
            }
            catch(Exception ex) {
                Logger.getLogger(Template.class.getName()).log(Level.SEVERE, "Failed to create logo image", ex);
                // On failure both fields are cleared, so models render without a logo and
                // stopRendering does not try to delete a file.
                logoPath = null;
                logo = null;
            }
        }
    }

}
