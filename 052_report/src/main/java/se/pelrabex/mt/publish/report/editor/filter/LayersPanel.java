/*
 * Shows each layer type of a FilterPart as a table row with the layer, its model type and an
 * include checkbox, and writes checkbox changes straight into the FilterPart. The constructor
 * flattens the filter's layer lists, drops entries whose ID is -1, and sorts by model type ID,
 * then title, ignoring case. It then installs LayersModel and one renderer shared by the first two
 * columns. The include values present at construction are kept so that isChanged can compare the
 * current column against them. Each edit also notifies the given ChangeListener.
 */
package se.pelrabex.mt.publish.report.editor.filter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import se.pelrabex.extensions.store.MTLayerTypeHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.settings.filter.FilterPart;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class LayersPanel extends JPanel {

	/**
	 * Include flags at construction time, indexed like the table rows.
	 */
	private final ArrayList<Boolean> originalLayers = new ArrayList<>();

	public LayersPanel(FilterPart filter, IconHelper iconHelper, ChangeListener changeListener) {
		initComponents();
		spLayers.setBorder(BorderFactory.createEmptyBorder());

		List<MTLayerTypeHeader> allLayers = new ArrayList<MTLayerTypeHeader>();
		for (List<MTLayerTypeHeader> layerList : filter.getLayers().values()) {
			for (MTLayerTypeHeader l : layerList) {
				// Entries with ID -1 are left out of the table.
				if (l.getID() != -1L) {
					allLayers.add(l);
				}
			}
		}
		// Orders by model type ID ignoring case, then by title ignoring case; two layers of the
		// same model type titled "b" and "A" sort as "A", "b". A null title on either side counts
		// as equal.
		Collections.sort(allLayers, new Comparator<MTLayerTypeHeader>() {

			public int compare(MTLayerTypeHeader o1, MTLayerTypeHeader o2) {
				if (o1.getID() == -1L) {
					return -1;
				} else if (o2.getID() == -1L) {
					return 1;
				}
				int result = o1.getModelType().getID().compareToIgnoreCase(o2.getModelType().getID());
				if (result == 0) {
					String t1 = o1.getTitle();
					String t2 = o2.getTitle();
					if (t1 != null && t2 != null) {
						return t1.compareToIgnoreCase(t2);
					} else {
						return 0;
					}
				} else {
					return result;
				}
			}
		});

		tblLayers.setModel(new LayersModel(filter, allLayers, changeListener));
		LayersRenderer renderer = new LayersRenderer(iconHelper);
		// The same renderer serves columns 0 and 1 and picks text and icon by value type; column 2
		// keeps JTable's default checkbox renderer because its class is Boolean.
		tblLayers.getColumnModel().getColumn(0).setCellRenderer(renderer);
		tblLayers.getColumnModel().getColumn(1).setCellRenderer(renderer);
		// Column order stays fixed because the model and setOriginalValues address the include
		// flag as column 2.
		tblLayers.getTableHeader().setReorderingAllowed(false);

		// Must follow setModel, so that it reads the filter's include flags through LayersModel.
		setOriginalValues(tblLayers);
	}

	/**
	 * Stores the current values of the table, so we can check later if anything
	 * has changed.
	 */
	private void setOriginalValues(JTable tblLayers) {
		for (int i = 0; i < tblLayers.getRowCount(); i++) {
			Object isSelected = tblLayers.getValueAt(i, 2);
			if (isSelected instanceof Boolean) {
				originalLayers.add((Boolean) isSelected);
			}
		}
	}

	public boolean isChanged() {
		for (int i = 0; i < tblLayers.getRowCount(); i++) {
			// Compares each row's current include value against the stored one; the first
			// difference ends the scan with true.
			if (originalLayers.get(i) != tblLayers.getValueAt(i, 2)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads rows from the sorted layer list and fetches include flags from the filter on every
	 * call, so it keeps no copy of the flags.
	 */
	private static class LayersModel extends AbstractTableModel {

		private final FilterPart filter;
		private final List<MTLayerTypeHeader> layerTypes;
		private final ChangeListener changeListener;

		public LayersModel(FilterPart filter, List<MTLayerTypeHeader> layerTypes, ChangeListener changeListener) {
			this.changeListener = changeListener;
			this.filter = filter;
			this.layerTypes = layerTypes;
		}

		public int getColumnCount() {
			return 3;
		}

		public int getRowCount() {
			return layerTypes.size();
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			if (columnIndex == 0) {
				// Column 0 returns the layer header itself and column 1 its ModelType, leaving
				// text and icon to LayersRenderer.
				return layerTypes.get(rowIndex);
			} else if (columnIndex == 1) {
				return layerTypes.get(rowIndex).getModelType();
			} else {
				return filter.isIncludedLayer(layerTypes.get(rowIndex));
			}
		}

		public Class<?> getColumnClass(int columnIndex) {
			return columnIndex > 1 ? Boolean.class : Object.class;
		}

		public String getColumnName(int column) {
			if (column == 0) {
				return Babel.getInstance().getString("LayersPanel.layer");
			} else if (column == 1) {
				return Babel.getInstance().getString("LayersPanel.modelType");
			} else {
				return Babel.getInstance().getString("LayersPanel.includeLayer");
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Only the include checkbox can be edited.
			return columnIndex == 2;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			MTLayerTypeHeader layer = layerTypes.get(rowIndex);
			Boolean value = (Boolean) aValue;
			if (columnIndex == 2) {
				// The change lands on the shared FilterPart at once, then the table is refreshed
				// and the listener notified so the owning editor learns of the edit.
				filter.setIncludedLayer(layer, value);
				fireTableDataChanged();
				changeListener.stateChanged(new ChangeEvent(this));
			}
		}
	}

	private static class LayersRenderer extends DefaultTableCellRenderer {

		private final IconHelper iconHelper;

		public LayersRenderer(IconHelper iconHelper) {
			this.iconHelper = iconHelper;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			// The super call sets selection colours and a default text from the value; the
			// branches below then replace text and icon for the two known value types.
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value instanceof ModelType) {
				ModelType modelType = (ModelType) value;
				setText(modelType.getName());
				// Model type icons come from IconHelper at size 16, while layer icons are built
				// from the header's own icon URL.
				setIcon(iconHelper.getIcon(modelType, 16));
			} else if (value instanceof MTLayerTypeHeader) {
				MTLayerTypeHeader layer = (MTLayerTypeHeader) value;
				setText(layer.getTitle());
				setIcon(new HiDpiIcon(layer.getIconURL()));
			}
			return this;
		}
	}

	private void initComponents() {
		spLayers = new javax.swing.JScrollPane();
		tblLayers = new javax.swing.JTable();

		spLayers.setBorder(null);

		tblLayers.setModel(new javax.swing.table.DefaultTableModel(
				new Object[][] { { null, null, null, null }, { null, null, null, null }, { null, null, null, null },
						{ null, null, null, null } },
				new String[] { "Title 1", "Title 2", "Title 3", "Title 4" }));
		spLayers.setViewportView(tblLayers);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(
				spLayers, javax.swing.GroupLayout.DEFAULT_SIZE, 520, Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(
				spLayers, javax.swing.GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE));
	}

	private javax.swing.JScrollPane spLayers;
	private javax.swing.JTable tblLayers;
}
