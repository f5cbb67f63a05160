package se.pelrabex.extensions.store;

import java.net.URL;

/**
 * The summary of an attribute type.
 */
public interface MTAttributeTypeHeader {

    String getDataType();

    long getID();

    URL getIconURL();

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
