package se.pelrabex.mt.queries.ui;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Text editor of result cells. Editing asked for by the user (a key or a double click) goes
 * directly to the editor only for models that allow it; for other models the edit starter of the
 * column, if any, runs instead, and may start the editing itself once it has checked what it
 * needs to. Editing started by the program always goes ahead.
 */
public class QueryResultEditor extends DefaultCellEditor {

    private final JTable table;
    private final BiFunction<TableModel, Integer, Optional<Runnable>> editStarter;
    private final Predicate<TableModel> directEditing;
    private final BiFunction<String, Object, Object> valueConverter;
    private String originalText = "";

    /**
     * @param editStarter    gives, for a model and a model column, what to run instead of direct
     *                       editing
     * @param directEditing  tells whether a model is edited directly
     * @param valueConverter makes the value to set from the original text of the cell and the
     *                       edited text
     */
    public QueryResultEditor(JTable table, BiFunction<TableModel, Integer, Optional<Runnable>> editStarter,
            Predicate<TableModel> directEditing, BiFunction<String, Object, Object> valueConverter) {
        super(new JTextField());
        this.table = table;
        this.editStarter = editStarter;
        this.directEditing = directEditing;
        this.valueConverter = valueConverter;
        JTextField field = (JTextField) getComponent();
        field.setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_ORANGE_MEDIUM, 1));
        setClickCountToStart(2);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
            int column) {
        // Cells may hold HTML; the editor shows the plain text.
        originalText = StringUtil.removeTags(Objects.toString(value, ""));
        return super.getTableCellEditorComponent(table, originalText, isSelected, row, column);
    }

    @Override
    public Object getCellEditorValue() {
        return valueConverter.apply(originalText, super.getCellEditorValue());
    }

    @Override
    public boolean isCellEditable(EventObject event) {
        if (event == null) {
            return true;
        }
        TableModel model = table.getModel();
        if (directEditing.test(model)) {
            return super.isCellEditable(event);
        }
        if (event instanceof MouseEvent) {
            // Double clicks on results open the result instead.
            return false;
        }
        int column = table.getSelectedColumn() < 0 ? -1 : table.convertColumnIndexToModel(table.getSelectedColumn());
        if (column >= 0) {
            editStarter.apply(model, column).ifPresent(SwingUtilities::invokeLater);
        }
        return false;
    }
}
