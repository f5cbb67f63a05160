/*
 * A single-column Swing table model that keeps the rows in order as a list of IDs and fills in
 * each row's item lazily from a UIChecklistDataSource. The first time getRow asks for a row, it
 * creates an empty placeholder and queues it. The queue is loaded in batches on the executor,
 * either right away once it passes 100 entries or when a 200 ms one-shot Swing timer fires.
 * loadRows calls the data source off the event dispatch thread and hands the results back through
 * invokeLater, and each finished batch starts the next one. Cached items and the futures from
 * getValueAsync are both keyed by row index, so addRow and removeRow re-key both maps together.
 */
package se.pelrabex.mt.ui.checklist.impl;

import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import se.pelrabex.mt.ui.checklist.UIChecklistDataSource;

/**
 * Model handling listing and selection of items in a table.
 */
class ChecklistModel<ID, T> implements TableModel, ItemSelectable {
    private static final Logger LOG = Logger.getLogger(ChecklistModel.class.getName());
    /**
     * Delay of the one-shot timer: if no new placeholder is created for 200 ms, a smaller,
     * visibility-sized batch is loaded.
     */
    private static final Duration LOAD_TIMEOUT = Duration.ofMillis(200);
    /**
     * Size of a full batch, and the queue length that triggers one at once: the 101st queued
     * placeholder starts a load of 100.
     */
    private static final int MAX_LOAD_SIZE = 100;
    private final EventListenerList listeners = new EventListenerList();
    /**
     * Row order; a row's position in this list is the row index that rowItems and itemFutures use
     * as their key.
     */
    private final List<ID> rowIDs = new ArrayList<>();
    /**
     * Items created so far, keyed by row index; rows never fetched through getRow or added have no
     * entry, so selection queries see only these.
     */
    private final Map<Integer, ChecklistModel.ChecklistItemImpl> rowItems = new HashMap<>();
    /**
     * Placeholders waiting for a value; batches are taken from the end, so the most recently
     * created rows load first.
     */
    private final List<ChecklistModel.ChecklistItemImpl> loadingQueue = new ArrayList<>();
    /**
     * javax.swing.Timer fires timeout on the event dispatch thread; the constructor makes it fire
     * once per restart.
     */
    private final Timer timer = new Timer((int) ChecklistModel.LOAD_TIMEOUT.toMillis(), this::timeout);
    private final ExecutorService executor;
    private final UIChecklistDataSource<ID, T> dataSource;
    /**
     * Futures handed out by getValueAsync for rows without a value yet. setValue completes them,
     * and a failed load or removeRow fails them.
     */
    private final Map<Integer, List<CompletableFuture<T>>> itemFutures = new ConcurrentHashMap<>();
    /**
     * Basis of the timer-driven batch size, which is 1.5 times this value: 75 for the default of
     * 50.
     */
    private int visibleRows = 50;
    private boolean multiSelectMode;

    public ChecklistModel(UIChecklistDataSource<ID, T> dataSource, ExecutorService executor, boolean multiSelectMode) {
        this.dataSource = dataSource;
        this.executor = executor;
        // Non-repeating, so each restart in createRow postpones a single load, which makes the
        // timer a debounce.
        timer.setRepeats(false);

        this.multiSelectMode = multiSelectMode;
    }

    public void setVisibleRows(int visible) {
        visibleRows = visible;
    }

    /**
     * Replaces every row. The timer is stopped and the queue dropped first so the old rows'
     * placeholders are not loaded. A late result from a batch already running is looked up by ID
     * in the new list and is skipped when that ID has no cached item.
     */
    public void setRows(List<ID> ids, Set<ID> selectedIDs) {
        timer.stop();
        loadingQueue.clear();
        rowItems.clear();
        rowIDs.clear();
        rowIDs.addAll(ids);

        // Runs before the change event so the first repaint already shows these rows selected; it
        // also starts loading them at once.
        preloadInitialSelected(selectedIDs);

        fireTableDataChanged();
    }

    /**
     * Add a new item to the model outside the usual data source.
     *
     * @param item the item to add
     */
    public void addItem(T item) {
        addRow(item);
    }

    @Override
    public int getRowCount() {
        return rowIDs.size();
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return null;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return ChecklistItem.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @Override
    public ChecklistItem<ID, T> getValueAt(int rowIndex, int columnIndex) {
        return getRow(rowIndex);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void addTableModelListener(TableModelListener l) {
        listeners.add(TableModelListener.class, l);
    }

    @Override
    public void removeTableModelListener(TableModelListener l) {
        listeners.remove(TableModelListener.class, l);
    }

    /**
     * JTable calls getValueAt when it paints, so the rows that actually get painted are the ones
     * that get created and queued for loading.
     */
    public ChecklistItem<ID, T> getRow(int rowIndex) {
        return rowItems.computeIfAbsent(rowIndex, idx -> createRow(getID(rowIndex), rowIndex));
    }

    public ID getID(int rowIndex) {
        return rowIDs.get(rowIndex);
    }

    /**
     * Sorting by row index returns the selected items in the same order as the table.
     */
    public List<ChecklistItem<ID, T>> getSelectedRows() {
        List<ChecklistItem<ID, T>> result = new ArrayList<>();

        rowItems.values().stream()
            .filter(e -> e.isSelected())
            .sorted(Comparator.comparing(ChecklistItemImpl::getRowIndex))
            .forEachOrdered(result::add);
        return result;
    }

    public int getSelectedRowCount() {
        return (int) rowItems.values().stream()
            .filter(i -> i.isSelected())
            .count();
    }

    /**
     * Rows whose value has not loaded yet are left out.
     */
    @Override
    public Object[] getSelectedObjects() {
        return getSelectedRows().stream()
            .map(i -> i.getValue())
            .map(v -> v.orElse(null))
            .filter(Objects::nonNull)
            .toArray();
    }

    public void addRow(T newItem) {
        // Already listed items are only re-added when partially selected
        ID itemID = dataSource.getIDFromItem(newItem);
        if (rowIDs.contains(itemID) && !this.dataSource.isPartiallySelected(itemID)) {
            return;
        } else if (this.dataSource.isPartiallySelected(itemID)) {
            Optional<Integer> index = rowItems.entrySet().stream()
                    .filter(e -> e.getValue().id.equals(itemID))
                    .map(Map.Entry::getKey)
                    .findFirst();
            index.ifPresent(rowItems::remove);
            rowIDs.remove(itemID);
        }
        // The new row is created selected and already holds its value, so it is never queued for
        // loading.
        ChecklistItemImpl<ID, T> row = new ChecklistItemImpl<>(this, itemID, newItem, true, 0);

        if (rowItems.size() < rowIDs.size() || rowItems.values().stream().anyMatch(r -> r.item.get() == null)) {
            // Rows not cached or not loaded yet have no item to sort by, so the new row goes on
            // top and the cached rows and their waiters follow their IDs down.
            rowIDs.add(0, itemID);
            // Each cached item moves to its ID's new index. Example: with a at 0 and c at 2
            // cached, inserting x at 0 moves a to 1 and c to 3, and c's waiting futures move with
            // it.
            Map<Integer, ChecklistItemImpl> moved = new HashMap<>(Map.of(0, row));
            Map<Integer, List<CompletableFuture<T>>> futures = new HashMap<>();
            rowItems.forEach((idx, item) -> {
                int newIndex = rowIDs.indexOf(item.id);
                moved.put(newIndex, item.withRowIndex(newIndex));
                if (itemFutures.containsKey(idx)) {
                    futures.put(newIndex, itemFutures.get(idx));
                }
            });
            rowItems.clear();
            rowItems.putAll(moved);
            itemFutures.clear();
            itemFutures.putAll(futures);
            fireTableDataChanged();
            // In multi-select mode, listeners are told the added row is selected at index 0.
            if (multiSelectMode) {
                fireRowSelection(0, newItem, true);
            }
            return;
        }

        // Every row is cached and loaded here, so the data source can sort the whole set. rowIDs
        // is rebuilt in that order and every item is recreated at its new index.
        Map<Integer, ChecklistItemImpl> copy = new HashMap<>(rowItems);

        rowIDs.add(0, row.getID());
        copy.put(copy.size() + 1, row);

        List<T> sorted = this.dataSource.sorted(copy.values().stream().map(i -> (T) i.item.get()).collect(Collectors.toList()));
        rowIDs.clear();
        sorted.forEach(i -> rowIDs.add(this.dataSource.getIDFromItem(i)));

        Map<Integer, ChecklistItemImpl> newItems = new HashMap<>();
        Map<ID, Boolean> wasSelected = new HashMap<>();
        // Selection is remembered by ID because every index may change; the new row keeps its
        // selection because it was built selected.
        for (ChecklistItemImpl r : copy.values()) {
            wasSelected.put((ID) r.id, r.isSelected());
        }
        for (int i = 0; i < sorted.size(); ++i) {
            newItems.put(i, new ChecklistItemImpl<>(this, rowIDs.get(i), sorted.get(i), wasSelected.getOrDefault(rowIDs.get(i), false), i));
        }

        rowItems.clear();
        rowItems.putAll(newItems);

        fireTableDataChanged();
        if (multiSelectMode) {
            fireRowSelection(0, newItem, true);
        }
    }

    /**
     * Example: removing row 2 of 5 moves the items and futures at 3 and 4 to 2 and 3, and rows 0
     * and 1 stay as they are.
     */
    public void removeRow(int rowIndex) {
        rowIDs.remove(rowIndex);
        Map<Integer, ChecklistItemImpl> copy = new HashMap<>();
        rowItems.forEach((idx, item) -> {
            if (idx.intValue() == rowIndex) {
                return;
            }
            if (idx.intValue() > rowIndex) {
                // if "deeper" in the list, decrement row index as it has been removed
                int newIndex = idx.intValue() - 1;
                copy.put(newIndex, item.withRowIndex(newIndex));
            } else {
                copy.put(idx, item);
            }
        });
        rowItems.clear();
        rowItems.putAll(copy);
        Map<Integer, List<CompletableFuture<T>>> futures = new HashMap<>(itemFutures);
        itemFutures.clear();
        futures.forEach((idx, list) -> {
            if (idx.intValue() > rowIndex) {
                itemFutures.put(idx.intValue() - 1, list);
            } else if (idx.intValue() < rowIndex) {
                itemFutures.put(idx, list);
            } else {
                // Nothing loads the removed row any more, so its waiters end here.
                list.forEach(future -> future.completeExceptionally(new CancellationException("row removed")));
            }
        });
        fireTableDataChanged();
    }

    @Override
    public void addItemListener(ItemListener listener) {
        listeners.add(ItemListener.class, listener);
    }

    @Override
    public void removeItemListener(ItemListener listener) {
        listeners.remove(ItemListener.class, listener);
    }

    /**
     * getRow creates and queues an item for each preselected ID, and startLoading(true) loads up
     * to 100 of them without waiting for the timer.
     */
    private void preloadInitialSelected(Set<ID> selectedIDs) {
        selectedIDs.stream()
            .map(selectedID -> getRow(rowIDs.indexOf(selectedID)))
            .map(ChecklistItemImpl.class::cast)
            .forEach(item -> item.selected.set(true));
        startLoading(true);
    }

    /**
     * The placeholder has no value until a batch containing it finishes and calls setValue.
     */
    private ChecklistItemImpl<ID, T> createRow(ID rowID, int rowIndex) {
        ChecklistItemImpl<ID, T> row = new ChecklistItemImpl(this, rowID, rowIndex);
        loadingQueue.add(row);
        // load a full batch right away once the queue is large enough
        if (loadingQueue.size() > MAX_LOAD_SIZE) {
            timer.stop();
            startLoading(true);
        } else {
            // While new rows keep arriving, for example during scrolling, each one pushes the load
            // back by another 200 ms.
            timer.restart();
        }

        return row;
    }

    /**
     * The timer loads a batch sized to the visible rows rather than a full 100.
     */
    private void timeout(ActionEvent e) {
        startLoading(false);
    }

    private void startLoading(boolean fullSize) {
        if (executor.isShutdown()) {
            // in the process of closing down, just ignore
            return;
        }
        if (loadingQueue.isEmpty()) {
            return;
        }

        // Example: on timeout with 50 visible rows, up to 75 are taken; a full load takes up to
        // 100. A queue of 30 yields 30 either way.
        int maxItemsToLoad = fullSize ? MAX_LOAD_SIZE : getLoadSize();
        int itemsToLoad = Math.min(maxItemsToLoad, loadingQueue.size());
        List<ChecklistItemImpl<ID, T>> rows = new ArrayList<>(itemsToLoad);
        for (int i = 0; i < itemsToLoad; ++i) {
            rows.add(loadingQueue.remove(loadingQueue.size() - 1));
        }

        // The data source runs on the executor; loadRows posts its results back and then calls
        // startLoading(true), so the queue drains one batch after another.
        executor.submit(() -> {
            loadRows(rows);
        });
    }

    /**
     * Runs on an executor thread. If the data source throws, the failure is logged, waiting futures
     * of the rows fail and the rows stay without a value. IDs missing from the result also leave
     * their rows empty.
     */
    private void loadRows(List<ChecklistItemImpl<ID, T>> rows) {
        // Only logged; the load still goes ahead on this thread.
        if (SwingUtilities.isEventDispatchThread()) {
            LOG.severe("Calling loadRows() from EDT");
        }
        try {
            List<ID> ids = rows.stream()
                    .map(ChecklistModel.ChecklistItemImpl::getID)
                    .collect(Collectors.toCollection(ArrayList::new));

            List<T> loadedItems;
            try {
                loadedItems = dataSource.loadItemsFromIDs(ids);
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to load items for checklist: " + ids, ex);
                // Failures are handled on the event dispatch thread. Futures are failed at each
                // ID's current index, and the next batch is still started, so one failed batch
                // does not stall the rest of the queue.
                SwingUtilities.invokeLater(() -> {
                    for (ChecklistItemImpl<ID, T> row : rows) {
                        failFutures(rowIDs.indexOf(row.getID()), ex);
                    }
                    startLoading(true);
                });
                return;
            }
            // Null results are dropped. If two loaded items share an ID, Collectors.toMap throws
            // IllegalStateException, which the outer catch logs.
            Map<ID, T> idToLoadedItemMap = loadedItems.stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toMap(dataSource::getIDFromItem, item -> item));

            // Back to EDT
            SwingUtilities.invokeLater(() -> {
                for (ChecklistItemImpl<ID, T> row : rows) {
                    ID id = row.getID();
                    T loadedItem = idToLoadedItemMap.get(id);
                    // The row is looked up by its current index because rows may have been added
                    // or removed while the batch ran. An ID that is gone, or has no cached item,
                    // gets no value.
                    ChecklistItemImpl<ID, T> current = rowItems.get(rowIDs.indexOf(id));
                    if (loadedItem != null && current != null) {
                        current.setValue(loadedItem);
                    }
                }
                // Each applied batch starts the next full batch; the chain ends when the queue is
                // empty.
                startLoading(true);
            });
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to load items for checklist", ex);
        }
    }

    private int getLoadSize() {
        // Rounds to nearest: 50 gives 75, and 7 gives round(10.5) = 11.
        return Math.round(visibleRows * 1.5f);
    }

    private void fireRowSelection(int rowIndex, T item, boolean selected) {
        // The row index is passed as the ItemEvent id, so listeners read it with getID().
        ItemEvent evt = new ItemEvent(ChecklistModel.this, rowIndex, item, selected ? ItemEvent.SELECTED : ItemEvent.DESELECTED);
        for (ItemListener listener : listeners.getListeners(ItemListener.class)) {
            listener.itemStateChanged(evt);
        }
    }

    private void fireRowsUpdated(int firstRow, int lastRow) {
        fireTableChanged(new TableModelEvent(this, firstRow, lastRow, 0, TableModelEvent.UPDATE));
    }

    private void fireTableDataChanged() {
        fireTableChanged(new TableModelEvent(this));
    }

    private void fireTableChanged(TableModelEvent evt) {
        for (TableModelListener listener : listeners.getListeners(TableModelListener.class)) {
            listener.tableChanged(evt);
        }
    }

    /**
     * Registered under the row index; setValue on the item at that index completes it.
     */
    private CompletableFuture<T> createFuture(int rowIndex) {
        CompletableFuture<T> future = new CompletableFuture<>();
        itemFutures.computeIfAbsent(rowIndex, idx -> new ArrayList<>()).add(future);
        return future;
    }

    private void completeFutures(int rowIndex, T value) {
        List<CompletableFuture<T>> list = itemFutures.getOrDefault(rowIndex, Collections.EMPTY_LIST);
        list.forEach(future -> future.complete(value));
        itemFutures.remove(rowIndex);
    }

    private void failFutures(int rowIndex, Throwable cause) {
        List<CompletableFuture<T>> list = itemFutures.remove(rowIndex);
        if (list != null) {
            list.forEach(future -> future.completeExceptionally(cause));
        }
    }

    /**
     * An item's row index never changes; moving a row replaces its item with a copy from
     * withRowIndex. The value and the selection flag are atomic holders.
     */
    private static class ChecklistItemImpl<ID, T> implements ChecklistItem<ID, T> {
        private final ChecklistModel<ID, T> model;
        private final ID id;
        private final int rowIndex;
        private final AtomicReference<T> item = new AtomicReference<>();
        private final AtomicBoolean selected = new AtomicBoolean(false);

        public ChecklistItemImpl(ChecklistModel<ID, T> model, ID id, int rowIndex) {
            this.model = model;
            this.id = id;
            this.rowIndex = rowIndex;
        }

        public ChecklistItemImpl(ChecklistModel<ID, T> model, ID id, T value, boolean selected, int rowIndex) {
            this.model = model;
            this.id = id;
            this.rowIndex = rowIndex;
            this.item.set(value);
            this.selected.set(selected);
        }

        /**
         * The copy carries the current value and selection. Code still holding the old object
         * keeps seeing the old index.
         */
        public ChecklistItemImpl<ID, T> withRowIndex(int newRowIndex) {
            ChecklistItemImpl copy = new ChecklistItemImpl<>(this.model, this.id, newRowIndex);
            copy.item.set(this.item.get());
            copy.selected.set(this.selected.get());
            return copy;
        }

        @Override
        public ID getID() {
            return id;
        }

        @Override
        public Optional<T> getValue() {
            return Optional.ofNullable(item.get());
        }

        @Override
        public CompletableFuture<T> getValueAsync() {
            // setValue locks the same monitor, so registering a future and setting-then-completing
            // cannot interleave, and no future is registered after its row's futures were
            // completed.
            synchronized (item) {
                if (item.get() == null) {
                    return model.createFuture(rowIndex);
                } else {
                    return CompletableFuture.completedFuture(item.get());
                }
            }
        }

        @Override
        public void setValue(T value) {
            synchronized(item) {
                item.set(value);
                model.completeFutures(rowIndex, value);
            }
            model.fireRowsUpdated(rowIndex, rowIndex);
        }

        @Override
        public boolean isSelected() {
            return selected.get();
        }

        @Override
        public void setSelected(boolean selected) {
            // The table row is repainted first, then item listeners are told; the event carries
            // null while the value is not loaded.
            this.selected.set(selected);
            model.fireRowsUpdated(rowIndex, rowIndex);
            model.fireRowSelection(rowIndex, item.get(), selected);
        }

        @Override
        public int compareTo(ChecklistItem<ID, T> o) {
            if (o == null) {
                throw new IllegalArgumentException("can not compare with null");
            }
            int otherRowIndex = ((ChecklistItemImpl) o).getRowIndex();
            if (rowIndex < otherRowIndex) {
                return -1;
            } else if (rowIndex == otherRowIndex) {
                return 0;
            }
            return 1;
        }

        public int getRowIndex() {
            return rowIndex;
        }
        
        @Override
        public String toString() {
            return "ChecklistItemImpl{"
                + "model=" + model
                + ", id=" + id
                + ", item=" + item
                + ", selected=" + selected
                + ", rowIndex=" + rowIndex
                + '}';
        }
    }
}
