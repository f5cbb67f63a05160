/*
 * Presents symbol headers from a SymbolBrowserModel in the inherited table and draws each row
 * through a custom renderer that shows a loading indicator until the row's result has arrived. The
 * constructor installs the renderer and the left-side panels, and adds the replace, update and
 * remove panels only when the model is editable. A single selected row gets a context menu built
 * from every editor factory that reports support for that symbol, plus a revision viewer.
 * selectionToString turns a selection into tab-separated text, using the column order the model
 * reports. dispose must be called to stop the renderer's running load animation.
 */
package se.pelrabex.mt.browser.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.mt.browser.Babel;
import se.pelrabex.mt.browser.Context;
import se.pelrabex.mt.browser.model.BrowserModel;
import se.pelrabex.mt.browser.model.SymbolBrowserModel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.icons.UIAnimatedIcon;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.mt.ui.table.MTQueryTableModel;

public class SymbolBrowser extends Browser<MTSymbolHeader> {
  /**
   * One instance is shared by every cell of the table, so its animation and date format are reused
   * across rows. Stopping it is the job of dispose.
   */
  private final Renderer renderer = new Renderer();
 
  public SymbolBrowser(Context ctx, SymbolBrowserModel model) {
    super(ctx, model);
 
    // It is registered for Object.class, so it serves every column that has no renderer for a more
    // specific class.
    getTable().setDefaultRenderer(Object.class, renderer);
 
    // The title column index is looked up through the model rather than fixed, so the 200-pixel
    // minimum width follows the title column wherever the model places it.
    getTable().getColumnModel().getColumn(model.getColumn(MTQuery.SortColumn.TITLE))
      .setMinWidth(200);
 
    addLeftPanel(new FindPanel(getContext(), this, Arrays.asList(
      BrowserModel.Selection.UNUSED,
      BrowserModel.Selection.ALL,
      BrowserModel.Selection.TYPE,
      BrowserModel.Selection.QUERY)));
 
    // Replace, update and remove panels appear only for an editable model. A read-only browser
    // offers the find panel alone.
    if ( model.isEditable() ) {
      addLeftPanel(
        new ReplacePanel<>(getContext(), this,
          Babel.getInstance().getString("SymbolBrowser.objects")));
      addLeftPanel(new SymbolUpdatePanel(getContext(), this));
      addLeftPanel(new RemovePanel(this, 
        Babel.getInstance().getString("SymbolBrowser.objects"), true));
    }
  }
 
  @Override
  public SymbolBrowserModel getModel() {
    return (SymbolBrowserModel) super.getModel();
  }
 
  /**
   * Stops the load icon started in the Renderer constructor. Without this call the animation keeps
   * running after the browser is no longer used.
   */
  void dispose() {
    renderer.dispose();
  }
 
  @Override
  Icon getIcon(MTSymbolHeader value) {
    // A null header yields no icon instead of failing. Otherwise the icon is drawn at 16x16 from
    // the symbol's variant.
    return value == null ? null : 
      getContext().getIconFactory().createDrawableIcon(value.getVariant(), new Dimension(16,16)); 
  }
 
  @Override
  String getTitle(MTSymbolHeader value) {
    return value == null ? "" : value.getTitle(); 
  }
 
  @Override
  Icon getTypeIcon(Type t) {
    // Only the first variant of a symbol type is used as its icon. Any other type gets no icon.
    if ( t instanceof SymbolType ) {
      return getContext().getIconFactory().createDrawableIcon(
        ((SymbolType)t).getVariants().get(0), new Dimension(16,16));
    }
    return null;
  }
 
  @Override
  boolean showPopup(int[] rows) {
    // A popup is offered only for exactly one selected row, which matches createContextMenu
    // returning null for any other selection size.
    return rows.length == 1;
  }
 
  @Override
  JPopupMenu createContextMenu(List<MTSymbolHeader> selectedItems) {
    if ( selectedItems.size() == 1 ) {
      JPopupMenu menu = new JPopupMenu();
      final MTSymbolHeader symbol = selectedItems.get(0);
 
      // Support is queried once per factory and kept in the map, so the menu action later reuses
      // the same EditSupport object. Factories that report no support get no entry. Because the
      // map is a HashMap, the menu items follow hash order, not the order of the factories.
      final Map<EditorFactory,EditSupport> editorFactories = new HashMap<>();
      for ( EditorFactory factory : getContext().getEditorFactories() ) {
        EditSupport support = factory.getSupport(symbol, ""); 
        if ( support.isSupporting() ) {
          editorFactories.put(factory, support);       
        }
      }
      for ( final Map.Entry<EditorFactory, EditSupport> entry : editorFactories.entrySet() ) {
        menu.add(new AbstractAction(entry.getKey().getName()+"...") {
          @Override
          public void actionPerformed(ActionEvent e) {
            Editor editor = entry.getKey().getEditor(entry.getValue());
            // Editing starts from the stored support at position 0,0. The model's support data is
            // then refreshed through the context.
            editor.startEdit(entry.getValue(), 0, 0);
            getModel().refreshSupportData(ctx);
          } 
        });
      }
      menu.add(new AbstractAction(Babel.getInstance().getString("SymbolBrowser.viewRevisions")) {
        @Override
        public void actionPerformed(ActionEvent e) {
          // The revision dialog is built for this one symbol, owned by the browser's window and
          // centred on that window.
          JDialog dialog = getContext().getWidgetFactory().createRevisionViewerWidget(
            SwingUtilities.getWindowAncestor(SymbolBrowser.this), true, symbol);
          dialog.setLocationRelativeTo(SwingUtilities.getWindowAncestor(SymbolBrowser.this));
          dialog.setVisible(true);
        }
      });
      return menu;
    }
    return null;
  }
 
  @Override
  String selectionToString(List<MTSymbolHeader> selection) {
    StringBuilder builder = new StringBuilder();
    // This loop writes the header line: the column names in model order, separated by tabs with no
    // trailing tab. For three columns the header is name0, tab, name1, tab, name2, then a newline.
    for ( int i = 0; i < getModel().getColumnCount(); ++i ) {
      builder.append(getModel().getColumnName(i));
      if ( i < getModel().getColumnCount()-1 ) {
        builder.append("\t");
      }
    }
    builder.append("\n");
 
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
 
    // Null entries are skipped entirely and add no line to the output.
    for ( MTSymbolHeader symbol : selection ) {  
      if ( symbol != null ) {
        for ( int col = 0; col < getModel().getColumnCount(); ++col ) {
          MTQuery.SortColumn columnType = getModel().getColumnType(col);
          // A column type with no case here appends nothing. It still gets its tab separator, so
          // an empty field keeps the later columns aligned.
          switch ( columnType ) {
            case TITLE:
              builder.append(symbol.getTitle());
              break;
            case GROUP:
              builder.append(symbol.getGroupTitle());
              break;
            case LAST_MODIFIED:
              builder.append(df.format(symbol.getLastModified()));
              break;
            case LAST_MODIFIED_BY:
              builder.append(symbol.getLastModifiedByName());
              break;
            case OWNER:
              builder.append(symbol.getOwnerName());
              break;
            case REVISION:
              builder.append(symbol.getRevision().getRevision());
              break;
          }
          if ( col < getModel().getColumnCount()-1 ) {
            builder.append("\t");
          }
        }
        builder.append("\n");
      }
    }
    return builder.toString();
  }

  /**
   * For loaded QueryResultRow values, the renderer fills text and icon according to the column
   * type. For rows that are not yet loaded, the title cell shows the localized loading text with
   * the animated icon and the other cells stay blank. Values that are not query rows keep whatever
   * the superclass set.
   */
  private class Renderer extends UITableCellRenderer {
    private final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private final UIBarsLoadIcon loadIcon; 
    private final UIAnimatedIcon animatedIcon; 

    public Renderer() {
      // The load icon is created and started once here and wrapped in the animated icon that the
      // cells display. It runs until dispose stops it.
      loadIcon = new UIBarsLoadIcon(new Dimension(16,16), 3);
      animatedIcon = new UIAnimatedIcon(loadIcon);
      loadIcon.start();
    }

    public void dispose() {
      loadIcon.stop();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, 
      boolean isSelected, boolean hasFocus, int row, int column) {
      JLabel label = (JLabel)super.getTableCellRendererComponent(
        table, value, isSelected, hasFocus, row, column);
      // The column type is resolved from the column index through the model, the same mapping that
      // selectionToString uses.
      MTQuery.SortColumn columnType = getModel().getColumnType(column);
      if ( value instanceof MTQueryTableModel.QueryResultRow ) {
        MTQueryTableModel.QueryResultRow queryRow = (MTQueryTableModel.QueryResultRow)value;
        if ( queryRow.isLoaded() ) {
          MTSymbolHeader symbol = (MTSymbolHeader)queryRow.getValue();
          // The label is reset first because the renderer component is reused between cells. As a
          // result, a null symbol or an unhandled column type shows "-" with no icon.
          label.setText("-");
          label.setIcon(null);
          if ( symbol != null ) {
            switch ( columnType ) {
              case TITLE:
                String title = symbol.getTitle();
                if ( symbol.getPrefix() != null ) {
                  // When a prefix is present, the title becomes HTML with the prefix in bold. For
                  // example, prefix P and title Valve give "<html><b>P</b> Valve</html>".
                  title = "<html><b>"+symbol.getPrefix()+"</b> "+title+"</html>";
                }
                label.setText(title);
                label.setIcon(getContext().getIconFactory().createDrawableIcon(symbol.getVariant(), new Dimension(16, 16)));
                break;
              case GROUP:
                label.setText(symbol.getGroupTitle());
                break;
              case LAST_MODIFIED:
                label.setText(df.format(symbol.getLastModified()));
                break;
              case LAST_MODIFIED_BY:
                label.setText(symbol.getLastModifiedByName());
                break;
              case OWNER:
                label.setText(symbol.getOwnerName());	
                break;
              case REVISION:
                label.setText(symbol.getRevision().getRevision()+"");
                // The lock icon path depends on the revision lock. A locked revision gives
                // icon:o16/lock.png, and an unlocked one gives icon:o16/lock_open.png.
                StringBuilder iconPath = new StringBuilder("icon:o16/lock");
                if ( !symbol.isRevisionLocked() ) {
                  iconPath.append("_open");
                }
                iconPath.append(".png");
                label.setIcon(new ImageIcon(URLS.createURL(iconPath.toString())));
                break;
            }
          }
        } else {
          // Only the title column shows the loading text and spinner. Every other column of an
          // unloaded row is cleared to empty text with no icon.
          label.setText(columnType == MTQuery.SortColumn.TITLE ? 
            Babel.getInstance().getString("text.loading") : "");
          label.setIcon(columnType == MTQuery.SortColumn.TITLE ? animatedIcon : null);
        }
      } 
      return label;
    }
 
  }

}
