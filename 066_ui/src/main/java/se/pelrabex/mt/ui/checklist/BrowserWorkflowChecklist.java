/*
 * Removes the checked items through the selector, except for any that are also in the list last
 * passed to setPartiallySelected. The selection is fetched in a SwingWorker's background step. The
 * filtering and removal happen in done(), so they use whatever partial list is set at that moment.
 */
package se.pelrabex.mt.ui.checklist;

import java.util.List;
import java.util.function.Predicate;

import javax.swing.SwingWorker;

import se.pelrabex.mt.ui.checklist.impl.AbstractUIChecklist;

public class BrowserWorkflowChecklist<ID, T> extends AbstractUIChecklist<ID, T> {
    private List<T> partiallySelected;

    public BrowserWorkflowChecklist(UIChecklistDataSource<ID, T> dataSource, UIChecklistItemViewer<T> viewer, UIChecklistEditor<T> editor, MultiSelector<ID, T> selector, Predicate<T> removeAction) {
        super(dataSource, viewer, editor, selector, removeAction);
    }

    protected void removeSelected() {
        new SwingWorker<List<T>, Void>() {
            protected List<T> doInBackground() throws Exception {
                return getSelectedItems().get();
            }

            protected void done() {
                try {
                    List<T> selected = get();
                    if (!selected.isEmpty()) {
                        // Partially selected items are dropped from the fetched list in place, so
                        // they stay in the selector. A null or empty partial list removes nothing
                        // extra.
                        if (partiallySelected != null && !partiallySelected.isEmpty()) selected.removeAll(partiallySelected);
                        selector.removeSelected(selected);
                    }
                } catch (Exception ex) {
                    // A failed or interrupted fetch is rethrown unchecked from done().
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    public void setPartiallySelected(List<T> partiallySelected) {
        this.partiallySelected = partiallySelected;
    }
}
