/*
 * Shows the results of a query as a one-column list that can switch to a two-column checkbox list,
 * and tracks which rows are ticked by entity identity. setQuery captures the current selection,
 * clears the model and runs the query in a SwingWorker. Its done step hands the iterator to the
 * model's load, which drains it on a shared single-thread executor and then refills the rows,
 * ticks and columns on the event thread. Rows count as selected when ticked or matched by the
 * always-selected predicate. Rows count as calculated when unselected but listed by row id or
 * parent revision id; these are drawn bold, blue and faded, and cannot be toggled.
 */
package se.pelrabex.mt.selectors;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.TableModelEvent;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.HorizontalLayout;

import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.ui.search.table.UIDefaultTableSearchModel;
import se.pelrabex.mt.ui.search.table.UIDefaultTableSearchRenderer;
import se.pelrabex.mt.ui.search.table.UITableSearch;

public class QuerySelectorResult extends JPanel {

    private final QuerySelectorTypeHandler typeHandler;
    private final JScrollPane scrollPane = new JScrollPane();
    private final JTable table;
    private JPanel searchPanel;
    private final MTIteratorTableModel model;
    /**
     * Turned off only around model.clear() in setQuery, so emptying the table does not announce an
     * empty selection to listeners.
     */
    private boolean fireSelectionChange = true;
    /**
     * Identities to tick on the next setQuery; when set they replace the current selection, and
     * that call resets this to null.
     */
    private List toSelect;
    private Optional<Predicate<Object>> alwaysSelected = Optional.empty();
    /**
     * Incremented by each setQuery; a finished query whose captured number no longer matches was
     * superseded. Example: two quick calls get numbers 1 and 2, so when the first worker finishes,
     * queryGeneration is 2 and its rows are skipped.
     */
    private int queryGeneration;

    /**
     * The table is built before the model because the model keeps a reference to it for sizing
     * columns after a load; the search panel is created here but only added to the south edge once
     * selection mode is on.
     */
    public QuerySelectorResult(QuerySelectorTypeHandler typeHandler) {
        this.typeHandler = typeHandler;
        table = createTable();
        model = new MTIteratorTableModel(table, typeHandler);
        scrollPane.setViewportView(table);
        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);

        searchPanel = new JPanel(new HorizontalLayout());
        searchPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        searchPanel.add(new UITableSearch(table, 
            Babel.getInstance().getString("QuerySelector.search"), 20));
        initTable();
    }

    public void setAlwaysSelected(Predicate<Object> alwaysSelected) {
        this.model.setAlwaysSelected(alwaysSelected);
    }

    /**
     * The carried selection comes from toSelect if set, otherwise from the ticked rows mapped to
     * identities when in selection mode, otherwise null, which lets the model reuse what it saved
     * during clear and keeps the current mode.
     */
    public void setQuery(MTQuery query, Class resultType, Runnable onUpdate) {
        final Collection selectedValues = toSelect != null ? toSelect : 
                (model.isSelectValues() ? (Collection) model.getSelectedValues().stream().
                    map(typeHandler::getIdentity).collect(Collectors.toList()) : null);
        toSelect = null;
        final int generation = ++queryGeneration;

        // Clearing before the query starts makes the old rows vanish at once and lets the model
        // save their ticked identities for the reload.
        fireSelectionChange = false;
        model.clear();
        fireSelectionChange = true;

        new SwingWorker<MTIterator, Void>() {
            @Override
            protected MTIterator doInBackground() throws Exception {
                // Only the iterator is fetched here, off the event thread; the rows are drained
                // later by the model.
                return query.execute().
                        getIterator(resultType);
            }

            @Override
            protected void done() {
                // A newer query replaced this one: its rows are dropped, but whoever waits on
                // this load is still released.
                if (generation != queryGeneration) {
                    if (onUpdate != null)
                        onUpdate.run();
                    return;
                }
                // A non-null selection makes load turn on selection mode, so the search panel is
                // shown now if that mode is not on yet.
                if (selectedValues != null && !model.isSelectValues())
                    add(searchPanel, BorderLayout.SOUTH);
                try {
                    model.load(get(), selectedValues, onUpdate);
                } catch (InterruptedException | ExecutionException ex) {
                    // A failed query surfaces as an unchecked exception on the event thread.
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    public boolean isSelectable() {
        return model.isSelectValues();
    }

    /**
     * Does nothing when the mode is unchanged, so the search panel is never added or removed
     * twice.
     */
    public void setSelectable(boolean selectable) {
        if (selectable != model.isSelectValues()) {
            model.setSelectValues(selectable);
            if (selectable) {
                add(searchPanel, BorderLayout.SOUTH);
            } else {
                remove(searchPanel);
            }
        }
    }

    /**
     * Returns identities of rows that are ticked or always selected, in row order; calculated rows
     * are left out, and outside selection mode the list is empty.
     */
    public List getSelectedIds() {
        if (!isSelectable())
            return new ArrayList();

        else
            return (List) model.getSelectedValues().stream()
                    .map(val -> typeHandler.getIdentity(val))
                    .collect(Collectors.toList());
    }

    public void setToSelect(List toSelect) {
        this.toSelect = toSelect;
    }

    /**
     * The repaint is needed because renderers read the calculated state at paint time and no model
     * event is fired here.
     */
    public void setCalculatedSelection(List calculatedSelection) {
        model.setCalculatedSelection(calculatedSelection);
        table.repaint();
    }

    private JTable createTable() {
        JTable table = new JTable();
        table.setUI(new BasicTableUI() {
            @Override
            public void paint(Graphics g, JComponent c) {
                super.paint(g, c);
            }
        });

        // The returned table colours column 0 blue for calculated rows in selection mode;
        // prepareRenderer runs after the cell renderer, so this overrides its foreground.
        return new JTable() {
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                Component c = super.prepareRenderer(renderer, row, column);
                // model is read at paint time, after the constructor has assigned it, even though
                // the table is created first.
                boolean calculated = model.isSelectValues() && model.isCalculated(row);

                if (column == 0 && calculated)
                    c.setForeground(Color.BLUE);

                return c;
            }
        };
    }

    /**
     * Called once from the constructor, after the model exists, to bind it and install renderers
     * and listeners.
     */
    private void initTable() {
        table.setModel(model);
        table.setTableHeader(null);
        // The model reports Boolean only for column 0 in selection mode, so this renderer draws
        // exactly the tick boxes.
        table.setDefaultRenderer(Boolean.class, new CheckboxCellHandler());
        table.setDefaultRenderer(Object.class, new UIDefaultTableSearchRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
                // Shows the entity's title rather than its toString, and wraps ticked or
                // calculated rows in HTML bold.
                super.getTableCellRendererComponent(table, typeHandler.getTitle(value),
                        isSelected, hasFocus, row, column);

                boolean selected = model.isSelectValues() && model.isSelected(row);
                boolean calculated = model.isSelectValues() && model.isCalculated(row);

                if (selected || calculated)
                    setText("<html><b>" + getText() + "</b></html>");

                setIcon(typeHandler.getIcon(value));
                setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
                return this;
            }

        });
        // Clicking the title column, which is column 1 only in selection mode, toggles that row;
        // the tick column itself is edited through the table's default Boolean editor and
        // setValueAt.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (QuerySelectorResult.this.table.columnAtPoint(e.getPoint()) == 1) {
                    int row = QuerySelectorResult.this.table.rowAtPoint(e.getPoint());

                    // rowAtPoint gives -1 below the last row, so clicks on empty space are
                    // ignored.
                    if (row >= 0) {
                        model.toggleSelected(row);
                    }
                }
            }
        });

        // Structure changes arrive as UPDATE events with first row -1; the tick column is pinned
        // to 25 pixels later through invokeLater, after the table has rebuilt its columns.
        model.addTableModelListener(evt -> {
            if (evt.getType() == TableModelEvent.UPDATE) {
                if (evt.getFirstRow() == -1)
                    SwingUtilities.invokeLater(() -> {
                        if (table.getColumnCount() == 2) {
                            table.getColumnModel().getColumn(0).setMinWidth(25);
                            table.getColumnModel().getColumn(0).setMaxWidth(25);
                        }
                    });

                // The old value is a fresh empty set, which never equals the new list, so
                // listeners hear the current ids on every update event even when nothing changed.
                if (fireSelectionChange)
                    firePropertyChange("selectedIds", new HashSet(), getSelectedIds());
            }
        });

        table.setRowSelectionAllowed(false);
        // The viewport is twelve rows high and as wide as the table's preferred width at this
        // point.
        table.setPreferredScrollableViewportSize(new Dimension(table.getPreferredSize().width, table.getRowHeight() * 12));
    }

    /**
     * Holds the loaded entities in buffer and a parallel list of tick flags; clear and load empty
     * and refill both together, so they stay the same length index for index.
     */
    private static class MTIteratorTableModel extends UIDefaultTableSearchModel {

        /**
         * One daemon thread shared by all instances drains iterators, so loads run one after
         * another and never keep the JVM alive.
         */
        private static final ExecutorService reloadExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        private final JTable table;
        private final List buffer;
        private final List<Boolean> selectedValues;
        private List calculatedSelection;
        /**
         * Identities ticked at the last clear, reused by the next load that gets no selection,
         * then discarded.
         */
        private Collection keptSelection;
        private final QuerySelectorTypeHandler typeHandler;
        private Optional<Predicate<Object>> alwaysSelected = Optional.empty();
        private boolean selectValues = false;

        public MTIteratorTableModel(JTable table, QuerySelectorTypeHandler typeHandler) {
            this.table = table;
            this.typeHandler = typeHandler;
            buffer = new ArrayList();
            selectedValues = new ArrayList<>();
        }

        public void setAlwaysSelected(Predicate<Object> alwaysSelected) {
            this.alwaysSelected = Optional.ofNullable(alwaysSelected);
        }

        public void setCalculatedSelection(List calculatedSelection) {
            this.calculatedSelection = calculatedSelection;
        }

        public Class<?> getSearchableClass() {
            return Object.class;
        }

        public String getSearchableValue(int row, int col) {
            Object entity = buffer.get(row);

            // Search looks only at the title column, which moves from 0 to 1 when the tick column
            // is shown.
            if (selectValues ? col == 1 : col == 0)
                return typeHandler.getTitle(entity);

            else
                return "";
        }

        /**
         * Ticks are saved only when rows exist, so a second clear in a row keeps the earlier saved
         * selection instead of replacing it with nothing.
         */
        public void clear() {
            if (!buffer.isEmpty()) {
                keptSelection = IntStream.range(0, buffer.size())
                        .filter(idx -> selectedValues.get(idx))
                        .mapToObj(idx -> typeHandler.getIdentity(buffer.get(idx)))
                        .collect(Collectors.toSet());
            }
            buffer.clear();
            selectedValues.clear();
            calculatedSelection = null;
            fireTableDataChanged();
        }

        /**
         * Drains the iterator on the shared executor, then a SwingWorker waits for it and applies
         * the rows on the event thread; a null iterator yields an empty table.
         */
        public synchronized void load(MTIterator iterator, Collection selectOnLoad,
                Runnable onUpdate) {

            Future<List> f = reloadExecutor.submit(() -> {
                List result = new ArrayList();

                if (null != iterator) {
                    while (iterator.hasNext()) {
                        result.add(iterator.next());
                    }
                }

                return result;
            });

            new SwingWorker<List, Void>() {
                @Override
                protected List doInBackground() throws Exception {
                    return f.get();
                }

                @Override
                protected void done() {
                    try {
                        List added = get();
                        Collection selection = selectOnLoad;

                        // Precedence is the explicit selection, then identities saved by clear,
                        // then none. Example: with selectOnLoad null and saved identities {a}, a
                        // reloaded row whose identity is a comes back ticked.
                        if (selection == null) {
                            selection = keptSelection != null ? keptSelection : new HashSet();
                        }
                        keptSelection = null;

                        buffer.clear();
                        selectedValues.clear();

                        buffer.addAll(added);

                        for (Object val : buffer) {
                            selectedValues.add(selection.contains(typeHandler.getIdentity(val)));
                        }

                        // Only an explicit selection switches selection mode on; passing null
                        // never turns it off.
                        if (selectOnLoad != null) {
                            selectValues = true;
                            table.getColumnModel().getColumn(0).setMinWidth(50);
                            table.getColumnModel().getColumn(0).setMaxWidth(50);
                        }

                        // A structure change is fired because the column count may differ, and it
                        // triggers the outer listener that sizes the tick column and reports
                        // selectedIds.
                        fireTableStructureChanged();

                        if (onUpdate != null)
                            onUpdate.run();
                    } catch (InterruptedException | ExecutionException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();
        }

        public boolean isSelectValues() {
            return selectValues;
        }

        public void setSelectValues(boolean selectValues) {
            if (this.selectValues != selectValues) {
                this.selectValues = selectValues;
                fireTableStructureChanged();
            }
        }

        public List getSelectedValues() {
            return IntStream.range(0, buffer.size()).
                    filter(row -> isSelected(row)).mapToObj(row -> buffer.get(row)).
                    collect(Collectors.toList());
        }

        public void setToSelect(Collection selectedIds) {

        }

        /**
         * True for an empty buffer, since no row fails the test.
         */
        public boolean isAllSelected() {
            return IntStream.range(0, buffer.size()).
                    noneMatch(row -> !isSelected(row));
        }

        @Override
        public int getRowCount() {
            return buffer.size();
        }

        @Override
        public int getColumnCount() {
            return selectValues ? 2 : 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // The tick column shows ticked, always-selected and calculated rows as checked, so the
            // stored flag can differ from what is drawn.
            if (selectValues && columnIndex == 0) {
                return isAlwaysSelected(rowIndex)
                        || selectedValues.get(rowIndex) || isCalculated(rowIndex);
            }

            return buffer.get(rowIndex);
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Always-selected and calculated rows ignore edits, matching isCellEditable, so their
            // stored flag stays as it was.
            if (selectValues && columnIndex == 0 && !isAlwaysSelected(rowIndex) &&
                    !isCalculated(rowIndex)) {
                selectedValues.set(rowIndex, (Boolean) aValue);
                fireTableCellUpdated(rowIndex, columnIndex);
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return selectValues && columnIndex == 0 && !isAlwaysSelected(rowIndex) &&
                    !isCalculated(rowIndex);
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            if (selectValues && columnIndex == 0)
                return Boolean.class;

            else
                return super.getColumnClass(columnIndex);
        }

        /**
         * Flips the stored flag and fires an update for column 0 only; the same rows are locked as
         * in setValueAt.
         */
        public void toggleSelected(int row) {
            if (!isAlwaysSelected(row) && !isCalculated(row)) {
                selectedValues.set(row, !selectedValues.get(row));
                fireTableCellUpdated(row, 0);
            }
        }

        private boolean isSelected(int row) {
            return isAlwaysSelected(row) || selectedValues.get(row);
        }

        /**
         * A row is calculated only when it is not selected and its row id or parent revision id is
         * in calculatedSelection; getValueAt(row, 1) returns the entity because selection mode is
         * on here.
         */
        private boolean isCalculated(int row) {
            if (selectValues && calculatedSelection != null) {
                Object entity = getValueAt(row, 1);

                return !isSelected(row) &&
                        (calculatedSelection.contains(typeHandler.getRowId(entity)) ||
                        calculatedSelection.contains(typeHandler.getParentRevisionID(entity)));
            }

            return false;
        }

        private boolean isAlwaysSelected(int row) {
            return isAlwaysSelected(buffer.get(row));
        }

        private boolean isAlwaysSelected(Object entity) {
            return alwaysSelected.isPresent() && alwaysSelected.get().test(entity);
        }
    }

    /**
     * One checkbox instance draws every tick cell; calculated is set on each render call and read
     * in paintComponent, so the two must run in that order for each cell.
     */
    private static class CheckboxCellHandler extends JCheckBox implements TableCellRenderer {

        private boolean calculated;

        public CheckboxCellHandler() {

        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            setSelected((Boolean) value);

            MTIteratorTableModel model = (MTIteratorTableModel) table.getModel();
            calculated = model.isSelectValues() && model.isCalculated(row);

            return this;
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            Composite oldComposite = g2.getComposite();

            // Calculated rows are painted at half opacity; the old composite is restored
            // afterwards so later cells on the same Graphics are not faded.
            if (calculated)
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));

            super.paintComponent(g);

            g2.setComposite(oldComposite);
        }
    }
}
