package se.pelrabex.mt.publish.report.settings;

import org.w3c.dom.Document;

/**
 * One part of the report settings, read from and written to the profile document.
 */
public interface SettingsPart {

    /**
     * @param doc the profile document
     * @param defaultProfile the built-in default profile, for values the document lacks
     */
    void load(Document doc, Document defaultProfile);

    /**
     * Appends the part to the document, whose root element already exists.
     */
    void save(Document doc);
}
