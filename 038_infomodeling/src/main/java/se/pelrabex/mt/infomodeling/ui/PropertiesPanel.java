/*
 * A panel that shows a PropertiesModel in a table beside a vertical toolbar with add, remove,
 * copy, move-up and move-down actions; Insert and Delete are bound to adding and removing rows. A
 * custom cell editor opens the next column of the same row after each commit while focus stays in
 * the table, so a new row can be filled in left to right. A mouse press outside the edited row
 * stops that chain. Moves hand a reordered copy of the list to the model's sortProperties, then
 * select the moved row. That selection change also updates which toolbar actions are enabled.
 */
package se.pelrabex.mt.infomodeling.ui;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import se.pelrabex.mt.infomodeling.storage.EntityProperty;
import se.pelrabex.mt.infomodeling.ui.PropertiesModel.ColumnType;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UICellEditor;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class PropertiesPanel extends JPanel {

	private PropertiesModel model;
	private Action addAction;
	private Action removeAction;
	private Action downAction;
	private Action upAction;

	/**
	 * initComponents must come before createActions, which needs the toolbar. It must also come
	 * before setModel, which replaces the placeholder model built there.
	 */
	public PropertiesPanel(final PropertiesModel model) {
		this.model = model;
		initComponents();
		createActions();
		table.setModel(model);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Only the final selection event is acted on. Up needs a single selected row that
				// is not the first, and down a single row that is not the last. For example, with
				// 5 rows, selecting row 4 enables only up.
				if (!e.getValueIsAdjusting()) {
					int[] rows = table.getSelectedRows();
					removeAction.setEnabled(rows.length > 0);
					upAction.setEnabled(rows.length == 1 && rows[0] > 0);
					downAction.setEnabled(rows.length == 1 && rows[0] < model.getRowCount() - 1);
				}
			}
		});
		// Runs after setModel, so the column model has the model's columns. The selection column
		// is fixed at 25 pixels and the primary-key column at 87.
		for (int i = 0;i < table.getColumnCount();i++) {
			ColumnType type = model.getColumnType(i);
			TableColumn col = table.getColumnModel().getColumn(i);
			if (type == ColumnType.SELECTION) {
				col.setMinWidth(25);
				col.setMaxWidth(25);
			} else if (type == ColumnType.PRIMARY_KEY) {
				col.setMinWidth(87);
				col.setMaxWidth(87);
			}
		}

		// Covers every column whose class resolves to Object. The Boolean primary-key column keeps
		// JTable's own Boolean editor.
		table.setDefaultEditor(Object.class, new Editor(table));
		table.getTableHeader().setReorderingAllowed(false);
		// Bound on the panel for any focused descendant, so Insert and Delete work while the table
		// has focus.
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), "add-row");
		getActionMap().put("add-row", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addRow();
			}
		});
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete-rows");
		getActionMap().put("delete-rows", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Does nothing when no row is selected.
				if (table.getSelectedRowCount() > 0) {
					model.removeProperties(table.getSelectedRows());
				}
			}
		});
		// Swing's JTable client property that ends an edit when focus leaves the table.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		spTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int row = table.rowAtPoint(e.getPoint());
				// A row of -1, meaning no row, also differs from the editing row.
				if (table.isEditing() && row != table.getEditingRow()) {
					// The commit opens the next cell of the row; a press outside the row ends editing.
					if (table.getCellEditor().stopCellEditing() && table.isEditing()) {
						// Cancels the follow-on edit that Editor opened, and the committed value
						// stays in place.
						table.getCellEditor().cancelCellEditing();
					}
				}
			}
		});
	}
	
	/**
	 * Commits a pending cell edit into the model and persists nothing itself. Because Editor may
	 * open the next column, the table can be editing again after this returns.
	 */
	public void saveChanges() {
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
	}
	
	private void createActions() {
		// tbRight is created as a UIToolBar in initComponents, which makes this cast hold.
		UIToolBar toolBar = (UIToolBar) this.tbRight;
		addAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/plus.png"))) {

			@Override
			public void actionPerformed(ActionEvent e) {
				addRow();
			}
		};
		toolBar.addTop(addAction);
		removeAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/trash.png"))) {

			@Override
			public void actionPerformed(ActionEvent e) {
				removeRows();
			}
		};
		// Stays disabled until the selection listener sees a selected row.
		removeAction.setEnabled(false);
		toolBar.addTop(removeAction);
		toolBar.addTop(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/copy.png"))) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Copies the table contents, as text built by InfoEntityEditor.exportAsText, to
				// the system clipboard. This action is never disabled.
				String data = InfoEntityEditor.exportAsText(table);
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(data), null);
			}
		});
		upAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/arrow_up.png"))) {

			@Override
			public void actionPerformed(ActionEvent e) {
				moveSelected(-1);
			}
		};
		upAction.setEnabled(false);
		toolBar.addLeft(upAction);
		downAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/arrow_down.png"))) {

			@Override
			public void actionPerformed(ActionEvent e) {
				moveSelected(1);
			}
		};
		downAction.setEnabled(false);
		toolBar.addLeft(downAction);
	}
	
	/**
	 * Commits any edit first so the moved row carries its latest value, then reorders a copy of
	 * the list. Only the first selected row moves. For example, index 2 with steps -1 lands at
	 * index 1, while index 0 with -1 fails toOk and nothing changes.
	 */
	private void moveSelected(int steps) {
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		List<EntityProperty> newOrder = new ArrayList<EntityProperty>(model.getProperties());
		int index = table.getSelectedRow();
		boolean fromOk = index >= 0 && index < newOrder.size();
		boolean toOk = index + steps >= 0 && index + steps < newOrder.size();
		if (fromOk && toOk) {
			EntityProperty p = newOrder.remove(index);
			newOrder.add(index + steps, p);
			model.sortProperties(newOrder);
			// Selecting the moved row lets repeated clicks keep moving the same property and
			// re-checks the up and down enabling.
			table.getSelectionModel().setSelectionInterval(index + steps, index + steps);
		}
	}
	
	/**
	 * Starts editing and moves keyboard focus into the editor, so typing goes straight into the
	 * cell.
	 */
	private void editCell(int row, int col) {
		table.editCellAt(row, col);
		table.getEditorComponent().requestFocusInWindow();
	}
	
	/**
	 * The new row is last, so its title cell opens for editing right away.
	 */
	private void addRow() {
		model.addProperty();
		int titleIndex = model.getColumnIndex(ColumnType.TITLE);
		if (titleIndex >= 0) {
			editCell(model.getRowCount() - 1, titleIndex);
		}
	}
	
	/**
	 * An open edit is committed before rows are removed, so its value lands in the row it was
	 * typed in.
	 */
	private void removeRows() {
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		model.removeProperties(table.getSelectedRows());
	}
	
	/**
	 * Cell editor that remembers the cell it is editing, so stopCellEditing can open the next
	 * column in the same row.
	 */
	private class Editor extends UICellEditor  {

		private int row = -1;
		private int column = -1;

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			this.row = row;
			this.column = column;
			return super.getTableCellEditorComponent(table, value, isSelected, row, column);
		}

		@Override
		public void cancelCellEditing() {
			super.cancelCellEditing();
			// Reset so no stale cell is reported after a cancel.
			row = -1;
			column = -1;
		}

		@Override
		public boolean stopCellEditing() {
			// Read before the commit, because committing removes the editor component, which may
			// hold the focus.
			Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
			boolean ret = super.stopCellEditing();
			// Continue editing in the next column of the same row while focus stays in the table
			if (column < (model.getColumnCount() - 1) && owner != null && SwingUtilities.isDescendingFrom(owner, table)) {
				// For example, with four columns a commit in column 2 opens column 3, while a
				// commit in column 3 ends the chain.
				editCell(row, column + 1);
			}
			return ret;
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}

		public Editor(JTable table) {
			super(table, new JTextField());
			// A single click starts editing.
			setClickCountToStart(1);
		}
	}

	private void initComponents() {
		spTable = new JScrollPane();
		table = new JTable();
		tbRight = new UIToolBar(JToolBar.VERTICAL);

		// Placeholder model for the layout; the constructor replaces it with the PropertiesModel.
		table.setModel(new DefaultTableModel(
			new Object[][] {
				{null, null, null, null},
				{null, null, null, null},
				{null, null, null, null},
				{null, null, null, null}
			},
			new String [] {
				"Title 1", "Title 2", "Title 3", "Title 4"
			}
		));
		spTable.setViewportView(table);

		tbRight.setFloatable(false);
		tbRight.setOrientation(JToolBar.VERTICAL);
		tbRight.setRollover(true);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(spTable, GroupLayout.DEFAULT_SIZE, 506, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(tbRight, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE)))
			)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(tbRight, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(spTable, GroupLayout.DEFAULT_SIZE, 262, Short.MAX_VALUE))
			)
		);
	}

	private JScrollPane spTable;
	private JTable table;
	private JToolBar tbRight;

}
