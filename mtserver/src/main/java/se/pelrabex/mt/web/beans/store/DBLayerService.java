/*
 * Maps layers and layer types between JPA entities and ValueMap records for the layer service, and
 * stores, moves and removes them through the entity manager "em" from AbstractDBService. Reads go
 * through named queries. Where ids are given, results are put back into the order of those ids,
 * and toLayerMap and toLayerTypeMap turn them into maps. Writes first check the repository's
 * MANAGE_LAYERS privilege or write access to the model. They then go through saveLayerTypeEntity
 * and findOrCreateLayer, which persist and flush new entities so that their generated ids can be
 * returned at once. Removal takes vertices off a layer before the layer, and then its type, is
 * removed.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.LayerService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.web.beans.Privileges;
import se.pelrabex.mt.web.beans.entities.ChartModelEntity;
import se.pelrabex.mt.web.beans.entities.LanguageEntity;
import se.pelrabex.mt.web.beans.entities.LanguageLayerEntity;
import se.pelrabex.mt.web.beans.entities.LayerEntity;
import se.pelrabex.mt.web.beans.entities.LayerTypeEntity;
import se.pelrabex.mt.web.beans.entities.VertexEntity;

/**
 * Database implementation of the layer service. A layer type belongs to a repository and a model
 * type and lists the object types that go on it; a layer is the use of a layer type in one model.
 * Vertices without a layer are on the model's background layer.
 */
public class DBLayerService extends AbstractDBService implements LayerService {

    public DBLayerService(SessionContext ctx) {
        super(ctx);
    }

    @Override
    public List<ValueMap> getLayers(List<Long> layerIDs) {
        // Full maps carry the nested layer type map; getLayerHeaders below builds the same maps
        // without it.
        return toLayerMaps(findLayers(layerIDs), true);
    }

    @Override
    public List<ValueMap> getLayerTypes(List<Long> layerTypeIDs) {
        List<ValueMap> result = new ArrayList<>();
        // The ids are queried in the parts that partitionIdList makes; ids with no stored layer
        // type give no entry, and sortValueMaps then puts the maps back into the order of
        // layerTypeIDs.
        for (List<Long> part : partitionIdList(layerTypeIDs)) {
            for (LayerTypeEntity type : em.createNamedQuery("LayerService.layerTypesByIds", LayerTypeEntity.class)
                    .setParameter("idList", part)
                    .getResultList()) {
                result.add(toLayerTypeMap(type));
            }
        }
        sortValueMaps(result, Key.ID, layerTypeIDs);
        return result;
    }

    @Override
    public List<ValueMap> getLayerHeaders(List<Long> layerIDs) {
        return toLayerMaps(findLayers(layerIDs), false);
    }

    @Override
    public List<ValueMap> getLayersInModel(long modelID) {
        // Layers come in the named query's own order; nothing here sorts them.
        return toLayerMaps(layersInModel(modelID), true);
    }

    @Override
    public List<ValueMap> getLayerHeadersInModel(long modelID) {
        return toLayerMaps(layersInModel(modelID), false);
    }

    @Override
    public List<ValueMap> getAllLayerTypes(long repositoryID) {
        List<ValueMap> result = new ArrayList<>();
        // Every layer type of the repository, whatever its model type; no privilege is checked for
        // reading.
        for (LayerTypeEntity type : em.createNamedQuery("LayerService.layerTypesInRepository", LayerTypeEntity.class)
                .setParameter("repositoryID", repositoryID)
                .getResultList()) {
            result.add(toLayerTypeMap(type));
        }
        return result;
    }

    @Override
    public List<ValueMap> getLayerTypesForModelType(long repositoryID, String modelType) {
        List<ValueMap> result = new ArrayList<>();
        for (LayerTypeEntity type : em.createNamedQuery("LayerService.layerTypesForModelType", LayerTypeEntity.class)
                .setParameter("repositoryID", repositoryID)
                .setParameter("modelType", modelType)
                .getResultList()) {
            result.add(toLayerTypeMap(type));
        }
        return result;
    }

    /**
     * Removes layer types together with their layers; the vertices on those layers go back to the
     * background layer of their models.
     */
    @Override
    public void removeLayerTypes(List<Long> layerTypeIDs) {
        for (Long id : layerTypeIDs) {
            LayerTypeEntity type = em.find(LayerTypeEntity.class, id);
            // Unknown ids are skipped silently.
            if (type == null) {
                continue;
            }
            // Each type is checked against its own repository, so a denied type throws with the
            // types before it in the list already removed.
            checkManageLayers(type.getRepositoryID());
            // The layers go first, which puts their vertices back on the background layer before
            // the type itself is removed.
            for (LayerEntity layer : em.createNamedQuery("LayerService.layersOfType", LayerEntity.class)
                    .setParameter("layerTypeID", id)
                    .getResultList()) {
                removeLayer(layer);
            }
            em.remove(type);
            updateRepositoryLastModified(type.getRepositoryID());
        }
    }

    /**
     * Stores a new layer type (id 0) or updates an existing one. With "applyRules" set, every
     * vertex on a background layer of a model of the layer type's model type whose object type the
     * layer type lists is moved to the model's layer of this type, which is created if the model
     * has none.
     *
     * @return The id of the layer type
     */
    @Override
    public long saveLayerType(ValueMap layerType) {
        // Only maps built for layer types, such as those from toLayerTypeMap, are accepted.
        if (!"LayerTypeEntity".equals(layerType.getEntityTypeName())) {
            throw new IllegalArgumentException("Not a layer type value map, type is: \""
                    + layerType.getEntityTypeName() + "\"");
        }
        long repositoryID = layerType.getLong(Key.REPOSITORY_ID);
        // Both the repository named in the map and, for a stored type, the type's own repository
        // must allow managing layers, so a map cannot reach a type in another repository by naming
        // a repository the user manages.
        checkManageLayers(repositoryID);
        Long id = layerType.getLong(Key.ID);
        // A null or zero id means a new type; an id with no stored type also gives null here and
        // leads to a new type.
        LayerTypeEntity stored = (id == null || id == 0L) ? null : em.find(LayerTypeEntity.class, id);
        if (stored != null) {
            checkManageLayers(stored.getRepositoryID());
        }

        LayerTypeEntity type = saveLayerTypeEntity(layerType);
        Boolean applyRules = layerType.getBoolean(Key.APPLY_RULES);
        // A missing APPLY_RULES counts as false.
        if (applyRules != null && applyRules) {
            applyRules(type);
        }
        updateRepositoryLastModified(repositoryID);
        return type.getId();
    }

    /**
     * Stores a layer of a model. A new layer (id 0) of a model that already has a layer of the
     * same type gets that layer's id instead of a second layer.
     *
     * @return The id of the layer
     */
    @Override
    public long saveLayer(ValueMap layer) {
        return saveLayerEntity(layer).getId();
    }

    /**
     * The managed layer that a layer value map stands for: the stored layer with its id, the
     * model's layer of the same type, or a new layer in a model that the user can change. The
     * nested layer type is stored first when it is new, by a user who manages layers.
     */
    public LayerEntity saveLayerEntity(ValueMap layer) {
        if (!"LayerEntity".equals(layer.getEntityTypeName())) {
            throw new IllegalArgumentException("Not a layer value map, type is: \"" + layer.getEntityTypeName() + "\"");
        }
        Long id = layer.getLong(Key.ID);
        // A stored layer is returned as found: no field of the map is applied to it and no model
        // write check is made.
        LayerEntity entity = (id == null || id == 0L) ? null : em.find(LayerEntity.class, id);
        if (entity != null) {
            return entity;
        }
        ChartModelEntity model = em.find(ChartModelEntity.class, layer.getLong(Key.MODEL_ID));
        if (model == null) {
            throw new IllegalArgumentException("No model " + layer.getLong(Key.MODEL_ID) + " for the layer");
        }
        // A new layer needs write access to its model.
        if (!isWritable(ChartModelEntity.class, model.getRepositoryEntity().getId(), model.getId())) {
            throw new AccessDeniedException("User cannot change the model " + model.getId());
        }
        LayerTypeEntity type = null;
        Long typeID = layer.getLong(Key.LAYER_TYPE_ID);
        // The layer type is taken by id first; the nested layer type map is stored only when the
        // id is missing, zero or unknown, and only after the MANAGE_LAYERS check on the repository
        // that map names.
        if (typeID != null && typeID != 0L) {
            type = em.find(LayerTypeEntity.class, typeID);
        }
        if (type == null && layer.getValueMap(Key.LAYER_TYPE) != null) {
            checkManageLayers(layer.getValueMap(Key.LAYER_TYPE).getLong(Key.REPOSITORY_ID));
            type = saveLayerTypeEntity(layer.getValueMap(Key.LAYER_TYPE));
        }
        if (type == null) {
            throw new IllegalArgumentException("No layer type for the layer");
        }
        // The map's UUID is used only if a new layer is created; an existing layer of this type in
        // the model is returned unchanged.
        return findOrCreateLayer(model, type, layer.getString(Key.UUID));
    }

    /**
     * The full value map of a layer with its layer type, or only its header.
     */
    public ValueMap toLayerMap(LayerEntity layer, boolean full) {
        // A header still carries the layer type id and z order, only the nested LAYER_TYPE map is
        // left out.
        ValueMap vm = new ValueMap(full ? ValueMap.Type.FULL : ValueMap.Type.HEADER, "LayerEntity");
        vm.putLong(Key.ID, layer.getId());
        vm.putString(Key.UUID, layer.getUuid());
        vm.putLong(Key.MODEL_ID, layer.getModel().getId());
        vm.putString(Key.MODEL_UUID, layer.getModel().getUuid());
        vm.putLong(Key.REPOSITORY_ID, layer.getLayerType().getRepositoryID());
        vm.putLong(Key.LAYER_TYPE_ID, layer.getLayerType().getId());
        vm.putInteger(Key.Z_ORDER, layer.getLayerType().getzOrder());
        if (full) {
            vm.putValueMap(Key.LAYER_TYPE, toLayerTypeMap(layer.getLayerType()));
        }
        return vm;
    }

    public ValueMap toLayerTypeMap(LayerTypeEntity type) {
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, "LayerTypeEntity");
        vm.putLong(Key.ID, type.getId());
        vm.putString(Key.UUID, type.getUuid());
        vm.putInteger(Key.Z_ORDER, type.getzOrder());
        vm.putString(Key.MODEL_TYPE, type.getModelType());
        vm.putLong(Key.REPOSITORY_ID, type.getRepositoryID());
        vm.putString(Key.ICON_URL, type.getIconURL());
        // Null object types become an empty string, so readers can split the value without a null
        // check.
        vm.putString(Key.OBJECT_TYPES, type.getObjectTypes() == null ? "" : type.getObjectTypes());
        // Keyed by language id, each entry holds title and translated flag, the same shape
        // saveLayerTypeEntity reads, so a map from here can be saved back.
        Map<Long, Map<String, Object>> languageMap = new HashMap<>();
        for (LanguageLayerEntity lang : type.getLanguages()) {
            Map<String, Object> entry = new HashMap<>();
            entry.put(Key.LANGUAGE_MAP_TITLE, lang.getTitle());
            entry.put(Key.LANGUAGE_MAP_TRANSLATED, lang.isTranslated());
            languageMap.put(lang.getLanguage().getId(), entry);
        }
        vm.putMap(Key.LANGUAGE_MAP, languageMap);
        return vm;
    }

    /**
     * Removes a layer; its vertices go back to the background layer of the model.
     */
    public void removeLayer(LayerEntity layer) {
        // Clearing each vertex's layer first leaves no vertex pointing at the removed layer.
        for (VertexEntity vertex : em.createNamedQuery("LayerService.verticesOnLayer", VertexEntity.class)
                .setParameter("layerID", layer.getId())
                .getResultList()) {
            vertex.setLayer(null);
        }
        em.remove(layer);
    }

    private LayerTypeEntity saveLayerTypeEntity(ValueMap layerType) {
        Long id = layerType.getLong(Key.ID);
        LayerTypeEntity type = (id == null || id == 0L) ? null : em.find(LayerTypeEntity.class, id);
        boolean isNew = type == null;
        if (isNew) {
            // The repository id is fixed when a type is created; an update never moves a type to
            // another repository.
            type = new LayerTypeEntity(layerType.getString(Key.MODEL_TYPE), layerType.getLong(Key.REPOSITORY_ID));
            String uuid = layerType.getString(Key.UUID);
            // The UUID from the map is kept if given, otherwise a random one is made.
            type.setUuid(uuid == null ? UUID.randomUUID().toString() : uuid);
            type.setLanguages(new ArrayList<>());
        } else if (layerType.getString(Key.MODEL_TYPE) != null) {
            type.setModelType(layerType.getString(Key.MODEL_TYPE));
        }
        Integer zOrder = layerType.getInteger(Key.Z_ORDER);
        if (zOrder != null) {
            type.setzOrder(zOrder);
        }
        // containsKey rather than a null test: a key present with a null value clears the object
        // types, while a missing key leaves them as they are.
        if (layerType.containsKey(Key.OBJECT_TYPES)) {
            type.setObjectTypes(layerType.getString(Key.OBJECT_TYPES));
        }
        if (layerType.containsKey(Key.ICON_URL)) {
            type.setIconURL(layerType.getString(Key.ICON_URL));
        }
        // Languages not in the map keep their titles; entries present are updated or added through
        // setTitle.
        Map<Long, Map<String, Object>> languageMap = layerType.getMap(Key.LANGUAGE_MAP);
        if (languageMap != null) {
            for (Map.Entry<Long, Map<String, Object>> entry : languageMap.entrySet()) {
                String title = (String) entry.getValue().get(Key.LANGUAGE_MAP_TITLE);
                Boolean translated = (Boolean) entry.getValue().get(Key.LANGUAGE_MAP_TRANSLATED);
                setTitle(type, entry.getKey(), title, translated != null && translated);
            }
        }
        // Flushing a new type gets its id assigned, which saveLayerType returns and
        // findOrCreateLayer uses as a query parameter.
        if (isNew) {
            em.persist(type);
            em.flush();
        }
        return type;
    }

    private void setTitle(LayerTypeEntity type, long languageID, String title, boolean translated) {
        for (LanguageLayerEntity lang : type.getLanguages()) {
            // An existing title for the language is overwritten in place, so a language never gets
            // a second entry.
            if (lang.getLanguage().getId() == languageID) {
                // A null title is stored as an empty string.
                lang.setTitle(title == null ? "" : title);
                lang.setTranslated(translated);
                return;
            }
        }
        // A language id with no stored language is ignored without error.
        LanguageEntity language = em.find(LanguageEntity.class, languageID);
        if (language != null) {
            LanguageLayerEntity lang = new LanguageLayerEntity(title == null ? "" : title, type, language);
            lang.setTranslated(translated);
            type.getLanguages().add(lang);
        }
    }

    private LayerEntity findOrCreateLayer(ChartModelEntity model, LayerTypeEntity type, String uuid) {
        List<LayerEntity> existing = em.createNamedQuery("LayerService.layerOfTypeInModel", LayerEntity.class)
                .setParameter("modelID", model.getId())
                .setParameter("layerTypeID", type.getId())
                .getResultList();
        // If the query returns more than one layer, the first one returned is used.
        if (!existing.isEmpty()) {
            return existing.get(0);
        }
        LayerEntity layer = new LayerEntity(model, type);
        layer.setUuid(uuid == null ? UUID.randomUUID().toString() : uuid);
        // The flush assigns the new layer's id and makes it visible to the next layerOfTypeInModel
        // query.
        em.persist(layer);
        em.flush();
        return layer;
    }

    private void applyRules(LayerTypeEntity type) {
        Set<String> objectTypes = new HashSet<>();
        if (type.getObjectTypes() != null) {
            // Empty pieces are dropped, so "A;;B;" gives the set {A, B}.
            for (String objectType : Arrays.asList(type.getObjectTypes().split(";"))) {
                if (!objectType.isEmpty()) {
                    objectTypes.add(objectType);
                }
            }
        }
        // With no object types listed there is nothing to match, and the vertex query is not run.
        if (objectTypes.isEmpty()) {
            return;
        }
        // The layer of each model is looked up or created only once, however many of its vertices
        // match.
        Map<Long, LayerEntity> layerByModel = new HashMap<>();
        for (VertexEntity vertex : em.createNamedQuery("LayerService.backgroundVerticesOfTypes", VertexEntity.class)
                .setParameter("repositoryID", type.getRepositoryID())
                .setParameter("modelType", type.getModelType())
                .setParameter("objectTypes", objectTypes)
                .getResultList()) {
            ChartModelEntity model = vertex.getModelEntity();
            // findOrCreateLayer gets a null UUID here, so a layer created by the rules gets a
            // random UUID.
            LayerEntity layer = layerByModel.computeIfAbsent(model.getId(),
                    modelID -> findOrCreateLayer(model, type, null));
            vertex.setLayer(layer);
        }
    }

    private void checkManageLayers(long repositoryID) {
        Privileges privileges = getPrivileges(repositoryID);
        // A user with no privileges for the repository is denied, the same as one who lacks
        // MANAGE_LAYERS.
        if (privileges == null || !privileges.hasPrivilege(Privileges.Privilege.MANAGE_LAYERS)) {
            throw new AccessDeniedException("User cannot manage layers in this repository");
        }
    }

    private List<LayerEntity> findLayers(List<Long> layerIDs) {
        List<LayerEntity> result = new ArrayList<>();
        for (List<Long> part : partitionIdList(layerIDs)) {
            result.addAll(em.createNamedQuery("LayerService.layersByIds", LayerEntity.class)
                    .setParameter("idList", part)
                    .getResultList());
        }
        // The layers are sorted into the order of the requested ids: for layerIDs [7, 3, 5] and
        // query results [3, 5, 7], the indices 1, 2 and 0 give [7, 3, 5]; for a repeated id,
        // indexOf uses its first position.
        result.sort((a, b) -> layerIDs.indexOf(a.getId()) - layerIDs.indexOf(b.getId()));
        return result;
    }

    private List<LayerEntity> layersInModel(long modelID) {
        return em.createNamedQuery("LayerService.layersInModel", LayerEntity.class)
                .setParameter("modelID", modelID)
                .getResultList();
    }

    /**
     * The maps come out in the same order as the given layers.
     */
    private List<ValueMap> toLayerMaps(List<LayerEntity> layers, boolean full) {
        List<ValueMap> result = new ArrayList<>();
        for (LayerEntity layer : layers) {
            result.add(toLayerMap(layer, full));
        }
        return result;
    }
}
