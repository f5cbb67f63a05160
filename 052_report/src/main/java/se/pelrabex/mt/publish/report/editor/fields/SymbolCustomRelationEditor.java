/*
 * Lets the user pick at most one relation for a SymbolCustomRelationField from radio buttons. load
 * keeps the field, builds one RelationSelector per available relation, stacks them vertically in
 * the scroll pane, and pre-selects the button whose relation equals the field's current one. save
 * writes the chosen relation back to the field, or null when no button is selected. save relies on
 * the field and the selector list that load fills, so load must run first.
 */
package se.pelrabex.mt.publish.report.editor.fields;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.mt.publish.report.settings.fields.ReportField;
import se.pelrabex.mt.publish.report.settings.fields.SymbolCustomRelationField;

public class SymbolCustomRelationEditor extends CustomFieldEditor {

	private SymbolCustomRelationField field;
	/**
	 * Selectors built by the latest load, in the order of getAvailableRelations; save scans them
	 * to find the selected one.
	 */
	private List<RelationSelector> selectors = new ArrayList<>();

	public SymbolCustomRelationEditor() {
		initComponents();
	}

	@Override
	public void load(ReportField field) {
		this.field = (SymbolCustomRelationField) field;
		// A fresh group on each load keeps buttons from an earlier load out of the exclusive
		// selection, where choosing one button clears the others.
		relationButtonGroup = new ButtonGroup();
		selectors.clear();
		JPanel panel = new JPanel(new VerticalLayout());
		for (MTList relation : this.field.getAvailableRelations()) {
			final RelationSelector selector = new RelationSelector(relation);
			relationButtonGroup.add(selector);
			panel.add(selector);
			selectors.add(selector);
		}
		// Replacing the viewport view drops the previous panel, so repeated loads do not stack old
		// buttons.
		relationScrollPane.setViewportView(panel);
	}

	@Override
	public void save() {
		// Cleared first so that, when no button is selected (for example with an empty relation
		// list), the field ends with no relation rather than its old one.
		field.setSelectedRelation(null);
		for (RelationSelector selector : selectors) {
			if (selector.isSelected()) {
				field.setSelectedRelation(selector.relation);
			}
		}
	}

	/**
	 * Its initial selected state is compared against the outer field, so a selector may only be
	 * created after load has set that field.
	 */
	private class RelationSelector extends JRadioButton {

		private MTList relation;

		public RelationSelector(MTList relation) {
			super(relation.getTitle(), relation.equals(field.getSelectedRelation()));
			this.relation = relation;
		}
	}

	private void initComponents() {
		relationButtonGroup = new javax.swing.ButtonGroup();
		relationScrollPane = new JScrollPane();

		setMinimumSize(new java.awt.Dimension(275, 201));

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addContainerGap()
						.addComponent(relationScrollPane, GroupLayout.DEFAULT_SIZE, 251, Short.MAX_VALUE).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addContainerGap()
						.addComponent(relationScrollPane, GroupLayout.DEFAULT_SIZE, 177, Short.MAX_VALUE).addContainerGap()));
	}

	private ButtonGroup relationButtonGroup;
	private JScrollPane relationScrollPane;
}
