/*
 * Edits which document properties a properties report field shows: owner, group, creation date,
 * last-modified date and last modifier, plus whether both time and date are shown. load copies
 * each flag from the field into its checkbox, and save copies each checkbox back one to one, in
 * the same order. load must run before save, since save writes through the field that load sets.
 */
package se.pelrabex.mt.publish.report.editor.fields;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.settings.fields.PropertiesField;
import se.pelrabex.mt.publish.report.settings.fields.ReportField;

public class PropertiesEditor extends CustomFieldEditor {

	/** Field definition. */
	private PropertiesField field;

	/**
	 * Constructor.
	 */
	public PropertiesEditor() {
		initComponents();

		// Replaces the texts set in initComponents with localized strings from Babel.
		cbOwner.setText(Babel.getInstance().getString("PropertiesEditor.showOwner"));
		cbGroup.setText(Babel.getInstance().getString("PropertiesEditor.showGroup"));
		cbCreated.setText(Babel.getInstance().getString("PropertiesEditor.showCreationDate"));
		cbLastModified.setText(Babel.getInstance().getString("PropertiesEditor.showLastModifiedDate"));
		cbLastModifiedBy.setText(Babel.getInstance().getString("PropertiesEditor.showLastModifiedBy"));
		cbTimeDate.setText(Babel.getInstance().getString("PropertiesEditor.showBothTimeAndDate"));
		// Ticked by default, so the time-and-date option shows as on until load sets it.
		cbTimeDate.setSelected(true);
		cbTimeDate.setToolTipText(Babel.getInstance().getString("PropertiesEditor.showBothTimeAndDate.tooltip"));
	}

	@Override
	public void load(final ReportField field) {
		this.field = (PropertiesField) field;

		cbOwner.setSelected(this.field.isShowOwner());
		cbGroup.setSelected(this.field.isShowGroup());
		cbCreated.setSelected(this.field.isShowCreationDate());
		cbLastModified.setSelected(this.field.isShowLastModifiedDate());
		cbLastModifiedBy.setSelected(this.field.isShowLastModifiedBy());
		// load sets every checkbox, cbTimeDate included, so the constructor's default no longer
		// applies after it.
		cbTimeDate.setSelected(this.field.isShowTimeAndDate());
	}

	@Override
	public void save() {
		// Nothing is compared with the old values; every flag is written on each save.
		field.setShowOwner(cbOwner.isSelected());
		field.setShowGroup(cbGroup.isSelected());
		field.setShowCreationDate(cbCreated.isSelected());
		field.setShowLastModifiedDate(cbLastModified.isSelected());
		field.setShowLastModifiedBy(cbLastModifiedBy.isSelected());
		field.setShowTimeAndDate(cbTimeDate.isSelected());
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {

		cbOwner = new JCheckBox();
		cbGroup = new JCheckBox();
		cbCreated = new JCheckBox();
		cbLastModified = new JCheckBox();
		cbLastModifiedBy = new JCheckBox();
		cbTimeDate = new JCheckBox();
		// The separator sits between the five property checkboxes and the time-and-date option,
		// setting them apart.
		sepTimeDate = new JSeparator();

		cbOwner.setText("Owner");

		cbGroup.setText("Group");

		cbCreated.setText("Created");

		cbLastModified.setText("Last modified");

		cbLastModifiedBy.setText("Last modified by");

		cbTimeDate.setText("Show both time and date");

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Horizontally all checkboxes share one left-aligned column and the separator spans the
		// width. The trailing gap (minimum 0, preferred 40 pixels, no maximum) absorbs extra width
		// so the column stays at the left when the panel grows.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addGroup(
						layout
								.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(sepTimeDate)
								.addGroup(
										layout
												.createSequentialGroup()
												.addGroup(
														layout
																.createParallelGroup(GroupLayout.Alignment.LEADING)
																.addComponent(cbOwner).addComponent(cbGroup).addComponent(cbCreated).addComponent(cbLastModified).addComponent(cbLastModifiedBy)
																.addComponent(cbTimeDate)).addGap(0, 40, Short.MAX_VALUE))).addContainerGap()));
		// Vertically the five property boxes use related spacing. Unrelated gaps around a 10-pixel
		// separator set the time-and-date box apart, and the final container gap takes any spare
		// height.
		layout
				.setVerticalGroup(layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								layout.createSequentialGroup().addContainerGap().addComponent(cbOwner).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(cbGroup)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(cbCreated).addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED).addComponent(cbLastModified).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(cbLastModifiedBy).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(sepTimeDate,
												GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE).addPreferredGap(
												LayoutStyle.ComponentPlacement.UNRELATED).addComponent(cbTimeDate).addContainerGap(
												GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
	}

	// Variables declaration
	private JCheckBox cbCreated;
	private JCheckBox cbGroup;
	private JCheckBox cbLastModified;
	private JCheckBox cbLastModifiedBy;
	private JCheckBox cbOwner;
	private JCheckBox cbTimeDate;
	private JSeparator sepTimeDate;
	// End of variables declaration

}
