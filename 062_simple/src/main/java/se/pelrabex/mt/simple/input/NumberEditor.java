/*
 * Attribute editor for "se.pelrabex.number" values shown in table cells. prepare drops stored
 * values that are not numbers. createSwingEditor reads the separator, bounds and unit from the
 * value's XML refinement, builds a NumberEditorComponent with them and places it in a panel beside
 * a unit label. setMainColumnWidth later fixes the width of that field, relying on it being the
 * panel's first child.
 */
package se.pelrabex.mt.simple.input;

import java.awt.Component;
import java.util.EnumSet;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.attribute.RefinementElement;
import se.pelrabex.mt.simple.attribute.NumberType;
import se.pelrabex.mt.xml.refinement.XMLRefinement;

public class NumberEditor implements AttributeEditor {

    @Override
    public boolean isSupported(AttributeDataType dataType) {
        return dataType.getID().equals("se.pelrabex.number");
    }

    @Override
    public String getName() {
        return ResourceBundle.getBundle("i18n").getString("editor.name");
    }

    @Override
    public String getID() {
        return "se.pelrabex.number.editor";
    }

    @Override
    public Set<AttributeWidget.WidgetType> getSupportedWidgetTypes() {
        return EnumSet.of(AttributeWidget.WidgetType.CELL);
    }
        
    @Override
    public PreparedAttribute prepare(String value, String refinement, AttributeDataType dataType, String valueHolderUUID) {
        
        try {
            // A value that is not parseable as a double, or null (no value set), becomes empty.
            Double.parseDouble(value);
        } catch (NumberFormatException | NullPointerException ex) {
            value = "";
        }
        // Any text that Double.parseDouble accepts, such as "1e3", is kept as written, not
        // rewritten.
        final String preparedValue = value;
                    
        return new PreparedAttribute() {
            @Override
            public String getValue() {
                return preparedValue;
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
        
        final XMLRefinement refinement = new XMLRefinement(NumberType.createNumberRefinement(), edit.getPreparedAttribute().getRefinement());
        
        // Each get(0).getValueAt(0, 0) reads the first cell of the first element with that
        // template ID. Stored values use '.', and the field shows the refinement's separator, so
        // "3.5" with separator "," shows as "3,5".
        final String separator = refinement.getElementsByTemplateID("separator").get(0).getValueAt(0, 0);        
        final String numberText = edit.getPreparedAttribute().getValue().replace(".", separator);
        
        String maxString = refinement.getElementsByTemplateID("max").get(0).getValueAt(0, 0);
        String minString = refinement.getElementsByTemplateID("min").get(0).getValueAt(0, 0);
        
        // An empty bound means no limit within int: an empty max becomes 2147483647, and an empty
        // min becomes -2147483648.
        if (maxString.isEmpty()) maxString = String.valueOf(Integer.MAX_VALUE);
        if (minString.isEmpty()) minString = String.valueOf(Integer.MIN_VALUE);
        
        int max, min;
        // If either bound fails to parse, for example "2.5", both become 0, so only 0 or an empty
        // field then validates as OK.
        try {
            max = Integer.parseInt(maxString);
            min = Integer.parseInt(minString);
        } catch (NumberFormatException ex) {
            max = min = 0;
        }
        
        // 1024 is the field's maximum text length.
        final NumberEditorComponent area = new NumberEditorComponent(numberText, 1024, edit, callback, separator, max, min);
        
        final RefinementElement unit = refinement.getElementsByTemplateID("unit").get(0);
        final String unitText = unit.getValueAt(0, 0);
        final JLabel label = new JLabel(unitText);
        
        // The panel has no insets; the number field spans three cells of row 0 and grows, and the
        // unit label sits in cell 3.
        final JPanel result = new JPanel(new MigLayout("fill, ins 0", "[][grow]")) {
            @Override
            public void setEnabled(boolean enabled) {
                // JPanel.setEnabled does not reach child components, so it is forwarded to the
                // number field.
                super.setEnabled(enabled);
                area.setEnabled(enabled);
            }
            @Override
            public boolean requestFocusInWindow() {
                // Focus requests on the panel go straight to the number field.
                return area.requestFocusInWindow();
            }
        };
        result.add(area, "span 3, cell 0 0, grow");
        result.add(label, "cell 3 0");
        
        return result;
    }
    
    @Override
    public boolean isFullWidth(final PreparedAttribute preparedAttribute) {
        return false;
    }

    @Override
    public boolean setMainColumnWidth(final int width, final JComponent editor) {
        // Takes child 0, which createSwingEditor added first as the number field, and re-adds it
        // at index 0 with "w N!", a fixed width of exactly N pixels. The new constraint replaces
        // "span 3, grow".
        final Component c = editor.getComponent(0);
        editor.remove(0);
        
        editor.add(c, "cell 0 0, w "+width+"!", 0);
        
        return true;
    }    
}
