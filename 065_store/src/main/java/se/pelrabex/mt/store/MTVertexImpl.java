/*
 * Represents one symbol instance placed on a model diagram. Its state lives in a full ValueMap,
 * `vm`. Each setter also copies the changed key into a pending MTVertexEdit, so a save sends only
 * what changed since the last one. prepareSave detaches that pending edit under `editLock` and
 * hands it to the store's edit queue. There MTVertexEdit.merge can fold later edits of vertices in
 * the same model, and edge edits when a system property enables it, into one server call.
 * MTVertexEdit.save writes the returned IDs and owner flags back onto the vertices in send order.
 * Label rectangles are kept per language, and their relative position is cached in
 * `labelRatioX`/`labelRatioY` so labels follow the shape when it is resized. MTRemoveVertexEdit
 * batches removals into a single service call.
 */
package se.pelrabex.mt.store;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.Direction;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTEdit;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTLayerHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRgbColorTransformer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTVertex;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.ModelService;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.VertexService;
import se.pelrabex.mt.store.event.ModelChangeEventImpl;
import se.pelrabex.mt.store.types.UnreadableSymbolType;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.tools.hyphenation.HyphenationTree;
import se.pelrabex.mt.tools.text.TextPainter;
import se.pelrabex.mt.tools.xml.BorderParser;

/**
 * This class is the main representation of a symbol instance on a diagram inside a model.
 */
public class MTVertexImpl extends AbstractMTImpl implements MTVertex, BulkSaveable {
  static final String UNREADABLE_OBJECT_UUID = "e5a6bd58-3a26-430c-9917-952a3e2915ac";

  /**
   * Attached model header; null when the vertex was built from a loaded ValueMap and setModel has
   * not yet been called, in which case getModelID falls back to the stored "modelID" value.
   */
  private MTModelHeader model;

  /**
   * Authoritative state of the vertex; every getter reads from it, and setters guarded by
   * assertFull refuse to run when this map was loaded in a partial form.
   */
  private ValueMap vm;

  /**
   * Edit collecting changes made since the last prepareSave; created lazily by getCurrentEdit and
   * set back to null when prepareSave detaches it, so the next change starts a fresh edit.
   */
  private MTVertexEdit currentEdit;

  /**
   * Monitor guarding `currentEdit` and `removed`, so detaching an edit and recording a change or
   * removal cannot interleave.
   */
  private final Object editLock = new Object();

  /**
   * Null only for a vertex loaded from a non-full map; getType, getVariant and getSymbolID then
   * fall back to the symbol keys stored in `vm`.
   */
  private MTSymbol symbol;

  private MTLayerImpl layer;

  /**
   * Set by remove and queueRemove and consumed by the next prepareSave, which then sends the full
   * state plus history data.
   */
  private boolean removed;

  private MTHistory history;

  /**
   * The type of model where this vertex is contained.
   */
  private final ModelType containedIn;

  /**
   * The label ratio to any X coordinate change, for each language, default is 0.5. To calculate
   * the X position of the <b>center</b> of the label, apply in this order: First: newX = x +
   * (width * width ratio); Second: labelX = newX - Label width / 2
   */
  private transient Map<Long, Double> labelRatioX;

  /**
   * The label ratio to any Y coordinate change, for each language, default is 0.5. To calculate
   * the Y position of the <b>center</b> of the label, apply in this order: First: newY = y +
   * (height * height ratio); Second: labelY = newY - Label height / 2
   */
  private transient Map<Long, Double> labelRatioY;

  /**
   * Parsed from the "border" string when loading; setBorderColor and setBorderStroke serialize
   * this field and `borderStroke` back into that single string together.
   */
  protected Color borderColor;

  protected BasicStroke borderStroke;

  /**
   * Creates a new, unsaved vertex whose default-size bounds are centered on `location`, with ID 0
   * until a save returns a real one. Example: location (100,100) and a default size of 40x30 give
   * bounds (80,85,40,30), and every current language starts with label bounds equal to those
   * bounds.
   */
  MTVertexImpl(MTStoreImpl store, String uuid, MTModelHeader model, MTSymbolHeader symbol,
      MTLayerHeader layer, Point location) {
    super(store);
    this.labelRatioX = new HashMap<>();
    this.labelRatioY = new HashMap<>();
    this.containedIn = model.getType();
    this.removed = false;
    this.model = model;
    this.vm = new ValueMap(ValueMap.Type.FULL, "VertexEntity");
    this.vm.setLastSeenDate(model.getLastModified());
    this.symbol = (MTSymbol) symbol;
    this.layer = (MTLayerImpl) layer;
    // Without a given layer, a layer is created for the model's ID and type.
    if (this.layer == null) {
      this.layer = new MTLayerImpl(store, model.getID(), model.getType());
    }
    this.history = new MTHistoryImpl(store, "VertexEntity", this);
    this.vm.putString("uuid", uuid);
    this.vm.putLong("id", 0L);
    this.vm.putLong("repositoryID", store.getCurrentRepository().getID());
    this.vm.putLong("modelID", model.getID());
    Dimension size = symbol.getVariant().getDefaultSize();
    Rectangle bounds = new Rectangle(location.x - size.width / 2, location.y - size.height / 2,
        size.width, size.height);
    this.vm.putRectangle("bounds", bounds);
    Map<Long, Rectangle> labelBounds = new HashMap<>();
    for (MTLanguage lang : getStore().getCurrentLanguages()) {
      labelBounds.put(lang.getID(), new Rectangle(bounds));
    }
    this.vm.putMap("labelBounds", labelBounds);
    this.vm.putInteger("labelColor", Color.BLACK.getRGB());
    this.vm.putBoolean("manualLabelColor", false);

    // default font
    Font defaultFont = new Font("Arial", Font.PLAIN, 11);
    RepositoryConfiguration config = getStore().getConfiguration();
    if (config != null) {
      defaultFont =
          new Font(config.getDefaultLabelFontName(), Font.PLAIN, config.getDefaultLabelFontSize());
    }
    // The international-font setting swaps only the family for the logical "Dialog" font; style
    // and size still come from the default font.
    boolean internationalFont = getStore().getApplicationSettings().isInternationalFont();
    this.vm.putString("labelFontName", internationalFont ? "Dialog" : defaultFont.getFamily());
    this.vm.putInteger("labelFontStyle", defaultFont.getStyle());
    this.vm.putInteger("labelFontSize", defaultFont.getSize());

    this.vm.putInteger("zOrder", 0);
    this.vm.putBoolean("breakDownSymbol", false);
    this.vm.putBoolean("centerLabel", true);
    this.vm.putBoolean("frozen", false);
    this.vm.putBoolean("holder", false);
    this.vm.putBoolean("lockedProportions", false);
    this.vm.putFloat("sizeRatio", 1.0F);
    this.vm.putBoolean("showLabel", true);
    this.vm.putString("border", null);
    this.vm.putMap("properties", new HashMap<>());
    // Copies every initial value into the pending edit, so the first save of a new vertex sends
    // the complete entity and not just later changes.
    getCurrentEdit().editVm.putAll(this.vm);
    // With labels equal to the bounds, each ratio works out to 0.5, for example a label center at
    // 20 on a shape starting at 0 with width 40.
    setLabelRatios();
    ((MTSymbolStoreImpl) store.getSymbolStore()).addWeakOwnerChangeListener(this);
  }

  /**
   * Wraps a map loaded from the server and rejects any map that is not a vertex entity. Symbol,
   * layer and history are built only for full maps; for partial maps they stay null and the
   * assertFull-guarded accessors refuse access.
   */
  MTVertexImpl(MTStoreImpl store, ValueMap valueMap, ModelType containedIn) {
    super(store);
    this.labelRatioX = new HashMap<>();
    this.labelRatioY = new HashMap<>();
    this.removed = false;
    this.vm = valueMap;
    this.containedIn = containedIn;
    if (!"VertexEntity".equals(valueMap.getEntityTypeName()))
      throw new IllegalArgumentException(
          "Wrong entity type name: " + valueMap.getEntityTypeName() + ": Expected \"VertexEntity\"");
    // The border string is parsed once here; later changes go through setBorderColor and
    // setBorderStroke, which keep the string in step.
    String borderStr = vm.getString("border");
    if (borderStr != null) {
      BorderParser p = new BorderParser(borderStr);
      this.borderColor = p.getColor();
      this.borderStroke = p.getStroke();
    }
    if (valueMap.isFull()) {
      if (valueMap.containsKey("symbol")) {
        this.symbol = getStore().getSymbolStore().createSymbol(valueMap.getValueMap("symbol"));
      } else {
        SymbolType type = new UnreadableSymbolType();
        this.symbol = getStore().getSymbolStore().createSymbol(
            type.getVariants().get(0), UUID.randomUUID().toString(), "");
      }
      ValueMap layerMap = valueMap.getValueMap("layer");
      // No layer map means a layer for this model ID and containing model type.
      this.layer = (layerMap == null ? new MTLayerImpl(store, getModelID(), containedIn)
          : new MTLayerImpl(store, layerMap));
      this.history = new MTHistoryImpl(store, "VertexEntity", this, valueMap.getString("path"),
          valueMap.getBoolean("edited"));
    }
    setLabelRatios();
    store.getSymbolStore().addWeakOwnerChangeListener(this);
  }

  public void setModel(MTModelHeader model) {
    this.model = model;
  }

  public MTHistory getHistory() {
    return this.history;
  }

  /**
   * Refreshes the symbol, symbolID, layer and fk_layer entries in `vm` before returning it; the
   * background layer is stored as a null layer and a null fk_layer. The live map itself is
   * returned.
   */
  ValueMap toValueMap() {
    if (vm.isFull()) {
      if (this.symbol instanceof MTSymbolInternal) {
        vm.putValueMap("symbol", ((MTSymbolInternal) this.symbol).toValueMap());
      }
      vm.putLong(
          "symbolID", 
          symbol.getID()
      );
      vm.putValueMap("layer", (this.layer.isBackgroundLayer() ? null : this.layer.toValueMap()));
      vm.putLong("fk_layer",
          (this.layer.isBackgroundLayer() ? null : Long.valueOf(this.layer.getID())));
    }
    return vm;
  }

  final long getRepositoryID() {
    return vm.getLong("repositoryID");
  }

  @Override
  public final long getModelID() {
    // Prefers the attached model header over the stored ID, so setModel takes effect immediately.
    return (this.model != null ? this.model.getID() : vm.getLong("modelID"));
  }

  @Override
  public SymbolType getType() {
    if (this.symbol != null)
      return this.symbol.getType();
    return getStore().getSymbolType(vm.getString("symbolType"));
  }

  public SymbolVariant getVariant() {
    if (this.symbol != null)
      return this.symbol.getVariant();
    return getStore().getSymbolVariant(vm.getString("symbolType"), vm.getString("symbolVariant"));
  }

  /**
   * Identity first; otherwise any MTVertexHeader counts as equal when equalsID accepts the two
   * IDs, regardless of its concrete class.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (obj instanceof MTVertexHeader) {
      MTVertexHeader other = (MTVertexHeader) obj; 
      return this == other
          || equalsID(getID(), other.getID());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Hashes only the ID, in line with the ID-based equals.
    return (new Long(getID())).hashCode();
  }

  /**
   * A full vertex returns itself. Otherwise the vertex is fetched again by ID and wrapped in a new
   * instance, and null is returned when the service finds nothing. Access and connection failures
   * become MTAccessException and MTConnectException.
   */
  public MTVertex expand() throws MTAccessException {
    if (vm.isFull())
      return this;
    try {
      List<ValueMap> vmList = service(VertexService.class).getVertices(idList(getID()));
      return (vmList.isEmpty() ? (MTVertex) null
          : (MTVertex) new MTVertexImpl(getStore(), vmList.get(0), containedIn));
    } catch (AccessDeniedException t) {
      throw new MTAccessException("Error expanding vertex with id=" + getID(), (Throwable) t);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  @Override
  public Rectangle getBounds() {
    // Returns a copy so callers cannot change the stored rectangle. A non-positive width or height
    // is reported as 25, so a stored width of 0 reads as 25.
    Rectangle bounds = new Rectangle(vm.getRectangle("bounds"));
    if (bounds.width <= 0)
      bounds.width = 25;
    if (bounds.height <= 0)
      bounds.height = 25;
    return bounds;
  }

  @Override
  public long getID() {
    return vm.getLong("id");
  }

  public Rectangle getLabelBounds() {
    return getLabelBounds(getStore().getCurrentLanguage());
  }

  @Override
  public Rectangle getLabelBounds(MTLanguageHeader language) {
    // Lazily creates the map and a missing language entry, defaulting it to the vertex bounds;
    // this writes into `vm` only and does not mark the edit.
    Map<Long, Rectangle> labelBounds = vm.getMap("labelBounds");
    if (labelBounds == null) {
      labelBounds = new HashMap<>();
      vm.putMap("labelBounds", labelBounds);
    }
    // An entry set up here uses the clamped getBounds value, not the raw stored rectangle.
    if (labelBounds.get(language.getID()) == null)
      labelBounds.put(language.getID(), getBounds());
    Rectangle bounds = labelBounds.get(language.getID());
    return new Rectangle(bounds);
  }

  @Override
  public Collection<MTLanguage> getLanguages() {
    return getStore().getCurrentLanguages();
  }

  @Override
  public Color getLabelColor() {
    return new Color(vm.getInteger("labelColor").intValue());
  }

  @Override
  public boolean isManualLabelColor() {
    return vm.getBoolean("manualLabelColor");
  }

  @Override
  public Font getLabelFont() {
    String name = vm.getString("labelFontName");
    int style = vm.getInteger("labelFontStyle");
    int size = vm.getInteger("labelFontSize");
    return new Font(name, style, size);
  }

  @Override
  public long getSymbolID() {
    return (this.symbol == null ? vm.getLong("symbolID") : this.symbol.getID());
  }

  @Override
  public String getUUID() {
    return vm.getString("uuid");
  }

  public int getZOrder() {
    return vm.getInteger("zOrder");
  }

  public boolean isBreakdownSymbol() {
    return vm.getBoolean("breakDownSymbol");
  }

  /**
   * A missing "owner" key means not owning, which setOwningSymbol relies on to tell "never set"
   * from "set to false".
   */
  public boolean isOwningSymbol() {
    if (!vm.containsKey("owner"))
      return false;
    return vm.getBoolean("owner");
  }

  @Override
  public boolean isCenterLabel() {
    return vm.getBoolean("centerLabel");
  }

  @Override
  public boolean isFrozen() {
    return vm.getBoolean("frozen");
  }

  @Override
  public boolean isHolder() {
    return vm.getBoolean("holder");
  }

  @Override
  public boolean isLockedProportions() {
    return vm.getBoolean("lockedProportions");
  }

  @Override
  public float getSizeRatio() {
    return vm.getFloat("sizeRatio").floatValue();
  }

  @Override
  public boolean isShowLabel() {
    return vm.getBoolean("showLabel");
  }

  @Override
  public URL getImageURL() {
    // The stored image name may be null; the REST bridge turns whatever is stored into the URL.
    String urlString = vm.getString("imageName");
    return getStore().getRestBridge().getVertexImageURL(urlString);
  }

  @Override
  public Color getBorderColor() {
    return this.borderColor;
  }

  @Override
  public BasicStroke getBorderStroke() {
    return this.borderStroke;
  }

  /**
   * Stores the URL's external string form, or null to clear the image.
   */
  public void setImageURL(URL imageURL) {
    vm.assertFull();
    setString("imageName", (imageURL == null ? null : imageURL.toExternalForm()));
  }

  public void setZOrder(int zOrder) {
    vm.assertFull();
    setInteger("zOrder", zOrder);
  }

  /**
   * Does nothing when the owner flag is already stored with the same value. Otherwise it sets both
   * "owner" and "updateOwner"; MTVertexEdit.save looks for "updateOwner" to fire a model change
   * after saving. The symbol's owner vertex ID is taken from the current "id", which is 0 for an
   * unsaved vertex.
   */
  public void setOwningSymbol(boolean owning) {
    vm.assertFull();
    if (vm.containsKey("owner") && isOwningSymbol() == owning) {
      return;
    }
    setBoolean("owner", owning);
    setBoolean("updateOwner", owning);
    if (owning) {
      if (this.symbol instanceof MTSymbolImpl) {
        ((MTSymbolImpl) this.symbol).setOwnerVertexID(vm.getLong("id"));
      } else if (this.symbol instanceof MTCompleteSymbolImpl) {
        ((MTCompleteSymbolImpl) this.symbol).setOwnerVertexID(vm.getLong("id"));
      }
    } else if (this.symbol instanceof MTSymbolImpl) {
      ((MTSymbolImpl) this.symbol).removeOwnerVertexID();
    } else if (this.symbol instanceof MTCompleteSymbolImpl) {
      ((MTCompleteSymbolImpl) this.symbol).removeOwnerVertexID();
    }
    // Only MTSymbolImpl symbols trigger the symbol store's owner-change notification.
    if (this.symbol instanceof MTSymbolImpl)
      ((MTSymbolStoreImpl) getStore().getSymbolStore()).fireSymbolOwnerChange(this.symbol, this);
  }

  /**
   * Writes only `vm` and not the pending edit, so the value reflects server state and is not sent
   * back on the next save.
   */
  void updateClientSideOwningSymbol(boolean owning) {
    this.vm.putBoolean("owner", owning);
  }

  public MTLayerHeader getLayer() {
    vm.assertFull();
    return this.layer;
  }

  @Override
  public MTSymbolHeader getSymbol() {
    vm.assertFull();
    return this.symbol;
  }

  /**
   * Updates the object and the four symbol keys through the write-through helpers, so the change
   * is sent on the next save; there is no full-map check here.
   */
  public void setSymbol(MTSymbol symbol) {
    this.symbol = symbol;
    setLong("symbolID", symbol.getID());
    setString("symbolUUID", symbol.getUUID());
    setString("symbolType", symbol.getTypeID());
    setString("symbolVariant", symbol.getVariant().getID());
  }

  /**
   * Holding `editLock` makes detaching the edit and queueing it one step relative to other edit
   * changes on this vertex.
   */
  public void queueSave(MTRemoteChangeHandler exceptionHandler) {
    synchronized (this.editLock) {
      getStore().queueEdit(prepareSave(exceptionHandler));
    }
  }

  public MTEdit prepareSave(MTRemoteChangeHandler errorHandler) {
    synchronized (this.editLock) {
      MTEdit edit = prepareSave();
      edit.setExceptionHandler(errorHandler);
      return edit;
    }
  }

  /**
   * Blocks until the store has processed the edit; service access and connection failures are
   * translated into store exceptions.
   */
  public void save() throws MTAccessException, MTRemoteChangeException {
    try {
      getStore().queueAndBlockEdit(prepareSave());
    } catch (AccessDeniedException t) {
      throw new MTAccessException("Error saving vertex: ", (Throwable) t);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  public void setSize(Dimension size) {
    setSize(size, true);
  }

  /**
   * Keeps the center fixed: a center of (100,100) and a size of 50x20 give bounds (75,90,50,20).
   */
  public void setSize(Dimension size, boolean moveLabels) {
    Point center = getCenter();
    Rectangle bounds = new Rectangle(center.x - size.width / 2, center.y - size.height / 2,
        size.width, size.height);
    setBounds(bounds, moveLabels);
  }

  /**
   * Clamps x and y to 0 or more, which also changes the caller's rectangle, and stores a copy.
   * When labels move, centered labels are re-fitted to the new bounds; otherwise each label keeps
   * its cached ratio. Without moving labels, any label that differs from the bounds turns
   * centering off.
   */
  public void setBounds(Rectangle bounds, boolean moveLabels) {
    vm.assertFull();
    bounds.x = Math.max(0, bounds.x);
    bounds.y = Math.max(0, bounds.y);
    setRectangle("bounds", new Rectangle(bounds));
    Map<Long, Rectangle> labelBounds = vm.getMap("labelBounds");
    if (moveLabels) {
      if (isCenterLabel()) {
        centerLabelToBounds(bounds, labelBounds);
      } else {
        for (Iterator<Map.Entry<Long, Rectangle>> it =
            labelBounds.entrySet().iterator(); it.hasNext();) {
          Map.Entry<Long, Rectangle> langLabel = it.next();
          Rectangle lb = langLabel.getValue();
          Long langID = langLabel.getKey();
          double ratioX = (labelRatioX.containsKey(langID) ? 
              (labelRatioX.get(langID)) : 0.5D);
          double ratioY = (labelRatioY.containsKey(langID) ? 
              (labelRatioY.get(langID)) : 0.5D);
          // Worked example: bounds (0,0,100,40) with a 60x20 label, ratioX 0.5 and ratioY 1.2 give
          // lb.x = round(0 - 30 + 50) = 20 and lb.y = round(0 - 10 + 48) = 38.
          lb.x = (int) Math.round(bounds.x - lb.width / 2.0D + bounds.width * ratioX);
          lb.y = (int) Math.round(bounds.y - lb.height / 2.0D + bounds.height * ratioY);
        }
      }
      // Labels were changed in place, so the map is written back through the helper to give the
      // pending edit its own copy.
      setLongToRectangleMap("labelBounds", labelBounds);
    } else if (isCenterLabel()) {
      for (Iterator<Rectangle> it = labelBounds.values().iterator(); it.hasNext();) {
        Rectangle lb = it.next();
        if (!lb.equals(bounds)) {
          setCenterLabel(false);
          break;
        }
      }
    }
  }

  public void setBounds(Rectangle bounds) {
    setBounds(bounds, true);
  }

  /**
   * Turning centering on re-fits every language's label to the current bounds. Ratios are
   * recomputed in both cases, so later resizes follow the new label positions.
   */
  public void setCenterLabel(boolean centerLabel) {
    vm.assertFull();
    setBoolean("centerLabel", centerLabel);
    if (centerLabel) {
      Rectangle bounds = getBounds();
      Map<Long, Rectangle> labelBounds = vm.getMap("labelBounds");
      centerLabelToBounds(bounds, labelBounds);
      setLongToRectangleMap("labelBounds", labelBounds);
    }
    setLabelRatios();
  }

  /**
   * Each label first takes the vertex bounds, is narrowed for PROCESS and CAPABILITY types, then
   * is inset by 2 pixels on every side.
   */
  private void centerLabelToBounds(Rectangle bounds, Map<Long, Rectangle> labelBounds) {
    for (Iterator<Rectangle> it = labelBounds.values().iterator(); it.hasNext();) {
      Rectangle lb = it.next();
      lb.x = bounds.x;
      lb.y = bounds.y;
      lb.width = bounds.width;
      lb.height = bounds.height;
      if (getType().getID().equals("PROCESS") || getType().getID().equals("CAPABILITY"))
        adjustForVertexShape(lb);
      addPadding(lb);
    }
  }

  /**
   * Insets 14% of the width from each side: a width of 100 gives padding 14, moving x by 14 and
   * leaving width 72.
   */
  private void adjustForVertexShape(Rectangle labelBounds) {
    int padding = (int) (0.14D * (float) labelBounds.width);
    labelBounds.x += padding;
    labelBounds.width -= 2 * padding;
  }

  public void setFrozen(boolean frozen) {
    vm.assertFull();
    setBoolean("frozen", frozen);
  }

  public void setHolder(boolean holder) {
    vm.assertFull();
    setBoolean("holder", holder);
  }

  public void setDefaultLabelBounds() {
    setDefaultLabelBounds(getStore().getCurrentLanguage());
  }

  public void setDefaultLabelBounds(MTLanguage language) {
    setDefaultLabelBoundsWithToolsDirection(language, Optional.empty());
  }

  public void setDefaultLabelBounds(MTLanguage language, Optional<Direction> forceSide) {
    Optional<ShapeTools.Direction> mapped = forceSide
        .map(storeDirection -> ShapeTools.Direction.valueOf(storeDirection.name()));
    setDefaultLabelBoundsWithToolsDirection(language, mapped);
  }

  /**
   * Chooses a side: the forced side, or else BOTTOM unless the label already sits exactly 3 pixels
   * off one side and roughly centered along it; CENTER is always kept. Shapes of at least 65x20
   * get the padded shape area as label, TEXT gets the shape bounds, and any other shape gets a
   * measured text box placed on the chosen side.
   */
  void setDefaultLabelBoundsWithToolsDirection(MTLanguage language,
      Optional<ShapeTools.Direction> forceSide) {
    vm.assertFull();
    Rectangle shapeBounds = getBounds();
    Rectangle labelBounds = getLabelBounds(language);
    // The shape rectangle is narrowed here, before the size test below, so PROCESS and CAPABILITY
    // shapes are tested on their narrowed width.
    if (getType().getID().equals("PROCESS") || getType().getID().equals("CAPABILITY")) {
      adjustForVertexShape(shapeBounds);
      adjustForVertexShape(labelBounds);
    }
    ShapeTools.Direction alignTo = forceSide.orElse(ShapeTools.Direction.BOTTOM);
    if (!forceSide.isPresent()) {
      ShapeTools.Direction side = ShapeTools.side(shapeBounds, labelBounds);
      switch (side) {
        case TOP:
          if (shapeBounds.y - (labelBounds.y + labelBounds.height) == 3
              && shapeBounds.getCenterX() - labelBounds.getCenterX() < 1.0D)
            alignTo = side;
          break;
        case BOTTOM:
          if (labelBounds.y - (shapeBounds.y + shapeBounds.height) == 3
              && shapeBounds.getCenterX() - labelBounds.getCenterX() < 1.0D)
            alignTo = side;
          break;
        case LEFT:
          if (shapeBounds.x - (labelBounds.x + labelBounds.width) == 3
              && shapeBounds.getCenterY() - labelBounds.getCenterY() < 1.0D)
            alignTo = side;
          break;
        case RIGHT:
          if (labelBounds.x - (shapeBounds.x + shapeBounds.width) == 3
              && shapeBounds.getCenterY() - labelBounds.getCenterY() < 1.0D)
            alignTo = side;
          break;
        case CENTER:
          alignTo = side;
          break;
      }

    }
    if (shapeBounds.width >= 65 && shapeBounds.height >= 20) {
      addPadding(shapeBounds);
      setLabelBounds(language, shapeBounds);
    } else if (getType().getID().equals("TEXT")) {
      setLabelBounds(language, shapeBounds);
    } else {
      String text = getSymbol().getRawTitle(language);
      // Text is measured against a box 70 pixels wide, with the label font and the language's
      // hyphenation rules.
      Rectangle newLabelBounds = new Rectangle(0, 0, 70, 10);
      HyphenationTree htree = ((MTLanguageImpl) language).getHyphenationTree();
      Dimension dim =
          TextPainter.calculateDimension(text, newLabelBounds, getLabelFont(), htree, true);
      // Each side is at least 25x10 plus 2, then rounded up to an even number: a measured 41x13
      // becomes 43x15, then 44x16.
      newLabelBounds.width = Math.max(dim.width, 25) + 2;
      newLabelBounds.height = Math.max(dim.height, 10) + 2;
      newLabelBounds.height =
          (newLabelBounds.height % 2 == 0 ? newLabelBounds.height : newLabelBounds.height + 1);
      newLabelBounds.width =
          (newLabelBounds.width % 2 == 0 ? newLabelBounds.width : newLabelBounds.width + 1);
      switch (alignTo) {
        // Example: shape (100,100,40,20) and label 44x16 give x = 100 + 20 - 22 = 98 and y = 100 -
        // 16 - 3 = 81, leaving a 3-pixel gap above the shape.
        case TOP:
          newLabelBounds.x = shapeBounds.x + Math.round(shapeBounds.width / 2.0F)
              - Math.round(newLabelBounds.width / 2.0F);
          newLabelBounds.y = shapeBounds.y - newLabelBounds.height - 3;
          break;
        case BOTTOM:
          newLabelBounds.x = shapeBounds.x + Math.round(shapeBounds.width / 2.0F)
              - Math.round(newLabelBounds.width / 2.0F);
          newLabelBounds.y = shapeBounds.y + shapeBounds.height + 3;
          break;
        case LEFT:
          newLabelBounds.x = shapeBounds.x - newLabelBounds.width - 3;
          newLabelBounds.y = shapeBounds.y + Math.round(shapeBounds.height / 2.0F)
              - Math.round(newLabelBounds.height / 2.0F);
          break;
        case RIGHT:
          newLabelBounds.x = shapeBounds.x + shapeBounds.width + 3;
          newLabelBounds.y = shapeBounds.y + Math.round(shapeBounds.height / 2.0F)
              - Math.round(newLabelBounds.height / 2.0F);
          break;
        // CENTER places the label's center on the shape's center, with no gap.
        case CENTER:
          newLabelBounds.x =
              Math.round((float) shapeBounds.getCenterX() - newLabelBounds.width / 2.0F);
          newLabelBounds.y =
              Math.round((float) shapeBounds.getCenterY() - newLabelBounds.height / 2.0F);
          break;
      }

      setLabelBounds(language, newLabelBounds);
    }
    setLabelRatios();
  }

  /**
   * Shrinks width and height by 4, keeping the same center.
   */
  private void addPadding(Rectangle labelBounds) {
    labelBounds.x += 2;
    labelBounds.width -= 4;
    labelBounds.y += 2;
    labelBounds.height -= 4;
  }

  public void setLabelBounds(Rectangle bounds) {
    setLabelBounds(getStore().getCurrentLanguage(), bounds);
  }

  /**
   * Clamps position to 0 or more and size to at least 10 (changing the caller's rectangle) and
   * stores a copy. A label that differs from the vertex bounds turns centering off, which also
   * recomputes the ratios before the final recomputation.
   */
  public void setLabelBounds(MTLanguageHeader language, Rectangle bounds) {
    vm.assertFull();
    bounds.x = Math.max(0, bounds.x);
    bounds.y = Math.max(0, bounds.y);
    bounds.width = Math.max(10, bounds.width);
    bounds.height = Math.max(10, bounds.height);
    Map<Long, Rectangle> labelBounds = vm.getMap("labelBounds");
    labelBounds.put(language.getID(), new Rectangle(bounds));
    setLongToRectangleMap("labelBounds", labelBounds);
    if (!bounds.equals(getBounds()))
      setCenterLabel(false);
    setLabelRatios();
  }

  /**
   * Null resets to black and clears the manual flag, so the label color counts as automatic again.
   */
  public void setLabelColor(Color color) {
    vm.assertFull();
    if (color == null) {
      setInteger("labelColor", Color.BLACK.getRGB());
      setBoolean("manualLabelColor", false);
    } else {
      setInteger("labelColor", color.getRGB());
      setBoolean("manualLabelColor", true);
    }
  }

  /**
   * A null font leaves the stored font unchanged.
   */
  public void setLabelFont(Font font) {
    vm.assertFull();
    if (font != null) {
      setString("labelFontName", font.getName());
      setInteger("labelFontStyle", font.getStyle());
      setInteger("labelFontSize", font.getSize());
    }
  }

  public void setLockedProportions(boolean lockedProportions) {
    vm.assertFull();
    setBoolean("lockedProportions", lockedProportions);
  }

  public void setSizeRatio(float sizeRatio) {
    vm.assertFull();
    setFloat("sizeRatio", sizeRatio);
  }

  public void setShowLabel(boolean showLabel) {
    vm.assertFull();
    setBoolean("showLabel", showLabel);
  }

  /**
   * Both border setters rebuild the combined string from the current color and stroke, so changing
   * one keeps the other.
   */
  public void setBorderColor(Color color) {
    vm.assertFull();
    this.borderColor = color;
    setString("border", BorderParser.toString(this.borderStroke, this.borderColor));
  }

  public void setBorderStroke(BasicStroke stroke) {
    vm.assertFull();
    this.borderStroke = stroke;
    setString("border", BorderParser.toString(this.borderStroke, this.borderColor));
  }

  @Override
  public MTColorTransformer getColorTransformer() {
    // Some or all of the four values may be null after setColorTransformer; the bridge builds the
    // transformer from whatever is stored.
    return getStore().getRestBridge().getColorTransformer(vm.getInteger("transformRGB"),
        vm.getFloat("transformHue"), vm.getFloat("transformSat"), vm.getFloat("transformBr"));
  }

  /**
   * An RGB transformer stores its color (black when null) and clears the HSB values. An HSB
   * transformer stores hue, saturation and brightness and clears the RGB value. Anything else,
   * including null, clears all four.
   */
  public void setColorTransformer(MTColorTransformer transf) {
    if (transf instanceof MTRgbColorTransformer) {
      Color color = ((MTRgbColorTransformer) transf).getColor();
      setInteger("transformRGB", (color == null ? Color.BLACK.getRGB() : color.getRGB()));
      setFloat("transformHue", (Float) null);
      setFloat("transformSat", (Float) null);
      setFloat("transformBr", (Float) null);
    } else if (transf instanceof MTHsbColorTransformerImpl) {
      MTHsbColorTransformerImpl hsbTransformer = (MTHsbColorTransformerImpl) transf;
      setInteger("transformRGB", (Integer) null);
      setFloat("transformHue", hsbTransformer.getHue());
      setFloat("transformSat", hsbTransformer.getSaturation());
      setFloat("transformBr", hsbTransformer.getBrightness());
    } else {
      setInteger("transformRGB", (Integer) null);
      setFloat("transformHue", (Float) null);
      setFloat("transformSat", (Float) null);
      setFloat("transformBr", (Float) null);
    }
  }

  /**
   * Properties form a two-level map from provider to a map of name to value; an unknown provider
   * yields null.
   */
  public String getProperty(String provider, String name) {
    vm.assertFull();
    Map<String, Map> properties = vm.getMap("properties");
    Map<String, String> map = properties.get(provider);
    if (map == null)
      return null;
    return map.get(name);
  }

  /**
   * Returns a fresh set, so an unknown provider gives an empty set and callers cannot change the
   * stored keys.
   */
  public Set<String> getPropertyKeys(String provider) {
    Map<String, Map> properties = vm.getMap("properties");
    Map<String, String> map = properties.get(provider);
    if (map == null)
      return new HashSet<>();
    return new HashSet<>(map.keySet());
  }

  public Set<String> getPropertyProviders() {
    vm.assertFull();
    Map<String, Map> properties = vm.getMap("properties");
    return new HashSet<>(properties.keySet());
  }

  /**
   * All three strings pass through the inherited validate before storage. The whole properties map
   * is then put again, so the edit carries every provider's entries, not only the changed one.
   */
  public void setProperty(String provider, String name, String value) {
    // Validate input
    provider = validate(provider);
    name = validate(name);
    value = validate(value);
    vm.assertFull();
    Map<String, Map> properties = (Map<String, Map>) vm.getMap("properties");
    setProperty(properties, provider, name, value);
    setMap("properties", properties);
  }

  public void removeProperty(String provider, String name) {
    vm.assertFull();
    Map<String, Map> properties = vm.getMap("properties");
    removeProperty(properties, provider, name);
    setMap("properties", properties);
  }

  /**
   * Marks the vertex removed, then blocks until the store has processed a removal edit for the
   * current workspace.
   */
  void remove() throws MTRemoteChangeException {
    vm.assertFull();
    synchronized (this.editLock) {
      this.removed = true;
    }
    getStore().queueAndBlockEdit(new MTRemoveVertexEdit(workspaceID(), this));
  }

  /**
   * Same as remove but queued without blocking, with the handler attached; the flag and the
   * queueing happen under one lock.
   */
  void queueRemove(MTRemoteChangeHandler exceptionHandler) {
    vm.assertFull();
    synchronized (this.editLock) {
      this.removed = true;
      MTRemoveVertexEdit edit = new MTRemoveVertexEdit(workspaceID(), this);
      edit.setExceptionHandler(exceptionHandler);
      getStore().queueEdit(edit);
    }
  }

  boolean isRemoved() {
    return this.removed;
  }

  /**
   * Copies every current value into the pending edit, so the next save sends the full entity as if
   * it were new.
   */
  protected void treatAsNew() {
    synchronized (this.editLock) {
      getCurrentEdit().getEditValueMap().putAll(vm);
    }
  }

  /**
   * A background layer is stored as a null foreign key.
   */
  void setLayer(MTLayerImpl layer) {
    this.layer = layer;
    setLong("fk_layer", (layer.isBackgroundLayer() ? null : Long.valueOf(layer.getID())));
  }

  /**
   * Uses the clamped getBounds value, so a zero-size vertex is centered as if it were 25x25.
   */
  Point getCenter() {
    Rectangle bounds = getBounds();
    return new Point((int) Math.round(bounds.getCenterX()),
        Math.round((int) bounds.getCenterY()));
  }

  /**
   * Creates a provider's inner map on first use; a later value for the same name replaces the
   * earlier one.
   */
  private void setProperty(Map<String, Map> propertyMap, String pluginUUID, String name,
      String value) {
    Map<String, String> map = propertyMap.get(pluginUUID);
    if (map == null) {
      map = new HashMap<>();
      propertyMap.put(pluginUUID, map);
    }
    map.put(name, value);
  }

  private void removeProperty(Map<String, Map> propertyMap, String pluginUUID, String name) {
    Map<String, String> map = propertyMap.get(pluginUUID);
    if (map != null)
      map.remove(name);
  }

  /**
   * Writes only `vm`; used after the server returns an ID, which is not itself an edit to send.
   */
  private void setID(long id) {
    vm.putLong("id", id);
  }

  /**
   * Refuses vertices that belong to a repository other than the current one. Detaches the current
   * edit under the lock, so later changes go into a new edit. A removed vertex instead gets its
   * full state, "saveHistory", the history path and the edited flag added, and its removed flag is
   * reset.
   */
  private MTVertexEdit prepareSave() {
    vm.assertFull();
    if (getRepositoryID() != repoID())
      throw new IllegalStateException(
          "The vertex does not belong to the current repository!");
    synchronized (this.editLock) {
      MTVertexEdit edit = getCurrentEdit();
      this.currentEdit = null;
      if (this.removed) {
        edit.getEditValueMap().putAll(vm);
        edit.getEditValueMap().putBoolean("saveHistory", true);
        edit.getEditValueMap().putString("path", getHistory().getPath());
        edit.getEditValueMap().putBoolean("edited", getHistory().isEdited());
        edit.setExceptionHandler(null);
        this.removed = false;
      }
      return edit;
    }
  }

  /**
   * Detaches the pending edit and adds the current symbol and model IDs, so the bulk request
   * always carries both keys.
   */
  @Override
  public ValueMap getBulkSaveValueMap() {
    ValueMap saveMap = prepareSave().getEditValueMap();
    saveMap.putLong("symbolID", getSymbolID());
    saveMap.putLong("modelID", getModelID());
    return saveMap;
  }

  /**
   * The new ID is looked up by this vertex's UUID; with no entry the current ID is kept.
   */
  @Override
  public void postBulkSave(BulkOperationResult result) {
    Long newID = result.getID(getUUID());
    if (newID != null) {
      setID(newID.longValue());
    }
  }

  /**
   * The edit gets its own copy, so later in-place changes to the stored rectangle do not alter an
   * already queued edit.
   */
  private void setRectangle(String key, Rectangle newValue) {
    vm.putRectangle(key, newValue);
    Rectangle clone = new Rectangle(newValue);
    getCurrentEdit().getEditValueMap().putRectangle(key, clone);
  }

  /**
   * Copies each rectangle for the edit, so labels changed in place afterwards do not leak into a
   * queued edit.
   */
  private void setLongToRectangleMap(String key, Map<Long, Rectangle> map) {
    vm.putMap("labelBounds", map);
    Map<Long, Rectangle> clone = new HashMap<>();
    for (Iterator<Map.Entry<Long, Rectangle>> it = map.entrySet().iterator(); it.hasNext();) {
      Map.Entry<Long, Rectangle> entry = it.next();
      clone.put(entry.getKey(), new Rectangle(entry.getValue()));
    }
    getCurrentEdit().getEditValueMap().putMap(key, clone);
  }

  private void setBoolean(String key, Boolean value) {
    vm.putBoolean(key, value);
    getCurrentEdit().getEditValueMap().putBoolean(key, value);
  }

  private void setInteger(String key, Integer value) {
    vm.putInteger(key, value);
    getCurrentEdit().getEditValueMap().putInteger(key, value);
  }

  private void setLong(String key, Long value) {
    vm.putLong(key, value);
    getCurrentEdit().getEditValueMap().putLong(key, value);
  }

  private void setFloat(String key, Float value) {
    vm.putFloat(key, value);
    getCurrentEdit().getEditValueMap().putFloat(key, value);
  }

  private void setString(String key, String value) {
    vm.putString(key, value);
    getCurrentEdit().getEditValueMap().putString(key, value);
  }

  private void setMap(String key, Map map) {
    vm.putMap(key, map);
    getCurrentEdit().getEditValueMap().putMap(key, map);
  }

  /**
   * Lazily creates the edit under the lock; the MTVertexEdit constructor takes its ID, UUID,
   * repository and model from the vertex at that moment.
   */
  private MTVertexEdit getCurrentEdit() {
    synchronized (this.editLock) {
      if (this.currentEdit == null)
        this.currentEdit = new MTVertexEdit(this);
      return this.currentEdit;
    }
  }

  /**
   * Each ratio is the label center's offset from the vertex origin divided by the vertex size:
   * bounds (0,0,100,40) with label (20,38,60,20) give (20 + 30) / 100 = 0.5 and (38 + 10) / 40 =
   * 1.2. getBounds never returns a size of 0 or less, so the division is always defined.
   */
  private void setLabelRatios() {
    for (MTLanguage lang : getLanguages()) {
      // getLabelBounds also adds an entry for any language that is still missing one.
      double lx = getLabelBounds(lang).x;
      double ly = getLabelBounds(lang).y;
      double lw = getLabelBounds(lang).width;
      double lh = getLabelBounds(lang).height;
      double ratioX = (lx + lw / 2.0D - getBounds().x) / getBounds().width;
      double ratioY = (ly + lh / 2.0D - getBounds().y) / getBounds().height;
      this.labelRatioX.put(lang.getID(), Double.valueOf(ratioX));
      this.labelRatioY.put(lang.getID(), Double.valueOf(ratioY));
    }
  }

  /**
   * Internal edit class.
   */
  static class MTVertexEdit implements MTEdit {
    private final MTStore store;

    private final MTVertexImpl vertex;

    private final ValueMap editVm;

    /**
     * Insertion order of this map sets both the order of the maps sent and the order in which
     * returned IDs are matched back, with the creating vertex first.
     */
    private final Map<MTVertexImpl, ValueMap> vertexMap;

    /**
     * Edge changes merged in only when edge merging is enabled; like the vertex map, insertion
     * order matches results back to edges.
     */
    private final Map<MTEdgeImpl, ValueMap> edgeMap;

    /**
     * Handlers from every merged edit; a set, so the same handler added twice is notified once.
     */
    private final Set<MTRemoteChangeHandler> exceptionHandlers;

    /**
     * Seeds the identifying keys and the last-seen dates of the vertex and its symbol. It reads
     * `vertex.symbol` directly, so the vertex must have a loaded symbol.
     */
    public MTVertexEdit(MTVertexImpl vertex) {
      this.vertexMap = new LinkedHashMap<>();
      this.edgeMap = new LinkedHashMap<>();
      this.vertex = vertex;
      this.store = vertex.getStore();
      this.editVm = new ValueMap(ValueMap.Type.EDIT, "VertexEntity");
      this.editVm.putLong("id", vertex.getID());
      this.editVm.putString("uuid", vertex.getUUID());
      this.editVm.putLong("repositoryID", vertex.getRepositoryID());
      this.editVm.putLong("modelID", vertex.getModelID());
      if (vertex.vm.hasLastSeenDate()) {
        this.editVm.setLastSeenDate(vertex.vm.getLastSeenDate());
      }
      this.editVm.putDate("symbolLastSeenDate", vertex.symbol.getLastModified());
      this.vertexMap.put(vertex, this.editVm);
      this.exceptionHandlers = new HashSet<>();
    }

    /**
     * Null handlers are ignored, so the handler set never holds null.
     */
    @Override
    public void setExceptionHandler(MTRemoteChangeHandler exceptionHandler) {
      if (exceptionHandler != null) {
        this.exceptionHandlers.add(exceptionHandler);
      }
    }

    /**
     * Refreshes IDs at send time, because earlier edits in the queue may have assigned IDs to the
     * vertices, edges or endpoints merged into this edit. Sends everything in one transactional
     * call when edge merging is on, otherwise only the vertices.
     */
    @Override
    public void save() throws MTRemoteChangeException {
      this.editVm.putLong("symbolID", this.vertex.symbol.getID());
      if (this.vertex.model != null)
        this.editVm.putLong("modelID", this.vertex.model.getID());
      for (Map.Entry<MTVertexImpl, ValueMap> entry : vertexMap.entrySet()) {
        ValueMap aVM = entry.getValue();
        MTVertexImpl v = entry.getKey();
        // A layer key of 0 is replaced with the vertex's current layer ID; a null key, meaning the
        // background layer, is left alone.
        Long currentLayerID = aVM.getLong("fk_layer");
        if (currentLayerID != null && currentLayerID.longValue() == 0L && v.layer != null) {
          aVM.putLong("fk_layer", Long.valueOf(v.layer.getID()));
        }
      }
      for (Map.Entry<MTVertexImpl, ValueMap> entry : vertexMap.entrySet()) {
        entry.getValue().putLong("id", entry.getKey().getID());
        entry.getValue().putLong("symbolID", entry.getKey().getSymbol().getID());
      }
      for (Map.Entry<MTEdgeImpl, ValueMap> entry : edgeMap.entrySet()) {
        entry.getValue().putLong("id", entry.getKey().getID());
        entry.getValue().putLong("fromVertexID", entry.getKey().getFrom().getID());
        entry.getValue().putLong("toVertexID", entry.getKey().getTo().getID());
      }

      List<ValueMap> vertexMaps = new ArrayList<>(vertexMap.values());
      List<ValueMap> edgeMaps = new ArrayList<>(edgeMap.values());
      try {
        List<Map.Entry<Long, Boolean>> vertexResult;
        List<Long> edgeResult = null;
        if (isEdgeMergeEnabled()) {
          Map.Entry<List<Map.Entry<Long, Boolean>>, List<Long>> result =
              vertex.service(ModelService.class).saveVerticesAndEdgesInTransaction(
                    vertexMaps,
                    edgeMaps,
                    store.getCurrentWorkspace().getID()
              );
          vertexResult = result.getKey();
          edgeResult = result.getValue();
        } else {
          vertexResult = vertex.service(VertexService.class).saveVertices(vertexMaps,
              store.getCurrentWorkspace().getID());
        }

        // results come back in the same order as the vertices were sent
        Iterator<MTVertexImpl> it = vertexMap.keySet().iterator();
        vertexResult.forEach((result) -> {
          MTVertexImpl v = it.next();
          v.setID((result.getKey()).longValue());
          v.vm.putBoolean("owner", result.getValue());
        });
        // A sent "updateOwner" key marks an ownership change: the flag is removed from the vertex
        // and, for complete vertices, a model change event is fired after the save succeeds.
        for (Map.Entry<MTVertexImpl, ValueMap> entry : vertexMap.entrySet()) {
          if (entry.getKey() instanceof MTCompleteVertex
              && entry.getValue().containsKey("updateOwner")) {
            entry.getKey().vm.remove("updateOwner");
            MTCompleteVertex v = (MTCompleteVertex) entry.getKey();
            ((MTModelStoreImpl) this.store.getModelStore()).fireModelChanged(v.getModel(),
                new ModelChangeEventImpl(5, v));
          }
        }

        // Edge IDs exist only from the transactional call and are paired with the edge map's keys
        // in the same order.
        if (edgeResult != null) {
          Iterator<MTEdgeImpl> it2 = edgeMap.keySet().iterator();
          for (Long id : edgeResult) {
            it2.next().setID(id);
          }
        }
      } catch (LockException ex) {
        handleException(ex);
      } catch (OutOfDateException ex) {
        handleException(ex);
      } catch (Throwable t) {
        handleUnknownError(t);
        throw t;
      }
    }

    public ValueMap getEditValueMap() {
      return this.editVm;
    }

    /**
     * Merges vertex edits only for the same model ID. Values from the later edit overwrite earlier
     * ones key by key, and vertices not yet present are appended, so they keep arrival order. Edge
     * edits are absorbed only when edge merging is enabled; anything else returns false and stays
     * unmerged.
     */
    @Override
    public boolean merge(MTEdit o) {
      if (o instanceof MTVertexEdit) {
        MTVertexEdit other = (MTVertexEdit) o;
        if (!Objects.equals(other.editVm.getLong("modelID"), this.editVm.getLong("modelID")))
          return false;
        for (Map.Entry<MTVertexImpl, ValueMap> entry : other.vertexMap.entrySet()) {
          MTVertexImpl v = entry.getKey();
          ValueMap oldValueMap = this.vertexMap.get(v);
          ValueMap newValueMap = entry.getValue();
          this.exceptionHandlers.addAll(other.exceptionHandlers);
          if (oldValueMap == null) {
            this.vertexMap.put(v, newValueMap);
            continue;
          }
          oldValueMap.putAll(newValueMap);
        }
        return true;
      } else if (isEdgeMergeEnabled() && o instanceof MTEdgeImpl.MTEdgeEdit) {
        MTEdgeImpl.MTEdgeEdit other = (MTEdgeImpl.MTEdgeEdit) o;
        for (Map.Entry<MTEdgeImpl, ValueMap> entry : other.getMap().entrySet()) {
          MTEdgeImpl localEdge = entry.getKey();
          ValueMap oldValueMap = this.edgeMap.get(localEdge);
          ValueMap newValueMap = entry.getValue();
          this.exceptionHandlers.addAll(other.getExceptionHandlers());
          if (oldValueMap == null) {
            this.edgeMap.put(localEdge, newValueMap);
          } else {
            oldValueMap.putAll(newValueMap);
          }
        }
        return true;
      }
      return false;
    }

    /**
     * Reads the system property on every call; only the exact string "true" enables edge merging.
     */
    private boolean isEdgeMergeEnabled() {
      return "true".equals(
          System.getProperty("2c8.vertex.edgeMergeEnabled")
      );
    }

    /**
     * With no handlers the converted exception is thrown to the caller; otherwise the same
     * exception instance goes to every handler.
     */
    private void handleException(LockException ex) throws MTRemoteChangeException {
      String objectName = ex.getObjectName(this.store.getCurrentLanguage().getID());
      MTRemoteChangeException remoteException =
          new MTRemoteChangeException(1, ex.getUserID(),
          ex.getUserFullName(), objectName, ex.getId(), ex.isModel());
      if (this.exceptionHandlers.isEmpty()) {
        throw remoteException;
      }
      for (MTRemoteChangeHandler exceptionHandler : this.exceptionHandlers) {
        exceptionHandler.remoteChangeException(remoteException);
      }
    }

    private void handleException(OutOfDateException ex) throws MTRemoteChangeException {
      String objectName = ex.getObjectName(this.store.getCurrentLanguage().getID());
      MTRemoteChangeException remoteException =
          new MTRemoteChangeException(0, ex.getUserID(),
          ex.getUserFullName(), objectName, ex.getId(), ex.isModel());
      if (this.exceptionHandlers.isEmpty()) {
        throw remoteException;
      }
      for (MTRemoteChangeHandler exceptionHandler : this.exceptionHandlers) {
        exceptionHandler.remoteChangeException(remoteException);
      }
    }

    private void handleUnknownError(Throwable t) {
      for (MTRemoteChangeHandler exceptionHandler : this.exceptionHandlers) {
        exceptionHandler.unknownError(t);
      }
    }
  }

  /**
   * Removes one or more vertices; the constructor clears the symbol's owner vertex ID at once, at
   * creation time rather than at save time.
   */
  static class MTRemoveVertexEdit implements MTEdit {
    private MTStore store;

    private long workspaceId;

    private MTVertexImpl vertex;

    /**
     * A set, so merging the same vertex twice still sends its ID only once.
     */
    private Set<MTVertexImpl> vertices;

    private Set<MTRemoteChangeHandler> exceptionHandlers;

    public MTRemoveVertexEdit(long workspaceId, MTVertexImpl vertex) {
      this.vertices = new HashSet<>();
      this.store = vertex.getStore();
      this.workspaceId = workspaceId;
      this.vertex = vertex;
      this.vertices.add(vertex);
      this.exceptionHandlers = new HashSet<>();
      if (vertex.isOwningSymbol() && vertex.symbol instanceof MTSymbolInternal) {
        ((MTSymbolInternal) vertex.symbol).removeOwnerVertexID();
      }
    }

    @Override
    public void setExceptionHandler(MTRemoteChangeHandler exceptionHandler) {
      if (exceptionHandler != null) {
        this.exceptionHandlers.add(exceptionHandler);
      }
    }

    /**
     * Gathers the IDs of all merged vertices into one service call, using this edit's workspace
     * ID. Lock and out-of-date failures go to the handlers, or are thrown wrapped in
     * RuntimeException when there are none; other throwables are reported and rethrown.
     */
    @Override
    public void save() {
      try {
        List<Long> idList = new ArrayList<>();
        for (MTVertex v : this.vertices) {
          idList.add(Long.valueOf(v.getID()));
        }
        this.vertex.service(VertexService.class).removeVertices(this.workspaceId, idList);
      } catch (LockException ex) {
        handleException(ex);
      } catch (OutOfDateException ex) {
        handleException(ex);
      } catch (Throwable t) {
        handleUnknownError(t);
        throw t;
      }
    }

    /**
     * Absorbs any other removal edit, taking over its vertices and handlers; the other edit's
     * workspace ID is not compared.
     */
    @Override
    public boolean merge(MTEdit o) {
      if (o instanceof MTRemoveVertexEdit) {
        MTRemoveVertexEdit other = (MTRemoveVertexEdit) o;
        this.exceptionHandlers.addAll(other.exceptionHandlers);
        this.vertices.addAll(other.vertices);
        return true;
      }
      return false;
    }

    /**
     * Removal edits have no value map.
     */
    public ValueMap getEditValueMap() {
      return null;
    }

    private void handleException(LockException ex) {
      if (this.exceptionHandlers.isEmpty()) {
        throw new RuntimeException(ex);
      }
      for (MTRemoteChangeHandler exceptionHandler : this.exceptionHandlers) {
        // Each handler receives its own new MTRemoteChangeException built from the same data.
        String objectName = ex.getObjectName(this.store.getCurrentLanguage().getID());
        exceptionHandler.remoteChangeException(new MTRemoteChangeException(
            1,
            ex.getUserID(),
            ex.getUserFullName(),
            objectName,
            ex.getId(),
            ex.isModel()
        ));
      }
    }

    private void handleException(OutOfDateException ex) {
      if (this.exceptionHandlers.isEmpty()) {
        throw new RuntimeException(ex);
      }
      for (MTRemoteChangeHandler exceptionHandler : this.exceptionHandlers) {
        String objectName = ex.getObjectName(this.store.getCurrentLanguage().getID());
        exceptionHandler.remoteChangeException(new MTRemoteChangeException(
            0,
            ex.getUserID(),
            ex.getUserFullName(),
            objectName,
            ex.getId(),
            ex.isModel()
        ));
      }
    }

    private void handleUnknownError(Throwable t) {
      for (MTRemoteChangeHandler exceptionHandler : this.exceptionHandlers) {
        exceptionHandler.unknownError(t);
      }
    }
  }
}
