package se.pelrabex.extensions.publish;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Adds images to reports. Settings are kept as a map of strings, stored in the report profile and
 * edited in a component the provider makes.
 */
public interface ReportImageProvider {

    String getProviderID();

    String getTitle();

    String getDescription();

    Icon getTinyIcon();

    /**
     * @return the heading shown above the image, or null for none
     */
    String getHeading(Map<String, String> settings);

    /**
     * Writes the image in the given format to the target file.
     *
     * @param contentType the MIME type of the image, such as image/png or image/svg+xml
     * @param ctx the model the report is about
     */
    void writeImage(String contentType, Path target, MTCompleteModel ctx, MTLanguage language, Map<String, String> settings)
            throws IOException;

    Map<String, String> getDefaultSettings();

    JComponent getEditor(Map<String, String> settings);

    void update(Map<String, String> settings, JComponent c);

    /**
     * Reads one stored setting; the element's name attribute is the setting's key.
     *
     * @return the setting's value
     */
    String read(Element settingElement);

    void write(Element settingsElement, Map<String, String> settings);
}
