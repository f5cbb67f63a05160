/*
 * Describes one selectable option: its stored value and its localized display name and icon
 * stream.
 */
package se.pelrabex.mt.xml.refinement;

import java.io.InputStream;
import java.util.Locale;

public interface RefinementTemplateOption {

    public String getValue();

    public String getName(Locale locale);

    public InputStream getIcon(Locale locale);

}
