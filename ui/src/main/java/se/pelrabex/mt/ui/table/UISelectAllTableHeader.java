/*
 * Header renderer that doubles as a select-all control for a Boolean column. When painted, it
 * checks the box only if every model row in the column holds Boolean.TRUE. A mouse listener on the
 * header sends clicks on this renderer's column to toggleAll, which writes one value into every
 * editable row. The header is then repainted so the box is recomputed. Clicks only act while this
 * instance is the column's installed header renderer.
 */
package se.pelrabex.mt.ui.table;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * A header renderer for a column of check boxes: the header shows a check box that is checked
 * when all rows are checked, and a click on it checks or unchecks all editable rows.
 */
public class UISelectAllTableHeader extends JCheckBox implements TableCellRenderer {

    private final JTableHeader header;

    public UISelectAllTableHeader(JTableHeader header) {
        this.header = header;
        setHorizontalAlignment(SwingConstants.CENTER);
        setBorderPainted(true);
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        // The listener sits on the whole header, so it sees clicks on every column and filters
        // them below.
        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                JTable table = UISelectAllTableHeader.this.header.getTable();
                if (table == null) {
                    return;
                }
                int viewColumn = UISelectAllTableHeader.this.header.columnAtPoint(e.getPoint());
                if (viewColumn < 0) {
                    return;
                }
                TableColumn column = table.getColumnModel().getColumn(viewColumn);
                // The header may hold several of these renderers over time; only the installed
                // one reacts.
                if (column.getHeaderRenderer() != UISelectAllTableHeader.this) {
                    return;
                }
                toggleAll(table, column.getModelIndex());
                UISelectAllTableHeader.this.header.repaint();
            }
        });
    }

    private static void toggleAll(JTable table, int modelColumn) {
        // Ends an open edit first, so the editor's pending value is committed before the loops
        // read and overwrite the column.
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        TableModel model = table.getModel();
        boolean allEditableSelected = true;
        for (int row = 0; row < model.getRowCount(); row++) {
            if (model.isCellEditable(row, modelColumn)
                    && !Boolean.TRUE.equals(model.getValueAt(row, modelColumn))) {
                allEditableSelected = false;
            }
        }
        // Unchecks only when every editable row is already checked. For example, editable rows
        // true, true, false all become true, and a second click makes them false. Non-editable
        // rows keep their values.
        Boolean value = !allEditableSelected;
        for (int row = 0; row < model.getRowCount(); row++) {
            if (model.isCellEditable(row, modelColumn)) {
                model.setValueAt(value, row, modelColumn);
            }
        }
    }

    private static boolean isAllSelected(TableModel model, int modelColumn) {
        // An empty table shows an unchecked box. Unlike toggleAll, this check also counts
        // non-editable rows, so one unchecked locked row keeps the box clear.
        if (model.getRowCount() == 0) {
            return false;
        }
        for (int row = 0; row < model.getRowCount(); row++) {
            if (!Boolean.TRUE.equals(model.getValueAt(row, modelColumn))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        if (table != null) {
            // The renderer is given a view column, and the column model may order columns
            // differently from the model.
            int modelColumn = table.convertColumnIndexToModel(column);
            setSelected(isAllSelected(table.getModel(), modelColumn));
            setEnabled(table.isEnabled());
            setBackground(header.getBackground());
        }
        if (getBorder() == null) {
            setBorder(BorderFactory.createEmptyBorder());
        }
        return this;
    }
}
