package se.pelrabex.extensions.attribute;

/**
 * The value an {@link AttributeEditor} edits.
 */
public interface Edit {

    PreparedAttribute getPreparedAttribute();

    void setValue(String value);

    /**
     * Marks the value entered as invalid.
     *
     * @param cause why, for the user
     */
    default void setInvalid(String cause) {
    }

    /**
     * Tells whether the user is in the middle of changing the value.
     */
    default void setEditInProgress(boolean inProgress) {
    }
}
