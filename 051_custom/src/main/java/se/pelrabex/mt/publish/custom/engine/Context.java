/*
 * Carries the shared state of one export run: the store, languages, color scheme, services,
 * provider collections, output directory, cache and progress callback. Setters fill it and export
 * steps read it back. Alongside these it keeps a map of string transform parameters.
 * setOutputDirectory and setLanguages write into that map as side effects, as do the
 * transform-parameter setters. substituteEnviromentVariablesLegacy reads the map when expanding
 * %key% placeholders. getContent works only once setContent has supplied a non-null value.
 */
package se.pelrabex.mt.publish.custom.engine;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.AttributeWebWidget;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.publish.MenuProvider;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.MTVariableSubstitution;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.xml.XMLService;

public class Context {

    /**
     * Keys under which setOutputDirectory and setLanguages record their values, so templates can
     * refer to them as %key% in legacy substitution.
     */
    public static final String VARIABLE_OUTPUT_DIR = "custom-export.output-dir";
    public static final String VARIABLE_LANGUAGE_TITLE = "custom-export.current-language.title";
    public static final String VARIABLE_LANGUAGE_UUID = "custom-export.current-language.uuid";

    public static final String VARIABLE_DEFAULT_LANGUAGE_UUID = "custom-export.default-language.uuid";
    public static final String VARIABLE_DEFAULT_LANGUAGE_TITLE = "custom-export.default-language.title";

    /**
     * Filled by setOutputDirectory, setLanguages and the setTransformParameter methods; within
     * this class it is read only by substituteEnviromentVariablesLegacy, as the last lookup before
     * variables.
     */
    private Map<String, String> parameters = new HashMap<>();
    private File outputDirectory;
    private MTStore store;
    private MTLanguage defaultLanguage;
    private Collection<MTLanguage> languages;
    private MTColorScheme colorScheme;
    private ExportContent content;
    private XMLService xmlService;
    private RendererService renderService;
    private MTExportService exportService;
    private PublishListProvider listProvider;
    /**
     * Starts as an empty list so legacy substitution works before setVariables is called; the
     * variable loop then simply does nothing.
     */
    private List<MTVariable> variables = Collections.emptyList();
    private MTVariableSubstitution subst;
    private Collection<VertexFieldProvider> vertexFieldProviders = new ArrayList<>();
    private Collection<ModelFieldProvider> modelFieldProviders = new ArrayList<>();
    private Collection<MTQueryProvider> queryProviders = new ArrayList<>();
    private Collection<ModelDecorator> modelDecorators = new ArrayList<>();
    /**
     * Collections.emptyList is immutable, so adding to these two collections before their setters
     * replace them throws UnsupportedOperationException, whereas the ArrayList-initialised
     * collections accept additions.
     */
    private Collection<PublishService> publishServices = Collections.emptyList();
    private Collection<PublishProfileLocatorService> profileLocators = Collections.emptyList();
    private Collection<ModelImageExporter> imageExporters = new ArrayList<>();
    private RuntimeFilter runtimeFilter;
    private Collection<MenuProvider> menuProviders = new ArrayList<>();
    private Collection<AttributeWebWidget> webWidgets = new ArrayList<>();
    private Collection<AttributeDataType> dataTypes = new ArrayList<>();
    private Collection<AttributePresenter> presenters = new ArrayList<>();
    private SummaryCache cache;

    private ProgressCallback progress;

    public SummaryCache getCache() {
        return cache;
    }

    public void setCache(SummaryCache cache) {
        this.cache = cache;
    }

    public MTStore getStore() {
        return store;
    }

    public void setStore(MTStore store) {
        this.store = store;
    }

    /**
     * Collection setters store the given object itself and getters return that same object, so
     * later changes made through either reference are seen by both.
     */
    public Collection<AttributeWebWidget> getAttributeWebWidgets() {
        return webWidgets;
    }

    public void setWebWidgets(Collection<AttributeWebWidget> webWidgets) {
        this.webWidgets = webWidgets;
    }

    public Collection<AttributeDataType> getAttributeDataTypes() {
        return dataTypes;
    }

    public void setDataTypes(Collection<AttributeDataType> dataTypes) {
        this.dataTypes = dataTypes;
    }

    public Collection<AttributePresenter> getAttributePresenters() {
        return presenters;
    }

    public void setPresenters(Collection<AttributePresenter> presenters) {
        this.presenters = presenters;
    }

    public Collection<ModelFieldProvider> getModelFieldProviders() {
        return modelFieldProviders;
    }

    public void setModelFieldProviders(Collection<ModelFieldProvider> providers) {
        this.modelFieldProviders = providers;
    }

    public Collection<VertexFieldProvider> getVertexFieldProviders() {
        return vertexFieldProviders;
    }

    public void setVertexFieldProviders(Collection<VertexFieldProvider> providers) {
        this.vertexFieldProviders = providers;
    }

    public Collection<MTQueryProvider> getQueryProviders() {
        return queryProviders;
    }

    public void setQueryProviders(Collection<MTQueryProvider> providers) {
        this.queryProviders = providers;
    }

    public Collection<ModelDecorator> getModelDecorators() {
        return modelDecorators;
    }

    public void setModelDecorators(Collection<ModelDecorator> modelDecorators) {
        this.modelDecorators = modelDecorators;
    }

    public RuntimeFilter getRuntimeFilter() {
        return runtimeFilter;
    }

    public void setRuntimeFilter(RuntimeFilter runtimeFilter) {
        this.runtimeFilter = runtimeFilter;
    }

    public File getOutputDirectory() {
        return this.outputDirectory;
    }

    /**
     * A null dir throws NullPointerException at toString after the field has already been
     * assigned.
     */
    public void setOutputDirectory(File dir) {
        this.outputDirectory = dir;

        parameters.put(VARIABLE_OUTPUT_DIR, dir.toString());
        // Also sets a JVM-wide system property, which remains visible to other code in the
        // process. Because system properties are looked up before the parameter map, the legacy
        // substitution finds this copy first.
        System.setProperty(VARIABLE_OUTPUT_DIR, dir.toString());
    }

    public Collection<ModelImageExporter> getImageExporters() {
        return this.imageExporters;
    }

    public void setMenuProviders(Collection<MenuProvider> menuProviders) {
        // Unlike the other collection setters, this one rejects null, so getMenuProviders never
        // returns null.
        Objects.requireNonNull(menuProviders);
        this.menuProviders = menuProviders;
    }

    public Collection<MenuProvider> getMenuProviders() {
        return this.menuProviders;
    }

    public void setImageExporters(Collection<ModelImageExporter> imageExporters) {
        this.imageExporters = imageExporters;
    }

    public void setPublishServices(Collection<PublishService> publishServices) {
        this.publishServices = publishServices;
    }

    public void setProfileLocators(Collection<PublishProfileLocatorService> profileLocators) {
        this.profileLocators = profileLocators;
    }

    public Collection<PublishService> getPublishServices() {
        return this.publishServices;
    }

    public Collection<PublishProfileLocatorService> getProfileLocators() {
        return this.profileLocators;
    }

    public ExportContent getContent() {
        // The field stays null until setContent runs, and passing null to setContent makes this
        // throw again.
        if (content == null) {
            throw new IllegalStateException("content has not been set yet, you can not call this method from a PreStep");
        }

        return content;
    }

    public void setContent(ExportContent content) {
        this.content = content;
    }

    public void setVariables(List<MTVariable> variables) {
        this.variables = variables;
    }

    public void setVariableSubstitution(MTVariableSubstitution subst) {
        this.subst = subst;
    }

    public XMLService getXMLService() {
        return xmlService;
    }

    public void setXMLService(XMLService service) {
        this.xmlService = service;
    }

    public MTExportService getExportService() {
        return exportService;
    }

    public void setExportService(MTExportService service) {
        this.exportService = service;
    }

    public PublishListProvider getListProvider() {
        return listProvider;
    }

    public void setListProvider(PublishListProvider listProvider) {
        this.listProvider = listProvider;
    }

    public RendererService getRenderService() {
        return renderService;
    }

    public void setRenderService(RendererService service) {
        this.renderService = service;
    }

    public MTColorScheme getColorScheme() {
        return colorScheme;
    }

    public void setColorScheme(MTColorScheme scheme) {
        this.colorScheme = scheme;
    }

    public void setTransformParameters(Map<String, String> params) {
        // Merges into the existing map: keys already present, including those written by
        // setOutputDirectory or setLanguages, are overwritten, and later calls to those methods
        // overwrite them in turn.
        parameters.putAll(params);
    }

    public void setTransformParameter(final String key, final String value) {
        parameters.put(key, value);
    }

    public MTLanguage getDefaultLanguage() {
        return defaultLanguage;
    }

    public Collection<MTLanguage> getLanguages() {
        return languages;
    }

    /**
     * current must be non-null because its title and UUID are read. The method throws
     * IllegalArgumentException for a null collection and NoSuchElementException for an empty one
     * if no default can be found.
     */
    public void setLanguages(Collection<MTLanguage> languages, MTLanguage current) {
        if (languages == null) {
            throw new IllegalArgumentException("Languages can not be null");
        }

        this.languages = languages;

        // The current language's parameters are written before the default is resolved, so they
        // are already in place if resolution fails.
        parameters.put(VARIABLE_LANGUAGE_TITLE, current.getTitle());
        parameters.put(VARIABLE_LANGUAGE_UUID, current.getUUID());

        defaultLanguage = null;
        // The first language flagged as default, in the collection's iteration order, wins; any
        // later flagged ones are ignored.
        for (MTLanguage language : languages) {
            if (language.isDefaultLanguage()) {
                defaultLanguage = language;
                break;
            }
        }

        if (defaultLanguage == null) {
            // contains relies on MTLanguage equality, so current counts only if an equal object is
            // in the collection.
            if (languages.contains(current)) {
                defaultLanguage = current;
                Logger.getLogger(getClass().getSimpleName()).log(Level.SEVERE, "No default language found, using current language");
            } else {
                // Which language is picked depends on the collection's iteration order, for
                // example insertion order for a List.
                defaultLanguage = languages.iterator().next();
                Logger.getLogger(getClass().getSimpleName()).log(Level.SEVERE, "No default language found, using random language");
            }
        }

        // These keys always reflect the resolved default, even when it was only a fallback.
        parameters.put(VARIABLE_DEFAULT_LANGUAGE_TITLE, defaultLanguage.getTitle());
        parameters.put(VARIABLE_DEFAULT_LANGUAGE_UUID, defaultLanguage.getUUID());
    }

    public String substituteEnviromentVariables(String text) {
        // Without a substitution service the text comes back unchanged, placeholders included.
        if (subst != null) {
            text = subst.substituteVariables(text);
        }

        return text;
    }

    public String substituteEnviromentVariablesLegacy(String text) {
        // An empty override map makes the lookup start at the environment.
        Map<String, String> empty = Collections.emptyMap();
        return substituteEnviromentVariablesLegacy(text, empty);
    }

    /**
     * Replaces %key% occurrences. Lookup order: override map, environment,
     * system properties, transform parameters; a matching variable wins over all.
     */
    public String substituteEnviromentVariablesLegacy(String text, Map<String, String> override) {
        // Null and empty input are returned as given, without scanning.
        if (text == null) {
            return null;
        } else if (text.length() == 0) {
            return text;
        }

        StringBuilder output = new StringBuilder();

        // The non-greedy group pairs each % with the next one, so "%a%-%b%" yields keys a and b
        // rather than "a%-%b". A final unpaired % is left as literal text.
        Pattern pattern = Pattern.compile("%(.*?)%");
        Matcher matcher = pattern.matcher(text);

        int previous = 0;
        while (matcher.find()) {
            // Copies the literal text between the previous match and this one.
            output.append(text.substring(previous, matcher.start()));

            String key = matcher.group(1);
            String value = override.get(key);
            if (value == null) {
                value = System.getenv(key);
            }

            if (value == null) {
                value = System.getProperty(key);
            }

            if (value == null) {
                value = parameters.get(key);
            }

            // The loop does not break, so if several variables share a key, the last one in the
            // list supplies the value.
            for (MTVariable variable : variables) {
                if (variable.getKey().equals(key)) {
                    value = variable.getValue();
                }
            }

            // Unresolved keys become empty text: "%X%/out" with X unknown everywhere gives "/out".
            output.append(value != null ? value : "");
            previous = matcher.end();
        }

        // Appends the text after the last match; with no matches previous is still 0, so the whole
        // input is copied.
        output.append(text.substring(previous));
        return output.toString();
    }

    /**
     * Contains a callback allowing the progress of the on-going operation to be
     * displayed
     */
    public void setProgressCallback(ProgressCallback progress) {
        this.progress = progress;
    }

    public ProgressCallback getProgressCallback() {
        return progress;
    }

}
