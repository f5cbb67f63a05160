/*
 * Plain text attribute editor for "se.pelrabex.simple.text" values in table cells. prepare passes
 * the value through unchanged. createSwingEditor returns a text field that writes its whole text
 * to the Edit on every document change, with no delay or validation, and reports focus gain and
 * loss to the EditCallback.
 */
package se.pelrabex.mt.simple.input;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.EnumSet;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.extensions.attribute.PreparedAttribute;

public class TextEditor implements AttributeEditor {

    /**
     * Returned by getID to identify this editor.
     */
    private final String id = "simple-text-editor";
    
    @Override
    public boolean isSupported(AttributeDataType dataType) {
        if (dataType.getID().equals("se.pelrabex.simple.text")) return true;
            
        return false;
    }

    @Override
    public String getName() {
        return ResourceBundle.getBundle("i18n").getString("editor.name");
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public Set<AttributeWidget.WidgetType> getSupportedWidgetTypes() {
        return EnumSet.of(AttributeWidget.WidgetType.CELL);
    }
        
    @Override
    public PreparedAttribute prepare(final String value, final String refinement, final AttributeDataType dataType, final String valueHolderUUID) {
        return new PreparedAttribute() {
            @Override
            public String getValue() {
                return value;
            }
            @Override
            public String getRefinement() {
                return refinement;
            }
            @Override
            public AttributeDataType getDataType() {
                return dataType;
            }
        };
    }

    @Override
    public JComponent createSwingEditor(Edit edit, EditCallback callback, AttributeWidget.WidgetType widgetType) {
        
        final JTextField area = new JTextField();
        // Each insert, remove or attribute change sends the full current text, so after each
        // change the Edit holds what the field shows.
        area.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                edit.setValue(area.getText());
            }
            @Override
            public void removeUpdate(DocumentEvent e) {
                edit.setValue(area.getText());
            }
            @Override
            public void changedUpdate(DocumentEvent e) {
                edit.setValue(area.getText());
            }
        });
        
        // The document listener is already attached, so setting the initial text also passes it to
        // edit.setValue.
        area.setText(edit.getPreparedAttribute().getValue()); // NOTE: might read out value initially here..
        area.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Selecting all on focus lets typing replace the old value.
                area.selectAll();
                callback.started();
            }
            @Override
            public void focusLost(FocusEvent e) {
                callback.stopped();
            }
        });
        
        // Twenty columns sets the field's preferred width.
        area.setColumns(20);
        
        return area;
    }
}
