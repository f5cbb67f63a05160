package se.pelrabex.mt.backend.ejb.beans.query.filter.refinement;

import java.util.Locale;

import javax.swing.Icon;

/**
 * A value a refinement column may take. The value does not depend on the locale, the label does.
 */
public interface RefinementOption {

    public String getValue();

    public String getLabel(Locale locale);

    /**
     * @return the icon shown with the label, or null
     */
    public Icon getIcon();
}
