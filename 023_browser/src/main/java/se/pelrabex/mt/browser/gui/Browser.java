/*
 * Generic table browser panel: a JTable over a BrowserModel on the right, filter panels stacked
 * vertically on the left, and a JXLayer overlay that shows a spinner and swallows input during
 * asynchronous model work. Rows load lazily, so the context menu, double-click editing and
 * clipboard copy first fetch the selected rows through getSelectedItems and act in a callback on
 * the event thread. Header clicks change the sort criteria and reload. Removal and replacement
 * wait on futures returned by the model. Subclasses supply icons, titles, menus and clipboard
 * text.
 */
package se.pelrabex.mt.browser.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.AbstractLayerUI;
import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.mt.browser.Babel;
import se.pelrabex.mt.browser.Context;
import se.pelrabex.mt.browser.model.BrowserModel;
import se.pelrabex.mt.ui.icons.UIAnimatedIcon;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.table.MTQueryTableModel;

public abstract class Browser<T> extends JPanel {

  /**
   * Offered only when a drag carries exactly one item; getTransferData then wraps that item in a
   * BrowserSingleSelection.
   */
  public static final DataFlavor BROWSER_SINGLE_SELECTION_FLAVOR = new DataFlavor(BrowserSingleSelection.class,
      "Single element browser selection");

  /**
   * Always offered by drags from the table; its data is a BrowserSelection over all dragged items.
   */
  public static final DataFlavor BROWSER_SELECTION_FLAVOR = new DataFlavor(BrowserSelection.class, "Browser selection");

  public static final class BrowserSelection {
    private final List data;

    public BrowserSelection(List data) {
      this.data = data;
    }

    public List getData() {
      return data;
    }
  }

  public static final class BrowserSingleSelection {
    private final Object data;

    public BrowserSingleSelection(Object data) {
      this.data = data;
    }

    public Object getData() {
      return data;
    }
  }

  protected Context ctx;

  /**
   * Also the JTable's model; its loadRows, remove and replace return futures that the worker
   * threads below wait on.
   */
  private final BrowserModel<T, ?> model;
  private final JTable table;
  private final JPanel leftPanel;
  private final JXLayer loadingLayer;
  /**
   * Overlay state shared by all asynchronous actions; each turns loading on before its work and
   * off in done().
   */
  private final LoadingUI loadingUI;

  /**
   * Receives the loaded selected items on the event thread, or an empty list when nothing is
   * selected.
   */
  public interface SelectionCallback {
    public void call(List selectedItems);
  }

  public Browser(Context ctx, BrowserModel<T, ?> model) {
    this.model = model;

    this.ctx = ctx;

    // Sets the BorderLayout that the loading layer is added to further down.
    initComponents();

    JSplitPane splitPane = new JSplitPane();
    splitPane.setDividerLocation(300);
    table = new JTable(model);
    table.setRowHeight(20);
    table.getTableHeader().setReorderingAllowed(false);
    JScrollPane sp = new JScrollPane();
    sp.getVerticalScrollBar().setUnitIncrement(20);
    sp.setViewportView(table);
    // Must run after table is assigned, since it attaches a listener to the table header.
    setupSortByColumn();

    table.setTransferHandler(new BrowserTransferHandler());
    table.setDragEnabled(true);

    JPanel rightPanel = new JPanel(new BorderLayout());
    rightPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    rightPanel.add(sp);
    splitPane.setRightComponent(rightPanel);

    sp = new JScrollPane();
    sp.getVerticalScrollBar().setUnitIncrement(20);
    sp.setBorder(null);
    leftPanel = new JPanel(new VerticalLayout());
    sp.setViewportView(leftPanel);
    splitPane.setLeftComponent(sp);

    // put loading UI
    loadingLayer = new JXLayer(splitPane, loadingUI = new LoadingUI());
    add(loadingLayer, BorderLayout.CENTER);

    setupContextMenu();

  }

  /**
   * Left-side panels stack top to bottom in the order they are added.
   */
  void addLeftPanel(JPanel panel) {
    leftPanel.add(panel);
  }

  BrowserModel<T, ?> getModel() {
    return model;
  }

  JTable getTable() {
    return table;
  }

  Context getContext() {
    return ctx;
  }

  abstract Icon getTypeIcon(Type type);

  abstract Icon getIcon(T item);

  abstract String getTitle(T item);

  /**
   * Hook returning null by default, which means no menu is shown.
   */
  JPopupMenu createContextMenu(List<T> selectedRows) {
    return null;
  }

  /**
   * Hook that decides, from the selected view rows, whether a popup trigger opens the menu; false
   * by default, so the base class never shows one.
   */
  boolean showPopup(int[] rows) {
    return false;
  }

  /**
   * Hook giving the clipboard text for a copy; null by default.
   */
  String selectionToString(List<T> selection) {
    return null;
  }

  public void getSelectedItems(SelectionCallback callback) {
    // The overlay goes on first so input is blocked while rows load; each branch below turns it
    // off again.
    loadingUI.setLoading(true);

    int[] rows = table.getSelectedRows();
    // With no selection the callback runs at once, synchronously, with an empty list; otherwise it
    // runs later from done().
    if (rows.length > 0) {
      new SwingWorker<List, Void>() {

        @Override
        protected List doInBackground() throws Exception {
          // Blocks this worker thread, not the event thread, until the model has loaded the
          // selected rows.
          return model.loadRows(rows).get();
        }

        @Override
        protected void done() {
          try {
            // Cleared before get() so a failed load does not leave the overlay blocking input.
            loadingUI.setLoading(false);

            List<T> selection = get();
            callback.call(selection);
          } catch (InterruptedException | ExecutionException ex) {
            throw new RuntimeException(ex);
          }
        }

      }.execute();
    } else {
      loadingUI.setLoading(false);
      callback.call(new ArrayList());
    }

  }

  public void removeSelectedRows() {
    remove(table.getSelectedRows());
  }

  public void removeAllRows() {
    // Lists every row index, e.g. 3 rows give {0, 1, 2}, so clearing goes through the same path as
    // removing a selection.
    int[] rows = new int[getModel().getRowCount()];
    for (int i = 0; i < rows.length; i++) {
      rows[i] = i;
    }
    remove(rows);
  }

  public void replace(Collection<T> toReplace, T replaceWith) {
    loadingUI.setLoading(true);

    // Both the rows being replaced and the replacement must be replaceable; otherwise the model is
    // left alone and an error dialog is shown.
    boolean canReplace = getModel().isReplaceable(toReplace);
    canReplace &= getModel().isReplaceable(Arrays.asList(replaceWith));
    if (canReplace) {
      // The model starts the replacement itself; the worker only waits on it, so the overlay stays
      // up until it finishes and failures surface in done().
      Future f = getModel().replace(toReplace, replaceWith);
      new SwingWorker<Void, Void>() {
        @Override
        protected Void doInBackground() throws Exception {
          f.get();
          return null;
        }

        @Override
        protected void done() {
          try {
            loadingUI.setLoading(false);
            get();
          } catch (InterruptedException | ExecutionException ex) {
            throw new RuntimeException(ex);
          }
        }
      }.execute();
    } else {
      loadingUI.setLoading(false);
      JOptionPane.showMessageDialog(this, Babel.getInstance().getString("Browser.lockedRevision"),
          Babel.getInstance().getString("Browser.error"), JOptionPane.ERROR_MESSAGE);
    }
  }

  private void remove(int[] rows) {
    loadingUI.setLoading(true);

    // As in replace, the worker only waits on the model's future so the overlay lasts as long as
    // the removal.
    Future f = getModel().remove(rows);
    new SwingWorker<Void, Void>() {
      @Override
      protected Void doInBackground() throws Exception {
        f.get();
        return null;
      }

      @Override
      protected void done() {
        try {
          loadingUI.setLoading(false);
          get();
        } catch (InterruptedException | ExecutionException ex) {
          throw new RuntimeException(ex);
        }
      }
    }.execute();
  }

  private void setupContextMenu() {
    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        // The popup trigger is tested on both press and release because platforms differ in which
        // event carries it.
        if (e.isPopupTrigger()) {
          if (showPopup(table.getSelectedRows())) {
            showContextMenu(e);
          }
        }
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
          if (showPopup(table.getSelectedRows())) {
            showContextMenu(e);
          }
        }
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        // A double-click edits only when exactly one row is selected.
        if (e.getClickCount() == 2) {
          int[] rows = table.getSelectedRows();
          if (rows.length == 1) {
            editEntity();
          }
        }
      }
    });
  }

  private void showContextMenu(final MouseEvent e) {
    getSelectedItems(new SelectionCallback() {
      @Override
      public void call(List selectedItems) {
        // Selection loads asynchronously, so the menu opens at the original click position,
        // relative to the table, once the items arrive.
        if (!selectedItems.isEmpty()) {
          JPopupMenu menu = createContextMenu(selectedItems);
          if (menu != null) {
            menu.show(table, e.getX(), e.getY());
          }
        }
      }
    });

  }

  private void setupSortByColumn() {
    table.getTableHeader().addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        int viewCol = table.getTableHeader().columnAtPoint(e.getPoint());
        // The click gives a view column; the model column decides which sort type applies.
        int col = table.convertColumnIndexToModel(viewCol);
        MTQuery.SortColumn columnType = getModel().getColumnType(col);

        BrowserModel.SearchCriteria criteria = getModel().getSearchCriteria();

        // Clicking the current sort column flips the order, and any other column becomes the sort
        // column ascending, so the same header clicked twice sorts ascending then descending.
        if (criteria.getSortColumn() == columnType) {
          criteria.reverseSortOrder();
        } else {
          criteria.setSortColumn(columnType);
          criteria.setSortAscending(true);
        }

        getModel().load(criteria);
      }
    });
  }

  private void editEntity() {
    getSelectedItems(new SelectionCallback() {
      @Override
      public void call(List selectedItems) {
        if (selectedItems.size() == 1) { // can't edit multiple items
          // determine support ui editors
          Map<EditorFactory, EditSupport> editorFactories = new HashMap<>();
          // Collects every factory that supports the item, keeping its support object to hand back
          // to the editor.
          for (EditorFactory factory : getContext().getEditorFactories()) {
            EditSupport support = factory.getSupport(selectedItems.get(0), "");
            if (support.isSupporting()) {
              editorFactories.put(factory, support);
            }
          }

          // open only if exactly one editor supports the item
          if (editorFactories.size() == 1) {
            // Nothing opens when no factory, or more than one, supports the item.
            EditorFactory factory = editorFactories.keySet().iterator().next();
            Editor editor = factory.getEditor(editorFactories.get(factory));
            editor.startEdit(editorFactories.get(factory), 0, 0);
            Browser.this.getModel().refreshSupportData(ctx);
          }
        }
      }
    });
  }

  private class BrowserDataTransferable implements Transferable {

    /**
     * Holds only items whose rows were already loaded; see createTransferable.
     */
    private final List<T> data;
    private final List<DataFlavor> flavors = new ArrayList<>();

    public BrowserDataTransferable(List<T> data) {
      this.data = data;
      flavors.add(BROWSER_SELECTION_FLAVOR);
      // The single-item flavor is listed only for exactly one item, so a drop target can check for
      // it with isDataFlavorSupported.
      if (data.size() == 1) {
        flavors.add(BROWSER_SINGLE_SELECTION_FLAVOR);
      }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
      return flavors.toArray(new DataFlavor[0]);
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
      for (DataFlavor f : flavors) {
        if (f.match(flavor)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
      if (!isDataFlavorSupported(flavor)) {
        throw new UnsupportedFlavorException(flavor);
      } else if (flavor == BROWSER_SINGLE_SELECTION_FLAVOR) {
        return new BrowserSingleSelection(data.get(0));
      } else {
        return new BrowserSelection(data);
      }

    }
  }

  private class BrowserTransferHandler extends TransferHandler {

    @Override
    public void exportToClipboard(JComponent comp, Clipboard clip, int action) throws IllegalStateException {
      // Only copies are handled; after the selection loads, the text goes to the system clipboard
      // rather than the clipboard passed in.
      if (action == TransferHandler.COPY) {
        getSelectedItems(new SelectionCallback() {
          @Override
          public void call(List selectedItems) {
            Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(selectionToString(selectedItems)), null);
          }
        });
      }
    }

    @Override
    public int getSourceActions(JComponent c) {
      return TransferHandler.COPY;
    }

    @Override
    public boolean canImport(TransferSupport support) {
      // The table accepts no drops or pastes.
      return false;
    }

    @Override
    public void exportAsDrag(JComponent comp, InputEvent e, int action) {
      super.exportAsDrag(comp, e, action);
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
      // Unlike the clipboard copy, a drag does not wait for loading: only rows already loaded in
      // column 0 are included, so the list can be shorter than the selection, or empty.
      List<T> list = new ArrayList<>();
      for(int row : table.getSelectedRows()) {
        MTQueryTableModel.QueryResultRow queryRow = (MTQueryTableModel.QueryResultRow) getModel().getValueAt(row, 0);
        if (queryRow.isLoaded()){
          list.add((T) queryRow.getValue());
        }       
      }
      return new BrowserDataTransferable(list);
    }

  }

  private void initComponents() {
    setLayout(new BorderLayout());
  }

  private class LoadingUI extends AbstractLayerUI<JSplitPane> {

    private boolean loading;
    /**
     * Animation is started and stopped by setLoading; animatedIcon paints it.
     */
    private final UIBarsLoadIcon loadIcon = new UIBarsLoadIcon(new Dimension(50, 50), 4);
    private final UIAnimatedIcon animatedIcon = new UIAnimatedIcon(loadIcon);

    public LoadingUI() {
    }

    @Override
    protected void paintLayer(Graphics2D g2, JXLayer<JSplitPane> l) {
      super.paintLayer(g2, l);
      if (loading) {
        // Centres the spinner on the browser, e.g. a 400-pixel-wide browser and a 50-pixel icon
        // give x = 175.
        int x = (Browser.this.getWidth() - animatedIcon.getIconWidth()) / 2;
        int y = (Browser.this.getHeight() - animatedIcon.getIconHeight()) / 2;
        animatedIcon.paintIcon(l, g2, x, y);
      }
    }

    protected void processKeyEvent(KeyEvent e, JXLayer<JSplitPane> l) {
      // While loading, key and mouse events are consumed so the table and filters cannot be used
      // mid-operation.
      if (loading) {
        e.consume();
      }
    }

    protected void processMouseEvent(MouseEvent e, JXLayer<JSplitPane> l) {
      if (loading) {
        e.consume();
      }
    }

    protected void processMouseMotionEvent(MouseEvent e, JXLayer<JSplitPane> l) {
      if (loading) {
        e.consume();
      }
    }

    protected void processMouseWheelEvent(MouseWheelEvent e, JXLayer<JSplitPane> l) {
      if (loading) {
        e.consume();
      }
    }

    public void setLoading(boolean loading) {
      this.loading = loading;
      if (loading) {
        loadIcon.start();
      } else {
        loadIcon.stop();
      }
      // Repaints so that paintLayer shows or hides the spinner at once.
      Browser.this.repaint();
    }

  }
}
