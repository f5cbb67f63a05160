/*
 * Models an attribute with one fixed value in every row. It is read from no entity attribute, so
 * getAttribute returns null and its path starts as its own name.
 */
package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.metamodel.Attribute;

import java.util.List;
import java.util.function.Function;

/**
 * An attribute that has the same value in every row.
 */
final class ConstantResourceAttribute<Y> extends AbstractResourceAttribute<Object, Y>
        implements ResourceSingleAttribute<Object, Y> {

    private final Y value;

    ConstantResourceAttribute(String name, Y value, Class<Y> valueType, boolean mandatory, boolean includeNull,
                              Function<Object, ?> resultTransformation) {
        super(name, valueType, List.of(name), mandatory, includeNull, resultTransformation);
        // The value may be null, and getConstantValue then returns null, just as it does for
        // attributes that have no constant.
        this.value = value;
    }

    @Override
    public boolean isSimple() {
        return true;
    }

    @Override
    public Attribute<Object, ?> getAttribute() {
        return null;
    }

    @Override
    public Object getConstantValue() {
        return value;
    }
}
