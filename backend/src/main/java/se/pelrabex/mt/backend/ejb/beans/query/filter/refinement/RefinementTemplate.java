/*
 * Describes a kind of refinement by its elements and creates refinements from it, either new or
 * from a stored string.
 */
package se.pelrabex.mt.backend.ejb.beans.query.filter.refinement;

import java.util.List;
import java.util.Locale;

public interface RefinementTemplate {

    public String getID();

    public String getDescription(Locale locale);

    public String getName(Locale locale);

    public List<RefinementTemplateElement> getRefinementElements();

    public Refinement create();

    public Refinement create(String refinement);
}
