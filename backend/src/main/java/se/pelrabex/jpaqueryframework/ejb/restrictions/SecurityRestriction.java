package se.pelrabex.jpaqueryframework.ejb.restrictions;

import java.util.List;

import se.pelrabex.jpaqueryframework.ejb.ResourceSingleAttribute;

/**
 * A condition on the rows a caller may read: an attribute with the values it may have, or an AND
 * or OR of other conditions.
 */
public interface SecurityRestriction {

    enum Operator {
        VALUES,
        AND,
        OR
    }

    Operator getOperator();

    /**
     * The attribute of a VALUES condition; null for AND and OR.
     */
    ResourceSingleAttribute<?, ?> getAttribute();

    List<String> getValues();

    /**
     * The operands of an AND or OR condition; empty for VALUES.
     */
    List<SecurityRestriction> getRestrictions();
}
