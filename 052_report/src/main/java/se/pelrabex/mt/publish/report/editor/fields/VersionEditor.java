/*
 * Edits the ordered list of workflow information entries of a RevisionField in a two-column table,
 * with an enabled checkbox and an editable name per entry. load wraps new WorkflowInfoSetting
 * objects built from the field's list in a WorkflowModel. Edits and reorderings stay in that model
 * until save hands its list back through setWorkflowInfo. Two toolbar buttons move the single
 * selected row up or down and move the selection with it. The toolbar actions and save cast the
 * table model to WorkflowModel, which holds only after load has run.
 */
package se.pelrabex.mt.publish.report.editor.fields;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.mt.publish.report.settings.fields.ReportField;
import se.pelrabex.mt.publish.report.settings.fields.RevisionField;
import se.pelrabex.mt.publish.report.settings.fields.RevisionField.WorkflowInfoSetting;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.table.UISelectAllTableHeader;

public class VersionEditor extends CustomFieldEditor {

	private RevisionField versionField;

	public VersionEditor() {
		initComponents();

		// Placeholder model until load installs a WorkflowModel.
		wfTable.setModel(new DefaultTableModel());
		((UIToolBar) tb).addTop(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:o24/arrow_up.png"))) {
			public void actionPerformed(ActionEvent e) {
				// Finishes any open cell edit so that a typed name or a ticked box is committed to
				// its current row before rows are reordered.
				if (wfTable.getCellEditor() != null) {
					wfTable.getCellEditor().stopCellEditing();
				}
				// Acts only when exactly one row is selected; with row 2 selected, moveUp swaps it
				// with row 1 and the selection follows to row 1.
				if (wfTable.getSelectedRowCount() == 1) {
					int row = wfTable.getSelectedRow();
					((WorkflowModel) wfTable.getModel()).moveUp(row);

					// adjust selection
					wfTable.getSelectionModel().setSelectionInterval(row - 1, row - 1);
				}
			}
		});
		((UIToolBar) tb).addTop(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:o24/arrow_down.png"))) {
			public void actionPerformed(ActionEvent e) {
				if (wfTable.getCellEditor() != null) {
					wfTable.getCellEditor().stopCellEditing();
				}
				// Mirror of the up action: with row 1 of four selected, moveDown puts it at index
				// 2 and the selection moves to 2.
				if (wfTable.getSelectedRowCount() == 1) {
					int row = wfTable.getSelectedRow();
					((WorkflowModel) wfTable.getModel()).moveDown(row);

					// adjust selection
					wfTable.getSelectionModel().setSelectionInterval(row + 1, row + 1);
				}
			}
		});
	}

	@Override
	public void load(ReportField field) {
		this.versionField = (RevisionField) field;

		wfTable.setModel(new WorkflowModel(versionField.getWorkflowInfo()));
		// Single selection matches the toolbar actions, which act only when exactly one row is
		// selected.
		wfTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Column dragging is turned off because the model addresses columns by fixed index: 0 is
		// the enabled flag and 1 is the name.
		wfTable.getTableHeader().setReorderingAllowed(false);
		wfTable.getColumnModel().getColumn(0).setMaxWidth(50);
		wfTable.getColumnModel().getColumn(0).setHeaderRenderer(new UISelectAllTableHeader(wfTable.getTableHeader()));
	}

	@Override
	public void save() {
		// Passes the model's working list, with its current order and edits, to the field.
		versionField.setWorkflowInfo(((WorkflowModel) wfTable.getModel()).getUpdatedSettings());
	}

	private static class WorkflowModel extends AbstractTableModel {

		private final List<WorkflowInfoSetting> settings;

		public WorkflowModel(List<WorkflowInfoSetting> settings) {
			// Builds a new WorkflowInfoSetting from each incoming entry, so setValueAt and the
			// move methods change these objects and this list, not the list passed in.
			this.settings = settings.stream().map(wf -> new WorkflowInfoSetting(wf)).collect(Collectors.toList());
		}

		public List<WorkflowInfoSetting> getUpdatedSettings() {
			return settings;
		}

		public int getRowCount() {
			return settings.size();
		}

		public int getColumnCount() {
			return 2;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			WorkflowInfoSetting s = settings.get(rowIndex);
			// Column 0 yields the enabled flag; any other index yields the name.
			switch (columnIndex) {
			case 0:
				return s.isEnabled();
			default:
				return s.getName();
			}
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			WorkflowInfoSetting s = settings.get(rowIndex);
			if (columnIndex == 0) {
				// The cast matches getColumnClass, which declares Boolean for column 0; every
				// other column is stored as the name String.
				s.setEnabled((Boolean) aValue);
			} else {
				s.setName((String) aValue);
			}
			fireTableRowsUpdated(rowIndex, rowIndex);
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return true;
		}

		public Class<?> getColumnClass(int columnIndex) {
			// Boolean for column 0 makes JTable render and edit it as a checkbox; the name column
			// falls back to Object.
			return columnIndex == 0 ? Boolean.class : super.getColumnClass(columnIndex);
		}

		public String getColumnName(int column) {
			switch (column) {
			case 0:
				return " ";
			default:
				return "Information";
			}
		}

		private void moveUp(int index) {
			// Row 0 is left alone; otherwise removing at index and inserting at index - 1 swaps
			// the row with the one above, e.g. [A,B,C] with index 2 becomes [A,C,B].
			if (index > 0) {
				settings.add(index - 1, settings.remove(index));
				fireTableDataChanged();
			}
		}

		private void moveDown(int index) {
			// The last row is left alone; otherwise removing at index and inserting at index + 1
			// swaps the row with the next one, e.g. [A,B,C] with index 0 becomes [B,A,C].
			if (index < settings.size() - 1) {

				this.settings.add(index + 1, settings.remove(index));
				fireTableDataChanged();
			}
		}
	}

	private void initComponents() {
		wfScrollPane = new javax.swing.JScrollPane();
		wfTable = new javax.swing.JTable();
		tb = new UIToolBar(SwingConstants.VERTICAL);
		wfLabel = new javax.swing.JLabel();

		wfTable.setModel(new javax.swing.table.DefaultTableModel(
				new Object[][] { { null, null, null, null }, { null, null, null, null }, { null, null, null, null },
						{ null, null, null, null } },
				new String[] { "Title 1", "Title 2", "Title 3", "Title 4" }));
		wfScrollPane.setViewportView(wfTable);

		tb.setFloatable(false);
		tb.setRollover(true);

		wfLabel.setFont(wfLabel.getFont().deriveFont(wfLabel.getFont().getStyle() | java.awt.Font.BOLD));
		wfLabel.setText("Workflow information:");

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout
						.createSequentialGroup().addContainerGap()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout
								.createSequentialGroup().addComponent(wfLabel).addContainerGap(299, Short.MAX_VALUE))
								.addGroup(layout.createSequentialGroup().addComponent(wfScrollPane)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(tb, javax.swing.GroupLayout.PREFERRED_SIZE, 36,
												javax.swing.GroupLayout.PREFERRED_SIZE)))));
		// The toolbar and the scroll pane share one vertical parallel group, so the toolbar
		// stretches to the table's height.
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout
				.createSequentialGroup().addContainerGap().addComponent(wfLabel)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
						.addComponent(tb, javax.swing.GroupLayout.DEFAULT_SIZE, 185, Short.MAX_VALUE)
						.addComponent(wfScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
	}

	private javax.swing.JLabel wfLabel;
	private javax.swing.JScrollPane wfScrollPane;
	private javax.swing.JToolBar tb;
	private javax.swing.JTable wfTable;
}
