package se.pelrabex.jpaqueryframework.ejb;

/**
 * An attribute with at most one value per row: a column, a constant or a case selection. Only
 * single attributes can be restricted on.
 */
public interface ResourceSingleAttribute<X, Y> extends ResourceAttribute<X, Y> {

    /**
     * A fixed value returned instead of the stored one, or null when the stored value is returned.
     */
    Object getConstantValue();

    /**
     * The value of the stored value after the result transformation, if any.
     */
    Object transform(Object value);
}
