package se.pelrabex.extensions.attribute;

import java.util.Collection;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * Plug-in service that edits attribute values of the data types it supports.
 */
public interface AttributeEditor extends AttributeWidget {

    /**
     * @param refinement      the serialized refinement of the attribute type
     * @param valueHolderUUID the UUID of the object holding the value, may be null
     */
    PreparedAttribute prepare(String value, String refinement, AttributeDataType dataType, String valueHolderUUID);

    /**
     * Prepares many values at once; one by one unless the editor knows a faster way.
     */
    default Collection<PreparedBatchEntry> prepareBatch(Collection<AttributeValue> values, MTLanguage lang,
            String refinement, AttributeDataType dataType) {
        return values.stream()
                .map(v -> v.prepareWith(prepare(v.rawValue, refinement, dataType, v.valueHolderUUID)))
                .collect(Collectors.toList());
    }

    /**
     * @return the component that edits the value of the edit and reports to the callback
     */
    JComponent createSwingEditor(Edit edit, EditCallback callback, AttributeWidget.WidgetType type);

    default boolean isEditable() {
        return true;
    }

    /**
     * @return whether the editor takes the full width of its panel
     */
    default boolean isFullWidth(PreparedAttribute prepared) {
        return false;
    }

    /**
     * Lines the editor component up with the width of the main column of its panel.
     *
     * @return whether the editor used the width
     */
    default boolean setMainColumnWidth(int width, JComponent editor) {
        return false;
    }
}
