/*
 * Shows a TableExample as an editable Swing table beside a vertical toolbar for adding rows,
 * deleting the selected rows and copying the table text to the clipboard. TableExampleModel adapts
 * the TableExample to JTable and puts a narrow blank column at view index 0, so each data index is
 * the model column minus one. The constructor must run initComponents before createActions,
 * because the actions are added to the toolbar that initComponents builds. Cell edits go through
 * PropertyEditor, which moves editing one cell to the right after a commit. refresh reloads the
 * data and gives foreign-key columns a combo-box editor filled with values from the referenced
 * table.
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

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.mt.infomodeling.storage.EntityProperty;
import se.pelrabex.mt.infomodeling.storage.InfoModel;
import se.pelrabex.mt.infomodeling.storage.TableExample;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UICellEditor;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * Panel for table example editing.
 */
@SuppressWarnings("serial")
public class TableExamplePanel extends JPanel {

  /**
   * Adapter over the TableExample; refresh reaches its tableExample field directly.
   */
  private TableExampleModel model;
  private Action addAction;
  /**
   * Disabled until the selection listener sees at least one selected row.
   */
  private Action removeAction;
  /**
   * Default editor for every Object cell; saveChanges switches its auto-advance off around a
   * commit.
   */
  private final PropertyEditor cellEditor;

  /**
   * Creates new form TableExamplePanel
   * @param tableExample The table example.
   */
  public TableExamplePanel(TableExample tableExample) {
    // initComponents creates tblExample and tbRight, which createActions and the rest of the
    // constructor use, so it must run first.
    initComponents();
    createActions();
    
    // Replaces the placeholder model from initComponents; setting a model rebuilds the columns, so
    // the widths below must be set after it.
    tblExample.setModel(model = new TableExampleModel(tableExample));
    
    tblExample.getColumnModel().getColumn(0).setMaxWidth(25);
    
    // Data columns start at index 1 and keep at least 150 pixels; with auto-resize off, the scroll
    // pane scrolls sideways instead of squeezing them.
    for (int i = 1; i < tblExample.getColumnCount(); i++) {
      tblExample.getColumnModel().getColumn(i).setMinWidth(150);
    }
    
    tblExample.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      
      @Override
      public void valueChanged(ListSelectionEvent e) {
        
        int [] rows = tblExample.getSelectedRows();
        removeAction.setEnabled(rows.length > 0); 
      }
    });
    tblExample.getTableHeader().setReorderingAllowed(false);
    // Registered for Object, so every column without its own editor uses it, including a
    // foreign-key column whose key lookup in refresh returns null.
    tblExample.setDefaultEditor(Object.class, cellEditor = new PropertyEditor(tblExample));
    
    
 // Create insert key bindings and action
    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).
    put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), "add-row");
    getActionMap().put("add-row", new AbstractAction() {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        
        addRow();
      }
    });

    // Create delete key bindings and action
    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).
    put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete-rows");
    getActionMap().put("delete-rows", new AbstractAction() {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        
        // The guard stops Delete from reaching removeRows, and so the model, when no row is
        // selected.
        if (tblExample.getSelectedRowCount() > 0) {
            
          removeRows();
        }
      }
    });
    
    // Makes the table end the active edit when focus leaves it, so typed text is not left sitting
    // in an open editor.
    tblExample.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

    // Stop editing when a press lands on a row other than the one being edited.
    spExample.addMouseListener(new MouseAdapter() {

      @Override
      public void mousePressed(MouseEvent e) {
        // rowAtPoint gives -1 for a point on no row, and -1 never equals an editing row, so such a
        // press also commits the edit.
        int row = tblExample.rowAtPoint(e.getPoint());

        if (tblExample.isEditing()) {
          if (row != tblExample.getEditingRow()) {
            saveChanges();
          }
        }
      }
    });
  }

  private void createActions() {
    
    // tbRight is created as a UIToolBar in initComponents, so this cast holds.
    UIToolBar toolBar = (UIToolBar)tbRight;
    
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
    
    // Starts disabled because the new table has no selection yet.
    removeAction.setEnabled(false);
    
    toolBar.addTop(removeAction);

    toolBar.addTop(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/copy.png"))) {

      @Override
      public void actionPerformed(ActionEvent arg0) {

        // Exports the table as it is shown, then puts that text on the system clipboard with no
        // ownership listener.
        String data = InfoEntityEditor.exportAsText(tblExample);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(data), null);
      }
    });
    
  }

  
  private JTable createTable() {
    
    JTable table = new JTable() {
      
      
      @Override
      public boolean getScrollableTracksViewportWidth() {
        // True only while the table's preferred width is smaller than its viewport, so a narrow
        // table stretches to fill the view and a wide one keeps its size and scrolls horizontally.
        return getPreferredSize().width < getParent().getWidth();
      }      
    };
    
    // Columns keep their own widths; filling the viewport is left to
    // getScrollableTracksViewportWidth above.
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    return table;
  }
  
  /**
   * Stops editing the currently edited cell.
   */
  public void saveChanges() {
    
    if (tblExample.isEditing()) {
      // With autoEdit off, PropertyEditor does not open the next cell after this commit; the flag
      // is restored straight after. The active editor may be a foreign-key combo editor, which
      // does not use the flag.
      cellEditor.setAutoEdit(false);
      tblExample.getCellEditor().stopCellEditing();
      cellEditor.setAutoEdit(true);
    }
  }
/**
 * Property table cell editor.
 *
 */
  private class PropertyEditor extends UICellEditor {

    
    /**
     * Cell of the current or last edit, or -1 after a cancel; stopCellEditing uses it to choose
     * the next cell.
     */
    private int row = -1;
    private int column = -1;
    /**
     * When false, a commit does not move editing to the neighbouring cell.
     */
    private boolean autoEdit = true;

    public PropertyEditor(JTable table) {

      super(table, new JTextField());
      
      // A single click starts editing.
      setClickCountToStart(1);
    }

    public void setAutoEdit(boolean autoEdit) {
      this.autoEdit = autoEdit;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {

      this.row = row;
      this.column = column;
      
      return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }
    
    
    @Override
    public void cancelCellEditing() {
      
      super.cancelCellEditing();

      row = -1;
      column = -1;
    }
  
    @Override
    public boolean stopCellEditing() {
      
      // After a commit made while focus is in the table, editing moves one cell to the right in the
      // same row. With 3 data columns
      // the model has 4, so column 3 is last and does not advance.
      Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
      // The focus owner was read before this call removes the editor, so the check below sees
      // where focus was during the edit.
      boolean ret = super.stopCellEditing();
      // Editing moves on only when autoEdit is set and focus was inside the table, so a commit
      // from saveChanges or from focus leaving the table stays where it is.
      if (autoEdit && owner != null && SwingUtilities.isDescendingFrom(owner, tblExample)) {

        // The row check skips the move when the edited row no longer exists; otherwise, for
        // example, a commit in row 2, column 1 opens row 2, column 2.
        if (row < model.getRowCount() && column < model.getColumnCount() - 1 ) {
                  
          editCell(row, column + 1);
        }
      }

      return ret;
    }

    public int getRow() {
      return row;
    }

    public int getColumn() {
      return column;
    }
  }
  
  /**
   * Refreshes the model with {@link InfoModel} and {@link MTDataProvider} info.
   * 
   * @param infoModel The info model.
   * @param dataProvider The data provider instance.
   */
  public void refresh(InfoModel infoModel, MTDataProvider dataProvider) {
    
    

    // Reloads the example's own data first, so the column count and titles read below are current.
    model.tableExample.refresh(infoModel, dataProvider);
    
    // A structure change makes JTable rebuild every column from the model, dropping the widths and
    // per-column editors, which the loop below sets again.
    model.fireTableStructureChanged();
    
    tblExample.getColumnModel().getColumn(0).setMaxWidth(25);

    for (int col = 1; col < tblExample.getColumnModel().getColumnCount(); col++) {
      
      TableColumn tableColumn = tblExample.getColumnModel().getColumn(col);
      
      // View column col maps to data column col - 1 because of the blank leading column; for
      // example, view column 3 checks data column 2.
      if (model.tableExample.isForeignKey(col - 1)) {
        
        EntityProperty pk = model.tableExample.getForeignKey(col - 1);

        if (pk != null) {

          DefaultComboBoxModel<String> cbModel = new DefaultComboBoxModel<String>();

          // A single space is the first choice, ahead of every referenced value.
          cbModel.addElement(" ");

          TableExample otherTable = pk.getParent().getTableExample();

          // The referenced table is refreshed before its existing values are read, so the list
          // matches its current data.
          otherTable.refresh(infoModel, dataProvider);
          
          for (String value : otherTable.getExistingValues(pk)) {

            cbModel.addElement(value);
          }

          JComboBox<String> cb = new JComboBox<>(cbModel);
          cb.setRenderer(new FkListRenderer());

          // This combo replaces PropertyEditor for this column only; its choice reaches the model
          // through setValueAt.
          tableColumn.setCellEditor(new DefaultCellEditor(cb));
        }
      }

      tableColumn.setMinWidth(150);
    }
  }
  
  
  private void editCell(int row, int col) {
    
    // editCellAt returns false for a cell that is not editable or is out of range, and then focus
    // is left alone.
    if (tblExample.editCellAt(row, col)) {
      
      // Focusing the editor sends typing straight into the new cell, and it lets stopCellEditing
      // find focus inside the table on the next commit.
      tblExample.getEditorComponent().requestFocusInWindow();
    }
  }


  private class FkTableRenderer implements TableCellRenderer {

    /**
     * One combo serves every cell; each call sets its selection to that cell's value before
     * returning it.
     */
    private JComboBox combo;

    public FkTableRenderer(JComboBox combo) {

      this.combo = combo;
      combo.setRenderer(new FkListRenderer());
    }

    @Override
    public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

      combo.setSelectedItem(value);

      return combo;
    }
  }

  private class FkListRenderer extends UIListCellRenderer {

    
    public FkListRenderer() {
      super();
    }

    @Override
    public void updateRendererComponent(JLabel label, Object value) {

      super.updateRendererComponent(label, value); 
    }
  }
  
  private static final class TableExampleModel extends AbstractTableModel {

    private TableExample tableExample;
    
    
    public TableExampleModel(TableExample tableExample) {
      this.tableExample = tableExample;
    }
    
    @Override
    public String getColumnName(int column) {
      // View column 0 is the untitled blank column; every other column takes the title of data
      // column column - 1.
      return column == 0 ? "" : tableExample.getColumnTitle(column - 1);
    }
    @Override
    public int getColumnCount() {      
      // One extra column for the blank leading one, so 3 data columns give 4.
      return tableExample.getColumnCount() + 1;
    }

    @Override
    public int getRowCount() {
      return tableExample.getRowCount();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      return columnIndex == 0 ? "" : tableExample.getValue(rowIndex, columnIndex - 1);
    }
    
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
      
      // The cast means only String values may be stored; column 0 is never editable, so -1 is
      // never passed on as a data index.
      tableExample.setValue(rowIndex, columnIndex - 1, (String)aValue);
      
      fireTableCellUpdated(rowIndex, columnIndex); 
    }
    
    @Override 
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      
      return columnIndex > 0;
    }
    
    public void addRow() {
      
      tableExample.addRow();
      
      // A full data change is fired instead of a row insert, which also clears the table's
      // selection.
      fireTableDataChanged();
    }
    
    public void removeRows(int [] rows) {
      
      tableExample.removeRows(rows);
      
      // The full refresh clears the selection, and the selection listener then disables
      // removeAction.
      fireTableDataChanged();
    }
  }
  private void addRow() {

    model.addRow();
    
    // Starts editing the first data column of the new last row; with 3 rows before the call, that
    // is row 3, column 1.
    editCell(model.getRowCount() - 1, 1);
  }
  private void removeRows() {

    // The selected view rows are passed as model rows; no sorter is set on this table, so the
    // indexes match.
    model.removeRows(tblExample.getSelectedRows());
    
    // An edit still open may point at a row that was removed or shifted, so it is cancelled
    // instead of committed; for PropertyEditor, this resets its stored cell to -1.
    TableCellEditor editor = tblExample.getCellEditor(); 
    if (editor != null) {
      
      editor.cancelCellEditing();
    }    
  }
  /**
   * This method is called from within the constructor to initialize the form.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    spExample = new javax.swing.JScrollPane();
    tblExample = createTable();
    tbRight = new UIToolBar(UIToolBar.VERTICAL);

    // Placeholder model, replaced in the constructor by TableExampleModel.
    tblExample.setModel(new javax.swing.table.DefaultTableModel(
      new Object [][] {
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null}
      },
      new String [] {
        "Title 1", "Title 2", "Title 3", "Title 4"
      }
    ));
    spExample.setViewportView(tblExample);

    tbRight.setFloatable(false);
    tbRight.setOrientation(javax.swing.SwingConstants.VERTICAL);
    tbRight.setRollover(true);

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
    this.setLayout(layout);
    // The scroll pane takes all spare width, while the toolbar keeps its 36-pixel preferred width
    // on the right.
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(spExample, javax.swing.GroupLayout.DEFAULT_SIZE, 435, Short.MAX_VALUE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(tbRight, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addContainerGap())
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(spExample, javax.swing.GroupLayout.DEFAULT_SIZE, 237, Short.MAX_VALUE)
          .addComponent(tbRight, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        .addContainerGap())
    );
  }// </editor-fold>//GEN-END:initComponents


  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JScrollPane spExample;
  private javax.swing.JToolBar tbRight;
  private javax.swing.JTable tblExample;
  // End of variables declaration//GEN-END:variables
}
