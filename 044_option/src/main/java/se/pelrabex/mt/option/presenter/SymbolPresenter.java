/*
 * Shows symbol-reference attributes, whose raw value is a symbol UUID, as a 16x16 icon next to the
 * symbol's title in the current language. The host hands in the store and icon factory through the
 * setters. prepare resolves a single value with findSymbol in the current workspace. prepareBatch
 * instead runs one query for all distinct non-empty UUIDs and matches the results back by UUID.
 * Either way each value becomes a PreparedSymbol holding the resolved symbol or null, and the
 * comparator, the Swing label and the string presentation all read its title.
 */
package se.pelrabex.mt.option.presenter;

import java.awt.Dimension;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.AttributeValue;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.attribute.PreparedBatchEntry;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.tools.text.GenericAlphaNumComparator;

public class SymbolPresenter implements AttributePresenter<SymbolPresenter.PreparedSymbol> {

  /**
   * Both references stay null until the host calls the matching setter; the atomic holders make
   * the value visible across threads.
   */
  private final AtomicReference<DrawableIconFactory> icons = new AtomicReference<>();
  private final AtomicReference<MTStore> store = new AtomicReference<>();

  @Override
  public Comparator<PreparedSymbol> getComparator(String refinement, MTLanguage language, AttributeDataType dataType) {
    // An unresolved symbol sorts as the empty string; this key uses the no-argument getTitle,
    // while display uses the title in the captured language.
    return new GenericAlphaNumComparator<>((PreparedSymbol prep) -> {
      return prep.symbol == null ? "" : prep.symbol.getTitle();
    });
  }

  @Override
  public void setIconFactory(DrawableIconFactory factory) {
    // The assignment is routed onto the Swing event thread, and the caller waits for it to
    // complete.
    invokeORWait(() -> icons.set(factory));
  }

  @Override
  public void setStore(MTStore store) {
    invokeORWait(() -> this.store.set(store));
  }

  @Override
  public PreparedSymbol prepare(String value, String refinement, AttributeDataType dataType, String valueHolderUUID) {
    // An empty value skips the lookup and yields a PreparedSymbol with no symbol; a null value
    // throws NullPointerException here. The current language is captured at this moment in both
    // cases.
    if (value.isEmpty()) {
      return new PreparedSymbol(value, refinement, store.get().getCurrentLanguage(), dataType, null);
    }
    MTSymbol symbol = store.get().getCurrentWorkspace().findSymbol(value);
    return new PreparedSymbol(value, refinement, store.get().getCurrentLanguage(), dataType, symbol);
  }

  @Override
  public Collection<PreparedBatchEntry> prepareBatch(Collection<AttributeValue> values, MTLanguage lang, String refinement, AttributeDataType dataType) {
    // Empty raw values are dropped and duplicates removed before the query, so each UUID is
    // requested once; values u1, u1 and "" query just u1.
    MTIterator<MTSymbol> symbols = store.get().getCurrentWorkspace().createQuery()
       .symbols()
       .selectByUUID(values.stream().filter(val -> !val.rawValue.isEmpty()).map(val -> val.rawValue).distinct().collect(Collectors.toList()))
       .execute()
       .getIterator(MTSymbol.class);
    return prepareBatch(values, refinement, lang, dataType, symbols);
  }

  @Override
  public JComponent createSwingPresenter(PreparedAttribute prepared, AttributeWidget.WidgetType type) {
    PreparedSymbol symbol = (PreparedSymbol) prepared;
    JLabel label = new JLabel();
    // A null title means no symbol was resolved, so the label is left blank and no icon is
    // requested.
    if (symbol.getTitle() != null) {
      // Requires setIconFactory to have run, since icons.get() is used directly.
      Icon icon = icons.get().createDrawableIcon(symbol.getVariant(), new Dimension(16, 16));
      label.setIcon(icon);
      label.setText(symbol.getTitle());
    } else {
      label.setIcon(null);
      label.setText("");
    }
    return label;
  }

  @Override
  public String stringPresentation(PreparedAttribute prepared) {
    // Input not prepared by this presenter yields an empty string instead of an exception.
    if (prepared instanceof PreparedSymbol) {
      PreparedSymbol preparedSymbol = (PreparedSymbol) prepared;
      return preparedSymbol.getTitle() != null ? preparedSymbol.getTitle() : "";
    }
    return "";
  }

  @Override
  public boolean isSupported(AttributeDataType type) {
    return type.getID().equals("se.pelrabex.symbol.attribute");
  }

  @Override
  public String getName() {
    return "Symbol presenter";
  }

  @Override
  public String getID() {
    return "se.pelrabex.symbol.attribute.presenter";
  }

  @Override
  public Set<AttributeWidget.WidgetType> getSupportedWidgetTypes() {
    return EnumSet.of(AttributeWidget.WidgetType.CELL);
  }

  @Override
  public boolean isFullWidth(PreparedAttribute preparedAttribute) {
    return false;
  }

  /**
   * Results are indexed by UUID, and toMap throws IllegalStateException if the iterator yields one
   * UUID twice. Every input value, including empty and repeated ones, then gets exactly one entry,
   * in input order. Values with no queried match get a null symbol.
   */
  private static Collection<PreparedBatchEntry> prepareBatch(Collection<AttributeValue> values, String refinement, MTLanguage lang, AttributeDataType dataType, MTIterator<MTSymbol> symbols) {
    List<PreparedBatchEntry> result = new ArrayList<>();

    Map<String, MTSymbol> tmpCache = symbols.stream().collect(Collectors.toMap(symbol -> symbol.getUUID(), symbol -> symbol));
    for (AttributeValue v : values) {
      MTSymbol symbol = tmpCache.get(v.rawValue);
      result.add(v.prepareWith(new PreparedSymbol(v.rawValue, refinement, lang, dataType, symbol)));
    }

    return result;
  }

  /**
   * Pairs the raw UUID with the resolved symbol, or null, and with the language captured when it
   * was prepared.
   */
  static class PreparedSymbol implements PreparedAttribute {

    private final String value;
    private final String refinement;
    private final AttributeDataType dataType;
    private final MTSymbol symbol;
    private final MTLanguage lang;

    public PreparedSymbol(String value, String refinement, MTLanguage lang, AttributeDataType dataType, MTSymbol symbol) {
      this.value = value;
      this.refinement = refinement;
      this.dataType = dataType;
      this.symbol = symbol;
      this.lang = lang;
    }

    /**
     * Returns the title in the captured language, or null when no symbol was resolved.
     */
    String getTitle() {
      return symbol == null ? null : symbol.getTitle(lang);
    }

    SymbolVariant getVariant() {
      return symbol == null ? null : symbol.getVariant();
    }

    @Override
    public AttributeDataType getDataType() {
      return dataType;
    }

    @Override
    public String getRefinement() {
      return refinement;
    }

    @Override
    public String getValue() {
      return value;
    }
  }

  /**
   * Runs r on the Swing event thread, directly when already on it and otherwise blocking until it
   * completes; an interruption, or an exception thrown by r, is logged at SEVERE and swallowed.
   */
  private void invokeORWait(Runnable r) {
    if (SwingUtilities.isEventDispatchThread()) {
      r.run();
    } else {
      try {
        SwingUtilities.invokeAndWait(r);
      } catch (InterruptedException | InvocationTargetException ex) {
        Logger.getLogger(SymbolPresenter.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
  }
}
