/*
 * Adds to the read-only header a description type and mutators that set data and translated flags,
 * overall or per language, plus clearing.
 */
package se.pelrabex.mt.backend.ejb.beans.query.filter;

import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;

public interface MTAttribute
extends MTAttributeHeader {

    DescriptionTypeEntity getType();

    void setData(String data);
    void setData(LanguageEntity forLanguage, String data);

    void setTranslated(LanguageEntity forLanguage, boolean translated);

    void clear();

}
