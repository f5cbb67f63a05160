package se.pelrabex.extensions.attribute;

import java.util.Locale;

import javax.swing.Icon;

/**
 * A value a refinement column may take.
 */
public interface RefinementOption {

    String getValue();

    String getLabel(Locale locale);

    default Icon getIcon() {
        return null;
    }
}
