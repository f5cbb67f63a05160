/*
 * Adapts the generic update panel to symbols. It casts each MTDataObject to MTSymbol to read or
 * change that symbol's categories and status, and it renders symbol headers with their variant
 * icon and title. The casts assume every entity passed in is a symbol, and any other type fails
 * with a ClassCastException.
 */
package se.pelrabex.mt.browser.gui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.mt.browser.Babel;
import se.pelrabex.mt.browser.Context;

public class SymbolUpdatePanel extends UpdatePanel<MTSymbolHeader> {

  public SymbolUpdatePanel(Context ctx, SymbolBrowser browser) {
    super(ctx, browser);
  }

  @Override
  SymbolBrowser getBrowser() {
    return (SymbolBrowser)super.getBrowser();
  }

  @Override
  long getID(MTSymbolHeader entity) {
    // The ID is read straight from the header, so a null entity throws a NullPointerException.
    return entity.getID();
  }

  @Override
  void addCategory(MTDataObject entity, MTCategoryHeader category) {
    ((MTSymbol)entity).addCategory(category);
  }

  @Override
  void removeCategory(MTDataObject entity, MTCategoryHeader category) {
    ((MTSymbol)entity).removeCategory(category);
  }

  @Override
  boolean hasCategory(MTDataObject entity, MTCategoryHeader category) {
    // Membership is decided by contains on the categories collection, so the result depends on how
    // category headers define equality.
    return ((MTSymbol)entity).getCategories().contains(category);
  }

  @Override
  void setStatus(MTDataObject entity, MTStatusHeader status) {
    ((MTSymbol)entity).setStatus(status);
  }

  @Override
  boolean hasStatus(MTDataObject entity, MTStatusHeader status) {
    // The comparison runs from the given status, so a symbol with no status yields false instead
    // of failing, while a null status argument throws.
    return status.equals( ((MTSymbol)entity).getStatus() ); 
  }

  @Override
  String getValueName() {
    return Babel.getInstance().getString("UpdatePanel.objects");
  }

  @Override
  TableCellRenderer getValueRenderer() {
    // A new renderer instance is created on each call and wraps the delegate's default rendering.
    return new DelegateTableRenderer() {
      @Override
      public Component getTableCellRendererComponent(JTable table,
        Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Only symbol headers get the 16x16 variant icon and their title. Other values keep the
        // delegate's text and icon unchanged.
        if ( value instanceof MTSymbolHeader ) {
          label.setIcon(getContext().getIconFactory().createDrawableIcon(
            ((MTSymbolHeader)value).getVariant(), new Dimension(16, 16)));
          label.setText(((MTSymbolHeader)value).getTitle());
        }
        return label;
      }
    };
  }

}
