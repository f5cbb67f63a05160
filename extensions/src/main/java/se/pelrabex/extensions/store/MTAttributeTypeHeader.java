/*
 * Read-only summary of an attribute type: ID, UUID, data type, last change, icon, summary, and
 * title and refinement in the current language or a given one.
 */
package se.pelrabex.extensions.store;

import java.net.URL;
import java.util.Date;

/**
 * The summary of an attribute type.
 */
public interface MTAttributeTypeHeader extends MTNamedObject {

    String getDataType();

    long getID();

    Date getLastModified();

    URL getIconURL();

    /**
     * The default ignores the size and returns the single icon.
     */
    default URL getIconURL(int size) {
        return getIconURL();
    }

    String getRefinement();

    String getRefinement(MTLanguageHeader language);

    String getSummary();

    String getTitle();

    String getTitle(MTLanguageHeader language);

    String getUUID();
}
