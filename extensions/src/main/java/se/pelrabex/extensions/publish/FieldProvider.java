package se.pelrabex.extensions.publish;

import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * Adds extra fields to published models or objects. A provider may have settings, kept as a map
 * of strings, that are stored in the publish profile and edited in a component the provider
 * makes.
 */
public interface FieldProvider {

    String getProviderID();

    String getStaticTitle();

    String getStaticDescription();

    Icon getStaticIcon();

    /**
     * @return the icons that the content may refer to, by key
     */
    Map<String, Icon> getContentIcons();

    /**
     * @return the model types the provider gives content for
     */
    Set<String> getModelTypes();

    boolean hasSettings();

    String getTitle(Map<String, String> settings, MTLanguage lang);

    String getDescription(Map<String, String> settings);

    Icon getIcon(Map<String, String> settings);

    Map<String, String> getDefaultSettings();

    /**
     * Reads one stored setting; the element's name attribute is the setting's key.
     *
     * @return the setting's value
     */
    String read(Element settingElement);

    void write(Element settingsElement, Map<String, String> settings);

    /**
     * Puts the values of an editor made by {@link #getEditor(Map)} into the settings.
     */
    void update(Map<String, String> settings, JComponent c);

    JComponent getEditor(Map<String, String> settings);

    /**
     * @return the script that a published web site runs to show the provider's content, or null
     *         if it needs none
     */
    default String getScript() {
        return null;
    }
}
