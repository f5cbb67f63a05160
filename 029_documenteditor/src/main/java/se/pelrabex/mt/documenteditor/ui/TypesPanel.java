/*
 * Shows the editor model's document types in a two-column table: a check box for whether the
 * document is connected to each type, and the type's title. A vertical toolbar adds and removes
 * types. The panel listens to the model: "documentTypes" and "connectedTypes" events refresh the
 * table model, and cell edits call back into the model to connect or rename. Widgets must exist
 * before setupComponents swaps in the real table model and creates the actions. The listener is
 * registered last and removed in dispose.
 */
package se.pelrabex.mt.documenteditor.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.mt.documenteditor.Babel;
import se.pelrabex.mt.documenteditor.Context;
import se.pelrabex.mt.documenteditor.model.DocumentEditorModel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.mt.ui.table.UISelectAllTableHeader;

public class TypesPanel extends EditorPanel implements PropertyChangeListener {
    private TypesModel          tableModel;
    private Action              addAction;
    private Action              removeAction;

    private JScrollPane typesScrollPane;
    private JToolBar toolBar;
    private JTable tblTypes;

    /**
     * The order matters: setupComponents needs the widgets from initComponents. The listener is
     * added only after tableModel exists, so propertyChange never reaches a null tableModel.
     */
    public TypesPanel(Context ctx, DocumentEditorModel model) {
        super(ctx, model);
        initComponents();
        setupComponents();
        getModel().addPropertyChangeListener(this);
    }

    @Override
    public void disableUI() {
        tblTypes.setEnabled(false);
        addAction.setEnabled(false);
        removeAction.setEnabled(false);
    }

    @Override
    public void dispose() {
        // Only unregisters from the model, so the model stops calling back into a panel that is no
        // longer used.
        getModel().removePropertyChangeListener(this);
    }

    @Override
    public String getIconName() {
        return "tag.png";
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("TypesPanel.title");
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The casts assume "documentTypes" carries a List and "connectedTypes" a Collection of
        // headers. Any other property name is ignored.
        if("documentTypes".equals(evt.getPropertyName())) {
            tableModel.setDocumentTypes((List<MTDocumentTypeHeader>) evt.getNewValue());
        } else if("connectedTypes".equals(evt.getPropertyName())) {
            // The connected set is not stored; column 0 asks the model per cell, so a redraw is
            // all that is needed.
            tableModel.setConnectedTypes((Collection<MTDocumentTypeHeader>) evt.getNewValue());
        }
    }

    private void setupComponents() {
        // The assignment inside the argument makes the field and the table share the same model
        // object, built from the model's current type list.
        tblTypes.setModel(tableModel = new TypesModel(getModel().getDocumentTypes()));
        // Editability is read once here; later it changes only through disableUI.
        tblTypes.setEnabled(getModel().isDocumentEditable());
        tblTypes.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Remove is usable exactly while at least one row is selected; for example,
                // selecting two rows enables it and clearing the selection disables it.
                removeAction.setEnabled(tblTypes.getSelectedRowCount() > 0);
            }
        });
        // Column 0 is the Boolean check-box column, so it is capped at 30 pixels and gets a
        // select-all header.
        tblTypes.getColumnModel().getColumn(0).setMaxWidth(30);
        tblTypes.getColumnModel().getColumn(0).setHeaderRenderer(new UISelectAllTableHeader(tblTypes.getTableHeader()));

        // A single icon instance is shared by every row of the title column.
        final Icon      typeIcon    = new HiDpiIcon(URLS.createURL("icon:t16/tag.png"));
        tblTypes.getColumnModel().getColumn(1).setCellRenderer(new UITableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // The passed value is ignored and the title is read again through tableModel,
                // using the view row directly as the model index.
                setText(tableModel.getType(row).getTitle());
                setIcon(typeIcon);
                return this;
            }
        });
        // The cast holds because initComponents always creates toolBar as a UIToolBar.
        UIToolBar tb = (UIToolBar)toolBar;
        addAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/plus.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                add();
            }
        };
        // Add follows the editable flag. Remove starts disabled until a selection exists.
        addAction.setEnabled(getModel().isDocumentEditable());
        tb.addTop(addAction);
        removeAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/delete.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                remove();
            }
        };
        removeAction.setEnabled(false);
        tb.addTop(removeAction);
    }

    private class TypesModel extends  AbstractTableModel {
        /**
         * Holds the list reference passed in; getRowCount, getType and getValueAt all index into
         * it.
         */
        private List<MTDocumentTypeHeader>  types;

        public TypesModel(List<MTDocumentTypeHeader> types) {
            this.types = types;
        }

        public void setDocumentTypes(List<MTDocumentTypeHeader> types) {
            this.types = types;
            fireTableDataChanged();
        }

        /**
         * The argument is unused; the data-changed event makes the check boxes re-query the model.
         */
        public void setConnectedTypes(Collection<MTDocumentTypeHeader> connectedTypes) {
            fireTableDataChanged();
        }

        public MTDocumentTypeHeader getType(int row) {
            return types.get(row);
        }
        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public int getRowCount() {
            return types.size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            final MTDocumentTypeHeader type = types.get(rowIndex);
            if(columnIndex == 0)
                return getModel().isConnectedToType(type);
            return type.getTitle();
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Boolean.TRUE.equals treats null or any non-Boolean value as false, which
            // disconnects. The other column renames with the value's string form.
            if(columnIndex == 0)
                getModel().setConnectedToType(getType(rowIndex), Boolean.TRUE.equals(aValue));
            else
                getModel().renameDocumentType(getType(rowIndex),aValue.toString());
            // Repaints the edited row whether or not the model raises its own event.
            fireTableRowsUpdated(rowIndex, rowIndex);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Every cell reports editable; editing is gated by the table's enabled flag instead.
            return true;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Reporting Boolean makes JTable draw and edit check boxes. Column 1 falls back to
            // AbstractTableModel's Object class.
            if(columnIndex == 0)
                return Boolean.class;
            return super.getColumnClass(columnIndex);
        }

        @Override
        public String getColumnName(int column) {
            if(column == 0) return "";
            return Babel.getInstance().getString("TypesPanel.documentType");
        }
    }

    private void add() {
        // No row is added here; the table changes only when propertyChange passes a new list to
        // setDocumentTypes.
        getModel().createDocumentType(Babel.getInstance().getString("TypesPanel.newType"));
    }

    private void remove() {
        // A set collapses repeated headers, and its size fills the message's format argument. For
        // example, three selected rows pass "3".
        Collection<MTDocumentTypeHeader> toRemove = new HashSet<>();
        for(int row: tblTypes.getSelectedRows()) {
            toRemove.add(tableModel.getType(row));
        }

        int result = JOptionPane.showConfirmDialog(this,
                String.format(Babel.getInstance().getString("TypesPanel.removeMessage"),""+toRemove.size()),
                Babel.getInstance().getString("TypesPanel.removeTitle"),
                JOptionPane.YES_NO_OPTION);
        // Choosing NO or closing the dialog leaves the types unchanged.
        if(result == JOptionPane.YES_OPTION) {
            getModel().removeDocumentTypes(toRemove);
        }
    }

    /**
     * Installs a placeholder four-by-four DefaultTableModel that setupComponents replaces. toolBar
     * is built as a UIToolBar, which the later cast relies on.
     */
    private void initComponents() {
        typesScrollPane = new JScrollPane();
        tblTypes = new JTable();
        toolBar = new UIToolBar(SwingConstants.VERTICAL);
        tblTypes.setModel(new DefaultTableModel(new Object[][]{{null, null, null, null}, {null, null, null, null}, {null, null, null, null}, {null, null, null, null}}, new String[]{"Title 1", "Title 2", "Title 3", "Title 4"}));
        typesScrollPane.setViewportView(tblTypes);
        toolBar.setFloatable(false);
        toolBar.setOrientation(SwingConstants.VERTICAL);
        toolBar.setRollover(true);
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the scroll pane starts at 267 pixels and absorbs extra width, then there
        // is a 15-pixel gap and a toolbar fixed at 36 pixels.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addContainerGap().addComponent(typesScrollPane, GroupLayout.DEFAULT_SIZE, 267, Short.MAX_VALUE).addGap(15, 15, 15).addComponent(toolBar, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE).addGap(0, 0, 0)));
        // Vertically, the scroll pane and toolbar share one row that stretches with the panel,
        // from a 218-pixel default.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(typesScrollPane, GroupLayout.DEFAULT_SIZE, 218, Short.MAX_VALUE).addComponent(toolBar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap()));
    }
}
