package se.pelrabex.extensions.attribute;

/**
 * An attribute value made ready for presentation or editing by an {@link AttributePresenter} or
 * {@link AttributeEditor}.
 */
public interface PreparedAttribute {

    /**
     * @return the stored value
     */
    String getValue();

    /**
     * @return the refinement of the attribute type, serialized, or null
     */
    default String getRefinement() {
        return null;
    }

    default AttributeDataType getDataType() {
        return null;
    }
}
