package se.pelrabex.jpaqueryframework.ejb;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * State shared by all resource attributes.
 */
abstract class AbstractResourceAttribute<X, Y> implements ResourceAttribute<X, Y> {

    private final String name;
    private final Class<Y> valueType;
    private final List<String> path;
    private final boolean mandatory;
    private final boolean includeNull;
    private final Function<Object, ?> resultTransformation;
    private boolean nested;

    AbstractResourceAttribute(String name, Class<Y> valueType, List<String> path, boolean mandatory,
                              boolean includeNull, Function<Object, ?> resultTransformation) {
        this.name = name;
        this.valueType = valueType;
        this.path = new ArrayList<>(path);
        this.mandatory = mandatory;
        this.includeNull = includeNull;
        this.resultTransformation = resultTransformation;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<Y> getValueType() {
        return valueType;
    }

    @Override
    public List<String> getPath() {
        return path;
    }

    @Override
    public void addPathFirst(String element) {
        path.addFirst(element);
        for (ResourceAttribute<?, ?> child : getChildren()) {
            child.addPathFirst(element);
        }
    }

    @Override
    public boolean isMandatory() {
        return mandatory;
    }

    @Override
    public boolean isIncludeNull() {
        return includeNull;
    }

    Function<Object, ?> getResultTransformation() {
        return resultTransformation;
    }

    /**
     * Applies the result transformation, also to null, since a transformation may supply a
     * default. A transformation gets the value as the database column holds it, so a boolean
     * flag, stored as a number, reaches it as 1 or 0.
     */
    public Object transform(Object value) {
        if (resultTransformation == null) {
            return value;
        }
        return resultTransformation.apply(value instanceof Boolean flag ? Integer.valueOf(flag ? 1 : 0) : value);
    }

    /**
     * The nested attributes, in the order they were given.
     */
    List<ResourceAttribute<?, ?>> getChildren() {
        return List.of();
    }

    /**
     * Places this attribute below a parent attribute: its path, and those of its nested attributes,
     * start with the parent's name from then on. An attribute is placed once; later placements of
     * the same instance keep the first path.
     */
    void nestUnder(String parentName) {
        if (!nested) {
            nested = true;
            addPathFirst(parentName);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + " " + String.join(".", path) + "]";
    }
}
