/*
 * Represents one map layer of a model in the store and converts it to and from the server's
 * "LayerEntity" value maps. A layer is either a stored layer, built new from a model and layer
 * type or rebuilt from a server map, or a background layer that exists only on the client for a
 * given model type. Saving builds a LayerEdit from the current value map and hands it to the
 * store's edit queue or to a bulk save; when the server returns an id, postSave writes it back
 * into the id field. Until a save returns an id, new layers keep id 0 and are told apart by their
 * random UUID.
 */
package se.pelrabex.mt.store;

import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTEdit;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTLayer;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTLayerTypeHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.LayerService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.tools.URLS;

/**
 * Implements BulkSaveable so that a bulk save can collect this layer's edit map and later receive
 * the id the server assigned to it.
 */
public class MTLayerImpl extends AbstractMTImpl implements MTLayer,
        BulkSaveable {

    /**
     * Supplies the localized title "Background" for the background layer's synthetic layer type.
     */
    private static final ResourceBundle langBundle =
            ResourceBundle.getBundle("Strings");
    /**
     * Generated once per class load, so the background layer type's UUID differs between runs but
     * is the same for every background layer within one run.
     */
    private static final String BACKGROUND_LAYER_TYPE_UUID = UUID
            .randomUUID().toString();

    /**
     * Is left null for background layers, which is why toValueMap and preSave check
     * isBackgroundLayer before touching it.
     */
    private ValueMap valueMap;
    /**
     * Zero means the layer has not yet been given a server id.
     */
    private long id;
    private String uuid;
    private final boolean backgroundLayer;
    /**
     * Is set only for background layers; it is the model type that getUUID, equals and the
     * synthetic layer type use.
     */
    private final ModelType backgroundLayersModelType;
    private long repositoryID;
    private long modelID;
    private MTLayerTypeHeader layerType;
    /**
     * Transient and absent from the value map, so opacity is a client-side display setting that is
     * never sent with a save.
     */
    private transient float opacity = 1.0f;
    /**
     * Guards the building and queueing of edits so that concurrent save calls do not interleave.
     */
    private final Object editLock = new Object();

    /**
     * Creates a new unsaved layer: the id starts at 0, a fresh random UUID is assigned, and the
     * repository and model ids are taken from the owning model.
     */
    MTLayerImpl(MTStoreImpl store, MTModelImpl model,
            MTLayerTypeHeader layerType) {
        super(store);
        this.valueMap =
                new ValueMap(ValueMap.Type.FULL, "LayerEntity");
        valueMap.putLong("id", id = 0);
        valueMap.putString("uuid", uuid = UUID
                .randomUUID().toString());
        valueMap.putLong("repositoryID",
                repositoryID = model.getRepositoryID());
        valueMap.putLong("modelID",
                modelID = model.getID());
        valueMap.putLong("layerTypeID",
                layerType.getID());
        this.layerType = layerType;
        backgroundLayer = false;
        backgroundLayersModelType = null;
    }

    /**
     * Creates a background layer with no value map, so it cannot be expanded into server data and
     * produces no edit when saved.
     */
    MTLayerImpl(MTStoreImpl store, long modelID, ModelType type) {
        super(store);
        backgroundLayer = true;
        this.modelID = modelID;
        repositoryID = store.getCurrentRepository().getID();
        // The uuid field gets a fixed literal here, but getUUID derives the public value from the
        // model type instead of using this field.
        uuid = "031b4d07-931e-4ca1-8dfd-c74a697f01f9";
        backgroundLayersModelType = type;
    }

    /**
     * Rebuilds a layer from a server map. The layer type is read only from a full map, so for a
     * partial map it stays null until expand is called.
     */
    MTLayerImpl(MTStoreImpl store, ValueMap valueMap) {
        super(store);
        this.valueMap = valueMap;
        if (!"LayerEntity".equals(valueMap.getEntityTypeName()))
            throw new IllegalArgumentException("Wrong entity type name: "
                    + valueMap.getEntityTypeName() + ": Expected \""
                    + "LayerEntity" + "\"");
        this.id = valueMap.getLong("id");
        this.uuid = valueMap.getString("uuid");
        this.repositoryID =
                valueMap.getLong("repositoryID");
        this.modelID = valueMap.getLong("modelID");
        if (valueMap.isFull())
            this.layerType =
                    new MTLayerTypeImpl(store,
                            valueMap.getValueMap("layerType"));
        backgroundLayer = false;
        backgroundLayersModelType = null;
    }

    long getRepositoryID() {
        return repositoryID;
    }

    long getModelID() {
        return modelID;
    }

    /**
     * Updates the field and the value map together, so the next toValueMap or save already carries
     * the new model id.
     */
    void setModelID(long modelID) {
        this.modelID = modelID;
        this.valueMap.putLong("modelID", modelID);
    }

    /**
     * Writes the current fields back into the layer's own map and returns it. Background layers
     * have no map and return null.
     */
    ValueMap toValueMap() {
        if (isBackgroundLayer())
            return null;
        valueMap.putLong("id", id);
        valueMap.putString("uuid", uuid);
        valueMap.putLong("repositoryID",
                repositoryID);
        valueMap.putLong("modelID", modelID);
        // Layer type data is nested only in full maps; a partial map keeps just the scalar ids.
        if (valueMap.isFull()) {
            valueMap.putLong("layerTypeID",
                    layerType.getID());
            valueMap.putValueMap("layerType",
                    ((MTLayerTypeImpl) layerType).toValueMap());
        }
        return valueMap;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof  MTLayerImpl))
            return false;

        MTLayerImpl other = (MTLayerImpl)obj;

        // Two background layers count as equal when their model types match, whatever their ids or
        // UUIDs are.
        if (isBackgroundLayer()) {
            return other.isBackgroundLayer()
                    && backgroundLayersModelType.equals(other.getLayerType()
                            .getModelType());
        }

        // Both layers are unsaved (id 0), so the random UUID is the only thing that tells them
        // apart; as soon as either one has an id, the ids are compared instead.
        if (id == 0L && other.id == 0L) {
            return this.uuid.equals(other.uuid);
        } else {
            return equalsID(id, other.id);
        }
    }

    @Override
    public int hashCode() {
        // Every background layer hashes to 0, which agrees with equals because equals for these
        // layers compares only the model type.
        if (isBackgroundLayer()) {
            return 0;
        }

        return new Long(id).hashCode();
    }

    public boolean isBackgroundLayer() {
        return backgroundLayer;
    }

    @Override
    public long getID() {
        // Returns -1, matching the synthetic layer type's id, so it never clashes with a server id
        // or with the unsaved value 0.
        if (isBackgroundLayer())
            return -1L;
        return id;
    }

    @Override
    public String getUUID() {
        if (isBackgroundLayer()) {
            // Uses a name-based UUID built from the model type id, so the same model type always
            // yields the same UUID within and across runs; getBytes uses the platform's default
            // charset.
            return UUID.nameUUIDFromBytes(
                    backgroundLayersModelType.getID().getBytes()).toString();
        } else {
            return uuid;
        }
    }

    /**
     * Returns this layer when it is a background layer or already full. Otherwise it fetches the
     * full map for this id and returns a new instance, or null when the server returns nothing.
     */
    public MTLayer expand() throws MTAccessException {
        if (isBackgroundLayer())
            return this;
        if (valueMap.getType() == ValueMap.Type.FULL)
            return this;
        try {
            List<ValueMap> result =
                    service(LayerService.class).getLayers(idList(getID()));
            return result.isEmpty() ? null : new MTLayerImpl(getStore(),
                    result.get(0));
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error expanding layer with id="
                    + getID(), t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public float getOpacity() {
        return opacity;
    }

    /**
     * For example, setOpacity(1.5f, true) stores 1.0, and setOpacity(-0.2f, true) stores 0.0,
     * while setOpacity(1.5f, false) throws.
     */
    public void setOpacity(float opacity, boolean playNice)
            throws IllegalArgumentException {
        if ((opacity < 0F || opacity > 1F) && !playNice)
            throw new IllegalArgumentException(
                    "Opacity is outside it's bounds. Must be in [0, 1]"
                            + " but is " + opacity + ".");
        if (opacity < 0F) {
            this.opacity = 0F;
        } else if (opacity > 1F) {
            this.opacity = 1F;
        } else {
            this.opacity = opacity;
        }
    }

    /**
     * A background layer gets a newly built read-only layer type on each call; its setters, save
     * and remove do nothing.
     */
    public MTLayerTypeHeader getLayerType() {
        if (isBackgroundLayer())
            return new MTLayerType() {

                // Equals -1, as the background layer's own getID does; the anonymous type's equals
                // and hashCode are based only on this id.
                @Override
                public long getID() {
                    return -1L;
                }

                @Override
                public String getUUID() {
                    return BACKGROUND_LAYER_TYPE_UUID;
                }

                public String getTitle(MTLanguageHeader language) {
                    return this.getTitle();
                }

                @Override
                public int getZOrder() {
                    // Uses the lowest possible int so the background sorts before every real layer
                    // type in a z-order comparison.
                    return Integer.MIN_VALUE;
                }

                @Override
                public Set<SymbolType> getSymbolTypes() {
                    return new HashSet<SymbolType>();
                }

                public MTLayerType expand() throws MTAccessException {
                    return this;
                }

                public URL getIconURL() {
                    return URLS.createURL("icon:t16/element_copy.png");
                }

                public void save(boolean applyRules) {
                    ;
                }

                public void setIconURL(URL icon) {
                    ;
                }

                public void setSymbolTypes(Set<SymbolType> types) {
                    ;
                }

                public void setTitle(String title) {
                    ;
                }

                public void setTitle(MTLanguage language, String title) {
                    ;
                }

                public void setZOrder(int zOrder) {
                    ;
                }

                public void setModelType(ModelType modelType) {
                    ;
                }

                public boolean isTranslated(MTLanguage language) {
                    return true;
                }

                public void setTranslated(MTLanguage language,
                                           boolean translated) {
                    ;
                }

                // Gives the same title for every language, because the language-specific getTitle
                // delegates to this method.
                public String getTitle() {
                    return langBundle.getString("Background");
                }

                @Override
                public ModelType getModelType() {
                    return backgroundLayersModelType;
                }

                public void remove() {
                    ;
                }

                public boolean isBackgroundLayerType() {
                    return true;
                }

                // Matches any MTLayerType whose id is -1, so two background types made by separate
                // calls are equal.
                @Override
                public boolean equals(Object obj) {
                    if (!(obj instanceof MTLayerType))
                        return false;
                    MTLayerType other = (MTLayerType) obj;
                    return other.getID() == this.getID();
                }

                @Override
                public int hashCode() {
                    return (new Long(getID())).hashCode();
                }

            };
        else
            return layerType;
    }

    @Override
    public ValueMap getBulkSaveValueMap() {
        // Runs the same checks as a normal save; for a background layer the returned map is null.
        return preSave().getEditValueMap();
    }

    @Override
    public void postBulkSave(BulkOperationResult result) {
        // Looks up the id the bulk result assigned to this layer's UUID; postSave leaves the id
        // unchanged when that lookup yields null.
        postSave(result.getID(getUUID()));
    }

    /**
     * Passes the edit to the store's queueAndBlockEdit, whereas queueSave uses queueEdit.
     */
    void save() throws MTAccessException, MTRemoteChangeException {
        synchronized (editLock) {
            getStore().queueAndBlockEdit(preSave());
        }
    }

    void queueSave() {
        synchronized (editLock) {
            getStore().queueEdit(preSave());
        }
    }

    /**
     * Requires a full map for real layers and refuses to save into a repository other than the one
     * returned by repoID(). The IllegalStateException stops the edit before anything is queued.
     */
    private LayerEdit preSave() {
        if (!isBackgroundLayer())
            valueMap.assertFull();
        if (repositoryID != repoID()) {
            throw new IllegalStateException(
                    "The layer type does not belong to the "
                            + "current repository!");
        }
        synchronized (editLock) {
            return new LayerEdit(toValueMap());
        }
    }

    /**
     * A null id, for example from a lookup that found nothing, keeps the previous id, so an
     * unsaved layer stays at 0.
     */
    private void postSave(Long newID) {
        if (newID != null) {
            id = newID;
        }
    }

    /**
     * Holds a snapshot of the layer's fields taken when the edit is built, so later changes to the
     * layer's map do not alter a queued edit.
     */
    private class LayerEdit implements MTEdit {

        private ValueMap editVM;

        /**
         * Copies each top-level field into a new full map. Background layers get a null map, which
         * makes save a no-op for them.
         */
        public LayerEdit(ValueMap vm) {
            if (backgroundLayer) {
                this.editVM = null;
            } else {
                this.editVM =
                        new ValueMap(ValueMap.Type.FULL, "LayerEntity");
                this.editVM.putLong("id",
                        vm.getLong("id"));
                this.editVM.putValueMap("layerType",
                        vm.getValueMap("layerType"));
                this.editVM.putLong("layerTypeID",
                        vm.getLong("layerTypeID"));
                this.editVM.putLong("modelID",
                        vm.getLong("modelID"));
                this.editVM.putLong("repositoryID",
                        vm.getLong("repositoryID"));
                this.editVM.putString("uuid",
                        vm.getString("uuid"));
                this.editVM.putInteger("zOrder",
                        vm.getInteger("zOrder"));
            }
        }

        @Override
        public void setExceptionHandler(MTRemoteChangeHandler exceptionHandler) {
            ;
        }

        @Override
        public boolean merge(MTEdit other) {
            return false;
        }

        @Override
        public void save() {
            if (this.editVM == null) {
                return;
            } else {
                try {
                    // The id the server returns is written back into the enclosing layer, so a new
                    // layer stops using its UUID for equality after this call.
                    postSave(service(LayerService.class)
                            .saveLayer(this.editVM));
                } catch (AccessDeniedException t) {
                    throw new MTAccessException("Error saving layer: ", t);
                } catch (ServiceConnectException ex) {
                    throw new MTConnectException(ex);
                }
            }
        }

        public ValueMap getEditValueMap() {
            return this.editVM;
        }

    }

}
