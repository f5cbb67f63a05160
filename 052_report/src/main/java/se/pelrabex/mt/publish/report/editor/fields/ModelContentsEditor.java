/*
 * Lets the user pick which symbol types a model-contents report field includes, plus three display
 * options, through a checkbox table and three checkboxes. The constructor builds the form and
 * installs a SymbolTypeModel with its renderers. load copies the field's available types, selected
 * types and flags into the widgets, and save writes them back to the same field object. The
 * selection lives only in the table model between load and save. load must run before save, since
 * save writes through the field that load sets.
 */
package se.pelrabex.mt.publish.report.editor.fields;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.settings.fields.ModelContentsField;
import se.pelrabex.mt.publish.report.settings.fields.ReportField;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.mt.ui.table.UISelectAllTableHeader;

public class ModelContentsEditor extends CustomFieldEditor {

	/** Field definition. */
	private ModelContentsField field;

	/**
	 * Holds the row list and the ticked set for the table; it is created once and refilled by each
	 * load.
	 */
	private final SymbolTypeModel model = new SymbolTypeModel();

	/**
	 * Constructor.
	 * 
	 * @param iconHelper
	 *            helper for icon access.
	 */
	public ModelContentsEditor(final IconHelper iconHelper) {
		initComponents();

		table.setModel(model);
		// Column 0 holds the include checkbox, so it is capped at 24 pixels and column 1 takes the
		// rest; its header renderer adds a select-all control.
		table.getColumnModel().getColumn(0).setMaxWidth(24);
		table.getColumnModel().getColumn(0).setHeaderRenderer(new UISelectAllTableHeader(table.getTableHeader()));

		checkBoxIncludeBreakdown.setText(Babel.getInstance().getString("ModelContentsEditor.includeBreakdowns"));
		checkBoxIcons.setText(Babel.getInstance().getString("ModelContentsEditor.showIcons"));
		checkBoxHideNoContent.setText(Babel.getInstance().getString("ModelContentsEditor.showEmpty"));

		table.getColumnModel().getColumn(1).setCellRenderer(new UITableCellRenderer() {
			@Override
			public void updateRendererComponent(JLabel component, final Object value) {
				if (value instanceof SymbolType) {
					final SymbolType type = (SymbolType) value;
					component.setText(type.getName());
					// The icon comes from the first of the type's variants at size 16, so each
					// listed type is expected to have at least one variant.
					component.setIcon(iconHelper.getIcon(type.getVariants().get(0), 16));
				}
			}
		});

		// Selected rows keep the normal background, so a clicked row looks like the others and
		// only its checkbox shows its state.
		table.setSelectionBackground(table.getBackground());
	}

	@Override
	public void load(final ReportField _field) {
		this.field = (ModelContentsField) _field;

		model.setData(field.getAvaliableTypes(), field.getSelectedTypes());
		checkBoxIncludeBreakdown.setSelected(field.isBreakdownProcessIncluded());
		checkBoxIcons.setSelected(field.isShowIcons());
		// The checkbox is worded as hiding, so it is the inverse of the field's show-empty flag:
		// when isShowEmpty() returns true the box is left unticked.
		checkBoxHideNoContent.setSelected(!field.isShowEmpty());
	}

	@Override
	public void save() {
		field.setSelectedTypes(model.getSelected());
		field.setBreakdownProcessIncluded(checkBoxIncludeBreakdown.isSelected());
		field.setShowIcons(checkBoxIcons.isSelected());
		// Inverted back on save, so a ticked box stores showEmpty as false.
		field.setShowEmpty(!checkBoxHideNoContent.isSelected());
	}

	/**
	 * Two-column table model holding the include flag and the type itself. Rows follow the order
	 * of the available list, while the ticks live in a separate set looked up by type.
	 */
	private static class SymbolTypeModel extends AbstractTableModel {

		private final List<SymbolType> list = new ArrayList<SymbolType>();

		/**
		 * Ticked types, matched through SymbolType equality; a selected type that is not in the
		 * available list stays here and is still returned by getSelected.
		 */
		private final Set<SymbolType> selected = new HashSet<SymbolType>();

		public SymbolTypeModel() {
		}

		public void setData(final List<SymbolType> all, final Collection<SymbolType> selected) {
			list.clear();
			list.addAll(all);

			this.selected.clear();
			// Duplicates in the incoming selection collapse to one entry here.
			this.selected.addAll(selected);

			fireTableDataChanged();
		}

		public List<SymbolType> getSelected() {
			// Returns a copy, so the caller cannot change the table's state; its order comes from
			// the HashSet, not from the row order.
			return new ArrayList<SymbolType>(selected);
		}

		@Override
		public int getRowCount() {
			return list.size();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(final int columnIndex) {
			// Every header is a single space; the editor gives column 0 its own header renderer.
			return " ";
		}

		@Override
		public Class<?> getColumnClass(final int columnIndex) {
			switch (columnIndex) {
			case 0:
				// Reporting Boolean makes JTable draw and edit column 0 as a checkbox.
				return Boolean.class;
			case 1:
				return SymbolType.class;
			default:
				return Object.class;
			}
		}

		@Override
		public boolean isCellEditable(final int rowIndex, final int columnIndex) {
			// Only the checkbox column is editable; column 1 is for display.
			return columnIndex == 0;
		}

		@Override
		public Object getValueAt(final int rowIndex, final int columnIndex) {
			final SymbolType type = list.get(rowIndex);

			switch (columnIndex) {
			case 0:
				return selected.contains(type);
			case 1:
				return type;
			default:
				return null;
			}
		}

		@Override
		public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
			final SymbolType type = list.get(rowIndex);

			// The value is unboxed as a Boolean, the class that column 0 reports.
			final boolean value = (Boolean) aValue;

			if (value) {
				this.selected.add(type);
			} else {
				this.selected.remove(type);
			}

			// Repaints only the changed row.
			fireTableRowsUpdated(rowIndex, rowIndex);
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {

		buttonGroup1 = new ButtonGroup();
		tableScrollPane = new JScrollPane();
		table = new JTable();
		checkBoxIncludeBreakdown = new JCheckBox();
		checkBoxIcons = new JCheckBox();
		checkBoxHideNoContent = new JCheckBox();

		// The editor panel is at least 330 by 269 pixels.
		setMinimumSize(new Dimension(330, 269));

		// The constructor replaces this model with SymbolTypeModel as soon as initComponents
		// returns.
		table.setModel(new DefaultTableModel(new Object[][] { { null, null, null, null },
				{ null, null, null, null }, { null, null, null, null }, { null, null, null, null } }, new String[] { "Title 1", "Title 2", "Title 3", "Title 4" }));
		tableScrollPane.setViewportView(table);

		// The constructor overwrites these three texts with localized strings from Babel.
		checkBoxIncludeBreakdown.setText("Include break down process");

		checkBoxIcons.setText("Show icons in headings");

		checkBoxHideNoContent.setText("Hide symbols with no content");

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Horizontally the table fills the width and the checkboxes sit left-aligned in one
		// column.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(tableScrollPane, GroupLayout.DEFAULT_SIZE, 330, Short.MAX_VALUE)
				.addGroup(
						layout.createSequentialGroup().addGroup(
								layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(checkBoxIncludeBreakdown).addComponent(checkBoxIcons).addComponent(
										checkBoxHideNoContent)).addGap(0, 0, Short.MAX_VALUE)));
		// Vertically the three checkboxes stack above the table, which is held at 194 pixels high.
		layout
				.setVerticalGroup(layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								GroupLayout.Alignment.TRAILING,
								layout.createSequentialGroup().addComponent(checkBoxIncludeBreakdown).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(checkBoxIcons)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(checkBoxHideNoContent).addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED).addComponent(tableScrollPane, GroupLayout.PREFERRED_SIZE, 194,
												GroupLayout.PREFERRED_SIZE)));
	}

	// Variables declaration
	private ButtonGroup buttonGroup1;
	private JCheckBox checkBoxHideNoContent;
	private JCheckBox checkBoxIcons;
	private JCheckBox checkBoxIncludeBreakdown;
	private JScrollPane tableScrollPane;
	private JTable table;
	// End of variables declaration

}
