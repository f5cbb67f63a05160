package se.pelrabex.extensions.store;

public interface MTEditState {
    boolean isEditable();
}
