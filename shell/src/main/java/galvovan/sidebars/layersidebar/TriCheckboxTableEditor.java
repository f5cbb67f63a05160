package galvovan.sidebars.layersidebar;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

/**
 * Edits a {@link TriBoolean} cell with a {@link TriCheckbox}: a click on the cell moves the value
 * to the next one and ends the edit.
 */
public class TriCheckboxTableEditor extends AbstractCellEditor implements TableCellEditor {

    private final TriCheckbox checkbox;
    private final JTable table;

    public TriCheckboxTableEditor(TriCheckbox checkbox, JTable table) {
        this.checkbox = checkbox;
        this.table = table;
        checkbox.addPropertyChangeListener("value", evt -> {
            if (this.table.isEditing() && this.table.getCellEditor() == this) {
                stopCellEditing();
            }
        });
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
            int column) {
        TriBoolean current = value instanceof TriBoolean ? (TriBoolean) value : TriBoolean.FALSE;
        // The click that starts the edit is the click that changes the value; the edit ends once
        // the table has started it, so the value is kept at once.
        checkbox.setValue(current.next());
        SwingUtilities.invokeLater(this::stopCellEditing);
        checkbox.setOpaque(true);
        checkbox.setBackground(table.getBackground());
        return checkbox;
    }

    @Override
    public Object getCellEditorValue() {
        return checkbox.getValue();
    }

    @Override
    public boolean isCellEditable(EventObject e) {
        return true;
    }

    @Override
    public boolean shouldSelectCell(EventObject anEvent) {
        return false;
    }
}
