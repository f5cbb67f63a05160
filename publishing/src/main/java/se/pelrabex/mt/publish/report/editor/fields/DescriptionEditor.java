/*
 * On load, fills a combo box with the attribute types the field offers and a check box with its
 * icon flag; save writes both back. load clears and refills the list each time, so one editor can
 * be loaded repeatedly. The renderer shows each type by its title.
 */
package se.pelrabex.mt.publish.report.editor.fields;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.settings.fields.DescriptionField;
import se.pelrabex.mt.publish.report.settings.fields.ReportField;

/**
 * Chooses which description attribute a description field shows, and whether icons are shown
 * with it.
 */
public class DescriptionEditor extends CustomFieldEditor {

    private DescriptionField field;
    private final JComboBox<MTAttributeTypeHeader> cbType = new JComboBox<>();
    private final JCheckBox cbShowIcons = new JCheckBox();

    public DescriptionEditor() {
        JLabel lblType = new JLabel(Babel.getInstance().getString("DescriptionEditor.type"));
        cbShowIcons.setText(Babel.getInstance().getString("DescriptionEditor.showIcons"));
        // Displays each header's title rather than its toString; any other value, such as null
        // when nothing is selected, is passed through unchanged.
        cbType.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                Object text = value instanceof MTAttributeTypeHeader ? ((MTAttributeTypeHeader) value).getTitle() : value;
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(lblType)
                        .addComponent(cbType))
                .addComponent(cbShowIcons));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblType)
                        .addComponent(cbType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addComponent(cbShowIcons));
    }

    @Override
    public void load(ReportField field) {
        this.field = (DescriptionField) field;
        // Cleared first, so loading again does not append duplicate types.
        cbType.removeAllItems();
        for (MTAttributeTypeHeader type : this.field.getAvailableTypes()) {
            // The first item added becomes the selection automatically, so a combo box that has
            // items never starts with no selection.
            cbType.addItem(type);
        }
        // In this non-editable combo box an object that is not in the list is ignored, which
        // leaves the first available type selected; matching uses equals.
        cbType.setSelectedItem(this.field.getDescriptionType());
        cbShowIcons.setSelected(this.field.isShowIcons());
    }

    @Override
    public void save() {
        // Null when the field offers no types, and that null is written to the field as is.
        field.setDescriptionType((MTAttributeTypeHeader) cbType.getSelectedItem());
        field.setShowIcons(cbShowIcons.isSelected());
    }
}
