package se.pelrabex.extensions.merge;

import javax.swing.Icon;
import javax.swing.event.ChangeListener;

/**
 * One difference between an existing entity and a new version of it, with the choice of which
 * value to keep.
 */
public interface Difference<T> {

    String getDescription();

    Icon getIcon();

    boolean hasDescription();

    /**
     * @return true if the existing value is kept, false if the new value replaces it
     */
    boolean isKeepExisting();

    void setKeepExisting(boolean value);

    /**
     * @return true if the user has decided the difference
     */
    boolean isResolved();

    void setResolved(boolean resolved);

    /**
     * Puts the new value into the existing entity.
     */
    void applyChanges();

    /**
     * Adds a listener told when the choice or state of the difference changes.
     */
    void addChangeListener(ChangeListener listener);
}
