package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.metamodel.Attribute;
import jakarta.persistence.metamodel.PluralAttribute;

/**
 * A collection of related entities, returned as a list of objects built from its nested
 * attributes. The back-reference is the attribute of the related entity that leads back to the
 * owner; it is used to load the collections of many owners at once.
 */
public interface ResourcePluralAttribute<X, Y> extends ResourceAttribute<X, Y> {

    @Override
    PluralAttribute<X, ?, Y> getAttribute();

    Attribute<Y, ?> getBackReference();

    ApiResourceSnippet<Y> getResourcePart();

    /**
     * Name of the related entity's attribute that orders the list, or null for id order.
     */
    String getSortBy();

    Object transform(Object value);
}
