package se.pelrabex.extensions.store;

/**
 * Whether an object can be edited by the current user.
 */
public interface MTEditState {

    boolean isEditable();
}
