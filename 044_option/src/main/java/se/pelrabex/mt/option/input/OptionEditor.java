/*
 * Edits an option attribute as a combo box in a table cell. The entries are a blank entry with a
 * null key, followed by one key/label entry for each row of the first refinement element. Choosing
 * an entry writes its key to the Edit, or an empty string for the blank entry. Opening and closing
 * the popup reports started, stopped or cancelled to the callback. The stored value is preselected
 * by looking its key up in the model.
 */
package se.pelrabex.mt.option.input;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractMap;
import java.util.EnumSet;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.attribute.RefinementElement;
import se.pelrabex.mt.option.attribute.OptionType;
import se.pelrabex.mt.ui.renderers.UIComboBoxRenderer;
import se.pelrabex.mt.xml.refinement.XMLRefinement;

public class OptionEditor implements AttributeEditor
{
    @Override
    public boolean isSupported(AttributeDataType type) {
        // Only the data type with exactly this ID is handled.
        if (type.getID().equals("se.pelrabex.option.attribute")) {
            return true;
        }
        return false;
    }

    @Override
    public String getName() {
        return ResourceBundle.getBundle("i18n").getString("editor.name");
    }

    @Override
    public String getID() {
        return "se.pelrabex.option.editor";
    }

    @Override
    public Set<AttributeWidget.WidgetType> getSupportedWidgetTypes() {
        // Offered only for cell widgets.
        return EnumSet.of(AttributeWidget.WidgetType.CELL);
    }

    @Override
    public PreparedAttribute prepare(String value, String refinement, AttributeDataType dataType, String valueHolderUUID) {
        return new PreparedAttribute() {

            @Override
            public String getValue() {
                return value;
            }

            @Override
            public String getRefinement() {
                // Each call converts the refinement from the old format if needed.
                return OptionType.convertIfOldFormat(refinement);
            }

            @Override
            public AttributeDataType getDataType() {
                return dataType;
            }
        };
    }

    @Override
    public JComponent createSwingEditor(final Edit edit, final EditCallback callback, final AttributeWidget.WidgetType type) {
        final JComboBox result = new JComboBox();
        final DefaultComboBoxModel model = new DefaultComboBoxModel();

        String refinementString = edit.getPreparedAttribute().getRefinement();
        XMLRefinement refinement = new XMLRefinement(OptionType.createOptionTemplate(refinementString), refinementString);
        // Only the first refinement element is used. Model index 0 is kept for the blank null-key
        // entry, so refinement rows start at index 1, which findInModel relies on.
        RefinementElement element = refinement.getElements().get(0);

        // Always add a null value
        model.addElement(new AbstractMap.SimpleEntry<String, String>(null, " "));

        // And then add all possible values
        for (int i = 0; i < element.getRowSize(); ++i) {
            String key = element.getValueAt(i, 0);
            String value = element.getValueAt(i, 1);
            // Column 0 is the stored key and column 1 is the text the renderer shows.
            model.addElement(new AbstractMap.SimpleEntry<>(key, value));
        }

        // Now we can set the model!
        result.setModel(model);

        // The listener is registered before the stored value is selected below.
        // JComboBox.setSelectedItem fires an action event, so that initial selection also passes
        // through setEditValue.
        result.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The selected entry, or null when nothing is selected, which setEditValue
                // ignores.
                AbstractMap.SimpleEntry<String, String> selection = (AbstractMap.SimpleEntry)model.getSelectedItem();
                setEditValue(edit, selection);
            }
        });

        result.addPopupMenuListener(new PopupMenuListener()
        {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
                callback.started();
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
                callback.stopped();
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e)
            {
                callback.cancelled();
            }
        });

        // An unknown key returns null, and the combo box keeps its default selection, the blank
        // entry added first.
        AbstractMap.SimpleEntry<String, String> currentValue = findInModel(model, edit.getPreparedAttribute().getValue());
        if (currentValue != null)
            result.setSelectedItem(currentValue);

        result.setRenderer(new UIComboBoxRenderer()
        {
            @Override
            public void updateRendererComponent(JLabel label, Object entry)
            {
                // Only the entry's label is shown; a null entry leaves the label as the base
                // renderer set it.
                if (entry != null) {
                    String value = ((AbstractMap.SimpleEntry<String, String>)entry).getValue();
                    label.setText(value);
                }
            }

        });

        Dimension dim = result.getPreferredSize();
        // Keeps the combo box at least 150 pixels wide while keeping its natural height.
        result.setPreferredSize(new Dimension(Math.max(150, dim.width),
                                              dim.height));

        return result;
    }

    @Override
    public boolean isFullWidth(PreparedAttribute preparedAttribute) {
        // The editor never asks for the full width.
        return false;
    }

    /**
     * The blank entry's null key is stored as "", which clears the value; a null entry changes
     * nothing.
     */
    private void setEditValue(final Edit edit, AbstractMap.SimpleEntry<String, String> entry) {
        if (entry == null) {
            return;
        }
        String key = entry.getKey();
        edit.setValue(key == null ? "" : key);
    }

    /**
     * A null or empty key maps to the blank entry at index 0. Otherwise entries from index 1 are
     * compared by key, e.g. "b" among rows a and b returns the entry at index 2, and no match
     * gives null.
     */
    private AbstractMap.SimpleEntry<String, String> findInModel(DefaultComboBoxModel model, String key) {
        // First item has a null key, we don't need to check it
        if (key == null || key.isEmpty())
            return (AbstractMap.SimpleEntry<String, String>)model.getElementAt(0);

        for (int i = 1; i < model.getSize(); ++i) {
            AbstractMap.SimpleEntry<String, String> entry = (AbstractMap.SimpleEntry<String, String>)model.getElementAt(i);
            if (entry.getKey().equals(key))
                return entry;
        }
        return null;
    }
}
