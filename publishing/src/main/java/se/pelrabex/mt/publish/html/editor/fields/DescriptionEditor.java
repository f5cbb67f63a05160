/*
 * Shows a combo box of the description attribute types that a description field offers, and writes
 * the chosen type back to the field. load fills the combo box from the field and selects the
 * field's current type. save reads the combo box selection into that same field, so load must come
 * first. The renderer shows each type by its title rather than its toString text.
 */
package se.pelrabex.mt.publish.html.editor.fields;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.profile.fields.DescriptionField;
import se.pelrabex.mt.publish.html.profile.fields.HTMLField;

/**
 * Chooses which description attribute a description field shows.
 */
public class DescriptionEditor extends CustomFieldEditor {

    private DescriptionField field;
    private final JComboBox<MTAttributeType> cbType = new JComboBox<>();

    public DescriptionEditor() {
        JLabel lblType = new JLabel(Babel.getInstance().getString("DescriptionEditor.type"));
        cbType.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // Values that are not types, such as null when nothing is selected, pass through
                // to the default rendering unchanged.
                Object text = value instanceof MTAttributeType ? ((MTAttributeType) value).getTitle() : value;
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        // Label and combo box sit side by side; vertically they share a baseline, and the combo
        // box is held at its preferred height so it does not stretch.
        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addComponent(lblType)
                .addComponent(cbType));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblType)
                .addComponent(cbType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
    }

    @Override
    public void load(HTMLField field) {
        // The cast requires a description field; any other kind throws ClassCastException.
        this.field = (DescriptionField) field;
        // Emptied first so that a second load does not append to the types of the previous field.
        cbType.removeAllItems();
        for (MTAttributeType type : this.field.getAvailableTypes()) {
            cbType.addItem(type);
        }
        // A type that is not in the combo box leaves the first added type selected, and save would
        // then store that type.
        cbType.setSelectedItem(this.field.getDescriptionType());
    }

    @Override
    public void save() {
        // Writes null when no types were available, since the combo box then has no selected item.
        field.setDescriptionType((MTAttributeType) cbType.getSelectedItem());
    }
}
