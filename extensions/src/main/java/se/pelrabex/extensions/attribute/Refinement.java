package se.pelrabex.extensions.attribute;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * The settings of an attribute type, as tables of values (elements).
 */
public interface Refinement {

    String getID();

    String getName(Locale locale);

    String getDescription(Locale locale);

    List<? extends RefinementElement> getElements();

    /**
     * @return the elements made from the template element with the id
     */
    default List<? extends RefinementElement> getElementsByTemplateID(String elementID) {
        return getElements().stream()
                .filter(element -> element.getID().equals(elementID))
                .collect(Collectors.toList());
    }

    /**
     * @return the refinement serialized for storage
     */
    String getRefinementString();
}
