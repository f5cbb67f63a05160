/*
 * Renders one report document per collected model and language through a report publish service,
 * and writes a per-language title index beside the output. init must run first, because it chooses
 * the publish service and the profile that execute uses. While models stream in,
 * write(MTCompleteModel) records each model's ID and its per-language titles. Later, as a post
 * step, execute calls publish once per language, sharing one props map and one scaled progress
 * callback. A local upload profile copies the generated files into pages/reports, and execute then
 * stores the title index there as index.properties.
 */
package se.pelrabex.mt.publish.custom.engine.steps;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.publish.custom.step.ConfigStepReport;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.publish.custom.Babel;
import se.pelrabex.mt.publish.custom.config.ExportStep;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.publish.custom.engine.SummaryCache;

@ConfigStepElement(tagName = "report")
public class RenderReportStep implements ExportStep, WriteStep, PostStep {

    private Context context;
    /**
     * Cast from the ConfigStep given to init; it supplies the profile title, profile ID and
     * content type.
     */
    private ConfigStepReport config;
    private MTStore store;
    private MTLanguage languageCache;
    private PublishService reportService = null;
    private PublishProfile profile = null;
    /**
     * A set, so a model written more than once is passed to the report service only once.
     */
    private final Collection<Long> modelsToIncludeInReport = new HashSet<>();
    /**
     * Keys have the form referenceID_languageUUID and values are the model title in that language;
     * execute stores this as index.properties.
     */
    private final Properties index = new Properties();

    @Override
    public void init(MTStore store, Context context, ConfigStep config, WidgetFactory widgets) throws CustomPublishException {
        this.store = store;
        this.context = context;
        this.config = (ConfigStepReport) config;

        // Remembers the first compatible profile across all locators, to use when neither the
        // title nor the ID matches.
        Optional<PublishProfile> firstFoundProfile = Optional.empty();

        try {
            for (PublishService svc : context.getPublishServices()) {
                if ("2conciliate_report_profile".equals(svc.getProfileType())) {
                    reportService = svc;
                    break;
                }
            }
            String profileTitle = this.config.getProfileTitle();
            // With no matching service, profile stays null and firstFoundProfile stays empty, so
            // the fallback below throws "No report profile found".
            if (reportService == null) {
                Logger.getLogger(RenderReportStep.class.getName()).log(Level.SEVERE, "Failed to load ReportPublishService");

            } else {
                for (PublishProfileLocatorService locator : context.getProfileLocators()) {
                    for (PublishProfile prof : locator.findProfiles()) {
                        if (!firstFoundProfile.isPresent()
                                && reportService.isCompatible(prof)) {
                            firstFoundProfile = Optional.of(prof);
                        }
                        // This break leaves only the inner loop, so later locators are still
                        // scanned and a title match there replaces this one.
                        if (reportService.isCompatible(prof)
                                && prof.getTitle().equals(profileTitle)) {
                            profile = prof;
                            break;
                        }
                    }
                }
                // The ID lookup runs only when no title matched and the configured ID is not blank
                // after trimming, and it checks only MutablePublishProfile instances.
                if (profile == null && !this.config.getProfileId().trim().isEmpty()) {
                    try {
                        long id = Long.parseLong(this.config.getProfileId().trim());
                        for (PublishProfileLocatorService locator : context.getProfileLocators()) {
                            for (PublishProfile prof : locator.findProfiles()) {
                                if (reportService.isCompatible(prof)
                                        && prof instanceof MutablePublishProfile
                                        && ((MutablePublishProfile) prof).getID() == id) {
                                    profile = prof;
                                    break;
                                }
                            }
                        }
                    } catch (NumberFormatException ex) {
                        // A non-numeric ID is only logged; profile stays null and the first-found
                        // fallback below decides.
                        Logger.getLogger(RenderReportStep.class.getName()).log(Level.SEVERE, "Invalid profile id: " + this.config.getProfileId());
                    }
                }
            }
            if (profile == null) {
                // Example: the configured title "Weekly" matches nothing, and the first compatible
                // profile found is titled "Default", so "Default" is used and the substitution is
                // logged.
                profile = firstFoundProfile.orElseThrow(() -> new RuntimeException("No report profile found"));
                Logger.getLogger(RenderReportStep.class.getName()).log(Level.SEVERE, "No profile found ''{0}'' using first found ''{1}''", new Object[]{profileTitle, profile.getTitle()});
            }

        } catch (IOException ex) {
            // An IOException raised during service or profile lookup is logged and rethrown
            // unchecked, so init stops the run.
            Logger.getLogger(RenderReportStep.class.getName()).log(Level.SEVERE, "Failed to get publish report service", ex);
            throw new RuntimeException("Failed to get publish report service", ex);
        }
    }

    @Override
    public void write(MTCompleteModel model) throws IOException {
        // Called once for each model written; it only collects data, and the actual rendering
        // happens later in execute.
        modelsToIncludeInReport.add(model.getID());
        for (MTLanguage language : context.getLanguages()) {
            // Example: a model with reference ID "R7" and two languages with UUIDs a and b adds
            // the keys "R7_a" and "R7_b", each mapped to that language's title.
            index.setProperty(String.format("%s_%s", model.getReferenceID(), language.getUUID()), model.getTitle(language));
        }
    }

    @Override
    public void write(Document document) {
        // do nothing
    }

    @Override
    public void write(MTCompleteVertex vertex) {
        // do nothing
    }

    @Override
    public void finished() {
        // do nothing
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("RenderReportStep.description");
    }

    @Override
    public boolean isIndeterminate() {
        return false;
    }

    @Override
    public void execute(SummaryCache cache, ProgressCallback delegate) throws Exception {
        // Returns without output when init did not settle both a service and a profile.
        if (reportService == null || profile == null) {
            return;
        }
        // One callback spans every language, so each publish call fills only its own share of the
        // 0 to 100 range.
        final ProgressCallback progress = new DelegateProgressCallback(delegate, context.getLanguages().size());

        Map<String, Object> props = new HashMap<>();
        // The same map is reused for every language; only the "language" entry is overwritten on
        // each pass of the loop below.
        props.put("content", modelsToIncludeInReport);
        props.put("document-per-model", true);
        props.put("content-type", config.getContentType());

        for (MTLanguage lang : context.getLanguages()) {
            props.put("language", lang);
            // The output directory is passed to NopUploadProfile, so the rendered files are copied
            // into pages/reports.
            reportService.publish(profile, new NopUploadProfile(context.getOutputDirectory()), progress, props, false, new HashMap<>());
        }
        // The same folder that NopUploadProfile writes to; it is created here too, in case no
        // publish call created it.
        Path parent = context.getOutputDirectory().toPath().resolve("pages/reports");
        Path path = parent.resolve("index.properties");
        if (!Files.exists(parent)) {
            Files.createDirectories(parent);
        }
        // Files.newOutputStream truncates an existing index.properties, so each run replaces the
        // index.
        try (OutputStream out = Files.newOutputStream(path)) {
            index.store(out, "");
        }
    }

    /**
     * Maps the progress of several consecutive publish calls onto one outer percentage, counting
     * only step 2 of each call.
     */
    private static class DelegateProgressCallback implements ProgressCallback {

        private final ProgressCallback delegate;
        /**
         * Share of the whole range for one language: 1/languageCount, for example 0.25 for four
         * languages.
         */
        private final double percentOfOneLanguage;
        private double previousPercent = 0;
        private boolean counting = false;

        public DelegateProgressCallback(ProgressCallback delegate, int languageCount) {
            this.delegate = delegate;
            this.percentOfOneLanguage = 1D / languageCount;

        }

        @Override
        public void startProgress(int steps) {
        }

        /**
         * Example with four languages: startStep(2) sets counting, and the next startStep adds 25
         * to previousPercent, so the second language's progress begins at 25.
         */
        @Override
        public void startStep(int step, String description, boolean indeterminate) {
            if (counting) {
                previousPercent += 100 * percentOfOneLanguage;
            }
            counting = step == 2;
        }

        @Override
        public void stepProgress(int percent) {
            // Example: previousPercent 25 and percent 40 with a share of 0.25 give 25 + 10 = 35;
            // the cast truncates any fraction.
            double actualPercent = previousPercent + ((double) percent) * percentOfOneLanguage;
            delegate.stepProgress((int) actualPercent);
        }

        /**
         * Lifecycle calls from each publish are swallowed here and in the empty methods nearby, so
         * the outer callback sees only scaled percentages.
         */
        public void stepDescription(String description) {
        }

        @Override
        public void finished() {
        }

        @Override
        public boolean isUserAborting() {
            // Abort requests, errors and log messages pass through to the outer callback
            // unchanged.
            return delegate.isUserAborting();
        }

        @Override
        public void aborted() {
            delegate.aborted();
        }

        @Override
        public void exception(Exception ex) {
            delegate.exception(ex);
        }

        @Override
        public void log(String msg) {
            delegate.log(msg);
        }

        @Override
        public void logWarning(String msg) {
            delegate.logWarning(msg);
        }

        @Override
        public boolean isGUI() {
            return delegate.isGUI();
        }

    }

    /**
     * An upload target that copies rendered files into the local pages/reports folder; upload is
     * the only member that does real work.
     */
    private static class NopUploadProfile implements UploadProfile {

        private final Path targetDirectory;

        private NopUploadProfile(File outputDirectory) {
            targetDirectory = outputDirectory.toPath().resolve("pages/reports");
        }

        public String getID() {
            // Returns a new random UUID on every call, so two calls never return the same ID.
            return UUID.randomUUID().toString();
        }

        public boolean isEditable() {
            // This method and the other unsupported members throw UnsupportedOperationException
            // when called.
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public boolean isWebbable() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public boolean isBrowsable() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void save() throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void remove() throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public String getTitle() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public String getDescription() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public URL getURL() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public URL getBrowsableURL() throws MalformedURLException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void upload(File source, BiFunction<Path, String, Boolean> removeExistingFilter, ProgressCallback progress) throws UploadException, IOException {
            // Only regular files directly inside source are copied; subdirectories are skipped,
            // and removeExistingFilter and progress are not used.
            if (!Files.exists(targetDirectory)) {
                Files.createDirectories(targetDirectory);
            }
            for (File file : source.listFiles()) {
                if (file.isFile()) {
                    Path target = targetDirectory.resolve(file.getName());
                    // Files.copy without options fails with FileAlreadyExistsException when the
                    // target folder already has a file of the same name.
                    Files.copy(file.toPath(), target);
                }
            }
        }

        public Class<? extends UploadService> getUploadService() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

    }
}
