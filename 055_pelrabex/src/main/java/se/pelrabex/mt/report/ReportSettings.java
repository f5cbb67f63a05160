/*
 * Parses a report profile into the pieces DefaultReportGenerator writes and serves as the
 * ReportContext every field is built with. The constructor reads the store's current language and
 * sets up profile and bundled translations. It then walks "reportContent" in order, sorting fields
 * into those before and after the data content, and reads an optional page layout. Every field
 * made by createField is remembered so that dispose can release them all. The REST context starts
 * empty until the generator sets it after loading data; RelationCache reads it through this
 * object.
 */
package se.pelrabex.mt.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.parser.ParseException;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.report.ReportDataSource;
import se.pelrabex.extensions.report.output.ReportContext;
import se.pelrabex.extensions.report.output.ReportField;
import se.pelrabex.extensions.report.output.ReportPageLayout;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.mt.measurement.PaperOrientation;
import se.pelrabex.mt.report.fields.AttributeField;
import se.pelrabex.mt.report.fields.BreakdownsField;
import se.pelrabex.mt.report.fields.CustomRelationField;
import se.pelrabex.mt.report.fields.DocumentsField;
import se.pelrabex.mt.report.fields.EndpointField;
import se.pelrabex.mt.report.fields.ListField;
import se.pelrabex.mt.report.fields.ModelField;
import se.pelrabex.mt.report.fields.ModelImageField;
import se.pelrabex.mt.report.fields.ObjectField;
import se.pelrabex.mt.report.fields.PageLayoutField;
import se.pelrabex.mt.report.fields.RelationsField;
import se.pelrabex.mt.report.fields.StaticTextField;
import se.pelrabex.mt.report.fields.TableOfContentField;
import se.pelrabex.mt.report.fields.TitleField;
import se.pelrabex.mt.report.fields.TitlePageField;
import se.pelrabex.mt.report.fields.TypeField;
import se.pelrabex.mt.report.fields.UsedInField;
import se.pelrabex.mt.report.fields.WorkflowField;
import se.pelrabex.mt.rest.JsonData;

public final class ReportSettings
        implements ReportContext {
    
    private final ReportServices services;
    private final ReportDataSource dataSource;
    /**
     * Mutable because the generator sets it only after the data source has produced content.
     */
    private Optional<RestContext> restContext = Optional.empty();
    private final RelationCache relationCache;
    private final JsonData profile;
    private final String locale;
    private final JsonData dataSourceSettings;
    private final ReportGeneratorTranslations profileTranslations;
    private final ReportGeneratorTranslations defaultTranslations;
    private final List<ReportField> preContent = new ArrayList<>();
    private final List<DataSourceLayout> dataSourceContent = new ArrayList<>();
    private final List<ReportField> postContent = new ArrayList<>();
    /**
     * Records every field built through createField, including fields of data source layouts, for
     * dispose.
     */
    private final Collection<ReportField> fields = new ArrayList<>();
    private final Optional<ReportPageLayout> pageLayout;
    
    public ReportSettings(ReportServices services,
            ReportDataSource dataSource,
            JsonData data)
            throws ParseException {
        this.services = services;
        this.dataSource = dataSource;
        // RelationCache only stores the reference here, so it reads nothing from this half-built
        // object.
        relationCache = new RelationCache(this);
        profile = data;
        // Requires the store to be registered with services. The locale used throughout is the
        // current language's ISO code, such as "en".
        MTLocale l = services.getStore().getCurrentLanguage().getLocale();
        locale = l.getLanguageISOCode();
        // A profile without "dataSource" gets empty settings, so the data source never receives
        // null.
        dataSourceSettings = Optional.ofNullable(profile.object("dataSource"))
                .orElse(new JsonData());
        // The profile must contain a "translations" object, because the translations constructor
        // reads from it directly.
        profileTranslations = new ReportGeneratorTranslations(
                profile.object("translations"),
                locale);
        // The bundled resource is read first, then every registered provider's translations are
        // merged in, in registration order.
        defaultTranslations = ReportGeneratorTranslations.fromResource(
                "/translations.json",
                locale);
        services.getTranslationProviders()
                .forEach((provider) -> {
                    defaultTranslations.addTranslations(provider.getTranslations());
                });
        List<JsonData> reportContent = profile.getList("reportContent");
        // Fields before the data source entry go first, the rest after the data content
        boolean beforeMain = true;
        for (JsonData settings : reportContent) {
            // Every entry needs an id, since id.equals would otherwise throw.
            String id = settings.getString("id");
            // For example, entries [titlePage, dataSourceContent, attribute] put titlePage before
            // the data and attribute after it. The "layout" value names another top-level list in
            // the profile that holds the layout's field settings. Several such entries each add a
            // layout, and the generator renders all data once per layout.
            if (id.equals("dataSourceContent")) {
                beforeMain = false;
                List<JsonData> contentFields = profile.getList(
                        settings.getString("layout"));
                dataSourceContent.add(new DataSourceLayout(this, contentFields));
            }
            else {
                ReportField field = createField(settings);
                // Entries whose id no built-in case or compatible provider handles are dropped
                // without notice.
                if (field != null) {
                    if (beforeMain) {
                        preContent.add(field);
                    }
                    else {
                        postContent.add(field);
                    }
                }
            }
        }
        pageLayout = Optional.ofNullable(profile.object("pageLayout"))
                .map((JsonData layout) -> {
                    PaperOrientation orientation;
                    // Orientation defaults to "portrait" and is upper-cased with Locale.ROOT, so
                    // "landscape" becomes LANDSCAPE under any default locale. An unrecognised
                    // value makes valueOf throw IllegalArgumentException.
                    orientation = PaperOrientation.valueOf(layout.getString(
                            "orientation", "portrait").toUpperCase(Locale.ROOT));
                    return new ReportPageLayout(orientation);

                });
    }

    public RelationCache getRelationCache() {
        return relationCache;
    }

    public Optional<RestContext> getRestContext() {
        return restContext;
    }
    
    public void setRestContext(RestContext context) {
        restContext = Optional.ofNullable(context);
    }

    public ReportServices getServices() {
        return services;
    }

    public Optional<ReportPageLayout> getPageLayout() {
        return pageLayout;
    }

    public JsonData getProfile() {
        return profile;
    }

    public ReportDataSource getDataSource() {
        return dataSource;
    }

    public String getLocale() {
        return locale;
    }

    /**
     * Matches the ISO code case-insensitively among the store's current languages and throws when
     * none matches.
     */
    public MTLanguage getLanguage(String locale) {
        return services.getStore().getCurrentLanguages().stream()
                .filter((l) -> l.getLocale().getLanguageISOCode().equalsIgnoreCase(locale))
                .findAny()
                .orElseThrow(() -> new RuntimeException("Language " + locale + " not found."));
    }
    
    /**
     * Lets callers test for a key without logging a miss the way getTranslation does.
     */
    public boolean isTranslated(String key) {
        return profileTranslations.getTranslation(key) != null ||
            defaultTranslations.getTranslation(key) != null;
    }
    
    /**
     * Profile translations take precedence over the bundled and provider ones. A key found in
     * neither is logged at INFO and returned as an empty string.
     */
    public String getTranslation(String key) {
        String s = profileTranslations.getTranslation(key);
        if (s == null) {
            s = defaultTranslations.getTranslation(key);
        }
        if (s == null) {
            Logger.getLogger(getClass().getName()).log(
                    Level.INFO, "Missing translation: {0}", key);
            return "";
        }
        return s;
    }
    
    public JsonData getDataSourceSettings() {
        return dataSourceSettings;
    }

    public List<ReportField> getPreContent() {
        return preContent;
    }

    public List<DataSourceLayout> getDataSourceContent() {
        return dataSourceContent;
    }

    public List<ReportField> getPostContent() {
        return postContent;
    }

    /**
     * Built-in ids map to fixed field classes. Any other id goes to the registered provider with
     * that id, used only if it accepts this context; otherwise the result is null.
     */
    @SuppressWarnings("null")
    public ReportField createField(JsonData settings) {
        String id = settings.getString("id");
        ReportField field;
        switch (id) {
            case "model":
                field = new ModelField(this, settings);
                break;
            case "object":
                field = new ObjectField(this, settings);
                break;
            case "title":
                field = new TitleField(this, settings);
                break;
            case "type":
                field = new TypeField(this, settings);
                break;
            case "titlePage":
                field = new TitlePageField(this, settings);
                break;
            case "attribute":
                field = new AttributeField(this, settings);
                break;
            case "modelImage":
                field = new ModelImageField(this, settings);
                break;
            case "tableOfContent":
                field = new TableOfContentField(this, settings);
                break;
            case "documents":
                field = new DocumentsField(this, settings);
                break;
            case "breakdowns":
                field = new BreakdownsField(this, settings);
                break;
            case "startsWith":
                field = new EndpointField.StartsWith(this, settings);
                break;
            case "endsWith":
                field = new EndpointField.EndsWith(this, settings);
                break;
            case "participatesIn":
                field = new UsedInField(this, settings);
                break;
            case "staticText":
                field = new StaticTextField(this, settings);  
                break;
            case "list":
                field = new ListField(this, settings);
                break;
            case "relations":
                field = new RelationsField(this, settings);
                break;
            case "workflow":
                field = new WorkflowField(this, settings);
                break;
            case "pageLayout":
                field = new PageLayoutField(this, settings);
                break;
            case "customRelation":
                field = new CustomRelationField(this, settings);
                break;
            default:
                field = services.getFieldProvider(id)
                    .filter((p) -> p.isCompatible(this))
                    .map((p) -> p.createField(this, settings))
                    .orElse(null);
        }
        // Only created fields are recorded, so dispose never meets null.
        if (field != null) {
            fields.add(field);
        }
        return field;
    }
    
    /**
     * Called from the generator's finally block, and disposes every field once for each time it
     * was created.
     */
    public void dispose() {
        fields.forEach(ReportField::dispose);
    }
    
}
