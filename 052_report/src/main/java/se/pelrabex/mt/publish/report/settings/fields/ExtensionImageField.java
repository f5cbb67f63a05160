/*
 * Report field whose image comes from an extension's ReportImageProvider, which also supplies the
 * title, description, icon, heading and editor component. Settings are a string map owned by the
 * field, empty after the public constructor. loadSetting and saveSettings leave the format of each
 * entry to the provider, and the inner editor builds the provider's component from the map and
 * hands changes back through provider.update. The heading is asked from the provider once and
 * cached until an editor save clears it.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.publish.ReportImageProvider;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.editor.fields.CustomFieldEditor;

/**
 * A report field which represents some sort of image provided by an extension
 * to the publishing functionality.
 */
public class ExtensionImageField extends ReportField {
    private final ReportImageProvider provider;
    private final List<MTLanguage> languages;
    private final MTLanguage currentLanguage;
    private final Map<String, String> settings;
    /**
     * Null means not yet computed. The editor's save resets it so that the next getHeading asks
     * the provider again.
     */
    private String headingCache;

    public ExtensionImageField(ReportImageProvider provider, List<MTLanguage> languages, MTLanguage currentLanguage) {
        // requireNonNull throws while the base constructor's argument is built. The ID is
        // extension-image- followed by the provider ID.
        super("extension-image-" + Objects.requireNonNull(provider).getProviderID());
        this.provider = provider;
        this.languages = languages;
        this.currentLanguage = currentLanguage;
        settings = new HashMap<>();
        setAutomaticHeading(true);
    }

    private ExtensionImageField(ReportImageProvider _provider, List<MTLanguage> _languages, MTLanguage _currentLanguage,
            Map<String, String> _settings) {
        this(_provider, _languages, _currentLanguage);
        // A source with no settings gives the copy the provider's defaults. Otherwise the entries
        // are copied into the new field's own map.
        if (_settings.isEmpty()) {
            settings.putAll(_provider.getDefaultSettings());
        } else {
            settings.putAll(_settings);
        }
    }

    @Override
    public String getTitle() {
        return provider != null ? provider.getTitle() : null;
    }

    @Override
    public String getDescription() {
        return provider != null ? provider.getDescription() : null;
    }

    @Override
    public Icon getTinyIcon() {
        return provider != null ? provider.getTinyIcon() : null;
    }

    @Override
    public String getHeading() {
        if (provider == null) {
            return null;
        } else if (headingCache != null) {
            return headingCache;
        } else {
            return headingCache = provider.getHeading(settings);
        }
    }

    @Override
    public void visit(ReportFieldVisitor v) throws Exception {
        v.accept(this);
    }

    @Override
    ReportField copyImpl() {
        return new ExtensionImageField(provider, languages, currentLanguage, settings);
    }

    @Override
    public boolean isAutoEdit() {
        return false;
    }

    @Override
    public CustomFieldEditor getCustomEditor(IconHelper iconHelper) {
        return new ModelExtensionEditor();
    }

    public ReportImageProvider getProvider() {
        return provider;
    }

    public Map<String, String> getSettings() {
        return Collections.unmodifiableMap(settings);
    }

    @Override
    protected void saveSettings(Document doc, Element settingsElement) {
        provider.write(settingsElement, settings);
    }

    @Override
    protected void loadSetting(Element settingElement) {
        // Each setting element becomes one map entry keyed by its name attribute, holding the
        // value the provider reads from it. A repeated name overwrites the earlier value.
        settings.put(settingElement.getAttribute("name"), provider.read(settingElement));
    }

    /**
     * The class is inner, not static, so it reaches the enclosing field's headingCache. load must
     * run before save, because save uses the field, provider and component that load sets.
     */
    private class ModelExtensionEditor extends CustomFieldEditor {
        private ExtensionImageField field;
        private ReportImageProvider provider;
        private JComponent editor;

        public ModelExtensionEditor() {
            super();
        }

        @Override
        public void load(ReportField _field) {
            field = (ExtensionImageField) _field;
            provider = field.getProvider();
            Map<String, String> settings = field.settings;
            // An empty map gives the component the provider's defaults, but those defaults are not
            // put into the field's map here.
            editor = provider.getEditor(settings.isEmpty() ? provider.getDefaultSettings() : settings);
            setLayout(new BorderLayout());
            add(editor, BorderLayout.CENTER);
        }

        @Override
        public void save() {
            // Clears the enclosing field's cached heading before provider.update receives
            // field.settings and the editor component.
            headingCache = null;
            provider.update(field.settings, editor);
        }
    }
}
