/*
 * Wraps a provider-backed field so that its title, description, icon, editor and stored settings
 * all come from a FieldProvider. Settings live in a string map owned by the field: HTMLField.load
 * fills it through loadDefaultSettings and loadSetting, the editor's save writes editor state into
 * it through provider.update, and saveSettings writes it out again with per-language titles. Each
 * getter uses the provider's settings-based variant only when the provider has settings and the
 * map is non-empty, and the static variant otherwise. Copies go through the subclass hook, which
 * receives the current map and languages.
 */
package se.pelrabex.mt.publish.html.profile.fields;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.publish.FieldProvider;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.publish.html.editor.fields.CustomFieldEditor;

public abstract class ExtensionField<T extends FieldProvider> extends HTMLField {

    private T provider;
    /**
     * Maps setting name to value. It starts empty and is filled by defaults, loaded settings and
     * the editor, and its emptiness decides whether the settings-based or the static provider
     * variants are used.
     */
    private final Map<String, String> settings;
    /**
     * Languages for which saveSettings writes a title; the constructor keeps its own ArrayList
     * copy of the given collection.
     */
    private final List<MTLanguage> langs;
    private final MTLanguage currentLang;

    public ExtensionField(final String typeIDPrefix, final T provider,
                          final Collection<MTLanguage> langs,
                          final MTLanguage currentLang) {
        // The type ID is the prefix followed by the provider ID, e.g. prefix "model-field-" and
        // provider ID "x" give "model-field-x".
        super(typeIDPrefix + provider.getProviderID());
        this.provider = provider;
        this.settings = new HashMap<>();
        this.langs = new ArrayList(langs);
        this.currentLang = currentLang;
    }
    
    protected ExtensionField(final String typeIDPrefix, final T provider,
                          final Map<String, String> settings,
                          final Collection<MTLanguage> langs,
                          final MTLanguage currentLang) {
        this(typeIDPrefix, provider, langs, currentLang);
        // Entries are copied into this field's own map, so a copy made through
        // extensionFieldCopyImpl does not share its settings map with the original.
        this.settings.putAll(settings);
    }
    
    /**
     * Subclasses return a new instance of their own type built from these values; copyImpl passes
     * the live map and language list, and ModelExtensionField hands them to the protected
     * constructor, which copies the map entries.
     */
    protected abstract HTMLField extensionFieldCopyImpl(final T provider,
                          final Map<String, String> settings,
                          final Collection<MTLanguage> langs,
                          final MTLanguage currentLang);

    @Override
    final HTMLField copyImpl() {
        return extensionFieldCopyImpl(provider, settings, langs, currentLang);
    }

    @Override
    public final String getDescription() {
        // Settings-based text needs both a provider with settings and at least one entry; before
        // loadDefaultSettings, or when the defaults were null, the map is empty and the static
        // description is used.
        if(provider.hasSettings() && !settings.isEmpty()) {
            return provider.getDescription(settings);
        } else {
            return provider.getStaticDescription();
        }
    }

    @Override
    public final Icon getTinyIcon() {
        if(provider.hasSettings() && !settings.isEmpty()) {
            return provider.getIcon(settings);
        } else {
            return provider.getStaticIcon();
        }
    }

    @Override
    public final String getTitle() {
        if(provider.hasSettings() && !settings.isEmpty()) {
            return provider.getTitle(settings, currentLang);
        } else {
            return provider.getStaticTitle();
        }
    }
    
    /**
     * For providers with settings, writes one title per language, keyed by language UUID, then the
     * provider's own settings. "pelrabex-translate" is always written last: "false" when titles
     * were written, "true" otherwise.
     */
    @Override
    protected final void saveSettings(Document doc, Element settingsElement) {
        Element translateEnabled = doc.createElement("setting");
        translateEnabled.setAttribute("name",
                "pelrabex-translate");
        if(provider.hasSettings()) {
            // save titles in all languages
            for(MTLanguage lang : langs) {
                Element title = doc.createElement("setting");
                title.setAttribute("name", lang.getUUID());
                title.setTextContent(provider.getTitle(settings, lang));
                settingsElement.appendChild(title);
            }
            
            provider.write(settingsElement, this.settings);
            translateEnabled.setTextContent("false");
        } else {
            translateEnabled.setTextContent("true");
        }
        settingsElement.appendChild(translateEnabled);
    }

    @Override
    public final void loadDefaultSettings() {
        // Only fills an empty map, so it never overwrites entries; HTMLField.load calls it before
        // reading stored settings, so stored values then replace defaults with the same name.
        if(provider.hasSettings() && this.settings.isEmpty()) {
            Map defaultSettings = provider.getDefaultSettings();
            if(defaultSettings != null) {
                this.settings.putAll(defaultSettings);
            }
        }
    }

    @Override
    protected final void loadSetting(Element settingElement) {
        // Every setting except show-heading reaches this method, including the per-language titles
        // and "pelrabex-translate", and each one is stored under its name.
        if(provider.hasSettings()) {
            // A provider without settings drops every stored setting, which keeps the map empty
            // and the static variants in use.
            settings.put(settingElement.getAttribute("name"),
                provider.read(settingElement));
        }
    }
    
    @Override
    public final CustomFieldEditor getCustomEditor() {
        // Returns null, meaning no custom editor, when the provider has no settings or offers no
        // editor component.
        if(provider.hasSettings()) {
            final javax.swing.JComponent comp = provider.getEditor(settings);
            if(comp != null) {
                return new ExtensionFieldEditor(comp, this);
            }
        }
        
        return null;
    }
    
    /**
     * Hosts the provider's component, filling the panel; it reads nothing on load and pushes the
     * component's state into the field's settings map on save.
     */
    private class ExtensionFieldEditor extends CustomFieldEditor {
        
        private final JComponent component;
        private final ExtensionField field;
        
        public ExtensionFieldEditor(final JComponent comp,
                final ExtensionField field) {
            this.component = comp;
            this.field = field;
            
            setLayout(new BorderLayout());
            add(component, BorderLayout.CENTER);
        }
                
        @Override
        public void load(HTMLField field) {
            // Ignore
        }

        @Override
        public void save() {
            // field is the ExtensionField given at construction, which getCustomEditor sets to
            // this, so the update lands in the same map the getters and saveSettings read.
            provider.update(field.settings, component);
        }        
    }
}
