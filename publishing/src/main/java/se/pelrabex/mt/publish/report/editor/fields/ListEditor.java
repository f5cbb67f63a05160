/*
 * Edits a list field through a combo box of lists and a check box for the filter flag. load copies
 * the field's available lists, its chosen list and its flag into the two controls and keeps the
 * field. save writes the controls back to that same field, so load must run before save. The
 * editor keeps no copy of the values apart from the controls themselves.
 */
package se.pelrabex.mt.publish.report.editor.fields;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

import se.pelrabex.extensions.publish.PublishListProvider.PublishedList;
import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.settings.fields.ListField;
import se.pelrabex.mt.publish.report.settings.fields.ReportField;

/**
 * Chooses the list a list field shows, and whether its result is limited to the model being
 * written.
 */
public class ListEditor extends CustomFieldEditor {

    /**
     * The field being edited. load sets it and save writes to it, so it stays null until the first
     * load.
     */
    private ListField field;
    private final JComboBox<PublishedList> cbList = new JComboBox<>();
    private final JCheckBox cbFilterOnActiveModel = new JCheckBox();

    public ListEditor() {
        JLabel lblList = new JLabel(Babel.getInstance().getString("ListEditor.list"));
        cbFilterOnActiveModel.setText(Babel.getInstance().getString("ListEditor.filterOnActiveModel"));
        // The combo box holds PublishedList objects, so the renderer shows each list's title
        // instead of its toString text. Other values, such as a null selection, pass through
        // unchanged.
        cbList.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                Object text = value instanceof PublishedList ? ((PublishedList) value).getTitle() : value;
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(lblList)
                        .addComponent(cbList))
                .addComponent(cbFilterOnActiveModel));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblList)
                        .addComponent(cbList, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addComponent(cbFilterOnActiveModel));
    }

    @Override
    public void load(ReportField field) {
        this.field = (ListField) field;
        // Drops the items of any field loaded before, so an editor reused for another field does
        // not mix the two fields' lists.
        cbList.removeAllItems();
        for (PublishedList list : this.field.getAvailableLists()) {
            cbList.addItem(list);
        }
        // An empty Optional becomes null, which leaves no item selected.
        cbList.setSelectedItem(this.field.getSelectedList().orElse(null));
        cbFilterOnActiveModel.setSelected(this.field.isFilterOnActiveModel());
    }

    @Override
    public void save() {
        // With no item selected, this passes null to the field.
        field.setSelectedList((PublishedList) cbList.getSelectedItem());
        field.setFilterOnActiveModel(cbFilterOnActiveModel.isSelected());
    }
}
