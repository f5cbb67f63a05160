package se.pelrabex.extensions.ui.editors;

import java.util.function.Consumer;

/**
 * The answer of an {@link EditorFactory} to whether it can edit an object, which its editor then
 * starts from.
 */
public interface EditSupport {

    /**
     * Why a factory supports an object.
     */
    public enum SupportReason {
        /**
         * The factory edits objects of the class.
         */
        Class
    }

    boolean isSupporting();

    SupportReason getReason();

    /**
     * The consumer is given the object once the edit has been saved.
     */
    default void setOnSave(Consumer<?> onSave) {
    }
}
