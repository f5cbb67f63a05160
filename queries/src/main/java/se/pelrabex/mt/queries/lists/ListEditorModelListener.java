package se.pelrabex.mt.queries.lists;

import java.util.EventListener;

/**
 * Told when a filter (sequence) is added to or removed from a list editor model.
 */
public interface ListEditorModelListener extends EventListener {

    /**
     * @param filter   the new filter
     * @param previous the filter it was added after
     * @param created  whether the filter was newly created, rather than read from the list
     */
    void filterAdded(ListEditorModel.Sequence filter, ListEditorModel.Sequence previous, boolean created);

    void filterRemoved(ListEditorModel.Sequence filter);
}
