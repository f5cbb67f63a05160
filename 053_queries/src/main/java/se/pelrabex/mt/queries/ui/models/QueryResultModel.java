package se.pelrabex.mt.queries.ui.models;

import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.table.TableCellEditor;

import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.ui.TransferData;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.concurrent.SwingWorkerTracker;
import se.pelrabex.mt.tools.text.AlphaNumComparator;
import se.pelrabex.mt.tools.text.AlphaNumLocaleComparator;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.UIRevisionTransitionPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.search.table.SearchResults;
import se.pelrabex.mt.ui.search.table.UIDefaultTableSearchModel;

/**
 * Base class for managing query result data models in the UI.
 * 
 * @param <T> result type
 * @param <S> id type
 */
public abstract class QueryResultModel<T, S> extends UIDefaultTableSearchModel {
    /**
     * The most rows read when the constructor's showAll is false.
     */
    public static final int SMALL_RESULT_SIZE = 500;
    private static final int NAV_ICON_WIDTH = 26;
    public static final boolean ALWAYS_TITLE_ICON_IN_FIRST_COLUMN = true;
    private static final int SORT_DEBOUNCE_TIME_MS = 100;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final Class<T> resultType;
    private final MTQuery query;
    private final MTQueryResult queryResult;
    private final MTStore store;
    private RepositoryConfiguration configuration;
    private final Optional<Shell> shell;
    private final List<T> results;
    private final Optional<QueryBuilderFactory.QueryType> queryType;
    private final AttributeHelper helper;
    private Function<String, Optional<Integer>> columnFilter;
    private boolean showAll;
    private int totalCount;
    private List<String> filteredColumns;
	private String sortColumn;
    private boolean sortAscending = true;
    private MTRemoteChangeHandler errorHandler;
    /**
     * Every worker started through this tracker is reported completed in a finally block, which
     * repositoryClosing relies on when it waits.
     */
    protected final SwingWorkerTracker swingWorkerTracker = new SwingWorkerTracker();

    /**
     * Daemon thread, so a pending sort does not keep the JVM running. A single thread keeps the
     * scheduled tasks in order.
     */
    private final ScheduledExecutorService sortScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "QueryResultModel-sort-scheduler");
        t.setDaemon(true);
        return t;
    });
    
    protected final QueryResultSession session;
    private ScheduledFuture<?> pendingSort;
    /**
     * Written on the thread that runs the debounced sort and read by the table listener, hence
     * volatile.
     */
    private volatile boolean sortingInProgress = false;
    
    private final MTRepositoryStateListener repositoryStateListener;
	
    /**
     * Creates the model and executes the query.
     * 
     * @param queryResultType result type
     * @param query query to execute
     * @param showAll Show all results regardless of size
     * @param store Store
     * @param configuration repository configuration
     * @param shell Shell
     * @param helper attribute helper
     */
    public QueryResultModel(Class<T> queryResultType, MTQuery query, boolean showAll, MTStore store, RepositoryConfiguration configuration,
    	Shell shell, AttributeHelper helper) {
    	this.helper = helper;
    	this.resultType = queryResultType;
    	this.store = store;
    	// Background query work and later row updates go through this session, which the
    	// constructor cancels on failure and detach cancels on close.
    	this.session = new QueryResultSession(store);
    	this.configuration = configuration;
    	this.shell = Optional.ofNullable(shell);
    	this.results = new ArrayList<>();
    	this.query = query;
        this.queryType = getResultType(query);

    	try {
    		// Run query to create result metadata.
    		// Read results til you have the total result count, but at most SMALL_RESULT_SIZE values.
            this.queryResult = session.call(() -> {
			    MTQueryResult result = query.execute();
                MTIterator<T> it = result.getIterator(queryResultType);
                int count;
                // The field starts true and is only turned false when the loop stops early because
                // of the size cap.
                this.showAll = true;
                for (count=0; it.hasNext(); ++count) {
                    // Here showAll is the constructor parameter, not the field. With the parameter
                    // false and 501 results, 500 rows are read and the loop stops when count
                    // reaches 500 (500 + 1 > 500), leaving the field false. With exactly 500
                    // results the iterator runs out first and the field stays true.
                    if (!showAll && count + 1 > SMALL_RESULT_SIZE) {
                        this.showAll = false;
                        break;
                    }
                    results.add(it.next());
                }
                // The total is never less than the number of rows actually read, whatever the
                // iterator reports as its size.
                this.totalCount = Math.max(results.size(), it.getSize());
                return result;
            });
    		// This only records the default column; no sort runs here.
    		this.sortColumn = getDefaultSortColumn();
    	} catch (Exception e) {
    		// The listener is not yet registered when this throws, so only the session needs to be
    		// cancelled.
    		session.cancel();
			throw new IllegalStateException("Could not create query result", e);
		}

        // The listener is registered only after the query succeeded. detach must be called to
        // remove it; repositoryClosing does so itself.
        this.repositoryStateListener = createRepositoryStateListener();
        store.addRepositoryStateListener(repositoryStateListener);

        // Every table event schedules a debounced re-sort, except events fired by that re-sort
        // itself. Without the sortingInProgress check, the sort's own fireTableDataChanged would
        // schedule another sort endlessly. Events from setSortColumn and row inserts do schedule
        // one.
        addTableModelListener(e -> {
            if (!sortingInProgress) {
                scheduleSortDebounced();
            }
        });
    }
    
    public void setErrorHandler(MTRemoteChangeHandler errorHandler) {
		this.errorHandler = errorHandler;
	}
    
    MTRemoteChangeHandler getErrorHandler() {
		return errorHandler;
	}
    
    public MTQueryResult getQueryResult() {
        return queryResult;
    }

    public MTStore getStore() {
        return store;
    }

    RepositoryConfiguration getConfiguration() {
		return configuration;
	}
    
	Optional<Shell> getShell() {
		return shell;
	}
    
    public void languageChanged() {
        // by default, simply refresh the view
        fireTableDataChanged();
    }

    public Class<T> getResultType() {
		return resultType;
	}

	public void detach() {
        stopAutomaticUpdates();
        store.removeRepositoryStateListener(repositoryStateListener);
    }

    protected final boolean isActive() {
        return session.isActive();
    }

	/**
	 * The session is cancelled before the scheduler is shut down. shutdownNow drops any pending
	 * debounced sort, and a terminated executor cannot be restarted, so this model never re-sorts
	 * automatically after this call.
	 */
	private void stopAutomaticUpdates() {
        session.cancel();
        sortScheduler.shutdownNow();
    }

	/**
	 * Returns {@code true} if all results were read.
	 * If {@code false}, a subset of the total result is shown.
	 * @see #getTotalCount
	 * @return whether all results were shown
	 */
	public boolean isShowAll() {
		return showAll;
	}

	/**
	 * Returns the total result count.
	 * @return count
	 */
	public int getTotalCount() {
		return totalCount;
	}

	/**
     * Returns whether this result supports language-dependent
     * translation.
     * @return whether translation is enabled
     */
    public boolean isTranslationEnabled() {
        return false;
    }

    /**
     * Returns translation model.
     * @return translation model
     */
    public TranslationModel<T,S> getTranslationModel() {
        return null;
    }

    /**
     * Returns the class used in search.
     * @return class used in search
     */
    public Class<?> getSearchableClass() {
        return Object.class;
    }

    /**
     * Returns the data to be displayed for the result instance
     * in the given column.
     * <p>
     * For operations such as sorting and filtering, the value
     * returned by this method will be used.
     * 
     * @return result data
     */
    public abstract Object getResultValue(T result, String columnId, MTLanguage language);
    
    /**
     * Returns the expanded data to be displayed for the result instance
     * in the given column.
     * By default, this method returns a list containing only the data
     * returned by {@link #getPublishedResultValue(Object, String, MTLanguage)}.
     * 
     * @return result data
     */
    public List<Object> getExpandedResultValue(T result, String columnId, MTLanguage language) {
    	// Arrays.asList returns a fixed-size list, so callers cannot add or remove elements.
    	return Arrays.asList(getPublishedResultValue(result, columnId, language));
    }
    
    /**
     * Returns the data to be displayed for the result instance
     * in the given column, like 
     * {@link #getResultValue(Object, String, MTLanguage)},
     * but in the context of publishing.
     * <p>
     * For operations such as sorting and filtering, the value
     * returned by {@code getResultValue} may be used.
     * <p>
     * By default, this method returns the result of invoking
     * {@code getResultValue}.
     * 
     * @return result data
     */
    public Object getPublishedResultValue(T result, String columnId, MTLanguage language) {
    	return getResultValue(result, columnId, language);
    }
    

    /**
     * Returns the icon for the given result instance in the
     * given column.
     * 
     * @param result value
     * @param columnId column
     * @return icon
     */
    public abstract Icon getResultIcon(T result, String columnId);

    /**
     * Returns the font used for the given result instance in the
     * given column.
     * 
     * @param defaultFont default font
     * @param result value
     * @param columnId column 
     * @return font
     */
    public Font getResultFont(Font defaultFont, T result, String columnId) {
        return defaultFont;
    }

    /**
     * Returns the columns.
     * 
     * @return columns
     */
    public abstract List<String> getResultColumns();

    public abstract Icon getResultColumnIcon(String columnId);

    public abstract S getResultId(T result);

    public abstract QueryBuilder.RowId getResultRowId(T result);

    protected abstract String getDefaultSortColumn();

    protected List<T> getResults() {
        return results;
    }

    protected abstract Optional<PreparedAttribute> getEditablePreparedAttribute(T result, String columnId, MTLanguage language);

    protected abstract Optional<PreparedAttribute> getPresentablePreparedAttribute(T result, String columnId, MTLanguage language);

    public String getResultColumnName(String columnId, MTLanguage language) {
        // Ids unknown to Column get an empty name.
        return Column.valueOfId(columnId).map(Column::getTitle).orElse("");
    }

    public final Object getResultValue(T result, String columnId) {
    	return getResultValue(result, columnId, getStore().getCurrentLanguage());
    }

    public final Object getPublishedResultValue(T result, String columnId) {
    	return getPublishedResultValue(result, columnId, getStore().getCurrentLanguage());
    }

    public final Object getResultValue(T result, int columnIndex, MTLanguage language) {
        return getResultValue(result, getResultColumnId(columnIndex), language);
    }

    public final Icon getResultIcon(T result, int columnIndex) {
        return getResultIcon(result, getResultColumnId(columnIndex));
    }

    public final Font getResultFont(Font defaultFont, T result, int columnIndex) {
        return getResultFont(defaultFont, result, getResultColumnId(columnIndex));
    }

    public final String getResultColumnName(String columnId) {
        return getResultColumnName(columnId, getStore().getCurrentLanguage());
    }

    public final String getResultColumnName(int columnIndex, MTLanguage language) {
        return getResultColumnName(getResultColumnId(columnIndex), language);
    }

    public final Icon getResultColumnIcon(int columnIndex) {
        return getResultColumnIcon(getResultColumnId(columnIndex));
    }

    public String getSortColumn() {
        return sortColumn;
    }

	public boolean isColumnMandatory(String columnId) {
		// The title column is mandatory and cannot be hidden by this rule.
		return Column.TITLE.equalsId(columnId);
	}

	public boolean isSortAscending() {
		return sortAscending;
	}
	
	public Optional<Transferable> getTransferable(List<T> values) {
		return Optional.empty();
	}
	
	

    public boolean canImportData(TransferHandler.TransferSupport transferSupport, List<T> targets, Optional<MTQueryActionProvider.Support> actionSupport) throws UnsupportedFlavorException, IOException {
        return false;
    }

    public boolean importData(TransferData transferData, List<T> targets, Optional<MTQueryActionProvider.Support> actionSupport, MTRemoteChangeHandler errorHandler) throws UnsupportedFlavorException, IOException {
        return false;
    }

    /**
     * The importer runs off the event thread. The progress display is given the worker before it
     * starts.
     */
    void importData(Runnable importer, String progressText, String completeMessage) {
        SwingWorker worker = new SwingWorker() {
            @Override
            protected Object doInBackground() throws Exception {
                importer.run();
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    if (completeMessage != null)
                        QueryResultModel.this.shell.ifPresent(sh -> sh.addNotification(ShellNotification.newShellNotification(ShellNotification.Category.INFO,
                            completeMessage, "", false, 16000)));
                } catch (final Exception e) {
                    // Failures of the importer are rethrown on the event thread. The tracker is
                    // still told the worker finished, so waitForWorkersToComplete does not wait on
                    // it.
                    throw new RuntimeException(e);
                } finally {
                    swingWorkerTracker.workerCompleted(this);
                }

            }
        };
        getShell().ifPresent(shell -> shell.showProgress(worker, progressText));
        swingWorkerTracker.workerStarted(worker).execute();
    }

    /**
     * Produces tab-separated text: a header row, then one line per requested row, each line ending
     * in a newline. Row indices address results directly; column indices go through the column
     * filter. For two columns and one row: "A\tB\nv1\tv2\n". Null values are written as "null".
     */
    public Optional<String> exportAsText(int[] rows) {
        if (rows == null || rows.length == 0) {
            return Optional.empty();
        }

        final StringBuilder data = new StringBuilder();
        for (int j = 0; j < getColumnCount() - 1; j++) {
            final String columnHeader = getColumnName(j);
            data.append(columnHeader);
            data.append("\t");
        }
        String columnHeader = getColumnName(getColumnCount() - 1);
        data.append(columnHeader);
        data.append("\n");

        for (int i = 0; i < rows.length; i++) {
            int row = rows[i];
            for (int j = 0; j < getColumnCount() - 1; j++) {
                Object val = getPublishedValueAt(row, j);
                data.append(StringUtil.removeTags(Objects.toString(val)));
                data.append("\t");
            }
            Object val = getPublishedValueAt(row, getColumnCount()-1);
            data.append(StringUtil.removeTags(Objects.toString(val)));
            data.append("\n");
        }
        return Optional.of(data.toString());
    }

    /**
     * Identifies the type of data (if any) that can be exported.
     * <p>
     * Implementers must, for any value of {@code getExportType() != null} also
     * implement {@link #getQuery(MTQuery, List)}.
     * <p>
     * By default, this method returns {@code null}, which means
     * that no data can be exported.
     * 
     * @return type
     */
    public Class getExportType() {
        return null;
    }

    /**
     * Returns a {@link MTQuery} for the given query and list of values.
     * <p>
     * By default, this method returns {@code null}, which means
     * that no data can be exported.
     * 
     * @param query query
     * @param values data
     * @return query
     */
    public MTQuery getQuery(MTQuery query, List<T> values) {
        return null;
    }

    /**
     * Null when the query declares no result type.
     */
    public Icon getTransferableIcon() {
    	return queryType.map(this::getTypeIcon).orElse(null);
    }
    
	/**
	 * The request is ignored unless the column is currently visible and the column or the
	 * direction actually changes. The sort runs synchronously on the calling thread before the
	 * event is fired.
	 */
	public void setSortColumn(String columnId, boolean sortAscending) {
		if ((filteredColumns == null ? getResultColumns().contains(columnId) : filteredColumns.contains(columnId)) &&
		    (!Objects.equals(sortColumn, columnId) || sortAscending != this.sortAscending)) {
            sortColumn = columnId;
            this.sortAscending = sortAscending;
            sort();
            fireTableDataChanged();
		}
	}
    
    /**
     * Reversing the comparator also reverses where empty and null values go: last when ascending,
     * first when descending.
     */
    private void sort() {
        if (sortColumn == null) {
            return;
        }

        Comparator<T> comp = getComparator(sortColumn);
        if (!sortAscending) {
            comp = comp.reversed();
        }
        results.sort(comp);
    }


    /**
     * Debounce: each new request cancels a pending one, so a burst of events within 100 ms ends in
     * a single sort. cancel(false) does not interrupt a sort that is already running. The
     * scheduler thread only times the delay; the sort and the event are handed to
     * session.invokeLater.
     */
    private void scheduleSortDebounced() {
        session.runIfActive(() -> {
            if (pendingSort != null && !pendingSort.isDone()) {
                pendingSort.cancel(false);
            }
            pendingSort = sortScheduler.schedule(() -> {
                session.invokeLater(() -> {
                    sortingInProgress = true;
                    try {
                        sort();
                        fireTableDataChanged();
                    } finally {
                        sortingInProgress = false;
                    }
                });
            }, SORT_DEBOUNCE_TIME_MS, TimeUnit.MILLISECONDS);
        });
    }
    
    public void editResult(T result, String columnId, Component invoker, Point screenPoint) {
    }

    
	public final void editResult(int row, int column, Component invoker, Point screenPoint) {
		editResult(results.get(row), getColumnId(column), invoker, screenPoint);
	}
	
	public Function<String, Optional<Integer>> getColumnFilter() {
        // Callers never get null; without a filter every column maps to empty.
        return columnFilter == null ? col -> Optional.empty() : columnFilter;
    }

    /**
     * Only columns for which the filter returns a value are shown, ordered by that value. A null
     * filter shows every result column in its own order. The structure event makes the table
     * rebuild its columns. The sort column is kept even if it becomes hidden.
     */
    public void setColumnFilter(Function<String, Optional<Integer>> columnFilter) {
    	this.columnFilter = columnFilter;
    	if (columnFilter == null) {
    		filteredColumns = null;
    	} else {
    		filteredColumns = getResultColumns().stream()
    				.filter(id -> columnFilter.apply(id).isPresent())
    				.sorted(Comparator.comparing(id -> columnFilter.apply(id).orElse(-1)))
    				.collect(Collectors.toList());
    	}
    	fireTableStructureChanged();
    }
    
	public final Optional<Integer> getMaxWidth(int columnIndex) {
		return getResultMaxWidth(columnFromViewToModel(columnIndex));
	}
	
	public final Optional<Integer> getMinWidth(int columnIndex) {
		return getResultMinWidth(columnFromViewToModel(columnIndex));
	}
	
    @Override
    public final int getRowCount() {
        return results.size();
    }

    @Override
    public final int getColumnCount() {
        return filteredColumns == null ? getResultColumns().size() : filteredColumns.size();
    }

    public T getValueAt(int rowIndex) {
        return results.get(rowIndex);
    }
    
    public int indexOf(T value) {
    	for (int i = 0; i < getRowCount(); i++) {
    		if (Objects.equals(value, results.get(i))) {
    			return i;
    		}
    	}
    	return -1;
    }

    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
        return getResultValue(getValueAt(rowIndex), getColumnId(columnIndex));
    }

    public final Object getPublishedValueAt(int rowIndex, int columnIndex) {
    	return getPublishedResultValue(getValueAt(rowIndex), getColumnId(columnIndex));
    }

    public String getColumnId(int columnIndex) {
        return getResultColumnId(columnFromViewToModel(columnIndex));
    }

    /**
     * -1 stands for no column and maps to an empty id.
     */
    public String getResultColumnId(int columnIndex) {
        if (columnIndex == -1) {
            return "";
        }
        return getResultColumns().get(columnIndex);
    }

	public QueryBuilder.RowId getRowId(int rowIndex) {
		return getResultRowId(results.get(rowIndex));
	}

	public boolean isEditable(int rowIndex) {
		return isEditable(results.get(rowIndex));
	}
	
	protected boolean isEditable(T value) {
		return true;
	}
	
    public Font getFont(Font defaultFont, int rowIndex, int columnIndex) {
        return getResultFont(defaultFont, results.get(rowIndex), columnFromViewToModel(columnIndex));
    }

    /**
     * The title icon is always drawn in the first visible column, whichever column that is. The
     * title column itself gets no icon unless it is first.
     */
    public final Icon getIcon(int rowIndex, int columnIndex) {
        // make sure the title is always in the first column
		if (ALWAYS_TITLE_ICON_IN_FIRST_COLUMN) {
			
			// check if the real column index is 0 instead of the column index in the view
			final String colID = getColumnId(columnIndex);
			int realColumnIndex = 0;
			final List<String> viewColumns = filteredColumns == null ? getResultColumns() : filteredColumns;
			for (; realColumnIndex < viewColumns.size() && !viewColumns.get(realColumnIndex).equals(colID);
			        realColumnIndex++);
			if (realColumnIndex == 0) {
	            return getResultIcon(results.get(rowIndex), "title");
			}

			if (colID.equals("title")) {
	            return null;
			}
			
		}
        return getResultIcon(results.get(rowIndex), columnFromViewToModel(columnIndex));        
    }

    @Override
    public final boolean isCellEditable(int rowIndex, int columnIndex) {
    	// A locked workspace or a non-editable row blocks editing of every column. Title and
    	// prefix are then decided per row, and other columns per column.
    	if (store.getCurrentWorkspace().isLocked() || !isEditable(rowIndex)) {
    		return false;
    	}
    	if (Column.TITLE.equalsId(getColumnId(columnIndex))) {
    		return isTitleEditable(Optional.of(getValueAt(rowIndex)));
    	}
    	if (Column.PREFIX.equalsId(getColumnId(columnIndex))) {
    		return isPrefixEditable(Optional.of(getValueAt(rowIndex)));
    	}
    	return isColumnEditable(columnIndex);
    }
    
    /**
     * Returns whether the given column is editable for all rows.
     * 
     * <p>By default, this method returns {@code false}.
     * 
     * @param columnIndex column index
     * @return whether editable
     */
    public boolean isColumnEditable(int columnIndex) {
    	return false;
    }
    
    /**
     * Returns table cell editor for the given column.
     * 
     * <p>By default, this method returns an empty optional.
     * 
     */
    public Optional<TableCellEditor> getCellEditor(JTable table, int column) {
    	return Optional.empty();
    }

    /**
     * Only the title and prefix columns are written, each in a background worker. Other columns
     * are ignored, and the results list is not changed here.
     */
    @Override
    public void setValueAt(Object aValue, final int rowIndex, final int columnIndex) {
    	if (Column.TITLE.equalsId(getColumnId(columnIndex))) {
			final T entity = getValueAt(rowIndex);
	    	swingWorkerTracker.workerStarted(new SwingWorker<Void, Void>() {
				@Override
				protected Void doInBackground() throws Exception {
					setTitle(entity, aValue.toString());
					return null;
				}
				
				@Override
				protected void done() {
					try {
						get();
					} catch (InterruptedException | ExecutionException e) {
						throw new RuntimeException(e);
					} finally {
                        swingWorkerTracker.workerCompleted(this);
                    }
				}
			}).execute();
    	} else if (Column.PREFIX.equalsId(getColumnId(columnIndex))) {
			final T entity = getValueAt(rowIndex);
	    	swingWorkerTracker.workerStarted(new SwingWorker<Void, Void>() {
				@Override
				protected Void doInBackground() throws Exception {
					setPrefix(entity, aValue.toString());
					return null;
				}
				
				@Override
				protected void done() {
					try {
						get();
					} catch (InterruptedException | ExecutionException e) {
						throw new RuntimeException(e);
					} finally {
                        swingWorkerTracker.workerCompleted(this);
                    }
				}
			}).execute();
	    	
    	}
    }

    @Override
    public final String getColumnName(int column) {
        return getResultColumnName(columnFromViewToModel(column), getStore().getCurrentLanguage());
    }

    public Icon getColumnIcon(int columnIndex) {
        return getResultColumnIcon(columnFromViewToModel(columnIndex));
    }
    
    public int getIndex(T value) {
    	return results.indexOf(value);
    }

    /**
     * Removes all values from the list that are contained in the given list.
     * This method can be invoked by subclass to remove an item
     * when, say, a result of what the result represents
     * is deleted from store.
     * <p>
     * The method is thread-safe but should not be invoked directly
     * by the client.
     * 
     * @param values underlying result to be removed
     */
    public void removeValues(List<T> values) {
        removeValues(m -> values.contains(m));
    }

    public void addPropertyChangeListener(String name, PropertyChangeListener l) {
    	pcs.addPropertyChangeListener(name, l);
    }

    public void removePropertyChangeListener(String name, PropertyChangeListener l) {
    	pcs.removePropertyChangeListener(name, l);
    }
    
    /**
     * Generically invalidates data in the underlying model.
     * This method can be invoked by subclass to refresh data
     * when what the result represents is deleted or changed.
     * Listeners of the {@code "invalidData"} property are notified.
     */
    protected void invalidateData() {
    	pcs.firePropertyChange("invalidData", false, true);
    }
    
	/**
	 * "attr." ids are compared through the attribute helper with the prefix stripped, while the
	 * full id is passed to getPresentablePreparedAttribute. Rows that have the attribute sort
	 * before rows without it. The language is fixed when the comparator is created.
	 */
	protected Comparator<T> getComparator(String sortColumn) {
		if (sortColumn.startsWith("attr.")) {
			MTLanguage lang = store.getCurrentLanguage();
			Comparator<PreparedAttribute> paComp = helper.getComparator(sortColumn.substring("attr.".length()), lang);
			return (o1, o2) -> {
                Optional<PreparedAttribute> pa1 = getPresentablePreparedAttribute(o1, sortColumn, lang);
                Optional<PreparedAttribute> pa2 = getPresentablePreparedAttribute(o2, sortColumn, lang);

				if (pa1.isPresent() && pa2.isPresent()) {
	            	return paComp.compare(pa1.get(), pa2.get());
	            } else if (pa1.isPresent()) {
	            	return -1;
	            } else if (pa2.isPresent()) {
	            	return 1;
	            } else {
	            	return 0;
	            }
	        };
		} else {
	    	// A null value becomes an empty string and so sorts after non-empty values.
	    	return compareString(val -> Objects.toString(getResultValue(val, sortColumn), ""));
		}
	}
	
	protected final Comparator<T> getComparator(int sortColumn) {
		return getComparator(getResultColumnId(sortColumn));
	}

	protected final Optional<Integer> getResultMaxWidth(int columnIndex) {
		return getResultMaxWidth(getResultColumnId(columnIndex));
	}
	
	protected Optional<Integer> getResultMaxWidth(String columnId) {
		return Column.valueOfId(columnId).map(Column::getMaxWidth).orElse(Optional.empty());
	}
	
	protected final Optional<Integer> getResultMinWidth(int columnIndex) {
		return getResultMinWidth(getResultColumnId(columnIndex));
	}
	
	protected Optional<Integer> getResultMinWidth(String columnId) {
		// Ids unknown to Column get a minimum width of 250 but no maximum.
		return Column.valueOfId(columnId).map(Column::getMinWidth).orElse(Optional.of(250));
	}
	
	public boolean isTitleEditable(Optional<T> value) {
		return false;
	}
	
	public boolean isRevisionLocked(T value) {
		return false;
	}
	
	public boolean isRevisionLocked(int rowIndex) {
		return isRevisionLocked(results.get(rowIndex));
	}
	
	public Optional<MTRevisionOperation> getRevisionOperation(T value) {
		return Optional.empty();
	}
	
	public Optional<UIRevisionTransitionPopup> getRevisionTransitionDialog(T value, MTRevisionOperation op) {
		return Optional.empty();
	}
	
	public void setTitle(T value, String title) throws MTRemoteChangeException, MTRevisionException, MTAccessException {
		
	}
	 
	public boolean isPrefixEditable(Optional<T> value) {
		return false;
	}

	public boolean isPrefixLocked(Optional<T> value) {
		return false;
	}

	public void setPrefix(T result, String prefix) throws MTRemoteChangeException {
		
	}
	
	/**
	 * Null and empty strings sort after any non-empty string. Order among them is left to the
	 * delegate.
	 */
	protected Comparator<T> compareString(Function<T, String> f) {
		final AlphaNumComparator delegate = new AlphaNumComparator();
		return (a,b) -> {
			String val1 = f.apply(a);
			String val2 = f.apply(b);
			if (val1 == null || val1.isEmpty()) {
				if (val2 == null || val2.isEmpty()) {
					return delegate.compareString(val1, val2);
				} else {
					return 1;
				}
			} else {
				if (val2 == null || val2.isEmpty()) {
					return -1;
				} else {
					return delegate.compareString(val1, val2);
				}
			}
		};
	}
	
	protected Comparator<T> compareStringWithLocale(Function<T, String> f, Locale locale) {
		// The collator is created once per comparator, not once per comparison.
		final Collator collator = Collator.getInstance(locale);
		final AlphaNumComparator delegate = new AlphaNumLocaleComparator(collator);
		return (a,b) -> {
			String val1 = f.apply(a);
			String val2 = f.apply(b);
			if (val1 == null || val1.isEmpty()) {
				if (val2 == null || val2.isEmpty()) {
					return delegate.compareString(val1, val2);
				} else {
					return 1;
				}
			} else {
				if (val2 == null || val2.isEmpty()) {
					return -1;
				} else {
					return delegate.compareString(val1, val2);
				}
			}
		};
	}
	
	protected Comparator<T> compareLong(Function<T, Long> f) {
		return (a,b) -> {
			Long val1 = f.apply(a);
			Long val2 = f.apply(b);
			return safeCompare(val1, val2);
		};
	}
	
	protected Comparator<T> compareInteger(Function<T, Integer> f) {
		return (a,b) -> {
			Integer val1 = f.apply(a);
			Integer val2 = f.apply(b);
			return safeCompare(val1, val2);
		};
	}
	
	protected Comparator<T> compareDate(Function<T, Date> f) {
		return (a,b) -> {
			Date val1 = f.apply(a);
			Date val2 = f.apply(b);
			return safeCompare(val1, val2);
		};
	}

    /**
     * Adds a new value to the list.
     * This method can be invoked by subclass to append an item
     * to the table when, say, a new representation of what the result represents
     * is added to the store.
     * <p>
     * The value is added unless the query state is filtered.
     * <p>
     * The method is thread-safe and should not be invoked directly
     * by the client.
     * 
     * @param value value
     */
    public void addValue(T value) {
        addValue(value, false);
    }

    /**
     * Adds a new value to the list.
     * This method can be invoked by subclass to append an item
     * to the table when, say, a new representation of what the result represents
     * is added to the store.
     * <p>
     * If {@code checkQueryResult} is {@code true}, the query is executed again
     * and the value is added only if its id is part of the new result.
     * Otherwise the value is added unless the query state is filtered.
     * <p>
     * The method is thread-safe and should not be invoked directly
     * by the client.
     * 
     * @param value value
     */
    public void addValue(T value, boolean checkQueryResult) {
        // With checking on, the whole query is executed again through the session, and the value
        // is added only if its id is in the new id set. Without it, the value is added only when
        // the query state is not filtered.
        if (checkQueryResult) {
            session.submit(() -> query.execute().getIDs(resultType).contains(getResultId(value)),
            		matches -> { if (matches) valueAdded(value); }
            );
        } else {
            if (!query.getState().isFiltered()) {
                valueAdded(value);
            }
        }
    }

    /**
     * Updates the value represented by the given instance
     * in the table.
     * <p>
     * The method is thread-safe and should not be invoked directly
     * by the client.
     * 
     * @param value underlying value
     */
    public void updateValue(T value) {
    	// Rows equal to the given value are replaced by this instance, so the new instance must be
    	// equal to the old one to be found.
    	updateValues(value::equals, value);
    }

    /**
     * Updates the values in the list that satisfy the predicate
     * with the given instance.
     * <p>
     * The method is thread-safe and should not be invoked directly
     * by the client.
     * 
     * @param updateFilter update filter
     * @param value newly set value
     */
    public void updateValues(Predicate<T> updateFilter, T value) {
        session.runIfActive(() -> {
            // The set holds each equal value once. indexOf replaces only the first equal element
            // found.
            final Set<T> toUpdate = results.stream().filter(updateFilter).collect(Collectors.toSet());
            for (T existingValue : toUpdate) {
                int index = results.indexOf(existingValue);
                if (index >= 0) {
                    results.set(index, value);
                    fireTableRowsUpdated(index, index);
                }
            }
        });
    }
    
    /**
     * Removes all values from the list that satisfy the predicate.
     * This method can be invoked by subclass to remove an item
     * when, say, a result of what the result represents
     * is deleted from store.
     * <p>
     * The method is thread-safe but should not be invoked directly
     * by the client.
     * 
     * @param removeFilter remove filter
     */
    protected void removeValues(Predicate<T> removeFilter) {
        // Matches are collected into a set before removing, so the list is not changed while being
        // streamed and equal values are handled once. The index is looked up again for each value
        // because earlier removals shift later rows.
        final Runnable doRemove = () -> {
            final Set<T> toRemove = results.stream().filter(removeFilter).collect(Collectors.toSet());
            for(T value : toRemove) {
            	int index = results.indexOf(value);
            	if (index >= 0) {
            		results.remove(index);
                    // totalCount is decremented once per removed row, so it stays in step with
                    // what is shown even when the result was truncated.
                    totalCount--;

                    fireTableRowsDeleted(index, index);
            	}
            }
        };

        if (SwingUtilities.isEventDispatchThread()) session.runIfActive(doRemove);
        else session.invokeLater(doRemove);
    }
    
    /**
     * Repaints cells in the table.
     * This method can be invoked by subclass to refresh
     * view when what the result represents is changed
     * in the model.
     * Changes are not reflected in query result.
     * <p>
     * For each matching value contained in the rowset
     * the method signals that its row has been updated.
     * <p>
     * The method is thread-safe but should not be invoked directly
     * by the client.
     * 
     * @param updateFilter update filter
     */
    protected void updateValues(Predicate<T> updateFilter) {
        session.runIfActive(() -> {
            final Set<T> toUpdate = results.stream().filter(updateFilter).collect(Collectors.toSet());
            for (T value : toUpdate) {
                int index = results.indexOf(value);
                if (index >= 0) {
                    fireTableRowsUpdated(index, index);
                }
            }
        });
    }

	/**
     * Inserts a single new value inside the result.
     * If a sort column is set, the value is inserted at
     * its sorted position; otherwise it is appended.
     * Values already contained in the result are ignored.
     * 
     * @param value the value to be inserted */
    private void valueAdded(final T value) {

        // Values already present (by equals) are ignored, so a repeated add does not duplicate a
        // row or raise totalCount.
        final Runnable doAdd = () -> {
            if(results.contains(value)) {
                return;
            }

            if(sortColumn != null) {
                // retrieve insert index based on sort column
                Comparator<T> comp = getComparator(sortColumn);
                if(!sortAscending) {
                    comp = comp.reversed();
                }
                int index;
                // This is a linear scan for the first row the new value does not sort after, so it
                // lands before equal rows. For example, ascending [1, 3, 5] plus 3 gives index 1.
                // The position only matches a full sort if results are already ordered by the same
                // comparator.
                for(index = 0; index < results.size(); ++index) {
                    if(comp.compare(value, results.get(index)) > 0) {
                        continue;
                    }
                    break;
                }

                results.add(index, value);
                totalCount++;

                fireTableRowsInserted(index, index);

            } else {
                results.add(value);
                totalCount++;

                fireTableRowsInserted(results.size() - 1, results.size() - 1);
            }
        };

        // On the event thread the change runs at once, and only while the session is active. From
        // other threads it is posted through the session.
        if (SwingUtilities.isEventDispatchThread()) session.runIfActive(doAdd);
        else session.invokeLater(doAdd);
    }

    /**
     * Maps a visible column index to an index in getResultColumns; -1 passes through. With columns
     * [title, prefix, attr.x] and order [attr.x, title], view 0 maps to 2. filteredColumns is
     * built from getResultColumns, so the lookup never returns -1 for a valid view index.
     */
    private int columnFromViewToModel(int column) {
        if (column == -1) return -1;
        if (filteredColumns == null) return column;
        String columnName = filteredColumns.get(column);
        return getResultColumns().indexOf(columnName);
    }
    
    /**
     * Null sorts after any non-null value. Both arguments must be mutually comparable, since
     * compareTo is called raw.
     */
    private int safeCompare(Comparable a, Comparable b) {
		if (a == null && b == null) {
			return 0;
		} else if (a == null) {
			return 1;
		} else if (b == null) {
			return -1;
		} else {
			return a.compareTo(b);
		}
	}
    
    private Icon getTypeIcon(QueryBuilderFactory.QueryType t) {
        String url = "icon:t16/document_empty_landscape.png";
        // Types not listed keep the default icon. MODEL uses the same icon as the default.
        switch(t) {
        case ATTRIBUTE_TYPE :
            url = "icon:t16/tab_pane.png";
            break;
        case COLOR_SCHEME :
            url = "icon:t16/painters_palette.png";
            break;
        case DOCUMENT :
            url = "icon:t16/document_empty.png";
            break;
        case DOCUMENT_TYPE :
            url = "icon:t16/tag.png";
            break;
        case IMAGE :
            url = "icon:t16/photo_landscape.png";
            break;
        case LAYER_TYPE :
            url = "icon:t16/layers.png";
            break;
        case LIST :
            url = "icon:t16/list.png";
            break;
        case MODEL :
            url = "icon:t16/document_empty_landscape.png";
            break;
        case PUBLISH_PROFILE :
            url = "icon:t16/newspaper.png";
            break;
        case SYMBOL :
            url = "icon:t16/objects.png";
            break;
        case TIMESTAMP :
            url = "icon:t16/history.png";
            break;
        case VARIABLE :
            url = "icon:t16/document_page_number.png";
            break;
        }
        return new HiDpiIcon(URLS.createURL(url));
    }

    private Optional<QueryBuilderFactory.QueryType> getResultType(MTQuery query) {
        if (query.getResultTypes().isEmpty()) {
            return Optional.empty();
        }
        // Only the first type returned by the iterator is used. valueOf throws
        // IllegalArgumentException for a name that is not a QueryType constant.
        return Optional.of(QueryBuilderFactory.QueryType.valueOf(query.getResultTypes().iterator().next()));
    }
    
    /**
     * Sets the columns order.
     * Only the columns passed as ids will be shown 
     * in the passed order.
     * Other columns will not be shown.
     * 
     * @param order ordered column ids
     */
    public void setOrder(List<String> order) {
    	// A column's position in the list becomes its view position. Ids absent from the list are
    	// hidden, and ids that are not result columns are ignored. For example, order [attr.x,
    	// title] shows two columns in that order.
    	setColumnFilter(id -> {
    		int index = order.indexOf(id);
    		return index < 0 ? Optional.empty() : Optional.of(index);
    	});
    }
    
    /**
     * Search result extension that supports highlight.
     *
     */
    public static class StringSearchResult extends SearchResults.SearchResult {

        private final String value;
        private final int start;
        private final int end;

        public StringSearchResult(int row, int column, String value, int start, int end) {
            super(row, column);
            this.value = value;
            this.start = start;
            this.end = end;
        }

        public String getValue() {
            return value;
        }

        public int highlightStart() {
            return start;
        }

        public int highlightEnd() {
            return end;
        }
        
    }

	private MTRepositoryStateListener createRepositoryStateListener() {
		return new MTRepositoryStateListener() {
			
			@Override
			public void repositoryOpened(MTRepositoryHeader repositoryHeader, MTWorkspaceHeader workspaceHeader) {
				// We are not interested here
			}
			
			@Override
			public void repositoryClosing(MTRepositoryHeader repositoryHeader, MTWorkspaceHeader workpsaceHeader) throws InterruptedException, TimeoutException {
				// Updates are stopped first so no new work starts, then workers already running
				// (imports, title and prefix edits) are awaited. The finally unregisters the
				// listener even when waiting is interrupted or times out; those exceptions still
				// propagate to the caller.
				stopAutomaticUpdates();
				try {
					swingWorkerTracker.waitForWorkersToComplete();
				} finally {
					detach();
				}
			
			}
		};
	}
}
