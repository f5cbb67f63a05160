/*
 * Wraps one JPA singular attribute as an attribute of a resource, together with its nested child
 * attributes, a flatten flag and a constant value. Whether the attribute counts as simple, and
 * whether it yields a nested resource part, depends on the child list and the persistence type of
 * the attribute.
 */
package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.metamodel.Attribute.PersistentAttributeType;
import jakarta.persistence.metamodel.SingularAttribute;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * A singular entity attribute exposed by a resource.
 */
final class SingularResourceAttribute<X, Y> extends AbstractResourceAttribute<X, Y>
        implements ResourceSingularAttribute<X, Y> {

    private final SingularAttribute<X, Y> attribute;
    /**
     * Stored as an unmodifiable copy, so later changes to the caller's list do not reach this
     * attribute.
     */
    private final List<ResourceAttribute<?, ?>> children;
    private final boolean flatten;
    private final Object constantValue;

    SingularResourceAttribute(SingularAttribute<X, Y> attribute, String name, List<String> path, boolean mandatory,
                              boolean includeNull, Function<Object, ?> resultTransformation,
                              List<ResourceAttribute<?, ?>> children, boolean flatten, Object constantValue) {
        // The attribute must be non-null, because its Java type is read here before anything is
        // stored.
        super(name, attribute.getJavaType(), path, mandatory, includeNull, resultTransformation);
        this.attribute = attribute;
        // List.copyOf throws NullPointerException for a null list or any null element.
        this.children = List.copyOf(children);
        this.flatten = flatten;
        this.constantValue = constantValue;
    }

    @Override
    public SingularAttribute<X, Y> getAttribute() {
        return attribute;
    }

    @Override
    public boolean isSimple() {
        // An attribute is simple only when it has no children and is neither a many-to-one nor a
        // one-to-one association, so a bare association still counts as not simple.
        return children.isEmpty() && !isAssociation();
    }

    boolean isAssociation() {
        PersistentAttributeType type = attribute.getPersistentAttributeType();
        return type == PersistentAttributeType.MANY_TO_ONE || type == PersistentAttributeType.ONE_TO_ONE;
    }

    @Override
    public Optional<ApiResourceSnippet<Y>> getResourcePart() {
        if (children.isEmpty()) {
            return Optional.empty();
        }
        // The children are described by a snippet of the attribute's value type; an attribute
        // without children has no part of its own.
        return Optional.of(new AttributeSnippet<>(getValueType(), children));
    }

    @Override
    public boolean isFlatten() {
        return flatten;
    }

    @Override
    public Object getConstantValue() {
        return constantValue;
    }

    @Override
    List<ResourceAttribute<?, ?>> getChildren() {
        return children;
    }
}
