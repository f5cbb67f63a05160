package se.pelrabex.mt.queries.ui;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Objects;
import java.util.Optional;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.ui.models.AttributeData;
import se.pelrabex.mt.queries.ui.models.QueryResultModel;
import se.pelrabex.mt.tools.text.StringUtil;

/**
 * Edits an attribute cell of a result with the cell editor of the attribute's data type. A value
 * without such an editor is edited as plain text. The edited value is the stored form of the
 * attribute value, which the model saves.
 *
 * @param <T> result type
 * @param <S> id type
 */
public class AttributeCellEditor<T, S> extends AbstractCellEditor implements TableCellEditor {

    private final QueryResultModel<T, S> model;
    private final AttributeHelper attributes;
    private final AttributeData<T> attributeData;
    private JTextField textField;
    private String value;

    public AttributeCellEditor(JTable table, QueryResultModel<T, S> model, AttributeHelper attributes,
            AttributeData<T> attributeData) {
        this.model = model;
        this.attributes = attributes;
        this.attributeData = attributeData;
    }

    @Override
    public boolean isCellEditable(EventObject event) {
        // Mouse edits need a double click, so that a click only selects.
        return !(event instanceof MouseEvent) || ((MouseEvent) event).getClickCount() >= 2;
    }

    @Override
    public Object getCellEditorValue() {
        return textField != null ? textField.getText() : value;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object cellValue, boolean isSelected, int row,
            int column) {
        int modelRow = table.convertRowIndexToModel(row);
        int modelColumn = table.convertColumnIndexToModel(column);
        T result = model.getValueAt(modelRow);
        String columnId = model.getColumnId(modelColumn);
        MTLanguage language = model.getStore().getCurrentLanguage();
        Optional<AttributeEditor> editor = attributeData.getCellEditor(result, columnId, language);
        Optional<PreparedAttribute> prepared = attributeData.getPreparedEditableContent(result, columnId, language);
        // A type no longer known to the helper falls back to the text field too.
        boolean known = columnId.startsWith("attr.") && attributes.getAttributeType(columnId.substring(5)).isPresent();
        if (known && editor.isPresent() && prepared.isPresent()) {
            textField = null;
            value = prepared.get().getValue();
            Edit edit = new Edit() {
                @Override
                public PreparedAttribute getPreparedAttribute() {
                    return prepared.get();
                }

                @Override
                public void setValue(String newValue) {
                    value = newValue;
                }
            };
            JComponent component = editor.get().createSwingEditor(edit, new EditCallback() {
                @Override
                public void started() {
                }

                @Override
                public void stopped() {
                    stopCellEditing();
                }

                @Override
                public void cancelled() {
                    cancelCellEditing();
                }
            }, AttributeWidget.WidgetType.CELL);
            return component;
        }
        value = prepared.map(PreparedAttribute::getValue).orElse(StringUtil.removeTags(Objects.toString(cellValue, "")));
        textField = new JTextField(value);
        textField.addActionListener(evt -> stopCellEditing());
        return textField;
    }
}
