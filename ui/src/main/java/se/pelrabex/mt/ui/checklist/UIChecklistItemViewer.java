package se.pelrabex.mt.ui.checklist;

import javax.swing.Icon;

/**
 * Tells a checklist how its items look and which actions they allow.
 *
 * @param <T> the type of the items
 */
public interface UIChecklistItemViewer<T> {

    String getTitle(T item);

    Icon getIcon(T item);

    /**
     * @return a short description shown after the title, or null for none
     */
    String getDescription(T item);

    /**
     * By default every item can be edited.
     */
    default boolean isEditable(T item) {
        return true;
    }

    /**
     * By default every item can be removed.
     */
    default boolean isRemovable(T item) {
        return true;
    }

    /**
     * By default no item is partially selected.
     */
    default boolean isPartiallySelected(T item) {
        return false;
    }
}
