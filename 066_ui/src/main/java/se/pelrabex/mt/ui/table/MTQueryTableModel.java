/*
 * Fills a table in two stages: load runs the query in a SwingWorker to get only the result IDs,
 * then creates one placeholder row per ID and a new Batcher. Row contents are fetched lazily,
 * since a row is queued for loading the first time getValueAt is asked for it. The Batcher groups
 * queued rows into batches of up to 50 and hands them through a priority queue to a BatchConsumer
 * thread. That thread reads headers from the store and publishes them on the Swing thread, firing
 * a row update for each. The items list is one instance shared with the Batcher and consumer, and
 * each new load turns off the previous Batcher's running flag so its late results are dropped.
 */
package se.pelrabex.mt.ui.table;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.mt.ui.internal.UIBabel;

/**
* Table model that loads data from an {@link MTQuery}.
* The data will be loaded in batches.
* The entity type is defined when the {@link #load} method is 
* called, which will cause the table to be reloaded. 
*/
public class MTQueryTableModel extends AbstractTableModel {
    
    /**
     * Set by reset from the query's type; it decides which store the consumer reads headers from.
     */
    private Class resultType;
    private MTStore store;
    private List<MTQuery.SortColumn> columns;
    /**
     * Cleared in place rather than replaced, so the Batcher and consumer that hold this list
     * always see the model's current rows.
     */
    private List<QueryResultRow> items;
    private Batcher batcher;
    /**
     * The worker of the most recent load; an older worker compares itself with this in done and
     * leaves the table alone if it is not current.
     */
    private SwingWorker currentWorker;
    
    /**
     * Placeholder for one result ID; getValueAt returns this object itself for every column, so
     * renderers must read the value out of it.
     */
    public static class QueryResultRow {
        
        /**
         * Volatile because the Swing thread writes these flags and the wait task in
         * waitUntilLoaded reads them from another thread.
         */
        private volatile boolean queued = false;
        private volatile boolean loaded = false;
        private final long id;
        private volatile Object value;
        
        public QueryResultRow(long id) {
            this.id = id;
        }
        
        public long getId() {
            return this.id;
        }
        
        public Object getValue() {
            return this.value;
        }
        
        public boolean isLoaded() {
            return this.loaded;
        }
        
        boolean isQueued() {
            return this.queued;
        }
        
        void queue() {
            this.queued = true;
        }
        
        /**
         * The value is stored before loaded is set, so a thread that sees loaded as true also sees
         * the value, which is null if the store returned no header for this ID.
         */
        void setValue(Object value) {
            this.value = value;
            this.loaded = true;
        }
        
    }
    
    public MTQueryTableModel(MTStore store, List<MTQuery.SortColumn> columns) {
        this.store = store;
        this.columns = new ArrayList<>(columns);
        this.items = new ArrayList<>();
    }
    
    /**
     * Returns the worker as a Future; it completes once the IDs are in and the placeholder rows
     * exist, not once row contents are loaded.
     */
    public Future load(MTQuery query) {
        if (batcher != null) {
            batcher.shutdown();
        }
        // The table is emptied at once, so old rows disappear while the new IDs are still being
        // fetched.
        reset(query);
        fireTableDataChanged();
        SwingWorker worker = new SwingWorker<List<Long>, Void>() {
            @Override
            protected List<Long> doInBackground() throws Exception {
                // Runs off the Swing thread; only the ID list is fetched here, not the headers.
                return query.execute().getIDs(resultType);
            }
            @Override
            protected void done() {
                // A load that a later load has replaced leaves the table to the later one.
                if (currentWorker != this) {
                    return;
                }
                try {
                    // Runs on the Swing thread; resetting again empties items once more before the
                    // new rows are added.
                    reset(query);
                    fireTableDataChanged();
                    for (long id : this.get()) {
                        items.add(new QueryResultRow(id));
                    }
                    // A fresh Batcher per load, so its running flag is independent of the one load
                    // shuts down next time.
                    batcher = new Batcher(store, resultType, items, MTQueryTableModel.this);
                    fireTableDataChanged();
                } catch(Exception ex) {
                    // A failed query surfaces as an unchecked exception thrown from done on the
                    // Swing thread.
                    throw new RuntimeException(ex);
                }
            }
        };
        currentWorker = worker;
        worker.execute();
        return worker;
    }
    
    /**
     * Expects a finished load, since it uses the current Batcher.
     */
    public Future<List> loadRows(int[] rows) {
        List<QueryResultRow> toLoad = new ArrayList<>();
        for (int row : rows) {
            toLoad.add(items.get(row));
            // Calling getValueAt queues any row that was not yet queued, which waitUntilLoaded
            // requires of every row it is given.
            getValueAt(row, 0);
        }
        return batcher.waitUntilLoaded(toLoad);
    }
    
    /**
     * Collects the row objects first, so the indices given keep their meaning while rows are
     * removed.
     */
    public void remove(int[] rows) {
        Set<QueryResultRow> toRemove = new HashSet<>();
        for (int row : rows) {
            toRemove.add(items.get(row));
        }
        items.removeAll(toRemove);
        fireTableDataChanged();
    }
    
    public List<MTQuery.SortColumn> getColumns() {
        return Collections.unmodifiableList(columns);
    }
    
    @Override
    public int getColumnCount() {
        return columns.size(); 
    }
    
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return Object.class;
    }

    @Override
    public int getRowCount() {
        return items.size();
    }

    /**
     * Returns the placeholder row whatever the column, and queues it for loading on the first
     * request only.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        QueryResultRow result = items.get(rowIndex);
        if (!result.isQueued()) {
            result.queue();
            batcher.add(result);
        }
        return result;
    }
    
    /**
     * Known columns get localized headers; any other column falls back to the constant's name.
     */
    @Override
    public String getColumnName(int column) {
        switch(columns.get(column)) {
            case TITLE:
                return UIBabel.getInstance().getString("MTQueryTableModel.title");
            case GROUP:
                return UIBabel.getInstance().getString("MTQueryTableModel.group");
            case LAST_MODIFIED:
                return UIBabel.getInstance().getString("MTQueryTableModel.lastModified");
            case LAST_MODIFIED_BY:
                return UIBabel.getInstance().getString("MTQueryTableModel.lastModifiedBy");
            case OWNER:
                return UIBabel.getInstance().getString("MTQueryTableModel.owner");
            case REVISION:
                return UIBabel.getInstance().getString("MTQueryTableModel.revision");
        }
        return columns.get(column).name();
    }
    
    public int getColumn(MTQuery.SortColumn columnType) {
        return columns.indexOf(columnType);
    }
    
    public MTQuery.SortColumn getColumnType(int col) {
        return columns.get(col);
    }
    
    private void reset(MTQuery query) {
        items.clear();
        resultType = getResultType(query);
    }
    
    /**
     * Only symbol and model queries are supported; any other query type is rejected with
     * IllegalArgumentException.
     */
    private Class getResultType(MTQuery query) {
        if (query instanceof MTSymbolQuery) {
            return MTSymbolHeader.class;
        } else if (query instanceof MTModelQuery) {
            return MTModelHeader.class;
        } 
        throw new IllegalArgumentException("Unsupported query type: " + query.getClass().getSimpleName());
    }
    
    /**
     * Worker thread that drains batches until the queue has stayed empty for one whole timeout.
     */
    private static class BatchConsumer extends Thread {
        
        /**
         * Seconds a poll waits before the consumer checks whether it can stop.
         */
        private static final long TIMEOUT = 10l;
        private final PriorityBlockingQueue<Batch> queue;
        private final MTStore store;
        private final Class resultType;
        private final List<QueryResultRow> items;
        private final AbstractTableModel tableModel;
        /**
         * Shared with the Batcher and its wait tasks; when false, nothing fetched is stored and
         * pending waits end.
         */
        private final AtomicBoolean running;
        /**
         * Set under the queue lock just before the thread exits, so queueBatch knows it must start
         * a new consumer.
         */
        private boolean finished;
        
        public BatchConsumer(PriorityBlockingQueue<Batch> queue, MTStore store, Class resultType, List<QueryResultRow> items, AbstractTableModel tableModel, AtomicBoolean running) {
            this.queue = queue;
            this.store = store;
            this.resultType = resultType;
            this.items = items;
            this.tableModel = tableModel;
            this.running = running;
        } 
        
        @Override
        public void run() {
            try {
                while (true) {
                    final Batch batch = queue.poll(TIMEOUT, TimeUnit.SECONDS);
                    if (batch != null) {
                        loadBatch(batch);
                    } else {
                        // Under the queue's lock, so a batch queued now either is seen here or
                        // finds this consumer finished and starts a new one.
                        synchronized (queue) {
                            if (queue.isEmpty()) {
                                finished = true;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure turns off the shared running flag, which stops loading for this
                // whole Batcher, not just this batch.
                running.set(false);
            }
        }
        
        /**
         * Skips the store call entirely once the Batcher has been shut down.
         */
        private void loadBatch(final Batch batch) {
            if (running.get()) {
                List<Long> ids = new ArrayList<>();
                for (QueryResultRow row : batch.getRows()) {
                    ids.add(row.getId());
                }
                final Map<Long, Object> map = new HashMap<>();
                // Headers are indexed by ID, because the store's result list need not follow the
                // order of the IDs asked for.
                if (resultType == MTModelHeader.class) {
                    List<MTModelHeader> models = store.getModelStore().findModelHeaders(ids);
                    for (MTModelHeader model : models) {
                        map.put(model.getID(), model);
                    }
                } else if (resultType == MTSymbolHeader.class) {
                    List<MTSymbolHeader> symbols = store.getSymbolStore().findSymbolHeaders(ids);
                    for (MTSymbolHeader symbol : symbols) {
                        map.put(symbol.getID(), symbol);
                    }
                }
                // Row values and table events are applied on the Swing thread, the same thread
                // that reads items and rows.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        for (QueryResultRow queryRow : batch.getRows()) {
                            Object value = map.get(queryRow.getId());
                            // Checked again here because a new load may have shut this Batcher
                            // down while the fetch was in flight.
                            if (running.get()) {
                                queryRow.setValue(value);
                                // Looks rows up by identity each time, because rows may have been
                                // removed since the batch was queued.
                                for (int row = 0; row < items.size(); row++) {
                                    if (items.get(row) == queryRow) {
                                        tableModel.fireTableRowsUpdated(row, row);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
        
    }
    
    /**
     * Gathers rows into the current batch and queues it either when it fills or when the timer
     * fires.
     */
    private static class Batcher {
        
        /**
         * Delay after the first row of a batch arrives before a partial batch is queued anyway.
         */
        private static final int TIMEOUT = 300; // The timeout in milliseconds

        private final Timer timer;
        private BatchConsumer consumer;
        private final PriorityBlockingQueue<Batch> queue;
        private Batch currentBatch;
        private long nextBatchID;
        private final AbstractTableModel tableModel;
        private final MTStore store;
        private final Class resultType;
        private final List<QueryResultRow> items;
        private final AtomicBoolean running = new AtomicBoolean(true);
        
        public Batcher(MTStore store, Class resultType, List<QueryResultRow> items, AbstractTableModel tableModel) {
            this.queue = new PriorityBlockingQueue<>();
            this.store = store;
            this.resultType = resultType;
            this.items = items;
            this.tableModel = tableModel;
            // The first batch gets ID 0; later batches get increasing IDs, and a higher ID is
            // taken from the queue first.
            this.currentBatch = new Batch(nextBatchID++);
            // A Swing timer, so queueBatch runs on the Swing thread, the same thread that calls
            // add from getValueAt.
            this.timer = new Timer(TIMEOUT, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    queueBatch();
                }
            });
            // Fires once per start; add starts it again for the next batch.
            this.timer.setRepeats(false);
        }
        
        /**
         * Clears pending batches, and a batch already being fetched is dropped once running is
         * seen to be false.
         */
        public void shutdown() {
            running.set(false);
            queue.clear();
        }
        
        /**
         * With 120 rows asked for at once, rows 50 and 100 each queue a full batch and stop the
         * timer, row 51 and row 101 restart it, and the last 20 rows are queued 300 ms after row
         * 101.
         */
        public void add(QueryResultRow row) {
            currentBatch.add(row);
            if (currentBatch.isFull()) {
                if (timer.isRunning()) {
                    timer.stop();
                }
                queueBatch();
            } else {
                if (!timer.isRunning()) {
                    timer.start();
                }
            }
        }
        
        /**
         * Every row must already be queued; otherwise the wait could never finish, so an
         * IllegalStateException is thrown first.
         */
        public Future<List> waitUntilLoaded(final List<QueryResultRow> rows) {
            for (QueryResultRow row : rows) {
                if (!row.isQueued()) {
                    throw new IllegalStateException("All rows are not queued.");
                }
            }
            // A single-thread executor for each call; shutting it down right after submitting lets
            // its thread end once the task returns.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Future<List> loaded = executor.submit(new Callable<List>() {
                @Override
                public List call() throws Exception {
                    // Checks the loaded flags over and over until all rows are loaded or the
                    // Batcher stops running.
                    while (running.get()) {
                        boolean allLoaded = true;
                        for (QueryResultRow row : rows) {
                            if (!row.isLoaded()) {
                                allLoaded = false;
                                break;
                            }
                        }
                        if (allLoaded) {
                            List result = new ArrayList<>();
                            for (QueryResultRow row : rows) {
                                result.add(row.getValue());
                            }
                            return result;
                        }
                    }
                    // Reached only after shutdown or a consumer failure, in which case an empty
                    // list is returned.
                    return new ArrayList();
                }
            });
            executor.shutdown();
            return loaded;
        }
        
        /**
         * Runs under the queue lock that BatchConsumer takes before it finishes, so a batch is
         * never queued without a live consumer to take it.
         */
        private void queueBatch() {
            synchronized (queue) {
                queue.add(currentBatch);
                currentBatch = new Batch(nextBatchID += 1l);
                // Starts a consumer if none exists or the last one is leaving after its idle timeout.
                if (consumer == null || consumer.finished || !consumer.isAlive()) {
                    consumer = new BatchConsumer(queue, store, resultType, items, tableModel, running);
                    consumer.start();
                }
            }
        }
        
    }
    
    /**
     * Ordered so that a higher batch ID comes first, which makes the consumer load the most
     * recently queued rows before older ones.
     */
    private static class Batch implements Comparable<Batch> {
        
        /**
         * Largest number of rows fetched from the store in one call.
         */
        private static final int MAX_SIZE = 50;
        
        private long batchID;
        private List<QueryResultRow> rows;
        
        public Batch(long batchID) {
            this.rows = new ArrayList<>();
            this.batchID = batchID;
        }
        
        public void add(QueryResultRow row) {
            if (isFull()) {
                throw new IllegalStateException("Batch is full.");
            }
            rows.add(row);
        }
        
        public List<QueryResultRow> getRows() {
            return Collections.unmodifiableList(rows);
        }
        
        public boolean isFull() {
            return rows.size() >= MAX_SIZE;
        }
        
        /**
         * Returns -1 when this ID is larger, for example batch 5 against batch 3, and the priority
         * queue hands out the smallest element first, so batch 5 is taken before batch 3.
         */
        @Override
        public int compareTo(Batch other) {
            if (this.batchID == other.batchID) {
                return 0;
            } else if (this.batchID < other.batchID) {
                return 1;
            }
            return -1;
        }
        
    }
    
}
