/*
 * Publishes report profiles and manages them for the profile editor. Profiles are created in, or
 * imported into, the store's current repository. validateBeforePublish and publish both rebuild
 * ReportSettings from a profile's title, description and data through loadSettings. publish then
 * hands those settings, the upload target and the collaborators to a new ReportGenerator and
 * finalizes the upload. Editing opens ReportProfileEditor with the same ctx. The bind/unbind,
 * set/unset and add/remove methods fill and empty ctx, and each operation reads ctx when it is
 * called, so its collaborators must be bound at that moment; activate fixes the string locale.
 */
package se.pelrabex.mt.publish.report;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.fop.FOPFactory;
import se.pelrabex.extensions.fop.SVGTranscoder;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.publish.IncompatibleProfileException;
import se.pelrabex.extensions.publish.MenuProvider;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishException;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileException;
import se.pelrabex.extensions.publish.ReportImageProvider;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.mt.graph.ModelOrderGenerator;
import se.pelrabex.mt.measurement.PaperSizeService;
import se.pelrabex.mt.publish.common.AbstractPublishService;
import se.pelrabex.mt.publish.report.editor.ReportProfileEditor;
import se.pelrabex.mt.publish.report.generator.ReportGenerator;
import se.pelrabex.mt.publish.report.settings.ReportSettings;
import se.pelrabex.mt.publish.report.settings.SettingsInfoPart;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Publish service for profiles of type "2conciliate_report_profile": Word and PDF reports of the
 * models that a profile selects. Every collaborator is held in ctx and set through the bind and
 * add methods below.
 */
public class PublishReportServiceImpl extends AbstractPublishService implements PublishReportService {

    /**
     * Stored as the type of every profile that createProfile makes and compared by isCompatible,
     * so editProfile and publish reject profiles belonging to other publish services.
     */
    public static final String PROFILE_TYPE = "2conciliate_report_profile";

    /**
     * Passed with a missing start model, so the editor can be opened at the start model.
     */
    private static final ProfileEditorKey KEY_MISSING_START_MODEL = new ProfileEditorKey() {
    };

    /**
     * One holder shared by every operation and passed as the same instance to the profile editor;
     * values are read from it at call time, so a collaborator bound later is seen by the next
     * call.
     */
    private final Context ctx = new Context();

    @Override
    public String getName() {
        // Also used as the title of the message that validateBeforePublish fills in.
        return Babel.getInstance().getString("PublishReportService.serviceName");
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("PublishReportService.serviceDescription");
    }

    @Override
    public Icon getSmallIcon() {
        // A new icon object is built on every call; the selected state reuses this same image.
        return new HiDpiIcon(URLS.createURL("icon:t24/document_text.png"));
    }

    @Override
    public Icon getSmallIconSelected() {
        return getSmallIcon();
    }

    @Override
    public String getProfileType() {
        return PROFILE_TYPE;
    }

    @Override
    public boolean isCompatible(PublishProfile profile) {
        // The constant is the receiver, so a profile whose type is null is reported incompatible
        // instead of throwing.
        return PROFILE_TYPE.equals(profile.getType());
    }

    @Override
    public boolean isCreatable() {
        return true;
    }

    /**
     * The new profile holds the built-in default settings. Callers get null when it can not be
     * created.
     */
    @Override
    public MutablePublishProfile createProfile(String name) {
        try {
            // The profile is made with this service's type in the store's current repository; an
            // IOException from the repository is logged at SEVERE.
            MutablePublishProfile profile = ctx.getStore().getCurrentRepository().createPublishProfile(PROFILE_TYPE);
            // Only a null name falls back to the localized default title; an empty name is kept as
            // it is.
            profile.setTitle(name != null ? name : Babel.getInstance().getString("PublishReportService.newProfileTitle"));
            profile.setDescription("");
            profile.setProfileData(ReportSettings.createDefaultProfileData());
            return profile;
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    @Override
    public PublishProfile importProfile(File zipFile) {
        try {
            // Delegates to the inherited importProfile with the current repository; both checked
            // failures are rethrown wrapped in a RuntimeException, so callers see no checked
            // exception.
            return importProfile(ctx.getStore().getCurrentRepository(), zipFile);
        } catch (PublishProfileException | IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public void editProfile(Window parent, MutablePublishProfile profile, Runnable editedCallBack) {
        editProfile(parent, profile, null, editedCallBack);
    }

    @Override
    public void editProfile(Window parent, MutablePublishProfile profile, ProfileEditorKey key, Runnable editedCallBack) {
        // Checked before the editor is built, so an incompatible profile never reaches
        // ReportProfileEditor.
        if (!isCompatible(profile)) {
            throw new IncompatibleProfileException(getProfileType(), profile.getType());
        }
        // The editor gets this service and the shared ctx, so it sees the same collaborators that
        // publish uses; the key and the callback are passed through untouched.
        ReportProfileEditor editor = new ReportProfileEditor(parent, this, ctx, profile, key, editedCallBack);
        editor.setLocationRelativeTo(parent);
        editor.setVisible(true);
    }

    @Override
    public boolean isAlwaysOverwrite(PublishProfile profile) {
        return false;
    }

    /**
     * A report walks the models from its start model, so a profile without one can not be
     * published.
     */
    @Override
    public boolean validateBeforePublish(PublishProfile profile, InvalidMessage msg) {
        try {
            // Settings are parsed again from the stored profile data on every validation, using
            // the collaborators bound at this moment.
            ReportSettings settings = loadSettings(profile);
            if (settings.getPart(SettingsInfoPart.class).getStartModel() == null) {
                msg.setTitle(getName());
                msg.setDescription(Babel.getInstance().getString("PublishReportService.noStartModelSelected"));
                msg.setErrorInProfile(
                        Babel.getInstance().getString("ReportProfileEditor.selectStartModelTitle"),
                        Babel.getInstance().getString("ReportProfileEditor.selectStartModelMessage"),
                        KEY_MISSING_START_MODEL);
                return false;
            }
            return true;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The props may hold "language" (MTLanguage), "content" (model IDs), "content-type"
     * ("application/docx" and/or "application/pdf"), "document-per-model", "model-limit",
     * "lists-only-content" and "visibleLayers"; see ReportGenerator.
     */
    @Override
    public void publish(PublishProfile profile, UploadProfile target, ProgressCallback progress,
            Map<String, Object> props, boolean notifySubscribers, Map<String, Object> session)
            throws PublishException, IOException {
        if (!isCompatible(profile)) {
            throw new IncompatibleProfileException(getProfileType(), profile.getType());
        }
        ReportSettings settings;
        try {
            settings = loadSettings(profile);
        } catch (Exception ex) {
            throw new PublishException(ex);
        }
        // A new ReportGenerator is made for each call, so no generation state carries over between
        // publishes; every collaborator is read from ctx at this point, not at activation.
        new ReportGenerator().execute(settings, target, getRemoveExistingFilter(), progress, props,
                ctx.getStore(),
                ctx.getImageExporters(),
                ctx.getDrawableIconFactory(),
                ctx.getAttributeHelper(),
                ctx.getModelExtensions(),
                ctx.getFOP(),
                ctx.getDrawableFactories(),
                ctx.getRendererService(),
                ctx.getModelOrderGenerator(),
                ctx.getMenuProviders(),
                ctx.getReportImageProviders());
        // Reached only when execute returns normally; an exception from the generator propagates
        // without finalizeUpload being called.
        target.finalizeUpload();
    }

    private ReportSettings loadSettings(PublishProfile profile) throws Exception {
        // A new StoreHelper is built on each load, wrapping the store, model extensions and list
        // provider bound at that moment.
        StoreHelper storeHelper = new StoreHelper(ctx.getStore(), ctx.getModelExtensions(), ctx.getListProvider());
        // No content selector is needed outside the editor; the filter then uses its stored query.
        return new ReportSettings(profile.getTitle(), profile.getDescription(), profile.getProfileData(),
                storeHelper, ctx.getPaperSizeService(), ctx.getVertexFieldProvider(),
                ctx.getReportImageProviders(), ctx.getDocumentServices(), ctx.getModelExtensions(), null);
    }

    /**
     * An existing entry is replaced when the new output has one of the same name.
     */
    private BiFunction<Path, String, Boolean> getRemoveExistingFilter() {
        // Example: when source is an output folder that holds Report.docx, the name Report.docx
        // yields true and Summary.pdf yields false. Only existence is checked; file type and
        // content play no part.
        return (source, name) -> Files.exists(source.resolve(name));
    }

    protected void bindStore(MTStore store) {
        ctx.setStore(store);
    }

    /**
     * Each unbind clears its single slot without comparing the passed instance with the bound one;
     * the slot stays null until the next bind.
     */
    protected void unbindStore(MTStore store) {
        ctx.setStore(null);
    }

    protected void bindFOP(FOPFactory factory) {
        ctx.setFOP(factory);
    }

    protected void unbindFOP(FOPFactory factory) {
        ctx.setFOP(null);
    }

    protected void bindRendererService(RendererService service) {
        ctx.setRendererService(service);
    }

    protected void unbindRendererService(RendererService service) {
        ctx.setRendererService(null);
    }

    protected void bindDrawableIconFactory(DrawableIconFactory factory) {
        ctx.setDrawableIconFactory(factory);
    }

    protected void unbindDrawableIconFactory(DrawableIconFactory factory) {
        ctx.setDrawableIconFactory(null);
    }

    protected void bindWidgetFactory(WidgetFactory factory) {
        ctx.setWidgetFactory(factory);
    }

    protected void unbindWidgetFactory(WidgetFactory factory) {
        ctx.setWidgetFactory(null);
    }

    protected void bindPaperSizeService(PaperSizeService pss) {
        ctx.setPaperSizeService(pss);
    }

    protected void unbindPaperSizeService(PaperSizeService pss) {
        ctx.setPaperSizeService(null);
    }

    protected void bindContentSelectorFactory(ContentSelectorFactory csf) {
        ctx.setContentSelectorFactory(csf);
    }

    protected void unbindContentSelectorFactory(ContentSelectorFactory csf) {
        ctx.setContentSelectorFactory(null);
    }

    protected void bindModelOrderGenerator(ModelOrderGenerator generator) {
        ctx.setModelOrderGenerator(generator);
    }

    protected void unbindModelOrderGenerator(ModelOrderGenerator generator) {
        ctx.setModelOrderGenerator(null);
    }

    protected void setListProvider(PublishListProvider listProvider) {
        ctx.setListProvider(listProvider);
    }

    protected void unsetListProvider(PublishListProvider listProvider) {
        ctx.setListProvider(null);
    }

    protected void setSVGTranscoder(SVGTranscoder transcoder) {
        ctx.setSVGTranscoder(transcoder);
    }

    protected void unsetSVGTranscoder(SVGTranscoder transcoder) {
        // Unlike the single-slot unbinds, the transcoder is removed by instance through
        // removeSVGTranscoder.
        ctx.removeSVGTranscoder(transcoder);
    }

    protected void addModelExtension(ModelExtension extension) {
        // The add methods collect several services of one kind in ctx, and each matching remove
        // takes out the given instance.
        ctx.addModelExtension(extension);
    }

    protected void removeModelExtension(ModelExtension extension) {
        ctx.removeModelExtension(extension);
    }

    protected void addDocumentService(DocumentService service) {
        ctx.addDocumentService(service);
    }

    protected void removeDocumentService(DocumentService service) {
        ctx.removeDocumentService(service);
    }

    protected void addVertexFieldProvider(VertexFieldProvider provider) {
        ctx.addVertexFieldProvider(provider);
    }

    protected void removeVertexFieldProvider(VertexFieldProvider provider) {
        ctx.removeVertexFieldProvider(provider);
    }

    protected void addModelFieldProvider(ModelFieldProvider provider) {
        ctx.addModelFieldProvider(provider);
    }

    protected void removeModelFieldProvider(ModelFieldProvider provider) {
        ctx.removeModelFieldProvider(provider);
    }

    protected void addImageExporter(ModelImageExporter exporter) {
        ctx.addImageExporter(exporter);
    }

    protected void removeImageExporter(ModelImageExporter exporter) {
        ctx.removeImageExporter(exporter);
    }

    protected void addMenuProvider(MenuProvider provider) {
        ctx.addMenuProvider(provider);
    }

    protected void removeMenuProvider(MenuProvider provider) {
        ctx.removeMenuProvider(provider);
    }

    protected void addReportImageProvider(ReportImageProvider provider) {
        ctx.addReportImageProvider(provider);
    }

    protected void removeReportImageProvider(ReportImageProvider provider) {
        ctx.removeReportImageProvider(provider);
    }

    protected void addDrawableFactory(DrawableFactory factory) {
        ctx.addDrawableFactory(factory);
    }

    protected void removeDrawableFactory(DrawableFactory factory) {
        ctx.removeDrawableFactory(factory);
    }

    /**
     * The attribute helper keeps what it was given, so presenters and data types have no remove.
     */
    protected void addAttributePresenter(AttributePresenter presenter) {
        ctx.addAttributePresenter(presenter);
    }

    protected void removeAttributePresenter(AttributePresenter presenter) {
    }

    protected void addAttributeDataType(AttributeDataType dataType) {
        ctx.addAttributeDataType(dataType);
    }

    protected void removeAttributeDataType(AttributeDataType dataType) {
    }

    protected void activate(ComponentContext componentContext) {
        // The locale is set from the JVM default once, at activation, so names, descriptions and
        // dialog texts fetched afterwards follow it.
        Babel.getInstance().setLocale(Locale.getDefault());
        Logger.getLogger(getClass().getName()).log(Level.INFO, "Starting Report Publish Service");
    }

    protected void deactivate(ComponentContext componentContext) {
        Logger.getLogger(getClass().getName()).log(Level.INFO, "Stopping Report Publish Service");
    }
}
