package se.pelrabex.mt.backend.ejb.beans.query.filter.refinement;

import java.util.List;
import java.util.Locale;

/**
 * The settings of an attribute type, as tables of values (elements).
 */
public interface Refinement {

    public String getID();

    public String getName(Locale locale);

    public String getDescription(Locale locale);

    public List<RefinementElement> getElements();

    /**
     * @return the elements made from the template element with the id
     */
    public List<RefinementElement> getElementsByTemplateID(String elementID);

    /**
     * @return the refinement serialized for storage
     */
    public String getRefinementString();
}
