/*
 * Models an attribute whose value comes from ordered cases rather than from one entity column. Its
 * entity attribute and its constant value are both null, so only the cases list decides the value.
 */
package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.metamodel.Attribute;

import java.util.List;
import java.util.function.Function;

/**
 * An attribute whose value is the constant of the first case whose stored value is not null.
 */
final class CasesResourceAttribute<X, Y> extends AbstractResourceAttribute<X, Y>
        implements ResourceCasesAttribute<X, Y> {

    private final List<ResourceSingleAttribute<?, ?>> cases;

    CasesResourceAttribute(String name, Class<Y> valueType, boolean mandatory, boolean includeNull,
                           Function<Object, ?> resultTransformation, List<ResourceSingleAttribute<?, ?>> cases) {
        // The path starts as the name alone; nesting under an association can later put the
        // parent's name in front of it.
        super(name, valueType, List.of(name), mandatory, includeNull, resultTransformation);
        // The copy cannot be modified, so cases that are added to the builder after build do not
        // reach this attribute; List.copyOf also rejects null cases.
        this.cases = List.copyOf(cases);
    }

    @Override
    public boolean isSimple() {
        return true;
    }

    @Override
    public Attribute<X, ?> getAttribute() {
        return null;
    }

    @Override
    public Object getConstantValue() {
        return null;
    }

    @Override
    public List<ResourceSingleAttribute<?, ?>> getCases() {
        return cases;
    }
}
