/*
 * Offers the field's available relations as a single-choice list of radio buttons and stores the
 * chosen one back in the field. load rebuilds the buttons from the field each time and preselects
 * the one equal to the field's current relation; save reads their state back. load must come
 * before save.
 */
package se.pelrabex.mt.publish.report.editor.fields;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.mt.publish.report.settings.fields.ModelCustomRelationField;
import se.pelrabex.mt.publish.report.settings.fields.ReportField;

public class ModelCustomRelationEditor extends CustomFieldEditor {

    /**
     * A radio button bound to one relation. As an inner class it reads the editor's field while it
     * is built, so field must be set before any selector is created.
     */
    private class RelationSelector extends JRadioButton {

        private MTList relation;

        public RelationSelector(final MTList relation) {
            // The button starts ticked when this relation equals the field's current relation, and
            // shows the relation's title as its text.
            super(relation.getTitle(), relation.equals(field.getSelectedRelation()));

            this.relation = relation;
        }

    }

    private ModelCustomRelationField field;

    /**
     * Selectors from the latest load, in the order of the field's relations; save reads their tick
     * state.
     */
    private List<RelationSelector> selectors = new ArrayList<RelationSelector>();

    public ModelCustomRelationEditor() {
        initComponents();
    }

    @Override
    public void load(final ReportField field) {
        this.field = (ModelCustomRelationField) field;

        // A new group on each load keeps buttons from an earlier load out of it, and the group
        // lets at most one selector be ticked.
        relationButtonGroup = new ButtonGroup();
        selectors.clear();
        final JPanel panel = new JPanel(new VerticalLayout());
        for (final MTList relation : this.field.getAvailableRelations()) {
            final RelationSelector selector = new RelationSelector(relation);
            relationButtonGroup.add(selector);
            panel.add(selector);
            selectors.add(selector);
        }

        // Setting a new viewport view drops the panel built by the previous load.
        relationScrollPane.setViewportView(panel);

    }

    @Override
    public void save() {
        // Cleared first, so the field ends with null when no selector is ticked; otherwise it ends
        // with the relation of the last ticked one, and the group allows only one.
        field.setSelectedRelation(null);
        for (final RelationSelector selector : selectors) {
            if (selector.isSelected()) {
                field.setSelectedRelation(selector.relation);
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        // load replaces this group with a fresh one.
        relationButtonGroup = new ButtonGroup();
        relationScrollPane = new JScrollPane();

        setMinimumSize(new Dimension(275, 201));

        final GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                layout.createSequentialGroup().addContainerGap().addComponent(relationScrollPane, GroupLayout.DEFAULT_SIZE, 251, Short.MAX_VALUE).addContainerGap()));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                layout.createSequentialGroup().addContainerGap().addComponent(relationScrollPane, GroupLayout.DEFAULT_SIZE, 177, Short.MAX_VALUE).addContainerGap()));
    }

    // Variables declaration
    private ButtonGroup relationButtonGroup;

    private JScrollPane relationScrollPane;

    // End of variables declaration

}
