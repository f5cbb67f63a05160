/*
 * Describes a collection attribute of a resource: the JPA plural attribute, a back-reference
 * attribute on the element side, the element's own child attributes and the name of the element
 * attribute that orders them. It never counts as simple. Its nested resource part is built from
 * the element type and those children.
 */
package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.metamodel.Attribute;
import jakarta.persistence.metamodel.PluralAttribute;

import java.util.List;
import java.util.function.Function;

/**
 * A collection attribute exposed by a resource.
 */
final class PluralResourceAttribute<X, Y> extends AbstractResourceAttribute<X, Y>
        implements ResourcePluralAttribute<X, Y> {

    private final PluralAttribute<X, ?, Y> attribute;
    private final Attribute<Y, ?> backReference;
    private final List<ResourceAttribute<?, ?>> children;
    private final String sortBy;

    PluralResourceAttribute(PluralAttribute<X, ?, Y> attribute, Attribute<Y, ?> backReference, String name,
                            List<String> path, boolean mandatory, boolean includeNull,
                            Function<Object, ?> resultTransformation, List<ResourceAttribute<?, ?>> children,
                            String sortBy) {
        // The value type is the element's Java class, not the collection's.
        super(name, attribute.getElementType().getJavaType(), path, mandatory, includeNull, resultTransformation);
        this.attribute = attribute;
        this.backReference = backReference;
        // List.copyOf keeps an unmodifiable copy and fails on a null list or on null elements.
        this.children = List.copyOf(children);
        this.sortBy = sortBy;
    }

    @Override
    public PluralAttribute<X, ?, Y> getAttribute() {
        return attribute;
    }

    @Override
    public Attribute<Y, ?> getBackReference() {
        return backReference;
    }

    @Override
    public boolean isSimple() {
        return false;
    }

    @Override
    public ApiResourceSnippet<Y> getResourcePart() {
        return new AttributeSnippet<>(getValueType(), children);
    }

    @Override
    public String getSortBy() {
        return sortBy;
    }

    @Override
    List<ResourceAttribute<?, ?>> getChildren() {
        return children;
    }
}
