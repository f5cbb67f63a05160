package se.pelrabex.mt.browser.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.mt.browser.Context;
import se.pelrabex.mt.browser.LoadWorker;
import se.pelrabex.mt.ui.table.MTQueryTableModel;

/**
 * Table model for a browser view that hands rows and columns to an MTQueryTableModel, keeps a
 * loading flag, and fires "loading" and "supportData" property changes. Cells are never editable.
 */
public abstract class BrowserModel<T, V> implements TableModel {

    /**
     * Only SymbolBrowserModel handles UNUSED. The ModelBrowserModel switch has no case for it.
     */
    public enum Selection {
        UNUSED, ALL, TYPE, QUERY
    };
    // the table model running the query
    private MTQueryTableModel queryModel;
    // support data, like categories, statuses...
    private SupportData supportData;
    // busy load indicator
    private boolean loading;
    // property change support
    private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    // the current search criteria
    private SearchCriteria searchCriteria;
    // the store
    private MTStore store;

    /**
     * A null or empty field adds no condition to the query. Subclasses read the fields directly.
     */
    public static class Filter {

        Set<MTCategoryHeader> categories;
        Set<MTStatusHeader> statuses;
        String filterString;

        public Filter() {
        }

        public Filter(Set<MTCategoryHeader> categories, Set<MTStatusHeader> statuses, String filterString) {
            this.categories = categories;
            this.statuses = statuses;
            this.filterString = filterString;
        }
    }

    /**
     * Mutable criteria. The type is used only with TYPE and the query only with QUERY; the other
     * one may stay null.
     */
    public static class SearchCriteria {

        // the selection
        private Selection selection;
        // the filter
        private Filter filter;
        // the column to sort on
        private MTQuery.SortColumn sortColumn;
        // sort order
        private boolean sortAscending;

        // if selection == QUERY, a query
        private MTNamedQuery query;
        // if selection == TYPE, a type
        private Type type;

        /**
         * Shallow copy: both criteria share the same Filter instance and its sets.
         */
        public SearchCriteria(SearchCriteria other) {
            this(other.selection, other.type, other.query, other.filter, other.sortColumn, other.sortAscending);
        }

        public SearchCriteria(Selection selection, Type type, MTNamedQuery query, Filter filter,
                MTQuery.SortColumn sortColumn, boolean sortAscending) {
            this.selection = selection;
            this.filter = filter;
            this.sortColumn = sortColumn;
            this.sortAscending = sortAscending;
            this.query = query;
            this.type = type;
        }

        public SearchCriteria(Selection selection, Filter filter, MTQuery.SortColumn sortColumn, boolean sortAscending) {
            this(selection, null, null, filter, sortColumn, sortAscending);
        }

        public SearchCriteria(Selection selection, Type type, Filter filter, MTQuery.SortColumn sortColumn,
                boolean sortAscending) {
            this(selection, type, null, filter, sortColumn, sortAscending);
        }

        public SearchCriteria(Selection selection, MTNamedQuery query, Filter filter, MTQuery.SortColumn sortColumn,
                boolean sortAscending) {
            this(selection, null, query, filter, sortColumn, sortAscending);
        }

        public Selection getSelection() {
            return selection;
        }

        public Filter getFilter() {
            return filter;
        }

        public MTQuery.SortColumn getSortColumn() {
            return sortColumn;
        }

        public boolean isSortAscending() {
            return sortAscending;
        }

        public MTNamedQuery getQuery() {
            return query;
        }

        public Type getType() {
            return type;
        }

        public void reverseSortOrder() {
            sortAscending = !sortAscending;
        }

        public void setFilter(Filter filter) {
            this.filter = filter;
        }

        public void setQuery(MTNamedQuery query) {
            this.query = query;
        }

        public void setSelection(Selection selection) {
            this.selection = selection;
        }

        public void setSortAscending(boolean sortAscending) {
            this.sortAscending = sortAscending;
        }

        public void setSortColumn(MTQuery.SortColumn sortColumn) {
            this.sortColumn = sortColumn;
        }

        public void setType(Type type) {
            this.type = type;
        }
    }

    /**
     * Construct and initialise
     *
     * @param store the store
     * @param supportData support data
     */
    public BrowserModel(MTStore store, SupportData supportData) {
        this.store = store;
        // Called while the superclass constructor runs, before subclass fields are set, so
        // getColumns overrides must not depend on them.
        this.queryModel = new MTQueryTableModel(store, getColumns());
        this.supportData = supportData;
        // Default criteria: all entities, empty filter, title ascending. No load starts here.
        searchCriteria = new SearchCriteria(Selection.ALL, new BrowserModel.Filter(), MTQuery.SortColumn.TITLE, true);
    }

    abstract List<MTQuery.SortColumn> getColumns();

    /**
     * Returns whether the entities in this model is removable
     *
     * @return true if the entities in this model is removable
     */
    public abstract boolean isRemovable();

    /**
     * Converts the specified list of ID's to a number of full entities
     *
     * @param idList the ID's to convert
     * @return the entities as a list
     */
    public abstract List<? extends T> loadFullEntities(List<Long> idList);

    /**
     * Creates a query from the specified search criteria
     *
     * @param searchCriteria the search criteria
     * @return an MTQuery
     */
    abstract MTQuery createQuery(SearchCriteria searchCriteria);

    /**
     * Removes from the store all entities that are in the specified list if
     * this is possible, otherwise none
     *
     * @param toRemove the list of entities to remove
     * @return a collection of the entities actually removed
     */
    abstract Collection<T> removeImpl(Collection<T> toRemove);

    /**
     * Replaces all instance of the specified entities with the specified
     * replacement
     *
     * @param toReplace the entities to be removed
     * @param replaceWith the entity to replace with
     * @throws se.pelrabex.extensions.store.MTRemoteChangeException in case of
     * remote updates
     */
    abstract void replaceImpl(Collection<T> toReplace, T replaceWith) throws MTRemoteChangeException;

    /**
     * Returns true if the specified entities can be replaced, otherwise false
     * 
     * @param toCheck the entities to check
     * @return true if the specified entities can be replaced, otherwise false
     */
    public abstract boolean isReplaceable(Collection<T> toCheck);

    /**
     * Returns the column index for the specified column type
     *
     * @param columnType the column type
     * @return an index
     */
    public int getColumn(MTQuery.SortColumn columnType) {
        return queryModel.getColumn(columnType);
    }

    /**
     * Refresh the support data
     *
     * @param ctx a context
     */
    public void refreshSupportData(Context ctx) {
        // Uses the same flag as load(), so a load() call throws until this refresh completes. The
        // flag is cleared when it completes, whether or not it succeeds.
        setLoading(true);
        LoadWorker load = new LoadWorker(ctx) {

            @Override
            protected void done() {
                try {
                    SupportData oldData = supportData;
                    supportData = get();
                    // Fired on the event thread from done(). PropertyChangeSupport skips the event
                    // when old and new are equal and non-null.
                    pcs.firePropertyChange("supportData", oldData, supportData);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                } finally {
                    setLoading(false);
                }
            }
        };
        load.execute();
    }

    /**
     * Returns whether this model is currently editable. A model is not editable
     * if for instance the workspace is locked
     *
     * @return true if this mode is editable
     */
    public boolean isEditable() {
        return !getStore().getCurrentWorkspace().isLocked();
    }

    /**
     * Return the column type for the specified column
     *
     * @param column the column
     * @return a column type
     */
    public MTQuery.SortColumn getColumnType(int column) {
        return queryModel.getColumnType(column);
    }

    /**
     * Return true if this item is currently loading, otherwise false
     *
     * @return true if this item is currently loading, otherwise false
     */
    public boolean isLoading() {
        return loading;
    }

    /**
     * Returns the currently selected search criteria
     *
     * @return currently selected search criteria
     */
    public SearchCriteria getSearchCriteria() {
        // Returns a copy, so callers can change selection or sort without touching the current
        // criteria. The Filter is still shared.
        return new SearchCriteria(searchCriteria);
    }

    /**
     * Loads the entities that match the specified search criteria
     *
     * @param searchCriteria search criteria
     */
    public void load(SearchCriteria searchCriteria) {
        // Only one load, or support-data refresh, may run at a time.
        if (isLoading()) {
            throw new IllegalStateException("Already loading.");
        }

        setLoading(true);
        // Stored before the query runs, so getSearchCriteria reports the requested criteria at
        // once.
        this.searchCriteria = searchCriteria;
        MTQuery query = createQuery(searchCriteria);
        final Future future = queryModel.load(query);

        // Waits for the query future off the event thread, so that done() can clear the flag on
        // the event thread.
        new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                future.get();
                return null;
            }

            @Override
            protected void done() {
                // get() rethrows any query failure as an ExecutionException. The loading flag is
                // still cleared.
                try {
                    get();
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                } finally {
                    setLoading(false);
                }
            }

        }.execute();
    }

    /**
     * Loads the specified rows
     *
     * @param rows a list of rows to load
     * @return a future with the loaded rows
     */
    public Future<List> loadRows(int[] rows) {
        // Row indices refer to the current table contents.
        return queryModel.loadRows(rows);
    }

    /**
     * Returns all available categories
     *
     * @return all available categories as a list
     */
    public List<MTCategoryHeader> getCategories() {
        return supportData.getCategories();
    }

    /**
     * Returns possible types
     *
     * @return a list of types
     */
    public abstract List<? extends Type> getTypes();

    /**
     * Returns all available statuses
     *
     * @return all available statuses as a list
     */
    public List<MTStatusHeader> getStatuses() {
        return supportData.getStatuses();
    }

    public abstract List<MTNamedQuery> getQueries();

    /**
     * Adds the specified property change listener
     *
     * @param l the listener
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    /**
     * Adds the specified property change listener for a specific property
     *
     * @param name name of the property
     * @param l the listener
     */
    public void addPropertyChangeListener(String name, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(name, l);
    }

    /**
     * Removes the specified property change listener
     *
     * @param l the listener
     */
    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    /**
     * Removes the specified property change listener for a specific property
     *
     * @param name name of the property
     * @param l the listener
     */
    public void removePropertyChangeListener(String name, PropertyChangeListener l) {
        pcs.removePropertyChangeListener(name, l);
    }

    /**
     * Remove the specified entities from the model if possible, otherwise none
     *
     * @param rows the rows to remove
     * @return a worker representing this task. Upon completion all rows will be
     * reloaded
     */
    public Future remove(int[] rows) {
        // In SymbolBrowserModel, isRemovable also requires the current selection to be UNUSED.
        if (!isEditable()) {
            throw new IllegalStateException("Model is not editable.");
        }

        if (!isRemovable()) {
            throw new IllegalStateException("Model is not removable.");
        }

        // Rows are resolved to entities now, while the indices still match the displayed table.
        final Future<List> future = loadRows(rows);

        final SwingWorker worker = new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                List<T> toRemove = new ArrayList<T>();

                // Unchecked cast: loadRows is taken to yield entities of type T.
                for (Object o : future.get()) {
                    toRemove.add((T) o);
                }

                // The returned set of actually removed entities is ignored. The reload below shows
                // what remains.
                removeImpl(toRemove);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    // Runs on the event thread. It throws IllegalStateException if another load or
                    // refresh is in progress at that moment.
                    load(getSearchCriteria());
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        };

        worker.execute();
        return worker;
    }

    /**
     * Replaces where applicable the old entities with the specified replacement
     * entity
     *
     * @param toReplace the entities to replace
     * @param replaceWith the entity to insert
     * @return a worker representing this task
     */
    public Future replace(final Collection<T> toReplace, final T replaceWith) {
        // Unlike remove(), this does no editable check and no reload. A failure in replaceImpl
        // shows only through get() on the returned Future.
        final SwingWorker worker = new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                replaceImpl(toReplace, replaceWith);
                return null;
            }
        };

        worker.execute();
        return worker;
    }

    public SupportData getSupportData() {
        return supportData;
    }

    MTStore getStore() {
        return store;
    }

    private void setLoading(boolean loading) {
        // Fires only when the value actually changes, so listeners never see a repeated state.
        if (this.loading != loading) {
            this.loading = loading;
            pcs.firePropertyChange("loading", !loading, loading);
        }
    }

/////////////////////////////////////////////////////////////////////////////
// TableModel delegation
/////////////////////////////////////////////////////////////////////////////
    public void addTableModelListener(TableModelListener l) {
        queryModel.addTableModelListener(l);
    }

    public Class<?> getColumnClass(int columnIndex) {
        return queryModel.getColumnClass(columnIndex);
    }

    public int getColumnCount() {
        return queryModel.getColumnCount();
    }

    public String getColumnName(int columnIndex) {
        return queryModel.getColumnName(columnIndex);
    }

    public int getRowCount() {
        return queryModel.getRowCount();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        return queryModel.getValueAt(rowIndex, columnIndex);
    }

    /**
     * Always false, and setValueAt ignores its input.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    public void removeTableModelListener(TableModelListener l) {
        queryModel.removeTableModelListener(l);
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    }
}
