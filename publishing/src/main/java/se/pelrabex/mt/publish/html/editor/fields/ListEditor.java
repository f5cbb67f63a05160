/*
 * Edits a list field with two controls: a combo box of the published lists the field offers and a
 * check box that limits the result to the active model. load copies the field's available lists,
 * its chosen list and its flag into the controls. save writes both values back to the same field,
 * so load must come first. The combo box renders each published list by its title.
 */
package se.pelrabex.mt.publish.html.editor.fields;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.profile.fields.HTMLField;
import se.pelrabex.mt.publish.html.profile.fields.ListField;

/**
 * Chooses the list a list field shows, and whether its result is limited to the current model.
 */
public class ListEditor extends CustomFieldEditor {

    private ListField field;
    private final JComboBox<PublishListProvider.PublishedList> cbList = new JComboBox<>();
    /**
     * Mirrors the field's filter-on-active-model flag between load and save.
     */
    private final JCheckBox cbFilterOnActiveModel = new JCheckBox();

    public ListEditor() {
        JLabel lblList = new JLabel(Babel.getInstance().getString("ListEditor.list"));
        cbFilterOnActiveModel.setText(Babel.getInstance().getString("ListEditor.filterOnActiveModel"));
        cbList.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // Other values, such as null when nothing is selected, fall back to the default
                // rendering.
                Object text = value instanceof PublishListProvider.PublishedList
                        ? ((PublishListProvider.PublishedList) value).getTitle() : value;
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        // The label and the list combo box share one row, and the check box sits below them,
        // aligned to the leading edge.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(lblList)
                        .addComponent(cbList))
                .addComponent(cbFilterOnActiveModel));
        // The first row aligns on the baseline, with the combo box held at its preferred height,
        // and the check box follows beneath it.
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblList)
                        .addComponent(cbList, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addComponent(cbFilterOnActiveModel));
    }

    @Override
    public void load(HTMLField field) {
        // The cast requires a list field; any other kind throws ClassCastException.
        this.field = (ListField) field;
        // Emptied first so that reloading does not add to the lists of a previous field.
        cbList.removeAllItems();
        for (PublishListProvider.PublishedList list : this.field.getAvailableLists()) {
            cbList.addItem(list);
        }
        // A list that is not in the combo box leaves the first added list selected, and save would
        // then store that list.
        cbList.setSelectedItem(this.field.getSelectedList());
        cbFilterOnActiveModel.setSelected(this.field.isFilterOnActiveModel());
    }

    @Override
    public void save() {
        // Null when the field offered no lists, since the combo box then has no selection.
        field.setSelectedList((PublishListProvider.PublishedList) cbList.getSelectedItem());
        field.setFilterOnActiveModel(cbFilterOnActiveModel.isSelected());
    }
}
