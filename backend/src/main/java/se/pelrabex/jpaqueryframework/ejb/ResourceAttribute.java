package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.metamodel.Attribute;

import java.util.List;

/**
 * An attribute that a resource exposes. Its name is the key in the result; its path locates its
 * value from the query root, as entity attribute names or query aliases ("NODE_x", "SECURITY_x").
 *
 * @param <X> the entity type that declares the attribute
 * @param <Y> the type of the stored value
 */
public interface ResourceAttribute<X, Y> {

    String getName();

    Class<Y> getValueType();

    /**
     * True for a plain value: no nested attributes and no association.
     */
    boolean isSimple();

    /**
     * The metamodel attribute behind this attribute; null for constants and cases.
     */
    Attribute<X, ?> getAttribute();

    List<String> getPath();

    /**
     * Puts an element in front of the path of this attribute and of every nested attribute.
     */
    void addPathFirst(String element);

    boolean isMandatory();

    boolean isIncludeNull();
}
