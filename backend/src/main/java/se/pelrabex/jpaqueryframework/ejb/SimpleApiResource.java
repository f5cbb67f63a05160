package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.metamodel.Attribute;

/**
 * A resource over one entity type.
 */
public interface SimpleApiResource<E> extends ApiResource, ApiResourceSnippet<E> {

    /**
     * The attribute that a path segment after the node name matches.
     */
    ResourceSingularAttribute<? super E, ?> getIdAttribute();

    /**
     * The attribute leading to the entity of the parent node; null for a root resource.
     */
    Attribute<? super E, ?> getParentRelationAttribute();

    /**
     * Checks that the attribute exists, can be restricted on and that the value fits its type.
     */
    QueryValidationResult validateRestrictionAttribute(String name, String value);
}
