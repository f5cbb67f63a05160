package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.metamodel.SingularAttribute;

import java.util.Optional;

/**
 * A single-valued entity attribute: a column, or an association whose nested attributes are
 * returned either merged into the row (flattened) or as a nested object.
 */
public interface ResourceSingularAttribute<X, Y> extends ResourceSingleAttribute<X, Y> {

    @Override
    SingularAttribute<X, Y> getAttribute();

    /**
     * The nested attributes of an association; empty for a plain value or an association without
     * nested attributes.
     */
    Optional<ApiResourceSnippet<Y>> getResourcePart();

    boolean isFlatten();
}
