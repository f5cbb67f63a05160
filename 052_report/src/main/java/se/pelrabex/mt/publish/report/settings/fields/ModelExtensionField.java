/*
 * Wraps a model field provider as a report field whose settings are a string map owned by the
 * field. The public constructor starts with empty settings, and copies take the saved map or, if
 * it is empty, the provider defaults. Description, icon and heading come from the provider's
 * settings-aware methods only when the provider has settings and the map is non-empty; otherwise
 * static values or the base heading are used. Settings travel through XML in saveSettings and
 * loadSetting, and through a Swing editor that writes back into the same map.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.editor.fields.CustomFieldEditor;

public class ModelExtensionField extends ReportField {

    private final ModelFieldProvider provider;
    private final List<MTLanguage> languages;
    private final MTLanguage currentLanguage;
    private final Map<String, String> settings;

    public ModelExtensionField(ModelFieldProvider provider,
                    List<MTLanguage> languages,
                    MTLanguage currentLanguage)
    {
        // The field id is derived from the provider, so two fields for one provider share an id.
        super("model-extension-" + provider.getProviderID());
        this.provider = provider;
        this.languages = languages;
        this.currentLanguage = currentLanguage;
        this.settings = new HashMap<>();
        setAutomaticHeading(true);
    }

    /**
     * Used only by copyImpl. putAll fills the copy's own HashMap, so edits to the copy do not
     * touch the source map.
     */
    private ModelExtensionField(ModelFieldProvider provider,
                    List<MTLanguage> languages,
                    MTLanguage currentLanguage,
                    Map<String, String> savedSettings)
    {
        this(provider, languages, currentLanguage);
        if (savedSettings.isEmpty())
        {
            settings.putAll(provider.getDefaultSettings());
        }
        else
        {
            settings.putAll(savedSettings);
        }
    }

    @Override
    public String getTitle()
    {
        return "Matrix";
    }

    @Override
    public String getDescription()
    {
        if (provider == null)
        {
            return "n/a";
        }
        // With empty settings the provider is never asked for a settings-based description; the
        // static text is used.
        if (provider.hasSettings() && !settings.isEmpty())
        {
            return provider.getDescription(settings);
        }
        return provider.getStaticDescription();
    }

    @Override
    public Icon getTinyIcon()
    {
        if (provider == null)
        {
            return null;
        }
        if (provider.hasSettings() && !settings.isEmpty())
        {
            return provider.getIcon(settings);
        }
        return provider.getStaticIcon();
    }

    @Override
    public String getHeading()
    {
        // Automatic headings are in the current language, while saveSettings writes titles for
        // every language.
        if (isAutomaticHeading() && provider != null && !settings.isEmpty())
        {
            return provider.getTitle(settings, currentLanguage);
        }
        return super.getHeading();
    }

    @Override
    public void visit(ReportFieldVisitor visitor) throws Exception
    {
        visitor.accept(this);
    }

    @Override
    ReportField copyImpl()
    {
        return new ModelExtensionField(provider, languages, currentLanguage,
                        settings);
    }

    @Override
    public boolean isAutoEdit()
    {
        return false;
    }

    @Override
    public CustomFieldEditor getCustomEditor(IconHelper iconHelper)
    {
        return new ModelExtensionEditor();
    }

    public ModelFieldProvider getProvider()
    {
        return provider;
    }

    /**
     * Returns the live map, not a copy; the editor's save relies on this to update the field.
     */
    public Map<String, String> getSettings()
    {
        return settings;
    }

    @Override
    protected void saveSettings(Document doc, Element settingsElement)
    {
        Element translate = doc.createElement("setting");
        translate.setAttribute("name", "pelrabex-translate");
        // For providers with settings, one title per language is written, keyed by language UUID,
        // and then the provider's own values follow. The translate flag is "false" because the
        // titles are already translated; without provider settings it is "true".
        if (provider.hasSettings())
        {
            for (MTLanguage lang : languages)
            {
                Element title = doc.createElement("setting");
                title.setAttribute("name", lang.getUUID());
                title.setTextContent(provider.getTitle(settings, lang));
                settingsElement.appendChild(title);
            }
            provider.write(settingsElement, settings);
            translate.setTextContent("false");
        }
        else
        {
            translate.setTextContent("true");
        }
        settingsElement.appendChild(translate);
    }

    @Override
    protected void loadSetting(Element settingElement)
    {
        if (provider.hasSettings())
        {
            // The value comes from provider.read and is stored under the element's name attribute.
            // Without provider settings nothing is kept, so the field keeps using static
            // description and icon.
            settings.put(settingElement.getAttribute("name"), provider.read(
                            settingElement));
        }
    }


    private static class ModelExtensionEditor extends CustomFieldEditor {

        private ModelExtensionField field;
        private ModelFieldProvider provider;
        private JComponent editor;
        private JCheckBox filter = new JCheckBox();

        public ModelExtensionEditor()
        {
        }

        @Override
        public void load(ReportField reportField)
        {
            field = (ModelExtensionField)reportField;
            provider = field.getProvider();
            Map<String, String> settings = field.getSettings();
            // An empty map opens the editor on the provider defaults, matching what a copy would
            // adopt.
            editor = provider.getEditor(settings.isEmpty() ?
                            provider.getDefaultSettings() :
                            settings);
            setLayout(new BorderLayout());
            add(editor, BorderLayout.CENTER);
            add(filter, BorderLayout.SOUTH);
        }

        @Override
        public void save()
        {
            provider.update(field.getSettings(), editor);
        }

    }
}
