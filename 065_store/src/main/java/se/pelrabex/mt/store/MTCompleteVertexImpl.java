/*
 * Models one vertex of a complete model together with its complete symbol, layered on top of
 * MTVertexImpl's stored values. Layer lookups, the image cache and in/out edge queries all go
 * through the owning model, so most methods need the model field to be set. Copying reads this
 * vertex's toValueMap output into a fresh "VertexEntity" map with id 0, builds a new vertex from
 * it and inserts it into the target model on top of the z-order. Removal detaches the vertex from
 * its model first and asks the superclass to remove it only when that model has a nonzero id.
 */
package se.pelrabex.mt.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerHeader;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTVertex;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.store.types.UnreadableSymbolType;
import se.pelrabex.mt.tools.xml.BorderParser;

public class MTCompleteVertexImpl extends MTVertexImpl implements
        MTCompleteVertex {
    private MTCompleteModelImpl model;
    private MTCompleteSymbol symbol;

    /**
     * Used only by the private copy method; treatAsNew runs before the fields are set, so the copy
     * is handled as a new vertex even though it is built from a value map.
     */
    private MTCompleteVertexImpl(final MTStoreImpl store,
            final MTCompleteModelImpl model, final MTCompleteSymbol symbol,
            final ValueMap vm, final boolean dummyForCopy) {
        super(store, vm, model.getType());
        treatAsNew();
        this.model = model;
        this.symbol = symbol;
    }

    MTCompleteVertexImpl(final MTStoreImpl store, final String uuid,
            final MTCompleteModelImpl model, final MTCompleteSymbol symbol,
            final MTLayerHeader layer, final Point location) {
        super(store, uuid, model, symbol, layer, location);
        this.model = model;
        this.symbol = symbol;
    }

    /**
     * Loads an already saved vertex; the symbol is looked up in the model by the UUID the
     * superclass read, and if the model lacks it a placeholder symbol is built from the first
     * variant of UnreadableSymbolType with a random UUID, so symbol is never null afterwards.
     */
    MTCompleteVertexImpl(final MTStoreImpl store,
            final MTCompleteModelImpl model, final ValueMap vm) {
        super(store, vm, model.getType());
        this.model = model;
        final String uuid = super.getSymbol().getUUID();
        symbol = this.model.getSymbol(uuid);
        if (symbol == null) {
            final SymbolType type = new UnreadableSymbolType();
            symbol = new MTCompleteSymbolImpl(getStore(), type.getVariants()
                    .get(0), UUID.randomUUID().toString(), "");
        }
        // An id of 0 marks an unsaved vertex, which must be created through the other
        // constructors; the check runs after the superclass has already read the map.
        if (vm.getLong("id").longValue() == 0) {
            throw new IllegalArgumentException(
                    "Cannot use this constructor for new "
                            + "vertices");
        }
    }

    @Override
    public ValueMap getBulkSaveValueMap() {
        final ValueMap saveMap = super.getBulkSaveValueMap();
        saveMap.putString("uuid", getUUID());
        saveMap.putLong("symbolID", getSymbol().getID());
        saveMap.putString("symbolUUID", getSymbol().getUUID());
        saveMap.putLong("modelID", getModel().getID());
        saveMap.putString("modelUUID", getModel().getUUID());
        // Vertices whose resolved layer is the background layer carry no fk_layer or layerUUID;
        // because getLayer falls back to the background layer, a vertex whose layer is missing
        // from the model is also saved without them.
        if (!getLayer().isBackgroundLayer()) {
            saveMap.putLong("fk_layer", getLayer().getID());
            saveMap.putString("layerUUID", getLayer().getUUID());
        }
        return saveMap;
    }

    @Override
    public MTCompleteModel getModel() {
        return model;
    }

    @Override
    public MTCompleteLayer getLayer() {
        // The superclass holds only a layer header; the model maps it to its complete layer, and a
        // null result is logged and replaced by the background layer instead of being returned.
        final MTCompleteLayer layer = model.getLayer(super.getLayer());
        if (layer == null) {
            Logger.getLogger(getClass().getName()).log(
                    Level.WARNING,
                    "Missing layer in MTCompleteModel with " + "id = "
                            + model.getID() + ", missing layer id = "
                            + super.getLayer().getID());
            return model.getBackgroundLayer();
        } else {
            return layer;
        }
    }

    @Override
    public MTCompleteSymbol getSymbol() {
        return symbol;
    }

    @Override
    public void setSymbol(final MTSymbol symbol) {
        // Checked before super.setSymbol so a rejected symbol leaves both the superclass value and
        // this field unchanged.
        if (!(symbol instanceof MTCompleteSymbol)) {
            throw new IllegalArgumentException("MTCompleteSymbol expected "
                    + "here.");
        }
        super.setSymbol(symbol);
        this.symbol = (MTCompleteSymbol) symbol;
    }

    public Collection<MTCompleteEdge> getInEdges() {
        // Scans every edge of the model on each call and returns a new list, so the cost grows
        // with the model's edge count; an edge from this vertex to itself appears in both the in
        // and out lists.
        final List<MTCompleteEdge> list = new ArrayList<MTCompleteEdge>();
        for (final MTCompleteEdge edge : model.getEdges()) {
            if (edge.getTo().equals(this)) {
                list.add(edge);
            }
        }
        return list;
    }

    public Collection<MTCompleteEdge> getOutEdges() {
        final List<MTCompleteEdge> list = new ArrayList<MTCompleteEdge>();
        for (final MTCompleteEdge edge : model.getEdges()) {
            if (edge.getFrom().equals(this)) {
                list.add(edge);
            }
        }
        return list;
    }

    @Override
    public void remove() throws MTRemoteChangeException {
        // Read before removeVertex and before model is cleared; a model id of 0 means the model
        // was never saved, so only the local removal happens.
        final boolean persistedModel = model.getID() != 0;
        model.removeVertex(this);
        // After this the vertex has no model, so methods that use the model, such as getLayer or
        // getInEdges, cannot be used on it; setModel accepts a new model because the field is
        // null.
        model = null;
        if (persistedModel) {
            super.remove();
        }
    }

    @Override
    public void queueRemove(final MTRemoteChangeHandler errorHandler) {
        // Unlike remove, the model reference is kept here.
        final boolean persistedModel = model.getID() != 0;
        model.removeVertex(this);
        if (persistedModel) {
            super.queueRemove(errorHandler);
        }
    }

    @Override
    public MTCompleteVertexImpl copy(final MTCompleteModel model,
                                     final MTCompleteSymbol symbol) {
        if (!(model instanceof MTCompleteModelImpl)) {
            throw new IllegalArgumentException("Cannot copy to a model imple" +
                    "mented by someone else.");
        }
        // Copying is allowed only when this vertex's repository id matches the store's current
        // repository.
        if (getRepositoryID() != getStore().getCurrentRepository().getID()) {
            throw new IllegalStateException("Cannot copy between repositories");
        }
        return copy((MTCompleteModelImpl) model, symbol, false);
    }

    @Override
    public MTCompleteVertexImpl copy(final MTCompleteModel model) {
        // Delegates with keepIdentity false, so the copy gets a new random UUID.
        return copy(model, false);
    }

    @Override
    public MTCompleteVertexImpl copy(final MTCompleteModel model,
                                     final boolean keepIdentity) {
        if (!(model instanceof MTCompleteModelImpl)) {
            throw new IllegalArgumentException("Cannot copy to a model imple" +
                    "mented by someone else.");
        }
        if (getRepositoryID() != getStore().getCurrentRepository().getID()) {
            throw new IllegalStateException("Cannot copy between repositories");
        }
        // Uses this vertex's own current symbol for the copy.
        return copy((MTCompleteModelImpl) model, symbol, keepIdentity);
    }

    @Override
    public BufferedImage getCachedImage() {
        return getCachedImage(false);
    }

    public BufferedImage getCachedImage(final boolean block) {
        if (getImageURL() == null) {
            return null;
        }
        // Without block this returns whatever the model's cache holds, possibly null; with block
        // the model is asked to refresh the entry first and the cache is read again.
        BufferedImage img = model.getCachedImage(getImageURL());
        if (img == null && block) {
            model.updateCachedImage(getImageURL(), true);
            img = model.getCachedImage(getImageURL());
        }
        return img;
    }

    @Override
    public void setImageURL(final URL imageURL) {
        setImageURL(imageURL, false);
    }

    public void setImageURL(final URL imageURL, final boolean block) {
        // The URL is stored before the model cache is refreshed; a null URL is stored but triggers
        // no cache update.
        super.setImageURL(imageURL);
        if (imageURL != null) {
            model.updateCachedImage(imageURL, block);
        }
    }

    void setModel(final MTCompleteModelImpl model)
            throws IllegalArgumentException {
        // Setting the same model again or setting one while none is held is allowed; only a switch
        // to a different model is rejected.
        if (this.model != null && !this.model.equals(model)) {
            throw new IllegalArgumentException("Already part of a different "
                    + "model.");
        }
        this.model = model;
        super.setModel(model);
    }

    public void copyAttributes(final MTVertex vertex) {
        setBounds(vertex.getBounds());
        setCenterLabel(vertex.isCenterLabel());
        setFrozen(vertex.isFrozen());
        setHolder(vertex.isHolder());
        setImageURL(vertex.getImageURL());
        for (final MTLanguage mTLanguage : vertex.getLanguages()) {
            setLabelBounds(mTLanguage, vertex.getLabelBounds(mTLanguage));
        }
        // A source colour that was not set manually is copied as null rather than as its current
        // value.
        if (vertex.isManualLabelColor()) {
            setLabelColor(vertex.getLabelColor());
        } else {
            setLabelColor(null);
        }
        setLabelFont(vertex.getLabelFont());
        setLockedProportions(vertex.isLockedProportions());
        setShowLabel(vertex.isShowLabel());
        setSizeRatio(vertex.getSizeRatio());
        setBorderColor(vertex.getBorderColor());
        setBorderStroke(vertex.getBorderStroke());
        setColorTransformer(vertex.getColorTransformer());
    }

    @SuppressWarnings({"unchecked", "rawtypes" })
    private MTCompleteVertexImpl copy(final MTCompleteModelImpl model,
                                      final MTCompleteSymbol symbol,
                                      final boolean keepIdentity) {
        // The new map gets id 0 so it is handled as a new vertex; each rectangle and each inner
        // properties map is copied into a new instance so the copy shares no mutable bounds or
        // property maps with this vertex.
        final ValueMap vm = new ValueMap(ValueMap.Type.FULL, "VertexEntity");
        vm.setLastSeenDate(new Date());
        final ValueMap thisValueMap = toValueMap();

        vm.putRectangle("bounds",
                new Rectangle(thisValueMap.getRectangle("bounds")));
        // breakDownSymbol is carried over only when copying inside the same model; a copy into
        // another model always gets false.
        if (getModel().equals(model)
                && thisValueMap.getBoolean("breakDownSymbol")) {
            vm.putBoolean("breakDownSymbol", true);
        } else {
            vm.putBoolean("breakDownSymbol", false);
        }
        vm.putBoolean("centerLabel", thisValueMap.getBoolean("centerLabel"));
        vm.putBoolean("frozen", thisValueMap.getBoolean("frozen"));
        vm.putBoolean("holder", thisValueMap.getBoolean("holder"));
        vm.putLong("id", 0L);
        vm.putString("imageName", thisValueMap.getString("imageName"));

        final Map<Long, Rectangle> labelBounds = new HashMap<>();
        final Map<Long, Rectangle> boundsMap =
                thisValueMap.getMap("labelBounds");
        for (final Object o : boundsMap.keySet()) {
            final Rectangle bounds = boundsMap.get(o);
            labelBounds.put((Long) o, new Rectangle(bounds));
        }
        vm.putMap("labelBounds", labelBounds);

        vm.putInteger("labelColor", thisValueMap.getInteger("labelColor"));
        vm.putString("labelFontName", thisValueMap.getString("labelFontName"));
        vm.putInteger("labelFontSize", thisValueMap.getInteger("labelFontSize"));
        vm.putInteger("labelFontStyle",
                thisValueMap.getInteger("labelFontStyle"));
        vm.putBoolean("lockedProportions",
                thisValueMap.getBoolean("lockedProportions"));
        vm.putBoolean("manualLabelColor",
                thisValueMap.getBoolean("manualLabelColor"));
        vm.putLong("modelID", model.getID());
        vm.putLong("repositoryID", thisValueMap.getLong("repositoryID"));
        vm.putBoolean("showLabel", thisValueMap.getBoolean("showLabel"));
        vm.putFloat("sizeRatio", thisValueMap.getFloat("sizeRatio"));
        // The symbol's map is stored only for MTCompleteSymbolImpl, while symbolID, symbolType and
        // symbolVariant are still taken from this vertex's map.
        if (symbol instanceof MTCompleteSymbolImpl) {
            vm.putValueMap("symbol",
                    ((MTCompleteSymbolImpl) symbol).toValueMap());
        }
        vm.putLong("symbolID", thisValueMap.getLong("symbolID"));
        vm.putString("symbolType", thisValueMap.getString("symbolType"));
        vm.putString("symbolVariant", thisValueMap.getString("symbolVariant"));
        vm.putFloat("transformBr", thisValueMap.getFloat("transformBr"));
        vm.putFloat("transformHue", thisValueMap.getFloat("transformHue"));
        vm.putInteger("transformRGB", thisValueMap.getInteger("transformRGB"));
        vm.putFloat("transformBr", thisValueMap.getFloat("transformBr"));
        vm.putFloat("transformSat", thisValueMap.getFloat("transformSat"));
        // keepIdentity keeps the UUID, and further down the path and edited flag; otherwise the
        // copy gets a fresh random UUID and neither path nor edited is set.
        if (keepIdentity) {
            vm.putString("uuid", thisValueMap.getString("uuid"));
        } else {
            vm.putString("uuid", UUID.randomUUID().toString());
        }
        vm.putBoolean("owner", false);

        // A border string is written when either the inherited stroke or colour is set, passing
        // both to BorderParser even if one is null.
        if (borderStroke != null) {
            vm.putString("border", BorderParser.toString(borderStroke,
                    borderColor));
        } else if (borderColor != null) {
            vm.putString("border", BorderParser.toString(borderStroke,
                    borderColor));
        }

        final Map<String, Map> copiedProperties = new HashMap<>();
        for (final Map.Entry entry : ((Map<?, ?>) thisValueMap.getMap("properties"))
                .entrySet()) {
            copiedProperties.put((String) entry.getKey(),
                    new HashMap<String, String>((Map<String, String>) entry
                            .getValue()));
        }
        vm.putMap("properties", copiedProperties);

        // Puts the copy above every vertex already in the target model: with z-orders 2 and 5 the
        // copy gets 6, and in an empty model the loop is skipped so maxZ stays -1 and the copy
        // gets 0.
        int maxZ = Integer.MIN_VALUE;
        if (model.getVertices().isEmpty()) {
            maxZ = -1;
        }
        for (final MTCompleteVertex v : model.getVertices()) {
            maxZ = Math.max(maxZ, v.getZOrder());
        }
        vm.putInteger("zOrder", maxZ + 1);

        if (keepIdentity) {
            vm.putString("path", thisValueMap.getString("path"));
            vm.putBoolean("edited", thisValueMap.getBoolean("edited"));
        }

        final MTCompleteSymbol sym = symbol;
        final MTCompleteVertexImpl copy = new MTCompleteVertexImpl(getStore(),
                model, sym, vm, true);

        // The layer is chosen from the symbol's type; when the model finds no layer type for it,
        // the copy keeps the layer set during construction.
        final MTLayerType shouldBelongTo =
                model.findLayerTypeFor(sym.getType());
        if (shouldBelongTo != null) {
            copy.setLayer(model.getLayerFor(shouldBelongTo));
        }
        model.insertVertex(copy);
        // getCachedImage reads this vertex's own model cache; the image is put into the target
        // model's cache under the same URL so the copy can find it there.
        if (getImageURL() != null) {
            final BufferedImage image = getCachedImage();
            if (image != null) {
                model.putCachedImage(getImageURL(), image);
            }
        }
        return copy;
    }

    @Override
    public Drawable getDrawable() {
        return getStore().getRestBridge().getVertexDrawable(this);
    }
}
