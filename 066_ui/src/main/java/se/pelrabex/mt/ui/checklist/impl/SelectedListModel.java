/*
 * Exposes the selected rows of a ChecklistModel as a list model, optionally narrowed by a text
 * filter. Every table event and every filter change rebuilds the whole list from getSelectedRows,
 * announcing removal of all old entries and then addition of all new ones. removeRow deselects the
 * row in the table model, and the resulting table event rebuilds this list without it.
 */
package se.pelrabex.mt.ui.checklist.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

import javax.swing.ListModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

class SelectedListModel<ID, T> implements ListModel<T> {
    private final EventListenerList listeners = new EventListenerList();
    /**
     * Snapshot of the selected items in table order, rebuilt by refresh.
     */
    private final List<ChecklistItem<ID, T>> rows = new ArrayList<>();
    private final ChecklistModel<ID, T> tableModel;
    private final BiPredicate<T, String> filterFn;
    /**
     * Null or blank means every selected row is shown.
     */
    private String filter;

    public SelectedListModel(ChecklistModel<ID, T> tableModel, BiPredicate<T, String> filterFn) {
        this.filterFn = filterFn;
        this.tableModel = tableModel;
        // Every table event triggers a full rebuild, including the row update sent each time a
        // value loads.
        tableModel.addTableModelListener(e -> refresh());
    }

    public boolean isFiltered() {
        return filter != null && !filter.isBlank();
    }

    /**
     * Counts only selected rows that the table model has cached.
     */
    public int getUnfilteredSize() {
        return tableModel.getSelectedRows().size();
    }

    @Override
    public int getSize() {
        return rows.size();
    }

    @Override
    public T getElementAt(int index) {
        // Unfiltered mode lists rows that are still loading, so this returns null for them.
        return rows.get(index).getValue().orElse(null);
    }

    @Override
    public void addListDataListener(ListDataListener l) {
        this.listeners.add(ListDataListener.class, l);
    }

    @Override
    public void removeListDataListener(ListDataListener l) {
        this.listeners.remove(ListDataListener.class, l);
    }

    public Stream<ChecklistItem<ID, T>> rowsStream() {
        return rows.stream();
    }

    public void setFilter(String filter) {
        this.filter = filter;
        refresh();
    }

    public void removeRow(int rowIndex) {
        if (rowIndex >= 0 && rowIndex < rows.size()) {
            // The row is not removed here. Deselecting fires a table update, and the listener's
            // refresh rebuilds the list without it. An index out of range is ignored.
            rows.get(rowIndex).setSelected(false);
        }
    }

    private void refresh() {
        int oldSize = rows.size();
        rows.clear();
        if (oldSize > 0) {
            fireRemoved(0, oldSize - 1);
        }

        if (isFiltered()) {
            // The filter needs the value, so rows still loading are dropped while a filter is set.
            for (ChecklistItem<ID, T> item : tableModel.getSelectedRows()) {
                item.getValue().ifPresent(value -> {
                    if (filterFn.test(value, filter)) {
                        rows.add(item);
                    }
                });
            }
        } else {
            for (ChecklistItem<ID, T> item : tableModel.getSelectedRows()) {
                rows.add(item);
            }
        }

        if (!rows.isEmpty()) {
            fireAdded(0, rows.size() - 1);
        } else if (oldSize == 0) {
            // No row came or went, but the unfiltered count that listeners read may have changed.
            fireChanged();
        }
    }

    private void fireChanged() {
        // The -1 indices mark a change with no particular interval.
        ListDataEvent evt = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, -1, -1);
        for (ListDataListener l : listeners.getListeners(ListDataListener.class)) {
            l.contentsChanged(evt);
        }
    }

    private void fireAdded(int index1, int index2) {
        ListDataEvent evt = new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, index1, index2);
        for (ListDataListener l : listeners.getListeners(ListDataListener.class)) {
            l.intervalAdded(evt);
        }
    }

    private void fireRemoved(int index1, int index2) {
        ListDataEvent evt = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, index1, index2);
        for (ListDataListener l : listeners.getListeners(ListDataListener.class)) {
            l.intervalRemoved(evt);
        }
    }
}
