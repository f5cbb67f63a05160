/*
 * Read-only view of an attribute: numeric ID, UUID, attribute type UUID, data and translated flag
 * overall or per language, and emptiness.
 */
package se.pelrabex.mt.backend.ejb.beans.query.filter;

import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;

public interface MTAttributeHeader {

    long getID();
    String getUUID();

    String getData();
    String getData(LanguageEntity inLanguage);

    String getAttributeTypeUUID();

    boolean isTranslated();
    boolean isTranslated(LanguageEntity inLanguage);

    boolean isEmpty();

}
