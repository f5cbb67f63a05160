/*
 * Pairs an entity class with the nested attribute list of an association, so that the nested part
 * can be searched by path in the same way as a whole resource.
 */
package se.pelrabex.jpaqueryframework.ejb;

import java.util.List;

/**
 * The nested attributes of an association.
 */
final class AttributeSnippet<E> implements ApiResourceSnippet<E> {

    private final Class<E> entityClass;
    private final List<ResourceAttribute<?, ?>> attributes;

    AttributeSnippet(Class<E> entityClass, List<ResourceAttribute<?, ?>> attributes) {
        this.entityClass = entityClass;
        this.attributes = attributes;
    }

    @Override
    public Class<E> getEntityClass() {
        return entityClass;
    }

    @Override
    public List<ResourceAttribute<?, ?>> getAllFirstLevelAttributes() {
        return attributes;
    }

    @Override
    public ResourceAttribute<?, ?> getAttribute(String path) {
        // Null for a null or blank path; "a.b" matches a on the first level, then b among the
        // children of a.
        return Attributes.find(attributes, path);
    }
}
