/*
 * Lets the user choose which workflow information entries a revision field shows and in what
 * order, using a two-column table of checkboxes and localized names with up and down toolbar
 * buttons. load casts the field to RevisionField and wraps copies of its workflow settings in
 * WorkflowModel, so checking or moving rows changes only those copies. save writes the edited,
 * reordered list back to the field, which makes load a precondition of save. Until load runs, the
 * table holds an empty DefaultTableModel, so the move buttons find no selected row and do nothing.
 */
package se.pelrabex.mt.publish.html.editor.fields;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.profile.fields.HTMLField;
import se.pelrabex.mt.publish.html.profile.fields.RevisionField;
import se.pelrabex.mt.publish.html.profile.fields.RevisionField.WorkflowInfoSetting;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.table.UISelectAllTableHeader;

/**
 * Editor for the version field
 * 
 */
public class VersionEditor extends CustomFieldEditor {

    //
    // Fields
    //

    private RevisionField versionField;

    //
    // Constructor
    //

    /** Creates new form VersionEditor */
    public VersionEditor() {

        // initComponents must run first, since it creates wfTable and tb, which every later line
        // here uses.
        initComponents();

        // Replaces the generated four-row placeholder with an empty model, so no row can be
        // selected before load; the selected-row-count checks in the actions then keep the
        // WorkflowModel casts from being reached.
        wfTable.setModel(new DefaultTableModel());

        ((UIToolBar) tb).addTop(new AbstractAction("", new HiDpiIcon(URLS
                .createURL("icon:o24/arrow_up.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only acts on exactly one selected row; with nothing selected, or before load,
                // the click is ignored.
                if (wfTable.getSelectedRowCount() == 1) {
                    int row = wfTable.getSelectedRow();
                    ((WorkflowModel) wfTable.getModel()).moveUp(row);
                    // The model fires a full data change, which makes JTable clear its selection,
                    // so the moved row is selected again at its new index.
                    wfTable.getSelectionModel().setSelectionInterval(row - 1,
                            row - 1);
                }
            }
        });

        ((UIToolBar) tb).addTop(new AbstractAction("", new HiDpiIcon(URLS
                .createURL("icon:o24/arrow_down.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (wfTable.getSelectedRowCount() == 1) {
                    int row = wfTable.getSelectedRow();
                    ((WorkflowModel) wfTable.getModel()).moveDown(row);
                    // Example: with 3 rows and row 2 selected, moveDown leaves the list as is and
                    // min(3, 2) keeps the selection on row 2 instead of the nonexistent index 3.
                    int target = Math.min(row + 1, wfTable.getRowCount() - 1);
                    wfTable.getSelectionModel().setSelectionInterval(target,
                            target);
                }
            }
        });
    }

    //
    // Implementation of CustomFieldEditor
    //

    @Override
    public void load(HTMLField field) {

        // Correct instance of field
        this.versionField = (RevisionField) field;

        // Use internal model
        wfTable.setModel(new WorkflowModel(
                versionField.getWorkflowInfo()));

        // Table settings
        wfTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Reordering is off because the width, header renderer and model all address the checkbox
        // column as index 0.
        wfTable.getTableHeader().setReorderingAllowed(false);
        // Caps the checkbox column at 50 pixels so the name column gets the rest of the width.
        wfTable.getColumnModel().getColumn(0).setMaxWidth(50);
        wfTable.getColumnModel().getColumn(0).setHeaderRenderer(
                new UISelectAllTableHeader(wfTable.getTableHeader()));
    }

    /**
     * Writes back the model's own list of copied settings, with the user's checkbox states and row
     * order; before any load, versionField is null and the table still holds the
     * DefaultTableModel, so this only works after load.
     */
    @Override
    public void save() {
        versionField.setWorkflowInfo(
                ((WorkflowModel) wfTable.getModel()).getUpdatedSettings());
    }

    //
    // Private class WorkflowModel
    //

    private static class WorkflowModel extends AbstractTableModel {

        //
        // Fields
        //

        private final List<WorkflowInfoSetting> settings;

        //
        // Constructor
        //

        public WorkflowModel(List<WorkflowInfoSetting> settings) {
            // Each setting is copied through the WorkflowInfoSetting copy constructor, so edits
            // stay out of the field's list until save; this new list is also the one moveUp and
            // moveDown reorder in place.
            this.settings = settings.stream()
                    .map(wf -> new WorkflowInfoSetting(wf))
                    .collect(Collectors.toList());
        }

        //
        // Methods
        //

        public List<WorkflowInfoSetting> getUpdatedSettings() {
            // Returns the live internal list, not a copy, so later edits in the table still change
            // what the caller holds.
            return this.settings;
        }

        //
        // Overridden methods of AbstractTableModel
        //

        @Override
        public int getRowCount() {
            return settings.size();
        }

        @Override
        public int getColumnCount() {
            // Column 0 is the enabled checkbox and column 1 the presentable name.
            return 2;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {

            // rowIndex must lie in 0 to size minus 1; List.get throws IndexOutOfBoundsException
            // otherwise.
            WorkflowInfoSetting s = settings
                    .get(rowIndex);

            switch (columnIndex) {
                case 0: /*
                         * enabled
                         */
                    return s.isEnabled();
                // Every column other than 0 shows the name.
                default: /*
                          * get presentable name
                          */
                    return getPresentableName(
                            s.getName());
            }
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // The cast comes before the column check; it holds because only column 0 is editable
            // and its Boolean column class makes JTable pass Boolean values.
            Boolean b = (Boolean) aValue;

            WorkflowInfoSetting s = settings
                    .get(rowIndex);

            switch (columnIndex) {
                case 0: /* enabled */
                    s.setEnabled(b);
                    // Only this row is repainted, since only its enabled flag changed.
                    fireTableRowsUpdated(rowIndex, rowIndex);
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the checkbox column is editable; names are read-only.
            return columnIndex == 0;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Declaring Boolean makes JTable render and edit column 0 as a checkbox; the other
            // column keeps the superclass type, Object.
            return columnIndex == 0 ? Boolean.class
                    : super.getColumnClass(columnIndex);
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 0: /* enabled */
                    // A single space keeps the checkbox column's title blank.
                    return " ";
                default: /* name */
                    return "Information";
            }
        }

        //
        // Private methods
        //

        private String getPresentableName(String name) {

            // Maps each known workflow setting name to its localized label through a Babel key,
            // using a string switch.
            switch (name) {
                case "version": /* name */
                    return Babel.getInstance().getString(
                            "VersionEditor.version");
                case "approved-date": /* date */
                    return Babel.getInstance().getString(
                            "VersionEditor.approvedDate");
                case "approved-by": /* by */
                    return Babel.getInstance().getString(
                            "VersionEditor.approvedBy");
                case "approved-message": /* message */
                    return Babel.getInstance().getString(
                            "VersionEditor.approvedMessage");
                case "maintainers": /* maintainers */
                    return Babel.getInstance().getString(
                            "VersionEditor.maintainers");
                case "reviewers": /* reviewers */
                    return Babel.getInstance().getString(
                            "VersionEditor.reviewers");
                case "approvers": /* approvers */
                    return Babel.getInstance().getString(
                            "VersionEditor.approvers");

                // Unknown names show as an empty string.
                default:
                    return "";
            }
        }

        /**
         * Example: with [a, b, c], moveUp(2) removes c leaving [a, b], then inserting at 1 gives
         * [a, c, b]; index 0 has nothing above it and is left unchanged.
         */
        private void moveUp(int index) {
            if (index > 0) {
                settings.add(index - 1, settings.remove(
                        index));
                // A full data change, after which the constructor's action selects the row again.
                fireTableDataChanged();
            }
        }

        /**
         * Example: with [a, b, c], moveDown(0) removes a leaving [b, c], then inserting at 1 gives
         * [b, a, c]; the last index is left unchanged.
         */
        private void moveDown(int index) {
            if (index < settings.size() - 1) {
                settings.add(index + 1, settings.remove(
                        index));
                fireTableDataChanged();
            }
        }
    }

    //
    // Netbeans generated swing code
    //

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel wfLabel;
    private javax.swing.JScrollPane wfScrollPane;
    /**
     * Created as a UIToolBar in initComponents, which the casts in the constructor rely on.
     */
    private javax.swing.JToolBar tb;
    /**
     * Its model is replaced twice: by an empty model in the constructor, then by a new
     * WorkflowModel on each load.
     */
    private javax.swing.JTable wfTable;
    // End of variables declaration//GEN-END:variables

    // @formatter:off
    // @noformat

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated
    // Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        wfScrollPane = new javax.swing.JScrollPane();
        wfTable = new javax.swing.JTable();
        // Vertical toolbar placed to the right of the table, holding the up and down actions.
        tb = new UIToolBar(javax.swing.SwingConstants.VERTICAL);
        wfLabel = new javax.swing.JLabel();

        // Generated placeholder with four titled columns; the constructor replaces it straight
        // away.
        wfTable.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][] { { null, null, null, null },
                        { null, null, null, null }, { null, null, null, null },
                        { null, null, null, null } },
                new String[] { "Title 1", "Title 2", "Title 3", "Title 4" }));
        wfScrollPane.setViewportView(wfTable);

        // Fixed in place, with rollover highlighting for the icon buttons.
        tb.setFloatable(false);
        tb.setRollover(true);

        wfLabel.setFont(wfLabel.getFont().deriveFont(
                wfLabel.getFont().getStyle() | java.awt.Font.BOLD));
        wfLabel.setText("Workflow information:");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the label row and the table row share the leading edge; the scroll pane
        // keeps a fixed 495-pixel width while the toolbar takes the remaining space.
        layout.setHorizontalGroup(layout
                .createParallelGroup(
                        javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout
                                .createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(wfLabel)
                                        .addContainerGap(303, Short.MAX_VALUE))
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(
                                                wfScrollPane,
                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                495,
                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(
                                                javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(
                                                tb,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                36, Short.MAX_VALUE)))));
        // Vertically, the label sits above the toolbar and scroll pane, which share a
        // non-resizable parallel group sized by the toolbar's 185-pixel default; the scroll pane
        // can shrink to 0.
        layout.setVerticalGroup(layout
                .createParallelGroup(
                        javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(wfLabel)
                        .addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout
                                .createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.LEADING,
                                        false)
                                .addComponent(
                                        tb,
                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                        185, Short.MAX_VALUE)
                                .addComponent(
                                        wfScrollPane,
                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                        0, Short.MAX_VALUE))
                        .addContainerGap(
                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                Short.MAX_VALUE)));
    }// </editor-fold>//GEN-END:initComponents
     // End of Generated Code

    // @formatter:on
}
