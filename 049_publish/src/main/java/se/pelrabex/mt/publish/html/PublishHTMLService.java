/*
 * Provides the publish service that turns HTML publish profiles into published web output, and
 * lets users create, edit, validate, import and export those profiles. Every operation builds a
 * fresh HTMLProfileHelper over the shared Context, which the bind/add methods fill with the store,
 * the custom publish engine and the pluggable providers. Publishing loads the HTML profile and
 * converts it into a custom export config on an in-memory copy. It then hands that config to the
 * custom publish run, together with a callback. The callback writes merged scripts into index.html
 * and the pages directory, copies web resources into the pages directory, and writes the field
 * provider script file.
 */
package se.pelrabex.mt.publish.html;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingWorker;

import org.osgi.service.component.ComponentContext;
import org.xml.sax.SAXException;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeWebWidget;
import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.publish.ContentFilter;
import se.pelrabex.extensions.publish.FieldProvider;
import se.pelrabex.extensions.publish.IncompatibleProfileException;
import se.pelrabex.extensions.publish.MenuProvider;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishException;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileException;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.publish.ScriptProvider;
import se.pelrabex.extensions.publish.ScriptSources;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.publish.WebResourceProvider;
import se.pelrabex.extensions.publish.WebResources;
import se.pelrabex.extensions.publish.custom.CustomPublish;
import se.pelrabex.extensions.publish.custom.CustomPublishConfig;
import se.pelrabex.extensions.publish.custom.CustomPublishConfigException;
import se.pelrabex.extensions.publish.custom.PublishResource;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.mt.publish.common.AbstractPublishService;
import se.pelrabex.mt.publish.html.editor.HTMLProfileEditor;
import se.pelrabex.mt.publish.html.profile.HTMLProfile;
import se.pelrabex.mt.publish.html.profile.ProfileInfoPart;
import se.pelrabex.mt.publish.html.profile.filter.FilterPart;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class PublishHTMLService extends AbstractPublishService {

    /**
     * Marker object with no members, so it can only be told apart by identity. It is passed in the
     * invalid message when no start model is selected, and so is the key tied to that error.
     */
    private static final ProfileEditorKey KEY_MISSING_START_MODEL = new PublishService.ProfileEditorKey() {
    };

    /**
     * Holds every bound service and provider list. It is filled by the bind/add methods and read
     * by each helper, editor and publish step, so operations fail or see empty lists until the
     * required services are bound.
     */
    private Context ctx = new Context();

    @Override
    public void exportProfile(PublishProfile profile, File toFile) throws IOException, PublishProfileException {
        // Only mutable profiles get the preview flag cleared. For other profiles the base export
        // runs on the data as it is.
        if (profile instanceof MutablePublishProfile) {
            HTMLProfileHelper helper = new HTMLProfileHelper(ctx);
            HTMLProfile htmlProfile = helper.loadProfile(ctx.getStore(), (MutablePublishProfile) profile);
            // Preview is switched off and saved back into the profile object before the base class
            // writes the export, so the exported file never carries the preview setting.
            htmlProfile.getPart(ProfileInfoPart.class).setPreview(false);
            helper.saveHTMLProfile(htmlProfile, (MutablePublishProfile) profile);
        }
        super.exportProfile(profile, toFile);
    }

    @Override
    public boolean validateBeforePublish(PublishProfile mtProfile, PublishService.InvalidMessage msg) {
        try {
            HTMLProfileHelper helper = new HTMLProfileHelper(ctx);
            // Any failure while loading the profile (I/O, store access, parsing) is rethrown
            // unchecked at the end of the method, not reported through msg.
            HTMLProfile htmlProfile = helper.loadProfile(ctx.getStore(), mtProfile);
            MTModelHeader startModel = htmlProfile.getPart(ProfileInfoPart.class).getStartModel();
            // A missing start model is reported as an error in the profile itself, with the marker
            // key, rather than as a plain description.
            if (startModel == null) {
                msg.setTitle(Babel.getInstance().getString("HTMLPublishProfileService.serviceName"));
                msg.setDescription(Babel.getInstance().getString("HTMLPublishProfileService.noStartModelSelected"));
                msg.setErrorInProfile(
                        Babel.getInstance().getString("HTMLProfileEditor.selectStartModelTitle"),
                        Babel.getInstance().getString("HTMLProfileEditor.selectStartModelMessage"),
                        KEY_MISSING_START_MODEL);
                return false;
            } else {
                FilterPart filter = htmlProfile.getPart(FilterPart.class);
                // Worked case: the model filter keeps only locked revisions and initial revisions
                // are excluded. The start model is unlocked and on its first revision, so it fails
                // both rules and would be filtered out of its own publication. The profile is
                // rejected, but no profile error key is set.
                if (filter.getModelFilters().contains(FilterPart.ContentFilter.LOCKED_REVISIONS)
                        && !filter.isIncludeInitialRevisions()
                        && !startModel.isRevisionLocked()
                        && startModel.getRevision().isFirst()) {
                    msg.setTitle(Babel.getInstance().getString("HTMLPublishProfileService.serviceName"));
                    msg.setDescription(Babel.getInstance().getString("HTMLPublishProfileService.startModelNotIncluded"));
                    return false;
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        // valid
        return true;
    }

    @Override
    public boolean isCreatable() {
        return true;
    }

    @Override
    public MutablePublishProfile createProfile(String name) {
        try {
            // A failed create is logged and reported to the caller as null, not as an exception.
            return new HTMLProfileHelper(ctx).createNewProfile(ctx.getStore(), name);
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    @Override
    public PublishProfile importProfile(File zipFile) {
        return new HTMLProfileHelper(ctx).importProfile(this, ctx.getStore(), zipFile);
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public void editProfile(final Window parent, final MutablePublishProfile profile, final ProfileEditorKey key, final Runnable editedCallBack) {
        // The compatibility check runs on the calling thread, so an incompatible profile throws at
        // once and nothing is scheduled.
        if (isCompatible(profile)) {
            // editor window might need a list of other profiles, so let's load
            // them in the background before we open the window itself.
            new SwingWorker<List<PublishProfile>, Void>() {

                @Override
                protected List<PublishProfile> doInBackground() throws Exception {
                    // Returns the profiles that the report-type publish service accepts; the list
                    // is empty when that service is missing or the lookup fails.
                    return getAvaliableReportProfiles();
                }

                @Override
                protected void done() {
                    try {
                        HTMLProfileEditor editor = null;
                        HTMLProfileHelper helper = new HTMLProfileHelper(ctx);
                        // The editor needs a frame or dialog owner. A parent of any other Window
                        // type leaves editor null, and nothing is opened.
                        if (parent instanceof JFrame) {
                            editor = new HTMLProfileEditor(
                                    helper,
                                    (JFrame) parent,
                                    PublishHTMLService.this,
                                    ctx.getStore(),
                                    profile,
                                    key,
                                    editedCallBack,
                                    get());
                        } else if (parent instanceof JDialog) {
                            editor = new HTMLProfileEditor(
                                    helper,
                                    (JDialog) parent,
                                    PublishHTMLService.this,
                                    ctx.getStore(),
                                    profile,
                                    key,
                                    editedCallBack,
                                    get());
                        }
                        if (editor != null) {
                            editor.setLocationRelativeTo(parent);
                            editor.setVisible(true);
                        }
                    } catch (ExecutionException | InterruptedException ex) {
                        // A failure while loading the report profiles surfaces here, on the event
                        // thread, as an unchecked exception.
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();
        } else {
            throw new IncompatibleProfileException(getProfileType(), profile.getType());
        }
    }

    @Override
    public void editProfile(Window parent, MutablePublishProfile profile, Runnable editedCallBack) {
        // A null key opens the editor with no particular profile error targeted.
        editProfile(parent, profile, null, editedCallBack);
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("HTMLPublishProfileService.serviceName");
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("HTMLPublishProfileService.serviceDescription");
    }

    @Override
    public boolean isCompatible(PublishProfile profile) {
        // This string must match getProfileType; it is the only test of whether a profile belongs
        // to this service.
        return "2conciliate_html_profile".equals(profile.getType());
    }

    @Override
    public String getProfileType() {
        return "2conciliate_html_profile";
    }

    @Override
    public Icon getSmallIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/window_sidebar.png"));
    }

    @Override
    public Icon getSmallIconSelected() {
        return getSmallIcon();
    }

    @Override
    public void publish(PublishProfile profile, UploadProfile target, ProgressCallback progress, Map<String, Object> props) throws PublishException, IOException {
        try {
            // Works on an in-memory copy of the profile, so converting for publish does not write
            // back to the stored profile.
            CustomPublishConfig config = createCustomExportConfig(profile);
            Collection<MTLanguage> languages = ctx.getStore().getCurrentLanguages();
            Map<String, String> transformParameters = new HashMap<>();
            transformParameters.put("meta.generator", "2c8 Modeling Tool");
            // A color scheme is required for the run; with none, publishing stops before the
            // custom publish engine is called, wrapped as a PublishException below.
            MTColorScheme colorScheme = ctx.getStore().getCurrentRepository().getCurrentColorScheme();
            if (colorScheme == null) {
                throw new IllegalStateException("repository does not have a color scheme");
            }
            // The remove-existing filter, the transform parameters and the color scheme go to the
            // custom publish engine unchanged. The PublishResource array adds one extra step that
            // receives the unpacked output directory.
            ctx.getCustomPublish().run(config, languages, progress, target, getRemoveExistingFilter(), transformParameters, colorScheme,
                    // Add dynamically loaded javascripts and resources directly to 
                    // output zip file during packing:
                    new PublishResource[]{new PublishResource() {
                        @Override
                        public void addTo(Path unpackDir, ContentFilter filter) throws IOException {
                            // Merge all javascript sources
                            // from document services
                            Stream<ScriptSources> docServiceSources = ctx.getDocumentServices().stream()
                                    .sequential()
                                    .map(docService -> docService.getJavaScriptFiles())
                                    .flatMap(m -> m.entrySet().stream())
                                    .map(e -> new ScriptSources().addSource(e.getKey(), e.getValue()));
                            // Script providers receive the run's content filter and return their
                            // own ScriptSources.
                            Stream<ScriptSources> scriptSources = ctx.getScriptProviders().stream()
                                    .sequential()
                                    .map(sp -> sp.getScriptSources(filter));
                            Stream<WebResources> webResources = ctx.getWebResourceProviders().stream()
                                    .sequential()
                                    .map(wrp -> wrp.getResources(filter));
                            // Document service HTML icons go under
                            // images/extension-document-icons, relative to the pages directory
                            // that addResources resolves against.
                            Path iconsDir = Paths.get("images", "extension-document-icons");
                            Stream<WebResources> docServiceResources = ctx.getDocumentServices().stream()
                                    .sequential()
                                    .map(docService -> docService.getHTMLIcons())
                                    .flatMap(m -> m.entrySet().stream())
                                    .map(e -> new WebResources().addSource(iconsDir.resolve(e.getKey()), e.getValue()));

                            // Document service scripts come first, then provider scripts; reduce
                            // folds them pairwise with addSources. With no sources at all the
                            // Optional is empty and index.html is left untouched.
                            Stream.concat(docServiceSources, scriptSources)
                                    .sequential()
                                    .reduce((acc, ss) -> acc.addSources(ss)) // merge sources
                                    .ifPresent(scriptSources_ -> {
                                        try {
                                            // A failure here ends the publish with an error.
                                            addScriptSources(unpackDir, scriptSources_);
                                        } catch (IOException ex) {
                                            throw new UncheckedIOException(ex);
                                        }
                                    });

                            // Same merge for web resources: provider resources first, then
                            // document service icons. With none, nothing is copied.
                            Stream.concat(webResources, docServiceResources)
                                    .sequential()
                                    .reduce((acc, ss) -> acc.addSources(ss)) // merge sources
                                    .ifPresent(webResources_ -> {
                                        try {
                                            addResources(unpackDir, webResources_);
                                        } catch (IOException ex) {
                                            throw new UncheckedIOException(ex);
                                        }
                                    });
                            // Field provider scripts are written last, into the javascript folder
                            // of the pages directory. A resource with the same relative path is
                            // replaced by that write.
                            Path pages = getPages(unpackDir);
                            addFieldProviderScripts(unpackDir.resolve(pages + "/javascript"));
                        }
                    }});
        } catch (Exception ex) {
            // Every failure in building the config or running the publish is reported as a
            // PublishException, including the unchecked exceptions from the callback.
            throw new PublishException(ex);
        }
    }

    @Override
    public boolean isImportCompatible(File zipFile) throws PublishProfileException {
        try {
            // Only a skeleton is built from the zip, which is enough to read its type; the profile
            // is not imported.
            MutablePublishProfile skeleton = new HTMLProfileHelper(ctx).createProfileSkeleton(ctx.getStore(), zipFile);
            return isCompatible(skeleton);
        } catch (IOException ex) {
            throw new PublishProfileException("Failed to read profile", ex);
        } catch (SAXException ex) {
            throw new PublishProfileException("Failed to parse profile", ex);
        }
    }

    @Override
    protected void updateProfileExport(PublishProfile profile, File unpackedDir) throws IOException, PublishProfileException {
        // Turns the stored HTML profile into a custom export config and unpacks it into the export
        // directory the base class prepared.
        try {
            HTMLProfileHelper helper = new HTMLProfileHelper(ctx);
            HTMLProfile htmlProfile = helper.loadProfile(ctx.getStore(), profile);
            CustomPublishConfig cfg = helper.transformToCustomExportProfile(profile, htmlProfile);
            cfg.unpack(unpackedDir);
        } catch (MTAccessException ex) {
            // Store access failures are rethrown unchecked, unlike config failures, which become a
            // PublishProfileException.
            throw new RuntimeException("Failed to load profile", ex);
        } catch (CustomPublishConfigException ex) {
            throw new PublishProfileException("Failed to create custom export config", ex);
        }
    }

    @Override
    protected byte[] updateProfileImport(File zipFile) throws IOException, PublishProfileException {
        File unpackDir = createUnpackDirectory();
        try {
            // After unpacking, only the top-level html-profile entry is kept. Every other file and
            // directory at the top level is deleted, so the returned bytes hold just that entry.
            FileUtil.unpack(zipFile, unpackDir);
            // only html-profile is allowed
            for (File file : unpackDir.listFiles()) {
                if (file.getName().equals("html-profile")) {
                    continue;
                }
                if (file.isDirectory()) {
                    FileUtil.deltree(file);
                } else {
                    file.delete();
                }
            }
            // The trimmed directory is repacked in memory before the finally block removes the
            // temporary directory.
            return FileUtil.packToBytes(unpackDir);
        } finally {
            // Runs on success and on failure, so the temporary unpack directory never outlives the
            // call.
            FileUtil.deltree(unpackDir);
        }
    }

    /**
     * Four steps in order: copy the profile into memory, load its HTML profile from the original,
     * save the HTML profile into the copy, and convert the copy. Each failing step maps to its own
     * exception message.
     */
    private CustomPublishConfig createCustomExportConfig(PublishProfile profile) throws PublishProfileException, CustomPublishConfigException {
        if (isCompatible(profile)) {
            HTMLProfileHelper helper = new HTMLProfileHelper(ctx);
            HTMLProfile htmlProfile = null;
            MutablePublishProfile copy = null;
            try {
                // The copy's save and remove throw, so later steps cannot persist changes made
                // during the conversion.
                copy = new MutablePublishProfileImpl(profile);
            } catch (IOException ex) {
                throw new PublishProfileException("Failed to load publish profile", ex);
            }
            try {
                htmlProfile = helper.loadProfile(ctx.getStore(), profile);
            } catch (IOException | MTAccessException ex) {
                throw new PublishProfileException("Failed to load html profile", ex);
            }
            try {
                helper.saveHTMLProfile(htmlProfile, copy);
            } catch (IOException ex) {
                throw new PublishProfileException("Failed to save html profile", ex);
            }
            try {
                return helper.transformToCustomExportProfile(copy, htmlProfile);
            } catch (IOException ex) {
                throw new CustomPublishConfigException("Failed to create custom export profile", ex);
            }
        } else {
            throw new IncompatibleProfileException(getProfileType(), profile.getType());
        }
    }

    /**
     * A provider that is both a model and a vertex field provider is counted once, because the set
     * holds it only once. HashSet iteration order is unspecified, so the order of scripts in the
     * file is not fixed.
     */
    private void addFieldProviderScripts(Path dir) throws IOException {
        Set<FieldProvider> providers = new HashSet<>();
        providers.addAll(ctx.getModelFieldProviders());
        providers.addAll(ctx.getVertexFieldProviders());
        // Null scripts are skipped and the rest are separated by a blank line. With no providers
        // or only null scripts, the file is still written, empty.
        String jsFileContent = providers.stream()
                .map(p -> p.getScript())
                .filter(s -> s != null)
                .collect(Collectors.joining("\n\n"));
        // Files.newOutputStream does not create parent directories, so dir must already exist in
        // the unpacked output.
        OutputStream os = Files.newOutputStream(dir.resolve("mt.fieldproviders.js"));
        try (OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8")) {
            writer.write(jsFileContent);
        }
    }

    @Override
    public boolean isAlwaysOverwrite(PublishProfile profile) {
        return false; // never
    }

    /**
     * Matches versioned page directory names such as pages-123456.7890: six digits, a dot, four
     * digits. A name like pages-12345.1 does not match.
     */
    private static final Pattern pagesDirPattern = Pattern.compile("pages-\\d{6}\\.\\d{4}");

    /**
     * Accepts the plain name pages as well as the versioned form.
     */
    private static boolean isPagesDir(String name) {
        return "pages".equals(name) || pagesDirPattern.matcher(name).matches();
    }

    /**
     * Passed to the custom publish run. For a name under the source path it yields true when that
     * entry exists there, or when the name looks like a pages directory even if absent.
     */
    private BiFunction<Path, String, Boolean> getRemoveExistingFilter() {
        return (source, name) -> Files.exists(source.resolve(name)) || isPagesDir(name);
    }

    /**
     * Uses the first bound publish service whose type is the report profile type; later services
     * of that type are ignored.
     */
    private List<PublishProfile> getAvaliableReportProfiles() {
        List<PublishProfile> result = new ArrayList<>();
        // find report service
        PublishService reportService = null;
        for (PublishService svc : ctx.getPublishServices()) {
            if ("2conciliate_report_profile".equals(svc.getProfileType())) {
                reportService = svc;
                break;
            }
        }
        try {
            if (reportService == null) {
                // Without a report service the lookup is skipped, so the editor receives an empty
                // list.
                Logger.getLogger(PublishHTMLService.class.getName()).log(Level.SEVERE, "No report service found");
            } else {
                // Gathers the profiles from every locator that the report service accepts. An
                // IOException from any locator ends the search, and whatever was already collected
                // is returned.
                for (PublishProfileLocatorService locator : ctx.getProfileLocators()) {
                    for (PublishProfile prof : locator.findProfiles()) {
                        if (reportService.isCompatible(prof)) {
                            result.add(prof);
                        }
                    }
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(PublishHTMLService.class.getName()).log(Level.SEVERE, "Failed to read profiles", ex);
        }
        return result;
    }

    /**
     * MutablePublishProfile implementation returned in place of real profile
     * for runtime use instead of storing.
     */
    private static class MutablePublishProfileImpl implements MutablePublishProfile {

        /**
         * Holds the fields copied from the source profile. Setters change only this object, never
         * the profile it was copied from.
         */
        private String title;
        private String description;
        private String type;
        private byte[] data;

        /**
         * Copies type, title, description and profile data from the source at construction time;
         * later changes to the source are not seen.
         */
        public MutablePublishProfileImpl(PublishProfile profile) throws IOException {
            this.type = profile.getType();
            this.title = profile.getTitle();
            this.description = profile.getDescription();
            this.data = profile.getProfileData();
        }

        @Override
        public long getID() {
            // Minus one marks an object that has never been stored and has no store identity.
            return -1L;
        }

        @Override
        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public void setProfileData(byte[] data) throws IOException {
            // Keeps the given array reference; getProfileData hands back that same reference.
            this.data = data;
        }

        @Override
        public void save() throws IOException {
            // Refuses to persist, so a converted publish copy can never be written to the store.
            throw new UnsupportedOperationException("Not implemented for a reason.");
        }

        @Override
        public void remove() throws IOException {
            throw new UnsupportedOperationException("Not implemented for a reason.");
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public byte[] getProfileData() throws IOException {
            return data;
        }
    }

    /**
     * Each bind sets a single service on the shared context. The matching unbind clears it to null
     * whatever instance it receives, so later operations that need that service fail until a new
     * one is bound.
     */
    protected void bindStore(MTStore store) {
        ctx.setStore(store);
    }

    protected void unbindStore(MTStore store) {
        ctx.setStore(null);
    }

    protected void bindCustomPublish(CustomPublish customPublish) {
        ctx.setCustomPublish(customPublish);
    }

    protected void unbindCustomPublish(CustomPublish customExport) {
        ctx.setCustomPublish(null);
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

    protected void bindSelectorFactory(ContentSelectorFactory factory) {
        ctx.setSelectorFactory(factory);
    }

    protected void unbindSelectorFactory(ContentSelectorFactory factory) {
        ctx.setSelectorFactory(null);
    }

    /**
     * Sets the list provider on the context; no matching clear method is declared.
     */
    protected void setListProvider(PublishListProvider listProvider) {
        ctx.setListProvider(listProvider);
    }

    /**
     * Each add/remove pair keeps a collection of providers on the context. Publish and the editors
     * read those collections when they run, so a provider added later is picked up by the next
     * run.
     */
    protected void addModelExtension(ModelExtension extension) {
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

    protected void addQueryProvider(MTQueryProvider provider) {
        ctx.addQueryProvider(provider);
    }

    protected void removeQueryProvider(MTQueryProvider provider) {
        ctx.removeQueryProvider(provider);
    }

    protected void addAttributeDataType(AttributeDataType dataType) {
        ctx.addAttributeDataType(dataType);
    }

    protected void removeAttributeDataType(AttributeDataType dataType) {
        ctx.removeAttributeDataType(dataType);
    }

    protected void addAttributeWebWidget(AttributeWebWidget widget) {
        ctx.addAttributeWebWidget(widget);
    }

    protected void removeAttributeWebWidget(AttributeWebWidget widget) {
        ctx.removeAttributeWebWidget(widget);
    }

    protected void addScriptProvider(ScriptProvider sp) {
        ctx.addScriptProvider(sp);
    }

    protected void removeScriptProvider(ScriptProvider sp) {
        ctx.removeScriptProvider(sp);
    }

    protected void addMenuProvider(MenuProvider sp) {
        ctx.addMenuProvider(sp);
    }

    protected void addWebResourceProvider(WebResourceProvider wrp) {
        ctx.addWebResourceProvider(wrp);
    }

    protected void removeWebResourceProvider(WebResourceProvider wrp) {
        ctx.removeWebResourceProvider(wrp);
    }

    protected void removeMenuProvider(MenuProvider sp) {
        ctx.removeMenuProvider(sp);
    }

    protected void addProfileLocator(PublishProfileLocatorService ppls) {
        ctx.addProfileLocator(ppls);
    }

    protected void removeProfileLocator(PublishProfileLocatorService ppls) {
        ctx.removeProfileLocator(ppls);
    }

    protected void addPublishService(PublishService ps) {
        ctx.addPublishService(ps);
    }

    protected void removePublishService(PublishService ps) {
        ctx.removePublishService(ps);
    }

    protected void activate(ComponentContext componentContext) {
        // Sets the string lookup to the JVM default locale, so service names and validation
        // messages follow that locale from activation on.
        Babel.getInstance().setLocale(Locale.getDefault());
        Logger.getLogger(getClass().getName()).log(Level.INFO, "Starting HTML Publish Service");
    }

    protected void deactivate(ComponentContext componentContext) {
        Logger.getLogger(getClass().getName()).log(Level.INFO, "Stopping HTML Publish Service");
    }

    /**
     * Rewrites index.html in place: the whole file is read into memory, then written back line by
     * line with the script tags inserted. Each script's content is saved as its own file in the
     * pages javascript folder.
     */
    private void addScriptSources(Path unpackDir, ScriptSources scripts) throws FileNotFoundException, IOException {
        Path pages = getPages(unpackDir);
        File index = new File(unpackDir.toFile(), "index.html");
        List<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(index), "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            lines.add(line);
        }
        reader.close();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(index), "UTF-8"));
        for (String srcLine : lines) {
            writer.write(srcLine);
            writer.newLine();
            // The script src is relative to index.html and points into the pages directory found
            // for this output.
            String scriptTag = "<script type='text/javascript' src='" + pages.getFileName() + "/javascript/%s'></script>";
            // Tags are inserted directly after each line whose trimmed text starts with the
            // marker. The tags carry no line breaks, so the next original line follows them on the
            // same output line. A second marker line would insert every tag and rewrite every file
            // again.
            if (srcLine.trim().startsWith("<!--##ScriptSources##-->")) {
                for (String name : scripts.getSourceNames()) {
                    writer.write(String.format(scriptTag, name));
                    String content = scripts.getSourceContent(name);
                    // Each file is written into the existing javascript folder under the pages
                    // directory; a file with the same name is replaced.
                    File contentFile = new File(unpackDir.toFile(), pages.getFileName() + "/javascript/" + name);
                    BufferedWriter jsWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(contentFile), "UTF-8"));
                    jsWriter.write(content);
                    jsWriter.close();
                }
            }
        }
        writer.close();
    }

    /**
     * Resource paths are relative to the pages directory. Missing parent directories and an empty
     * target file are created first, then the content replaces the file.
     */
    private void addResources(Path root, WebResources resources) throws IOException {
        Path pages = getPages(root);
        for (Path res : resources.getResourcePaths()) {
            Path target = pages.resolve(res);
            if (!Files.exists(target)) {
                Files.createDirectories(target.getParent());
                Files.createFile(target);
            }
            Files.copy(resources.getResourceContent(res), target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Returns the first top-level entry whose name starts with pages- as found by the directory
     * listing; if several match, any one of them may be chosen. Without a match, publishing fails
     * with a runtime exception naming the directory.
     */
    private static Path getPages(Path unpackDir) throws IOException {
        try (Stream<Path> entries = Files.list(unpackDir)) {
            return entries
                    .filter(p -> p.getFileName().toString().startsWith("pages-"))
                    .findAny()
                    .orElseThrow(
                            () -> new RuntimeException("could not find pages directory in " + unpackDir));
        }
    }

}
