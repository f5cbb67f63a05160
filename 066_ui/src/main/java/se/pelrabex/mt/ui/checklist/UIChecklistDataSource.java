/*
 * Loads checklist items by ID: all, selected and filtered ID sets, items resolved from a list of
 * IDs, and an item's ID.
 */
package se.pelrabex.mt.ui.checklist;

import java.util.List;
import java.util.Set;

public interface UIChecklistDataSource<ID, T> {
    List<ID> loadAllIDs() throws Exception;

    Set<ID> loadSelectedIDs () throws Exception;

    Set<ID> loadFilteredIDs(String filter) throws Exception;

    boolean filter(T item, String filter);

    List<T> loadItemsFromIDs(List<ID> ids) throws Exception;

    ID getIDFromItem(T item);

    /**
     * By default the given order is kept, and no ID counts as partially selected.
     */
    default List<T> sorted(List<T> content) {
        return content;
    }

    default boolean isPartiallySelected(ID id) {
        return false;
    }

}
