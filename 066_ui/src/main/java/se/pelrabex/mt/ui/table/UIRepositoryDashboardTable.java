/*
 * Shows a table of model headers held by a RepositoryDashboardTableModel, with a gear-wheel header
 * column that opens a popup for choosing visible columns and role filters. Column visibility and
 * role filters are stored on the repository connection as semicolon-joined enum names and loaded
 * once at construction. The columnData map keeps every TableColumn, even those taken out of the
 * table, and its insertion order defines both the on-screen column order and the mapping from view
 * index to DashboardColumn. A click on any other header changes the SortSettings object shared
 * with the model, and a double-click on a row passes its header to one of two consumers, chosen by
 * workflow state.
 */
package se.pelrabex.mt.ui.table;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

public class UIRepositoryDashboardTable extends JPanel {

    /**
     * Shared by the popup labels and the Role titles; the Role constants read it while their enum
     * is initialized.
     */
    private final static ResourceBundle langBundle = ResourceBundle.getBundle("UIStrings");

    /** The Constant ARROW for sorting. */
    public static final ImageIcon ARROW_UP = new ImageIcon(
            new HiDpiIcon(URLS.createURL("icon:t16/arrow_up.png")).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH)
    );
    /** The Constant ARROW for sorting. */
    public static final ImageIcon ARROW_DOWN = new ImageIcon(
            new HiDpiIcon(URLS.createURL("icon:t16/arrow_down.png")).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH)
    );

    /** The gear wheel icon. */
    private final Icon gearWheelIcon = new HiDpiIcon(URLS.createURL("icon:t16/gearwheel.png"));

    /** Model for maintained information */
    private final RepositoryDashboardTableModel model;

    /**
     * Mutable set, shared by reference: the filter checkboxes change it in place and then hand it
     * to the model again.
     */
    private final Set<Role> enabledFilters;

    /** Settings for sorting the table column. */
    private final SortSettings sortBy = new SortSettings(RepositoryDashboardTableModel.DashboardColumn.COLUMN_MODEL_NAME, true);

    /**
     * Insertion order matters: reAddVisibleColumns, getLastVisibleColumnIndex and
     * getColumnByVisibleIndex all walk this map in order, so the view columns and these lookups
     * stay aligned.
     */
    private final Map<RepositoryDashboardTableModel.DashboardColumn, ColumnData> columnData;

    /** The table of maintained models. */
    private final JTable table = new JTable();

    /** Consumer called when the model should be opened in review or approval */
    private final Consumer<MTModelHeader> openInApprove;
    /** Consumer called when the model should be opened in editor */
    private final Consumer<MTModelHeader> openModel;

    /**
     * Holds the two persisted properties, homePageDashBoardColumns and homePageDashBoardFilters.
     */
    private final MTRepositoryConnection repositoryConnection;

    public UIRepositoryDashboardTable(Consumer<MTModelHeader> openInApprove, Consumer<MTModelHeader> openModel, MTRepositoryConnection repositoryConnection) {
        this.openInApprove = openInApprove;
        this.openModel = openModel;
        this.repositoryConnection = repositoryConnection;
        // sortBy is set by its field initializer before this body runs, so the model receives a
        // live settings object that later header clicks change in place.
        model = new RepositoryDashboardTableModel(sortBy);
        enabledFilters = loadRoleFilters();
        model.setFilters(enabledFilters);
        table.setModel(model);
        // Turned off only after setModel has created one column per model column, so the
        // structure-changed events fired by the checkboxes do not rebuild columns and undo the
        // hidden ones.
        table.setAutoCreateColumnsFromModel(false);
        table.setOpaque(false);
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        table.getTableHeader().setReorderingAllowed(false);
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
        table.setDragEnabled(false);
        table.setEditingColumn(0);
        table.setRowHeight(30);
        // Cells whose value is a JLabel copy that label's icon and text into the renderer label,
        // at a 14-point version of the value's own font.
        table.setDefaultRenderer(JLabel.class, new UITableCellRenderer(){
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                super.updateRendererComponent(label, value);
                if(value instanceof JLabel jLabel) {
                    label.setIcon(jLabel.getIcon());
                    label.setText(jLabel.getText());
                    label.setIconTextGap(3);
                    label.setFont(jLabel.getFont().deriveFont(14f));
                }
            }
        });
        setHeaderRenderer(table);
        setHeaderMouseListener(table);

        // Must exist before initTableData; the header renderer and listeners read it only later,
        // when painting or clicking.
        columnData = new LinkedHashMap<>();

        // Order is required: initTableData captures each TableColumn while all model-created
        // columns are still present, then all are removed and only visible ones re-added in
        // columnData order. Minimum widths are set on every stored column, hidden ones included.
        initTableData();
        removeAllColumns();
        reAddVisibleColumns();
        setMinColumnSize();

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setViewportView(table);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, UIColorScheme.PELRABEX_BORDER_COLOR));
        // Together with the one-pixel matte border this leaves one pixel of inset around the
        // scroll pane, which grows to fill the panel.
        setLayout(new MigLayout("fill, insets 1"));

        add(scrollPane, "grow, push");

        addMouseListener();
    }

    /**
     * Only a left-button double-click on a row opens a model; rowAtPoint gives -1 below the last
     * row. The view row goes to the model unchanged because no row sorter is installed and sorting
     * happens in the model.
     */
    private void addMouseListener(){
        table.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                if (e.getButton() == java.awt.event.MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                    int row = table.rowAtPoint(e.getPoint());
                    if(row != -1){
                        MTModelHeader mtModel = model.getModelHeaderAt(row);
                        // Models under review or under approval go to the approval consumer; every
                        // other state opens the editor.
                        if (mtModel.getWorkflowState() == WorkflowState.UNDER_APPROVAL || mtModel.getWorkflowState() == WorkflowState.UNDER_REVIEW)
                            openInApprove.accept(mtModel);
                        else
                            openModel.accept(mtModel);
                    }
                }
            }
        });
    }

    /**
     * Reacts to a click with any mouse button. A new popup is built on each click, so every
     * checkbox starts from the current visibility and filter state.
     */
    private void setHeaderMouseListener(JTable table){
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                JTableHeader header = (JTableHeader) e.getSource();
                int column = header.columnAtPoint(e.getPoint());
                // The last visible column is the settings column with the gear wheel
                if(column == getLastVisibleColumnIndex()){
                    JPopupMenu menu = new JPopupMenu();
                    // Only status and role can be toggled here; model name and settings have no
                    // checkbox.
                    JCheckBox status = createColumnCheckBox(langBundle.getString("RepositoryDashboardTableModel.status"), RepositoryDashboardTableModel.DashboardColumn.COLUMN_MAINTENANCE_FLOW_STATUS);
                    JCheckBox role = createColumnCheckBox(langBundle.getString("RepositoryDashboardTableModel.role"), RepositoryDashboardTableModel.DashboardColumn.COLUMN_ROLE);
                    JCheckBox toModel = createFilterCheckBox(langBundle.getString("RepositoryDashboardTableModel.ShowMyModelsAsModeler"), Role.MODELER);
                    JCheckBox toReview = createFilterCheckBox(langBundle.getString("RepositoryDashboardTableModel.ShowMyModelsAsReviewer"), Role.REVIEWER);
                    JCheckBox toApprove = createFilterCheckBox(langBundle.getString("RepositoryDashboardTableModel.ShowMyModelsAsApprover"), Role.APPROVER);

                    menu.add(status);
                    menu.add(role);
                    menu.add(toModel);
                    menu.add(toReview);
                    menu.add(toApprove);
                    menu.show(header, e.getX(), e.getY());
                } else {
                    // Clicking the sorted column flips direction, and another column resets to
                    // ascending. For example, name ascending, click name: descending; then click
                    // role: role ascending. The header is repainted to move the arrow.
                    sortBy.setSortColumn(getColumnByVisibleIndex(column));
                    model.setSorterSettings(sortBy);
                    table.getTableHeader().repaint();
                }
            }
        });

    }

    /**
     * A missing property (null) stores and returns the default of all four columns. An empty
     * string yields an empty set, and only SETTINGS is then shown, because initTableData forces it
     * visible. Otherwise each token goes through valueOf, which throws IllegalArgumentException
     * for an unknown name.
     */
    private Set<RepositoryDashboardTableModel.DashboardColumn> loadVisibleDashboardColumns(){
        Set<RepositoryDashboardTableModel.DashboardColumn> selectedPanels = new HashSet<>();
        String s =repositoryConnection.getStringProperty("homePageDashBoardColumns");
        if(s == null){
            StringBuilder sb = new StringBuilder();
            sb.append(RepositoryDashboardTableModel.DashboardColumn.COLUMN_MODEL_NAME).append(";");
            sb.append(RepositoryDashboardTableModel.DashboardColumn.COLUMN_MAINTENANCE_FLOW_STATUS).append(";");
            sb.append(RepositoryDashboardTableModel.DashboardColumn.COLUMN_ROLE).append(";");
            sb.append(RepositoryDashboardTableModel.DashboardColumn.SETTINGS);
            repositoryConnection.setStringProperty("homePageDashBoardColumns", sb.toString());
            selectedPanels.add(RepositoryDashboardTableModel.DashboardColumn.COLUMN_MODEL_NAME);
            selectedPanels.add(RepositoryDashboardTableModel.DashboardColumn.COLUMN_MAINTENANCE_FLOW_STATUS);
            selectedPanels.add(RepositoryDashboardTableModel.DashboardColumn.COLUMN_ROLE);
            selectedPanels.add(RepositoryDashboardTableModel.DashboardColumn.SETTINGS);
        } else if(!s.isEmpty()){
            Arrays.stream(s.split(";")).toList().forEach(column -> selectedPanels.add(RepositoryDashboardTableModel.DashboardColumn.valueOf(column)));
        }
        return selectedPanels;
    }

    /**
     * Joins the visible keys in map order, so SETTINGS is always written last. For example, with
     * status hidden the value is COLUMN_MODEL_NAME;COLUMN_ROLE;SETTINGS.
     */
    private void saveVisibleDashboardColumns(){
        repositoryConnection.setStringProperty("homePageDashBoardColumns",
                columnData.entrySet().stream().filter(entry -> entry.getValue().isVisible())
                        .map(entry -> entry.getKey().toString()).collect(Collectors.joining(";")));
    }

    /**
     * Same scheme as the column setting: null gives and stores all three roles, and an empty
     * string means no role is enabled.
     */
    private Set<Role> loadRoleFilters(){
        Set<Role> selectedPanels = new HashSet<>();
        String s =repositoryConnection.getStringProperty("homePageDashBoardFilters");
        if(s == null){
            StringBuilder sb = new StringBuilder();
            sb.append(Role.MODELER).append(";");
            sb.append(Role.REVIEWER).append(";");
            sb.append(Role.APPROVER);
            repositoryConnection.setStringProperty("homePageDashBoardFilters", sb.toString());
            selectedPanels.add(Role.MODELER);
            selectedPanels.add(Role.REVIEWER);
            selectedPanels.add(Role.APPROVER);
        } else if(!s.isEmpty()){
            Arrays.stream(s.split(";")).toList().forEach(column -> selectedPanels.add(Role.valueOf(column)));
        }
        return selectedPanels;
    }

    /**
     * The set is a HashSet, so the saved order can vary; loading puts the names back into a set,
     * so order is irrelevant.
     */
    private void saveRoleFilters(){
        repositoryConnection.setStringProperty("homePageDashBoardFilters",
                enabledFilters.stream().map(Enum::toString).collect(Collectors.joining(";")));
    }

    /**
     * Puts the four columns into the map in their display order, with SETTINGS last and always
     * visible so the gear wheel stays in the final column. getColumnIndex picks each TableColumn
     * by model index, which works only while the column model still holds every column in model
     * order.
     */
    private void initTableData(){
        Set<RepositoryDashboardTableModel.DashboardColumn> visibleColumns = loadVisibleDashboardColumns();
        columnData.put(RepositoryDashboardTableModel.DashboardColumn.COLUMN_MODEL_NAME,
                new ColumnData(visibleColumns.contains(RepositoryDashboardTableModel.DashboardColumn.COLUMN_MODEL_NAME)));
        columnData.put(RepositoryDashboardTableModel.DashboardColumn.COLUMN_MAINTENANCE_FLOW_STATUS,
                new ColumnData(visibleColumns.contains(RepositoryDashboardTableModel.DashboardColumn.COLUMN_MAINTENANCE_FLOW_STATUS)));
        columnData.put(RepositoryDashboardTableModel.DashboardColumn.COLUMN_ROLE,
                new ColumnData(visibleColumns.contains(RepositoryDashboardTableModel.DashboardColumn.COLUMN_ROLE)));
        columnData.put(RepositoryDashboardTableModel.DashboardColumn.SETTINGS, new ColumnData(Boolean.TRUE));
        columnData.forEach((key, value) -> value.setColumn(table.getColumnModel().getColumn(key.getColumnIndex())));
    }

    /**
     * Setting min and max to 25 fixes the settings column's width; the other columns only get a
     * 100-pixel floor.
     */
    private void setMinColumnSize(){
        columnData.forEach((key, value) -> value.getColumn().ifPresent(column -> {
            if(key == RepositoryDashboardTableModel.DashboardColumn.SETTINGS){
                column.setMinWidth(25);
                column.setMaxWidth(25);
            } else {
                column.setMinWidth(100);
            }

        }));
    }

    /**
     * Showing a column removes all columns and re-adds the visible ones, because an appended
     * column would land after the gear-wheel column. Hiding just removes that one column. Either
     * way the choice is saved and the model fires its change events.
     */
    private JCheckBox createColumnCheckBox(String title, RepositoryDashboardTableModel.DashboardColumn dashboardColumn){
        JCheckBox checkBox = new JCheckBox(title);
        checkBox.setSelected(columnData.get(dashboardColumn).isVisible());
        checkBox.addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                removeAllColumns();
                columnData.get(dashboardColumn).setVisible(true);
                reAddVisibleColumns();
            } else if (event.getStateChange() == ItemEvent.DESELECTED) {
                columnData.get(dashboardColumn).setVisible(false);
                removeColumn(dashboardColumn);
            }
            saveVisibleDashboardColumns();
            model.fireTableStructureChanged();
            model.fireTableDataChanged();
        });
        return checkBox;
    }

    private void removeColumn(RepositoryDashboardTableModel.DashboardColumn dashboardColumn){
        // The JTable's default column model ignores a column it does not contain, so this can be
        // called for hidden columns too.
        columnData.get(dashboardColumn).getColumn().ifPresent(column -> table.getColumnModel().removeColumn(column));
    }

    private void removeAllColumns(){
        columnData.forEach((key, value) -> removeColumn(key));
    }

    private void reAddVisibleColumns(){
        // Columns without a captured TableColumn drop out through the empty Optional stream.
        columnData.values().stream().filter(ColumnData::isVisible)
                .flatMap(data -> data.getColumn().stream())
                .forEach(column -> table.getColumnModel().addColumn(column));
    }

    /**
     * Changes the shared set in place, then passes it to the model and saves it before the table
     * is told to refresh.
     */
    private JCheckBox createFilterCheckBox(String title, Role filter){
        JCheckBox checkBox = new JCheckBox(title);
        checkBox.setSelected(enabledFilters.contains(filter));
        checkBox.addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                enabledFilters.add(filter);
            } else if (event.getStateChange() == ItemEvent.DESELECTED) {
                enabledFilters.remove(filter);
            }
            model.setFilters(enabledFilters);
            saveRoleFilters();
            model.fireTableStructureChanged();
            model.fireTableDataChanged();
        });
        return checkBox;
    }

    /**
     * Only hands the store to the model; sort, filter and column settings kept by this panel are
     * left unchanged.
     */
    public void refresh(MTStore store){
        model.refresh(store);
    }

    /**
     * Wraps the look-and-feel's header renderer. The icon is set or cleared on every call because
     * the wrapped renderer may return the same label for each header cell. column is the view
     * index and is mapped back through the visible columns.
     */
    private void setHeaderRenderer(JTable table){
        final TableCellRenderer defaultHeaderCellRenderer = table.getTableHeader().getDefaultRenderer();
        table.getTableHeader().setDefaultRenderer((headerTable, value, isSelected, hasFocus, row, column) -> {
            Component component = defaultHeaderCellRenderer.getTableCellRendererComponent(headerTable, value, isSelected, hasFocus, row, column);
            if (component instanceof JLabel) {
                JLabel label = (JLabel) component;
                label.setFont(label.getFont().deriveFont(Font.BOLD, 14f));

                if(getLastVisibleColumnIndex() == column){
                    label.setIcon(gearWheelIcon);
                } else if(getColumnByVisibleIndex(column) == sortBy.getSortColumn()){
                    label.setIcon(sortBy.isAscending() ? ARROW_UP : ARROW_DOWN);
                    label.setHorizontalTextPosition(SwingConstants.LEFT);
                } else {
                    label.setIcon(null);
                }
            }
            return component;
        });
    }

    /**
     * Counts the visible entries and subtracts one: with all four visible it returns 3, and with
     * status hidden it returns 2.
     */
    private int getLastVisibleColumnIndex(){
        int index = 0;
        for (Map.Entry<RepositoryDashboardTableModel.DashboardColumn, ColumnData> entry : columnData.entrySet()) {
            if(entry.getValue().isVisible())
                index++;
        }
        return index - 1;
    }

    /**
     * Walks the visible entries in map order. With status hidden, index 1 gives COLUMN_ROLE; an
     * index past the visible count throws with the list of known keys.
     */
    private RepositoryDashboardTableModel.DashboardColumn getColumnByVisibleIndex(int index){
        int count = 0;
        for (Map.Entry<RepositoryDashboardTableModel.DashboardColumn, ColumnData> entry : columnData.entrySet()) {
            if(entry.getValue().isVisible()){
                if(count == index)
                    return entry.getKey();
                count++;
            }
        }
        throw new RuntimeException("No such column at index: " + index + ". Available columns: " + columnData.keySet());
    }

    /**
     * A settings of currently sorted column.
     */
    public static class SortSettings {

        /** The sort column. */
        private RepositoryDashboardTableModel.DashboardColumn sortColumn;

        /** {@code true} if rows are sorted ascending, {@code false} if descending. */
        private boolean ascending;

        /**
         * Instantiates a new sort settings.
         *
         * @param dashboardColumn the sort column
         * @param ascending if {@code true} table should be sorted in ascending order, if {@code false}
         * sorted in descending order
         */
        public SortSettings(RepositoryDashboardTableModel.DashboardColumn dashboardColumn, boolean ascending) {
            sortColumn = dashboardColumn;
            this.ascending = ascending;
        }

        /**
         * Sets new sort column with setting sort direction.
         * In case {@code newSortColumn} is equal to current sort column, sort direction is changed.
         * Otherwise sort direction is set to default value (ascending).
         *
         * @param newSortColumn column to be sorted by
         */
        public void setSortColumn(RepositoryDashboardTableModel.DashboardColumn newSortColumn) {
            if (sortColumn == newSortColumn)
                ascending = !ascending;
            else
                ascending = true;
            sortColumn = newSortColumn;
        }

        /**
         * Gets the sort column.
         *
         * @return the sort column
         */
        public RepositoryDashboardTableModel.DashboardColumn getSortColumn() {
            return sortColumn;
        }

        /**
         * Returns if rows are sorted in ascending order.
         *
         * @return {@code true} if rows are sorted ascending, {@code false} if descending
         */
        public boolean isAscending() {
            return ascending;
        }
    }

    /**
     * Pairs a TableColumn, kept while it is out of the table, with its visibility flag. The column
     * stays null until initTableData sets it, hence the Optional.
     */
    private static class ColumnData {
        private TableColumn column;

        private boolean visible;

        public ColumnData(boolean visible) {
            this.visible = visible;
        }

        public Optional<TableColumn> getColumn() {
            return Optional.ofNullable(column);
        }

        public void setColumn(TableColumn column) {
            this.column = column;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }
    }

    /**
     * The enum names, not the localized titles, are what the filter property stores, so changing
     * the bundle text does not break saved settings.
     */
    public enum Role {
        MODELER(langBundle.getString("RepositoryDashboardTableModel.maintainer")),
        REVIEWER(langBundle.getString("RepositoryDashboardTableModel.reviewer")),
        APPROVER(langBundle.getString("RepositoryDashboardTableModel.approver"));

        private final String title;

        Role(String role){
            title = role;
        }

        public String getTitle(){
            return title;
        }
    }


}
