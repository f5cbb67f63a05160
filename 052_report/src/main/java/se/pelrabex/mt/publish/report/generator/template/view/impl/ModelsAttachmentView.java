/*
 * Collects complete models and turns each into its own attachment section holding a heading with
 * the model's title and an image of the model. The calls must come in order: prerender records a
 * model, and build creates one ModelAttachment per recorded model. Render only draws what build
 * has made, so models recorded after build, or all of them if build is never called, produce
 * nothing. Neither this collection nor its attachment sections have headers or footers, and both
 * report the "attachment" page layout reference.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.measurement.PaperOrientation;
import se.pelrabex.mt.publish.report.generator.Content;
import se.pelrabex.mt.publish.report.generator.template.view.ISectionView;
import se.pelrabex.mt.publish.report.generator.template.view.IView;
import se.pelrabex.mt.publish.report.generator.template.view.IViewRenderer;
import se.pelrabex.mt.publish.report.settings.ReportSettings;
import se.pelrabex.mt.publish.report.settings.layout.LayoutsPart;
import se.pelrabex.mt.publish.report.settings.layout.PageLayout;

/**
 * Add attachments.
 *
 */
public class ModelsAttachmentView implements ISectionView {

    private final Map<String, ModelImageExporter> exportersByMime;
    private final Path imgDir;
    private final Content content;
    private final ReportSettings settings;
    private final List<MTCompleteModel> models = new ArrayList<>();
    private final String id;
    private final List<IView> children = new ArrayList<>();
    private final PageLayout layout;

    public ModelsAttachmentView(Map<String, ModelImageExporter> exportersByMime,
            Path dir, Content content, ReportSettings settings) {
        this.id = "models-attachment";
        this.exportersByMime = exportersByMime;
        this.imgDir = dir;
        this.settings = settings;
        this.content = content;
        this.layout = new PageLayout(
                settings.getPart(LayoutsPart.class).getPageLayout());
        this.layout.setOrientation(PaperOrientation.LANDSCAPE);
    }

    public void dispose() {
    }

    /**
     * Views are built later by build, in the order models are recorded here.
     */
    public void prerender(MTCompleteModel model) {
        this.models.add(model);
    }

    /**
     * Each call appends a fresh set of children, so calling it twice renders every model twice.
     */
    public void build() {
        MTLanguage language = this.content.getLanguage();
        for (MTCompleteModel model : models) {
            this.children.add(new ModelAttachment(model, language));
        }
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public boolean hasHeader() {
        return false;
    }

    @Override
    public boolean hasFooter() {
        return false;
    }

    @Override
    public void renderHeader(IViewRenderer renderer) throws Exception {
    }

    @Override
    public void renderFooter(IViewRenderer renderer) throws Exception {
    }

    @Override
    public String getPageLayoutRef() {
        return "attachment";
    }

    /**
     * The collection itself calls no enter or exit on the renderer; each ModelAttachment does that
     * itself, so every model becomes its own section.
     */
    @Override
    public void render(IViewRenderer renderer) throws Exception {
        for (IView view : children) {
            view.render(renderer);
        }
    }

    @Override
    public String toString() {
        return "ModelsAttachmentView";
    }

    /**
     * Inner, non-static class: it reads the exporters, the image directory, Content and the
     * settings of the enclosing view.
     */
    private class ModelAttachment implements ISectionView {

        private final String id;
        private final List<IView> children = new ArrayList<>();

        public ModelAttachment(MTCompleteModel model, MTLanguage language) {
            // The id is distinct per model UUID.
            id = String
                    .format("models-attachment-model-%s", model.getUUID());
            children.add(new HeadingView(model.getTitle(language)));
            // The image language comes from Content rather than the language argument; through
            // build both are the same value, since build passes Content's language.
            children.add(new ModelImageView(exportersByMime, imgDir, content
                    .getLanguage(), model, content.getIncludedLayers(),
                    settings));
        }

        @Override
        public String getID() {
            return id;
        }

        @Override
        public boolean hasHeader() {
            return false;
        }

        @Override
        public boolean hasFooter() {
            return false;
        }

        @Override
        public void renderHeader(IViewRenderer renderer) throws Exception {
        }

        @Override
        public void renderFooter(IViewRenderer renderer) throws Exception {
        }

        @Override
        public String getPageLayoutRef() {
            return "attachment";
        }

        @Override
        public void render(IViewRenderer renderer) throws Exception {
            renderer.enter(this);
            for (IView view : children) {
                view.render(renderer);
            }
            renderer.exit(this);
        }
    }
}
