/*
 * Edits which relation (edge) types a relations report field includes and the forward and reverse
 * names used for each, in a four-column table. load packs the field's per-type names into maps
 * keyed by type ID and passes them, with the available and selected types, to EdgeTypeModel, which
 * keeps the names in lists aligned with its rows. save takes the ticked types, turns the model's
 * rows back into maps and matches each map to an available type by ID to set its names. Edits live
 * only in the model until save, and load must run before save.
 */
package se.pelrabex.mt.publish.report.editor.fields;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.settings.fields.RelationsField;
import se.pelrabex.mt.publish.report.settings.fields.ReportField;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.mt.ui.table.UISelectAllTableHeader;

public class RelationsEditor extends CustomFieldEditor {

	/**
	 * Map keys for the type ID and its two names; the editor and the model share them, so load and
	 * save read and write the same entries.
	 */
	private static final String TRANSLATION_KEY_EDGE_TYPE = "edge-type";

	private static final String TRANSLATION_KEY_FORWARD = "forward";

	private static final String TRANSLATION_KEY_REVERSE = "reverse";

	/** Field definition. */
	private RelationsField field;

	private final EdgeTypeModel model = new EdgeTypeModel();

	/**
	 * Constructor.
	 * 
	 * @param iconHelper
	 *            helper for icon access.
	 */
	public RelationsEditor(final IconHelper iconHelper) {
		initComponents();

		table.setModel(model);
		// Column 0 holds the include checkbox, so it is capped at 24 pixels; its header renderer
		// adds a select-all control.
		table.getColumnModel().getColumn(0).setMaxWidth(24);
		table.getColumnModel().getColumn(0).setHeaderRenderer(new UISelectAllTableHeader(table.getTableHeader()));

		table.getColumnModel().getColumn(1).setCellRenderer(new UITableCellRenderer() {
			@Override
			public void updateRendererComponent(final JLabel component, final Object value) {
				if (value instanceof EdgeType) {
					component.setText(((EdgeType) value).getName());
					// The edge type itself is passed to the icon helper, at size 16.
					component.setIcon(iconHelper.getIcon((EdgeType) value, 16));
				}
			}
		});

		// Selected rows keep the normal background, so only the checkbox shows a row's state.
		table.setSelectionBackground(table.getBackground());
	}

	@Override
	public void load(final ReportField _field) {
		this.field = (RelationsField) _field;

		// One map per available type, in the field's order, holding the field's current forward
		// and reverse name for that type.
		final List<Map<String, String>> translations = new ArrayList<Map<String, String>>();
		for (final EdgeType type : field.getAvaliableTypes()) {
			final Map<String, String> entry = new HashMap<String, String>();
			entry.put(TRANSLATION_KEY_EDGE_TYPE, type.getID());
			entry.put(TRANSLATION_KEY_FORWARD, field.getForwardTranslation(type));
			entry.put(TRANSLATION_KEY_REVERSE, field.getReverseTranslation(type));

			translations.add(entry);
		}

		model.setData(field.getAvaliableTypes(), field.getSelectedTypes(), translations);
	}

	@Override
	public void save() {
		// A copy of the ticked set; its order follows the set, not the rows.
		field.setSelectedTypes(model.getSelected());

		// Each row yields one map, so the names of every type are written, changed or not.
		for (final Map<String, String> entry : model.getTranslations()) {
			final String typeID = entry.get(TRANSLATION_KEY_EDGE_TYPE);

			for (final EdgeType type : field.getAvaliableTypes()) {
				// Types are matched by ID string rather than by object. A map whose ID no
				// available type has is skipped, and two types sharing an ID would both get that
				// row's names.
				if (type.getID().equals(typeID)) {
					field.setForwardTranslation(type, entry.get(TRANSLATION_KEY_FORWARD));
					field.setReverseTranslation(type, entry.get(TRANSLATION_KEY_REVERSE));
				}
			}
		}
	}

	/**
	 * Four-column model: include flag, edge type, forward name and reverse name. types,
	 * translationForward and translationReverse are index-aligned, with one entry per row; the
	 * ticked types are kept in a separate set.
	 */
	private static class EdgeTypeModel extends AbstractTableModel {

		private final List<EdgeType> types = new ArrayList<EdgeType>();

		private final Set<EdgeType> selected = new HashSet<EdgeType>();

		/**
		 * Forward name for each row, at the same index as in types.
		 */
		private final List<String> translationForward = new ArrayList<String>();

		private final List<String> translationReverse = new ArrayList<String>();

		public EdgeTypeModel() {
		}

		public void setData(final List<EdgeType> all, final Collection<EdgeType> selected, final List<Map<String, String>> translations) {
			types.clear();
			types.addAll(all);

			this.selected.clear();
			this.selected.addAll(selected);

			// Both lists are rebuilt to the length of types, so index i always matches row i.
			translationForward.clear();
			translationReverse.clear();

			for (int i = 0; i < types.size(); i++) {
				// Defaults come from the type's own forward and reverse names and stay for any row
				// that no translation entry matches.
				translationForward.add(types.get(i).getForwardName());
				translationReverse.add(types.get(i).getReverseName());
			}

			// Each entry overrides the names of the rows whose type ID equals its ID. For example,
			// with rows A and B and one entry for B with forward name "x", the forward list
			// becomes [A's forward name, "x"]. load passes an entry for every available type, so
			// from there each row ends with the field's value.
			for (final Map<String, String> entry : translations) {
				final String typeID = entry.get(TRANSLATION_KEY_EDGE_TYPE);

				final String forward = entry.get(TRANSLATION_KEY_FORWARD);
				final String reverse = entry.get(TRANSLATION_KEY_REVERSE);

				for (int i = 0; i < types.size(); i++) {
					if (types.get(i).getID().equals(typeID)) {
						translationForward.set(i, forward);
						translationReverse.set(i, reverse);
					}
				}
			}

			// Tells the table that every row and value may have changed.
			fireTableDataChanged();
		}

		public List<EdgeType> getSelected() {
			return new ArrayList<EdgeType>(selected);
		}

		public List<Map<String, String>> getTranslations() {
			// Built from the current lists, so names typed into the table are included.
			final List<Map<String, String>> result = new ArrayList<Map<String, String>>();

			for (int i = 0; i < types.size(); i++) {
				final Map<String, String> entry = new HashMap<String, String>();
				entry.put(TRANSLATION_KEY_EDGE_TYPE, types.get(i).getID());
				entry.put(TRANSLATION_KEY_FORWARD, translationForward.get(i));
				entry.put(TRANSLATION_KEY_REVERSE, translationReverse.get(i));
				result.add(entry);
			}

			return result;
		}

		@Override
		public int getRowCount() {
			return types.size();
		}

		@Override
		public int getColumnCount() {
			return 4;
		}

		@Override
		public String getColumnName(final int columnIndex) {
			switch (columnIndex) {
			case 1:
				return Babel.getInstance().getString("RelationsEditor.relation");
			case 2:
				return Babel.getInstance().getString("RelationsEditor.forwardName");
			case 3:
				return Babel.getInstance().getString("RelationsEditor.reverseName");
			default:
				// Column 0 has a blank header; the editor installs a select-all header renderer
				// there.
				return " ";
			}
		}

		@Override
		public Class<?> getColumnClass(final int columnIndex) {
			switch (columnIndex) {
			case 0:
				return Boolean.class;
			case 1:
				return EdgeType.class;
			case 2:
				return String.class;
			case 3:
				return String.class;
			default:
				return Object.class;
			}
		}

		@Override
		public boolean isCellEditable(final int rowIndex, final int columnIndex) {
			// Columns 0, 2 and 3 are editable (the checkbox and the two names); column 1 only
			// shows the type.
			return columnIndex != 1;
		}

		@Override
		public Object getValueAt(final int rowIndex, final int columnIndex) {
			final EdgeType type = types.get(rowIndex);

			switch (columnIndex) {
			case 0:
				return selected.contains(type);
			case 1:
				return type;
			case 2:
				return translationForward.get(rowIndex);
			case 3:
				return translationReverse.get(rowIndex);
			default:
				return null;
			}
		}

		@Override
		public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
			// Branches by column because three columns are editable: column 0 takes a Boolean, and
			// columns 2 and 3 take the typed String.
			if (columnIndex == 0) {
				final EdgeType type = types.get(rowIndex);

				final boolean value = (Boolean) aValue;

				if (value) {
					this.selected.add(type);
				} else {
					this.selected.remove(type);
				}
			} else if (columnIndex == 2) {
				translationForward.set(rowIndex, (String) aValue);
			} else if (columnIndex == 3) {
				translationReverse.set(rowIndex, (String) aValue);
			}

			// Repaints only the edited row, whichever column changed.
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

		// The editor panel is at least 330 by 269 pixels.
		setMinimumSize(new Dimension(330, 269));

		// The constructor replaces this model with EdgeTypeModel once initComponents returns.
		table.setModel(new DefaultTableModel(new Object[][] { { null, null, null, null }, { null, null, null, null },
				{ null, null, null, null }, { null, null, null, null } }, new String[] { "Title 1", "Title 2", "Title 3", "Title 4" }));
		tableScrollPane.setViewportView(table);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(tableScrollPane, GroupLayout.DEFAULT_SIZE, 611, Short.MAX_VALUE));
		// The table fills the panel with a fixed 42-pixel gap below it.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addComponent(tableScrollPane, GroupLayout.DEFAULT_SIZE, 455, Short.MAX_VALUE).addGap(42, 42, 42)));
	}

	// Variables declaration
	private ButtonGroup buttonGroup1;
	private JScrollPane tableScrollPane;
	private JTable table;
	// End of variables declaration

}
