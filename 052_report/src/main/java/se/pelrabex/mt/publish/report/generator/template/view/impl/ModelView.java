/*
 * Builds the report section for one complete model, with the id "model-" plus the model's UUID.
 * The constructor picks the info panel layout configured for the model's type and walks its fields
 * in order with a visitor. Each visit may append zero or more child views to this section, so the
 * layout order becomes the page order. After the fields, a header and a footer view are attached
 * when the page layout enables them. The visitor shares the model, its ModelContent, the language
 * and the settings, and writes only into this section.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.publish.report.AttributeHelper;
import se.pelrabex.mt.publish.report.generator.Content;
import se.pelrabex.mt.publish.report.generator.ModelContent;
import se.pelrabex.mt.publish.report.generator.PictureFactory;
import se.pelrabex.mt.publish.report.generator.template.view.IView;
import se.pelrabex.mt.publish.report.generator.template.view.Picture;
import se.pelrabex.mt.publish.report.settings.ReportSettings;
import se.pelrabex.mt.publish.report.settings.fields.AllRelatedDocumentsField;
import se.pelrabex.mt.publish.report.settings.fields.BreaksDownField;
import se.pelrabex.mt.publish.report.settings.fields.DescriptionField;
import se.pelrabex.mt.publish.report.settings.fields.DocumentTitleField;
import se.pelrabex.mt.publish.report.settings.fields.DocumentsField;
import se.pelrabex.mt.publish.report.settings.fields.EndsWithField;
import se.pelrabex.mt.publish.report.settings.fields.ExtensionDocumentField;
import se.pelrabex.mt.publish.report.settings.fields.ExtensionImageField;
import se.pelrabex.mt.publish.report.settings.fields.LastModifiedByField;
import se.pelrabex.mt.publish.report.settings.fields.LastModifiedField;
import se.pelrabex.mt.publish.report.settings.fields.ListField;
import se.pelrabex.mt.publish.report.settings.fields.ModelContentsField;
import se.pelrabex.mt.publish.report.settings.fields.ModelCustomRelationField;
import se.pelrabex.mt.publish.report.settings.fields.ModelImageField;
import se.pelrabex.mt.publish.report.settings.fields.OwnerField;
import se.pelrabex.mt.publish.report.settings.fields.PageNumberField;
import se.pelrabex.mt.publish.report.settings.fields.PropertiesField;
import se.pelrabex.mt.publish.report.settings.fields.PublishedDateField;
import se.pelrabex.mt.publish.report.settings.fields.RelationsField;
import se.pelrabex.mt.publish.report.settings.fields.ReportField;
import se.pelrabex.mt.publish.report.settings.fields.ReportFieldVisitor;
import se.pelrabex.mt.publish.report.settings.fields.ResponsibleForField;
import se.pelrabex.mt.publish.report.settings.fields.RevisionField;
import se.pelrabex.mt.publish.report.settings.fields.StartsWithField;
import se.pelrabex.mt.publish.report.settings.fields.StaticTextField;
import se.pelrabex.mt.publish.report.settings.fields.SymbolCustomRelationField;
import se.pelrabex.mt.publish.report.settings.fields.TitleField;
import se.pelrabex.mt.publish.report.settings.fields.TitleWithHeadingField;
import se.pelrabex.mt.publish.report.settings.fields.UsedInField;
import se.pelrabex.mt.publish.report.settings.fields.VertexExtensionField;
import se.pelrabex.mt.publish.report.settings.layout.InfoLayout;
import se.pelrabex.mt.publish.report.settings.layout.InfoLayouts;
import se.pelrabex.mt.publish.report.settings.layout.InfoPanelLayout;
import se.pelrabex.mt.publish.report.settings.layout.LayoutsPart;

public class ModelView extends SectionView {

    private final ModelType type;
    private final PictureFactory pf;

    public ModelView(MTCompleteModel model, ReportSettings settings,
            Map<String, ModelImageExporter> exportersByMime,
            Path dir, PictureFactory pf, Content content, AttributeHelper attr,
            Date publishStarted, Picture logo, String documentTitle)
            throws Exception {
        super(String.format("model-%s", model.getUUID()));
        this.pf = pf;
        this.type = model.getType();
        // The ModelContent is created once here and shared by every visit, so the starts-with,
        // ends-with and model-contents fields all read the same derived data.
        ModelContent modelContent = content.createModelContent(model);
        ModelReportFieldVisitor visitor = new ModelReportFieldVisitor(model,
                modelContent,
                this, settings, exportersByMime, dir, pf, content, attr);
        // A null layout, meaning no matching and no ANY entry, visits no field and leaves the
        // section without field content, though a header or footer can still be set.
        InfoPanelLayout layout = getLayoutForModelType(settings, this.type);
        if (layout != null) {
            for (ReportField field : layout.getContent()) {
                field.visit(visitor);
            }
        }
        // The header and footer are kept apart from the content list, so render does not draw
        // them; they are drawn only through renderHeader and renderFooter.
        if (settings.getPart(LayoutsPart.class).getPageLayout().isUseHeader()) {
            setHeader(new HeaderView(model, settings, publishStarted, logo,
                    attr, documentTitle, content.getLanguage()));
        }
        if (settings.getPart(LayoutsPart.class).getPageLayout().isUseFooter()) {
            setFooter(
                    new FooterView(model, settings, publishStarted, attr,
                            documentTitle, content.getLanguage()));
        }
    }

    /**
     * Returns the panel layout of the first models layout whose type equals the model type's ID,
     * and a match wins even when an ANY entry comes before it. Entries typed "ANY" are remembered
     * as a fallback, the last one seen winning. With layouts [ANY→A, PROCESS→B], a PROCESS model
     * gets B and any other type gets A; an empty list gives null.
     */
    private static InfoPanelLayout getLayoutForModelType(
            ReportSettings settings,
            ModelType type) {
        InfoLayout any = null;
        LayoutsPart layout = settings.getPart(LayoutsPart.class);
        for (InfoLayout il : layout.getModelsLayouts().getLayouts()) {
            if ("ANY".equals(il.getType())) {
                any = il;
            }
            if (il.getType().equals(type.getID())) {
                return il.getPanelLayout();
            }
        }
        return any != null ? any.getPanelLayout() : null;
    }

    /**
     * Asks the picture factory for an icon of this section's model type in the given MIME type and
     * size, passing dir through.
     */
    public Picture createIcon(Path dir, String mimeType, Length width,
            Length height) throws IOException {
        return pf.createModelIcon(dir, this.type, mimeType, width, height);
    }

    /**
     * Maps each report field type to the views it adds to the owning ModelView; field types whose
     * method body is empty add nothing to a model page.
     */
    private static class ModelReportFieldVisitor implements ReportFieldVisitor {

        private final ReportSettings settings;
        private final Map<String, ModelImageExporter> exportersByMime;
        private final Path dir;
        private final MTLanguage lang;
        private final PictureFactory pf;
        private final MTCompleteModel model;
        private final Content content;
        private final ModelView view;
        private final ModelContent modelContent;
        private final AttributeHelper attributeHelper;

        public ModelReportFieldVisitor(MTCompleteModel model,
                ModelContent modelContent,
                ModelView view,
                ReportSettings settings,
                Map<String, ModelImageExporter> exportersByMime,
                Path dir,
                PictureFactory pf, Content content, AttributeHelper attr) {
            this.view = view;
            this.settings = settings;
            this.exportersByMime = exportersByMime;
            this.dir = dir;
            // The language is read from Content, so every view made by this visitor uses the
            // report language.
            this.lang = content.getLanguage();
            this.pf = pf;
            this.model = model;
            this.content = content;
            this.modelContent = modelContent;
            this.attributeHelper = attr;
        }

        @Override
        public void accept(AllRelatedDocumentsField field) {
        }

        @Override
        public void accept(ModelCustomRelationField field) throws Exception {
            // A section is added only when the selected relation list resolves to at least one
            // document for this model; an empty result leaves no trace on the page.
            MTList list = field.getSelectedRelation();
            List<Document> listContent = content.getListContent(list, model);
            if (!listContent.isEmpty()) {
                // The id carries a random UUID, so it changes on each run and stays distinct if
                // the same field appears twice in a layout.
                String id = String.format("model-custom-relations-%s",
                        UUID.randomUUID().toString());
                this.view.addContent(new FieldSectionView(id, field, null,
                        list.getTitle(lang), pf,
                        new DocumentListView(lang, pf, listContent, settings)));
            }
        }

        @Override
        public void accept(DescriptionField field) throws Exception {
            // The filter keeps an attribute when its data type is marked as derived information or
            // when the attribute is not empty; if the helper knows no data type for it, only
            // non-empty attributes pass. So a derived attribute with no stored value is still
            // kept.
            for (MTAttribute attr : model.getAttributes(
                    (candidate) -> this.attributeHelper
                            .getDataType(candidate.getType().getDataType())
                            .map((dataType) -> dataType.isDerivedInformation()
                                    || !candidate.isEmpty())
                            .orElse(!candidate.isEmpty()))) {
                // Every kept attribute whose type equals the field's description type gets its own
                // section, so two matching attributes yield two sections, each id built from the
                // attribute's and the model's UUIDs.
                if (attr.getType().equals(field.getDescriptionType())) {
                    String id = String.format("description-%s-for-model-%s",
                            attr.getUUID(), model.getUUID());
                    URL icon = null;
                    // The icon stays null unless the field asks for icons.
                    if (field.isShowIcons()) {
                        icon = attr.getType().getIconURL();
                    }
                    this.view.addContent(new FieldSectionView(id, field,
                            icon,
                            attr.getType().getTitle(lang), pf,
                            new AttributeView(attr, model.getUUID(), lang,
                                    attributeHelper)));
                }
            }
        }

        @Override
        public void accept(DocumentsField field) {
            // The test is on the connected IDs: a section is added whenever the model has at least
            // one, and the documents are then looked up through Content by those IDs.
            if (!model.getConnectedDocumentIDs().isEmpty()) {
                String id = String.format("documents-for-model-%s",
                        model.getUUID());
                List<Document> documents = content.getDocuments(model
                        .getConnectedDocumentIDs());
                this.view.addContent(new FieldSectionView(id, field,
                        new DocumentListView(lang, pf, documents, settings)));
            }
        }

        @Override
        public void accept(EndsWithField field) {
            // Ends-with symbols come from the shared ModelContent; with none, no section is added.
            List<MTCompleteSymbol> endsWith = modelContent.getEndsWith();
            if (!endsWith.isEmpty()) {
                String id = String.format("ends-with-%s", model.getUUID());
                this.view.addContent(new FieldSectionView(id, field,
                        new SymbolListView(lang, pf, endsWith, settings)));
            }
        }

        @Override
        public void accept(ExtensionDocumentField field) {
        }

        @Override
        public void accept(ExtensionImageField field) {
            // The id joins the extension provider's ID and the model UUID, and the section is
            // added whatever the extension returns.
            String id = String.format("%s-%s", field.getProvider()
                    .getProviderID(), model.getUUID());
            this.view.addContent(new FieldSectionView(id, field,
                    new ExtensionImageView(field, model, lang)));
        }

        @Override
        public void accept(ListField field) throws Exception {
            // Nothing is added when the field has no selected list.
            field.getSelectedList().ifPresent((list) -> {
                var newList = list;
                // With locked revisions, the list is replaced by its locked versions, with the
                // initial-revisions flag passed on; otherwise the list is used as selected.
                if (content.isLockedRevisions()) {
                    newList = newList.lockedVersions(
                            content.isInitialRevisions());
                }
                String id = String.format("list-%s", UUID.randomUUID());
                // The model's ID is handed to ListView together with the filter-on-active-model
                // flag.
                this.view.addContent(new FieldSectionView(id, field,
                        new ListView(newList,
                        field.isFilterOnActiveModel(), model.getID(), lang,
                        content, settings, attributeHelper)));
            });
        }

        @Override
        public void accept(ModelContentsField field) throws Exception {
            // Unlike starts-with and ends-with, this section is added even when the model has no
            // contents; the show-empty flag and the symbols layouts go to ModelContentsView, which
            // builds its body from the shared ModelContent.
            LayoutsPart part = settings.getPart(LayoutsPart.class);
            InfoLayouts symbolLayouts = part.getSymbolsLayouts();
            String id = String.format("model-contents-%s", model.getUUID());
            ModelContentsView mc = new ModelContentsView(
                    modelContent,
                    field.getSelectedTypes(), field.isBreakdownProcessIncluded(),
                    field.isShowIcons(), field.isShowEmpty(), symbolLayouts,
                    pf, content, attributeHelper, settings);
            this.view.addContent(new FieldSectionView(id, field, mc));
        }

        @Override
        public void accept(ModelImageField field) {
            // The model image is added directly rather than inside a FieldSectionView; it uses the
            // exporters keyed by MIME type, the image directory and the layers included by
            // Content.
            this.view.addContent(new ModelImageView(exportersByMime, dir, lang,
                    model,
                    content.getIncludedLayers(), settings));
        }

        @Override
        public void accept(UsedInField field) {
        }

        @Override
        public void accept(PropertiesField field) {
        }

        @Override
        public void accept(PublishedDateField field) throws Exception {
            // Not relevant for model publish.
        }

        @Override
        public void accept(RevisionField field) {
            // Inside this method the local name content holds the workflow views and hides the
            // Content field; all those views go into one section as an array.
            String id = String.format("revision-%s", UUID.randomUUID());
            List<IView> content = new WorkflowContent().createContent(field,
                    model,
                    false);
            this.view.addContent(new FieldSectionView(id, field,
                    content.toArray(new IView[0])));
        }

        @Override
        public void accept(StaticTextField field) throws Exception {
            String id = String.format("static-text-%s",
                    UUID.randomUUID().toString());
            // A null or blank text still adds a section for the field, only without a body;
            // otherwise the text is placed in a single block.
            if (field.getContent() == null || field.getContent().trim()
                    .isEmpty()) {
                this.view.addContent(new FieldSectionView(id, field));
            } else {
                this.view
                        .addContent(new FieldSectionView(id, field,
                                new BlockView(new TextView(field
                                        .getContent()))));
            }
        }

        @Override
        public void accept(StartsWithField field) {
            List<MTCompleteSymbol> startsWith = modelContent.getStartsWith();
            if (!startsWith.isEmpty()) {
                String id = String.format("starts-with-%s", model.getUUID());
                this.view.addContent(new FieldSectionView(id, field,
                        new SymbolListView(lang, pf, startsWith, settings)));
            }
        }

        @Override
        public void accept(TitleField field) {
            // The title heading is added as it is, without a FieldSectionView.
            this.view.addContent(new HeadingView(getTitle(model, lang,
                    settings)));
        }

        /**
         * Same prefix rule as the model list rows: with model prefixes enabled, title "Order" and
         * prefix "4.1 " give "4.1 Order"; a null or blank prefix gives the plain title in lang.
         */
        private String getTitle(MTModelHeader model, MTLanguage lang,
                ReportSettings settings) {
            if (settings.getPart(LayoutsPart.class).getFunctionsLayout()
                    .isUseModelPrefix()) {
                String prefix = model.getPrefix();
                if (prefix != null && !prefix.trim().isEmpty()) {
                    return prefix.trim() + " " + model.getTitle(lang);
                }
            }
            return model.getTitle(lang);
        }

        @Override
        public void accept(RelationsField field) {
        }

        @Override
        public void accept(ResponsibleForField field) {
        }

        @Override
        public void accept(BreaksDownField field) {
        }

        @Override
        public void accept(VertexExtensionField field) {
        }

        @Override
        public void accept(LastModifiedField field) throws Exception {
        }

        @Override
        public void accept(LastModifiedByField field) throws Exception {
        }

        @Override
        public void accept(OwnerField field) throws Exception {
        }

        @Override
        public void accept(PageNumberField field) throws Exception {
        }

        @Override
        public void accept(DocumentTitleField field) throws Exception {
        }

        @Override
        public void accept(SymbolCustomRelationField field) throws Exception {
        }

        @Override
        public void accept(TitleWithHeadingField field) throws Exception {
            // Not relevant for model pages.
        }
    }
}
