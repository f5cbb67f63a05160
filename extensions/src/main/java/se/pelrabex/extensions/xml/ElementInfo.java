package se.pelrabex.extensions.xml;

import java.util.Date;

/**
 * What the root element of a repository XML document tells before the entity is read: its kind
 * and its attributes.
 */
public interface ElementInfo {

    /**
     * The kinds of entity that repository XML documents hold, each with the tag name of its root
     * element.
     */
    enum EntityType {
        LANGUAGE("mt-language"),
        USER("mt-user"),
        CATEGORY("mt-category"),
        STATUS("mt-status"),
        DESCRIPTION_TYPE("mt-description-type"),
        DOCUMENT_TYPE("mt-document-type"),
        DOCUMENT("mt-document"),
        LAYER_TYPE("mt-layer-type"),
        VARIABLE("mt-variable"),
        LIST("mt-list"),
        IMAGE("mt-image"),
        TIMESTAMP("mt-timestamp"),
        SYMBOL("mt-symbol"),
        MODEL("mt-model"),
        PUBLISH_PROFILE("publish-profile"),
        PLUGIN_DATA("mt-plugin-data"),
        COLOR_SCHEME("mt-color-scheme");

        private final String tagName;

        EntityType(String tagName) {
            this.tagName = tagName;
        }

        public String getTagName() {
            return tagName;
        }
    }

    EntityType getElementType();

    /**
     * @return the value of the uuid attribute, or null if there is none
     */
    String getUUID();

    /**
     * @return the time of the last-modified attribute, or null if there is none
     */
    Date getLastModified();

    /**
     * @return the value of the attribute, or null if there is none
     */
    String getAttribute(String name);
}
