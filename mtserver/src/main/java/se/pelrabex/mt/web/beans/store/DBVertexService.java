/*
 * Loads, saves and removes vertices of chart models and turns them into ValueMaps and back. Before
 * a save or removal changes a model, the code checks that the user may write it and that its
 * revision is not locked, and then locks it against a last-modified date. Each model is checked
 * once per call and afterwards stamped as modified through touch. Each vertex records whether it
 * owns its symbol: a new vertex takes ownership only when the symbol has no owner yet, and
 * removing the owner passes ownership to a remaining vertex. Edges, symbols and layers are handled
 * through DBEdgeService, DBSymbolService and DBLayerService. Plug-in properties live in native
 * property tables, which the static helpers read and replace.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;
import jakarta.persistence.EntityManager;

import java.awt.Rectangle;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.RevisionException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.VertexService;
import se.pelrabex.mt.web.beans.entities.BoundsEntity;
import se.pelrabex.mt.web.beans.entities.ChartModelEntity;
import se.pelrabex.mt.web.beans.entities.EdgeEntity;
import se.pelrabex.mt.web.beans.entities.LanguageEntity;
import se.pelrabex.mt.web.beans.entities.LayerEntity;
import se.pelrabex.mt.web.beans.entities.SymbolEntity;
import se.pelrabex.mt.web.beans.entities.VertexEntity;

/**
 * Database implementation of the vertex service. A vertex places a symbol in a model; of all
 * vertices of a symbol one owns it (the owning data object). Vertex maps carry the last
 * modification of their model as last-seen date, which a later edit is checked against.
 */
public class DBVertexService extends AbstractDBService implements VertexService {

    /**
     * The columns come in the order loadProperties reads them: entity id, plug-in, name, value.
     * The single ? is filled with the list of vertex ids.
     */
    static final String SQL_VERTEX_PROPERTIES =
            "SELECT fk_vertex, plugin_uuid, property_name, property_value FROM vertex_property WHERE fk_vertex IN ?";

    public DBVertexService(SessionContext ctx) {
        super(ctx);
    }

    /**
     * Full maps, including symbol, layer and properties. Ids that are unknown or whose model the
     * user cannot read are left out.
     */
    @Override
    public List<ValueMap> getVertices(List<Long> vertexIds) {
        return toVertexMaps(findVertices(vertexIds), true);
    }

    /**
     * Header maps of the same vertices as getVertices, without the extra loads.
     */
    @Override
    public List<ValueMap> getVertexHeaders(List<Long> vertexIds) {
        return toVertexMaps(findVertices(vertexIds), false);
    }

    /**
     * Removes vertices together with the edges to and from them. When an owning vertex goes, the
     * ownership of its symbol passes to another vertex of the symbol.
     *
     * @param repositoryID The workspace the client works in
     */
    @Override
    public void removeVertices(long repositoryID, List<Long> vertexIDs)
            throws LockException, OutOfDateException, RevisionException {
        // The set lets each model be checked for its revision and locked only once, when its first
        // vertex comes up. A removal carries no client map, so the lock uses the model's own last
        // modification.
        Set<ChartModelEntity> touched = new HashSet<>();
        for (Long id : vertexIDs) {
            VertexEntity vertex = em.find(VertexEntity.class, id);
            // Unknown ids are skipped without an error.
            if (vertex == null) {
                continue;
            }
            ChartModelEntity model = vertex.getModelEntity();
            checkWritable(model);
            if (touched.add(model)) {
                checkRevision(model);
                lockModel(model, model.getLastModified());
            }
            removeVertex(vertex);
        }
        // Every model that lost a vertex is stamped, even when only unknown ids came after it.
        touch(touched);
    }

    /**
     * Creates or updates vertices. A new vertex whose map carries a new symbol gets that symbol
     * stored first. Each result pairs the vertex id with whether it owns its symbol, in the order
     * of the maps.
     *
     * @param repositoryID The workspace the client works in; new symbols are added to it
     */
    @Override
    public List<Map.Entry<Long, Boolean>> saveVertices(List<ValueMap> vertices, long repositoryID)
            throws LockException, OutOfDateException, RevisionException {
        List<Map.Entry<Long, Boolean>> result = new ArrayList<>();
        // Maps each model to whether its last modification must be updated; saveVertex fills it.
        Map<ChartModelEntity, Boolean> touched = new HashMap<>();
        for (ValueMap vm : vertices) {
            VertexEntity vertex = saveVertex(vm, repositoryID, touched);
            result.add(new AbstractMap.SimpleEntry<>(vertex.getId(), vertex.isOwningDataObject()));
        }
        // Only models marked true are stamped. A model whose maps all set IGNORE_LAST_MODIFIED is
        // saved but keeps its last modification.
        for (Map.Entry<ChartModelEntity, Boolean> model : touched.entrySet()) {
            if (model.getValue()) {
                touch(Set.of(model.getKey()));
            }
        }
        return result;
    }

    /**
     * The vertices in the models of a workspace that show the symbol.
     *
     * @param modelID The workspace
     */
    @Override
    public List<Long> getVertexIDsForSymbol(long modelID, long symbolID) {
        // The modelID argument is bound to the query's snapshotID parameter.
        return em.createNamedQuery("VertexService.vertexIdsForSymbolInSnapshot", Long.class)
                .setParameter("snapshotID", modelID)
                .setParameter("symbolID", symbolID)
                .getResultList();
    }

    /**
     * Stores one vertex map and records in touched whether the model's last modification is to
     * be updated.
     */
    VertexEntity saveVertex(ValueMap vm, long workspaceID, Map<ChartModelEntity, Boolean> touched)
            throws LockException, OutOfDateException, RevisionException {
        // Only maps with the "VertexEntity" type name are accepted; toVertexMap writes this name.
        if (!"VertexEntity".equals(vm.getEntityTypeName())) {
            throw new IllegalArgumentException("Not a vertex value map, type is: \"" + vm.getEntityTypeName() + "\"");
        }
        Long id = vm.getLong(Key.ID);
        // An id that is null, 0 or not found makes a new vertex, and the model then comes from
        // MODEL_ID in the map.
        VertexEntity vertex = (id == null || id == 0L) ? null : em.find(VertexEntity.class, id);
        boolean isNew = vertex == null;
        ChartModelEntity model = isNew
                ? em.find(ChartModelEntity.class, vm.getLong(Key.MODEL_ID))
                : vertex.getModelEntity();
        if (model == null) {
            throw new IllegalArgumentException("No model " + vm.getLong(Key.MODEL_ID) + " for vertex");
        }
        checkWritable(model);
        // The revision check and the lock run only for the first map of a model in this batch. The
        // lock is taken only when the map has a last-seen date, which toVertexMap sets to the
        // model's last modification.
        if (!touched.containsKey(model)) {
            checkRevision(model);
            if (vm.hasLastSeenDate()) {
                lockModel(model, vm.getLastSeenDate());
            }
            touched.put(model, false);
        }
        Boolean ignoreLastModified = vm.getBoolean(Key.IGNORE_LAST_MODIFIED);
        // Any single map without IGNORE_LAST_MODIFIED true marks the model for touching. Example:
        // a first map with true and a second with no value leave the model marked true.
        if (ignoreLastModified == null || !ignoreLastModified) {
            touched.put(model, true);
        }

        if (isNew) {
            // The symbol is resolved only for new vertices; an existing vertex keeps its symbol
            // whatever SYMBOL_ID says.
            SymbolEntity symbol = findOrSaveSymbol(vm, workspaceID);
            vertex = new VertexEntity(model, symbol);
            String uuid = vm.getString(Key.UUID);
            if (uuid != null) {
                vertex.setUuid(uuid);
            }
            // Starts with an empty list so that setLabelBounds can add entries to it.
            vertex.setBoundsEntitites(new ArrayList<>());
            // The first vertex of a symbol owns it
            Long owners = em.createNamedQuery("VertexService.countOwners", Long.class)
                    .setParameter("symbolID", symbol.getId())
                    .getSingleResult();
            // The count comes from the database before this vertex is persisted, so it counts only
            // other vertices.
            vertex.setOwningDataObject(owners == 0L);
            // Keeps a loaded in-memory vertex list of the model in step with the new vertex.
            if (model.getVertexEntities() != null) {
                model.getVertexEntities().add(vertex);
            }
        }
        applyValues(vertex, vm);
        // Ownership is claimed when UPDATE_OWNER is present, or when an existing vertex's map says
        // OWNER true. An explicit OWNER false skips makeOwner but does not take ownership away.
        // Example: UPDATE_OWNER present and OWNER absent leads to makeOwner.
        if (vm.containsKey(Key.UPDATE_OWNER) || (!isNew && Boolean.TRUE.equals(vm.getBoolean(Key.OWNER)))) {
            Boolean owner = vm.getBoolean(Key.OWNER);
            if (owner == null || owner) {
                makeOwner(vertex);
            }
        }
        if (isNew) {
            // Persisting comes after the values and ownership are applied, so the vertex is stored
            // with them.
            em.persist(vertex);
        }
        // The layer changes only when one of the layer keys is present. A present key with no
        // usable layer clears the layer.
        if (vm.containsKey(Key.LAYER_ID) || vm.containsKey(Key.LAYER)) {
            setLayer(vertex, vm);
        }
        // The flush writes the vertex row, so the native property statements, which go around the
        // entity manager, use its id and see the row.
        em.flush();
        if (vm.containsKey(Key.PROPERTIES)) {
            saveProperties(em, "vertex_property", "fk_vertex", vertex.getId(), vm.getMap(Key.PROPERTIES));
        }
        // Every saved vertex, new or updated, is flagged as edited.
        vertex.setHistoryEdited(true);
        return vertex;
    }

    /**
     * Removes a vertex with its edges, label bounds and properties; ownership of the symbol moves
     * to another vertex when this one owned it.
     */
    void removeVertex(VertexEntity vertex) {
        // A loop edge can be both an input and an output; the HashSet below removes it only once.
        List<EdgeEntity> edges = new ArrayList<>();
        if (vertex.getInputs() != null) {
            edges.addAll(vertex.getInputs());
        }
        if (vertex.getOutputs() != null) {
            edges.addAll(vertex.getOutputs());
        }
        // Edges are removed through the edge service before the vertex goes.
        DBEdgeService edgeService = createService(DBEdgeService.class);
        for (EdgeEntity edge : new HashSet<>(edges)) {
            edgeService.removeEdge(edge);
        }
        // Properties are deleted with a native statement because they are not entities of the
        // vertex.
        new NativeQuery.Longs(em, "DELETE FROM vertex_property WHERE fk_vertex IN ?")
                .setListParam(1, List.of(vertex.getId())).executeUpdate();
        ChartModelEntity model = vertex.getModelEntity();
        if (model.getVertexEntities() != null) {
            model.getVertexEntities().remove(vertex);
        }
        // The owner flag and the symbol are read before removal, because the entity is gone
        // afterwards.
        boolean wasOwner = vertex.isOwningDataObject();
        SymbolEntity symbol = vertex.getSymbolEntity();
        em.remove(vertex);
        // Flushing first keeps the removed vertex out of the query for the symbol's remaining
        // vertices.
        em.flush();
        if (wasOwner && symbol != null) {
            List<VertexEntity> others = em.createNamedQuery("VertexService.verticesOfSymbol", VertexEntity.class)
                    .setParameter("symbolID", symbol.getId())
                    .setMaxResults(1)
                    .getResultList();
            // Ownership goes to the first vertex the query returns. When none remain, the symbol
            // is left with no owner.
            if (!others.isEmpty()) {
                others.get(0).setOwningDataObject(true);
            }
        }
    }

    /**
     * The full value map of a vertex, with its symbol and layer, or its header.
     */
    ValueMap toVertexMap(VertexEntity vertex, boolean full, Map<String, Map<String, String>> properties) {
        ValueMap vm = new ValueMap(full ? ValueMap.Type.FULL : ValueMap.Type.HEADER, "VertexEntity");
        ChartModelEntity model = vertex.getModelEntity();
        SymbolEntity symbol = vertex.getSymbolEntity();
        // The model's last modification is sent as the last-seen date, and saveVertex later locks
        // the model against it.
        vm.setLastSeenDate(model.getLastModified());
        vm.putLong(Key.ID, vertex.getId());
        vm.putString(Key.UUID, vertex.getUuid());
        vm.putLong(Key.MODEL_ID, model.getId());
        vm.putString(Key.MODEL_UUID, model.getUuid());
        vm.putString(Key.MODEL_TYPE, model.getModelType());
        vm.putLong(Key.REPOSITORY_ID, model.getRepositoryEntity().getId());
        vm.putLong(Key.SYMBOL_ID, symbol.getId());
        vm.putString(Key.SYMBOL_UUID, symbol.getUuid());
        vm.putString(Key.SYMBOL_TYPE, symbol.getObjectType());
        vm.putString(Key.SYMBOL_VARIANT, symbol.getAlternativeSymbol());
        vm.putRectangle(Key.BOUNDS, vertex.getBounds());
        Map<Long, Rectangle> labelBounds = new HashMap<>();
        if (vertex.getBoundsEntitites() != null) {
            for (BoundsEntity bounds : vertex.getBoundsEntitites()) {
                // Label bounds are keyed by language id, the same form that setLabelBounds reads
                // back.
                labelBounds.put(bounds.getLanguageEntity().getId(), bounds.getBounds());
            }
        }
        vm.putMap(Key.LABEL_BOUNDS, labelBounds);
        vm.putInteger(Key.LABEL_COLOR, vertex.getLabelTextColor());
        vm.putBoolean(Key.MANUAL_LABEL_COLOR, vertex.isManualLabelColor());
        vm.putString(Key.LABEL_FONT_NAME, vertex.getLabelTextFont());
        vm.putInteger(Key.LABEL_FONT_STYLE, vertex.getLabelTextStyle());
        vm.putInteger(Key.LABEL_FONT_SIZE, vertex.getLabelTextSize());
        vm.putBoolean(Key.CENTER_LABEL, vertex.isCenterLabel());
        vm.putBoolean(Key.HOLDER, vertex.isElidable());
        vm.putBoolean(Key.FROZEN, vertex.isLocked());
        vm.putBoolean(Key.LOCKED_PROPORTIONS, vertex.isLockProportions());
        vm.putFloat(Key.SIZE_RATIO, vertex.getSizeRatio());
        vm.putBoolean(Key.SHOW_LABEL, vertex.isShowLabel());
        vm.putInteger(Key.Z_ORDER, vertex.getzOrder());
        vm.putBoolean(Key.BREAK_DOWN_SYMBOL, vertex.isBreakDownSymbol());
        vm.putInteger(Key.TRANSFORM_RGB, vertex.getTransformRGB());
        vm.putFloat(Key.TRANSFORM_HUE, vertex.getTransformHue());
        vm.putFloat(Key.TRANSFORM_SAT, vertex.getTransformSat());
        vm.putFloat(Key.TRANSFORM_BR, vertex.getTransformBr());
        vm.putString(Key.IMAGE_NAME, vertex.getImageName());
        vm.putBoolean(Key.OWNER, vertex.isOwningDataObject());
        vm.putString(Key.BORDER, vertex.getBorder());
        LayerEntity layer = vertex.getLayer();
        vm.putLong(Key.LAYER_ID, layer == null ? null : layer.getId());
        vm.putString(Key.LAYER_UUID, layer == null ? null : layer.getUuid());
        // Only full maps carry the nested symbol and layer maps, the properties and the history
        // fields; header maps leave these keys out.
        if (full) {
            vm.putValueMap(Key.SYMBOL, createService(DBSymbolService.class).toSymbolMaps(List.of(symbol), true).get(0));
            vm.putValueMap(Key.LAYER, layer == null ? null
                    : createService(DBLayerService.class).toLayerMap(layer, true));
            // A vertex without stored properties gets an empty map rather than null.
            vm.putMap(Key.PROPERTIES, properties == null ? new HashMap<>() : properties);
            vm.putString("path", vertex.getHistoryPath());
            vm.putBoolean("edited", vertex.isHistoryEdited());
        }
        return vm;
    }

    List<ValueMap> toVertexMaps(List<VertexEntity> vertices, boolean full) {
        // Properties are loaded in one query for all vertices, and only for full maps. For headers
        // the map stays empty and each lookup passes null.
        Map<Long, Map<String, Map<String, String>>> properties = new HashMap<>();
        if (full) {
            List<Long> ids = new ArrayList<>();
            for (VertexEntity vertex : vertices) {
                ids.add(vertex.getId());
            }
            properties = loadProperties(em, SQL_VERTEX_PROPERTIES, ids);
        }
        List<ValueMap> result = new ArrayList<>();
        for (VertexEntity vertex : vertices) {
            result.add(toVertexMap(vertex, full, properties.get(vertex.getId())));
        }
        return result;
    }

    /**
     * Plug-in properties of entities, by entity id, then plug-in, then property name. The SQL
     * selects entity id, plug-in, name and value for the ids given to its IN list.
     */
    static Map<Long, Map<String, Map<String, String>>> loadProperties(EntityManager em, String sql, Collection<Long> ids) {
        // An empty id list returns an empty map and runs no query.
        Map<Long, Map<String, Map<String, String>>> result = new HashMap<>();
        if (ids.isEmpty()) {
            return result;
        }
        JPQLResultSet rs = new NativeQuery.Longs(em, sql).setListParam(1, ids).getResultSet();
        while (rs.nextRow()) {
            long id = rs.nextLong();
            String plugin = rs.nextString();
            String name = rs.nextString();
            String value = rs.nextString();
            // Nested maps are created on first use. Example: a row (5, "p", "color", "red") yields
            // {5: {p: {color: red}}}. A second row with the same id, plug-in and name replaces the
            // value.
            result.computeIfAbsent(id, key -> new HashMap<>())
                    .computeIfAbsent(plugin, key -> new HashMap<>())
                    .put(name, value);
        }
        return result;
    }

    /**
     * Replaces the plug-in properties of one entity in a property table (vertex_property,
     * symbol_property or model_property) keyed by the given column.
     */
    static void saveProperties(EntityManager em, String table, String column, long id,
            Map<String, Map<String, String>> properties) {
        // Deleting every row of the entity first makes the insert a full replacement. A null map
        // therefore just clears the entity's properties.
        em.createNativeQuery("DELETE FROM " + table + " WHERE " + column + " = ?1")
                .setParameter(1, id)
                .executeUpdate();
        if (properties == null) {
            return;
        }
        for (Map.Entry<String, Map<String, String>> plugin : properties.entrySet()) {
            // A plug-in with a null map has no rows written, so its old rows stay deleted.
            if (plugin.getValue() == null) {
                continue;
            }
            for (Map.Entry<String, String> property : plugin.getValue().entrySet()) {
                // Table and column are joined into the SQL text; the id, plug-in, name and value
                // are bound as parameters.
                em.createNativeQuery("INSERT INTO " + table + " (" + column
                        + ", plugin_uuid, property_name, property_value) VALUES (?1, ?2, ?3, ?4)")
                        .setParameter(1, id)
                        .setParameter(2, plugin.getKey())
                        .setParameter(3, property.getKey())
                        .setParameter(4, property.getValue())
                        .executeUpdate();
            }
        }
    }

    /**
     * Only keys present in the map change the vertex. Boolean keys that are present set false
     * unless the value is TRUE. LABEL_COLOR and LABEL_FONT_NAME also need a non-null value. Font
     * style, font size, size ratio and z-order change only when their value is non-null. The
     * transform values, image name and border are set even when null.
     */
    private void applyValues(VertexEntity vertex, ValueMap vm) {
        if (vm.containsKey(Key.BOUNDS)) {
            vertex.setBoundsWithoutAffectingLabel(vm.getRectangle(Key.BOUNDS));
        }
        if (vm.containsKey(Key.LABEL_BOUNDS)) {
            Map<Long, Rectangle> labelBounds = vm.getMap(Key.LABEL_BOUNDS);
            setLabelBounds(vertex, labelBounds);
        }
        if (vm.containsKey(Key.LABEL_COLOR) && vm.getInteger(Key.LABEL_COLOR) != null) {
            vertex.setLabelTextColor(vm.getInteger(Key.LABEL_COLOR));
        }
        if (vm.containsKey(Key.MANUAL_LABEL_COLOR)) {
            vertex.setManualLabelColor(Boolean.TRUE.equals(vm.getBoolean(Key.MANUAL_LABEL_COLOR)));
        }
        if (vm.containsKey(Key.LABEL_FONT_NAME) && vm.getString(Key.LABEL_FONT_NAME) != null) {
            vertex.setLabelTextFont(vm.getString(Key.LABEL_FONT_NAME));
        }
        if (vm.getInteger(Key.LABEL_FONT_STYLE) != null) {
            vertex.setLabelTextStyle(vm.getInteger(Key.LABEL_FONT_STYLE));
        }
        if (vm.getInteger(Key.LABEL_FONT_SIZE) != null) {
            vertex.setLabelTextSize(vm.getInteger(Key.LABEL_FONT_SIZE));
        }
        if (vm.containsKey(Key.CENTER_LABEL)) {
            vertex.setCenterLabel(Boolean.TRUE.equals(vm.getBoolean(Key.CENTER_LABEL)));
        }
        if (vm.containsKey(Key.HOLDER)) {
            vertex.setElidable(Boolean.TRUE.equals(vm.getBoolean(Key.HOLDER)));
        }
        if (vm.containsKey(Key.FROZEN)) {
            vertex.setLocked(Boolean.TRUE.equals(vm.getBoolean(Key.FROZEN)));
        }
        if (vm.containsKey(Key.LOCKED_PROPORTIONS)) {
            vertex.setLockProportions(Boolean.TRUE.equals(vm.getBoolean(Key.LOCKED_PROPORTIONS)));
        }
        if (vm.getFloat(Key.SIZE_RATIO) != null) {
            vertex.setSizeRatio(vm.getFloat(Key.SIZE_RATIO));
        }
        if (vm.containsKey(Key.SHOW_LABEL)) {
            vertex.setShowLabel(Boolean.TRUE.equals(vm.getBoolean(Key.SHOW_LABEL)));
        }
        if (vm.getInteger(Key.Z_ORDER) != null) {
            vertex.setzOrder(vm.getInteger(Key.Z_ORDER));
        }
        if (vm.containsKey(Key.BREAK_DOWN_SYMBOL)) {
            vertex.setBreakDownSymbol(Boolean.TRUE.equals(vm.getBoolean(Key.BREAK_DOWN_SYMBOL)));
        }
        if (vm.containsKey(Key.TRANSFORM_RGB)) {
            vertex.setTransformRGB(vm.getInteger(Key.TRANSFORM_RGB));
        }
        if (vm.containsKey(Key.TRANSFORM_HUE)) {
            vertex.setTransformHue(vm.getFloat(Key.TRANSFORM_HUE));
        }
        if (vm.containsKey(Key.TRANSFORM_SAT)) {
            vertex.setTransformSat(vm.getFloat(Key.TRANSFORM_SAT));
        }
        if (vm.containsKey(Key.TRANSFORM_BR)) {
            vertex.setTransformBr(vm.getFloat(Key.TRANSFORM_BR));
        }
        if (vm.containsKey(Key.IMAGE_NAME)) {
            vertex.setImageName(vm.getString(Key.IMAGE_NAME));
        }
        if (vm.containsKey(Key.BORDER)) {
            vertex.setBorder(vm.getString(Key.BORDER));
        }
    }

    void setLabelBounds(VertexEntity vertex, Map<Long, Rectangle> labelBounds) {
        // A null map leaves the label bounds unchanged.
        if (labelBounds == null) {
            return;
        }
        if (vertex.getBoundsEntitites() == null) {
            vertex.setBoundsEntitites(new ArrayList<>());
        }
        for (Map.Entry<Long, Rectangle> entry : labelBounds.entrySet()) {
            // Null rectangles are skipped, so an existing bounds entry for that language is kept.
            if (entry.getValue() == null) {
                continue;
            }
            BoundsEntity found = null;
            // If more than one entry matches the language, the last one found is updated.
            for (BoundsEntity bounds : vertex.getBoundsEntitites()) {
                if (bounds.getLanguageEntity().getId() == entry.getKey()) {
                    found = bounds;
                }
            }
            if (found == null) {
                LanguageEntity language = em.find(LanguageEntity.class, entry.getKey());
                // A language id that is not found is skipped, with no error.
                if (language == null) {
                    continue;
                }
                found = new BoundsEntity(vertex, language);
                vertex.getBoundsEntitites().add(found);
            }
            found.setBounds(entry.getValue());
        }
    }

    private void setLayer(VertexEntity vertex, ValueMap vm) {
        Long layerID = vm.getLong(Key.LAYER_ID);
        ValueMap layerMap = vm.getValueMap(Key.LAYER);
        LayerEntity layer = null;
        // A non-zero LAYER_ID wins over a layer map. An id that is not found sets the layer to
        // null.
        if (layerID != null && layerID != 0L) {
            layer = em.find(LayerEntity.class, layerID);
        } else if (layerMap != null) {
            // The layer map is tied to the vertex's model before DBLayerService saves it.
            layerMap.putLong(se.pelrabex.mt.server.LayerService.Key.MODEL_ID, vertex.getModelEntity().getId());
            layer = createService(DBLayerService.class).saveLayerEntity(layerMap);
        }
        vertex.setLayer(layer);
    }

    private void makeOwner(VertexEntity vertex) {
        // Other owners are cleared only when the symbol exists and has a non-zero id; the vertex
        // is made owner in every case.
        if (vertex.getSymbolEntity() != null && vertex.getSymbolEntity().getId() != 0L) {
            for (VertexEntity other : em.createNamedQuery("VertexService.verticesOfSymbol", VertexEntity.class)
                    .setParameter("symbolID", vertex.getSymbolEntity().getId())
                    .getResultList()) {
                // Every other vertex of the symbol loses ownership, so only one owner remains.
                if (!other.equals(vertex)) {
                    other.setOwningDataObject(false);
                }
            }
        }
        vertex.setOwningDataObject(true);
    }

    private SymbolEntity findOrSaveSymbol(ValueMap vm, long workspaceID)
            throws LockException, OutOfDateException, RevisionException {
        Long symbolID = vm.getLong(Key.SYMBOL_ID);
        // A null, zero or unknown SYMBOL_ID falls back to the nested symbol map, which is then
        // required.
        SymbolEntity symbol = (symbolID == null || symbolID == 0L) ? null : em.find(SymbolEntity.class, symbolID);
        if (symbol == null) {
            ValueMap symbolMap = vm.getValueMap(Key.SYMBOL);
            if (symbolMap == null) {
                throw new IllegalArgumentException("No symbol for new vertex " + vm.getString(Key.UUID));
            }
            // A symbol uuid already present in the workspace is reused, so saving the same new
            // symbol twice does not store it twice.
            if (symbolMap.getString(se.pelrabex.mt.server.SymbolService.Key.UUID) != null) {
                List<SymbolEntity> known = em.createNamedQuery("SymbolService.symbolByUuidInSnapshot", SymbolEntity.class)
                        .setParameter("snapshotID", workspaceID)
                        .setParameter("uuid", symbolMap.getString(se.pelrabex.mt.server.SymbolService.Key.UUID))
                        .getResultList();
                if (!known.isEmpty()) {
                    return known.get(0);
                }
            }
            // Otherwise the symbol is saved into the workspace, and the entity is loaded by the id
            // that saveSymbols returns first.
            long newID = createService(DBSymbolService.class).saveSymbols(workspaceID, List.of(symbolMap)).get(0);
            symbol = em.find(SymbolEntity.class, newID);
        }
        return symbol;
    }

    private void checkWritable(ChartModelEntity model) {
        if (!isWritable(ChartModelEntity.class, model.getRepositoryEntity().getId(), model.getId())) {
            throw new AccessDeniedException("User cannot change the model " + model.getId());
        }
    }

    /**
     * A locked revision of a model cannot be changed.
     */
    void checkRevision(ChartModelEntity model) throws RevisionException {
        if (model.isRevisionLocked()) {
            throw new RevisionException();
        }
    }

    /**
     * Marks models as changed now by the current user.
     */
    void touch(Collection<ChartModelEntity> models) {
        // One shared Date gives every model in the call the same modification time.
        Date now = new Date();
        for (ChartModelEntity model : models) {
            model.setLastModified(now);
            model.setLastModifiedBy(getUser());
            model.setHistoryEdited(true);
            // The repository of each model is stamped as well.
            updateRepositoryLastModified(model.getRepositoryEntity());
        }
    }

    private List<VertexEntity> findVertices(List<Long> ids) {
        List<VertexEntity> result = new ArrayList<>();
        for (List<Long> part : partitionIdList(ids)) {
            result.addAll(em.createNamedQuery("VertexService.verticesByIds", VertexEntity.class)
                    .setParameter("idList", part)
                    .getResultList());
        }
        // Vertices whose model the user cannot read are dropped without an error.
        List<VertexEntity> readable = new ArrayList<>();
        for (VertexEntity vertex : result) {
            ChartModelEntity model = vertex.getModelEntity();
            if (isReadable(ChartModelEntity.class, model.getRepositoryEntity().getId(), model.getId())) {
                readable.add(vertex);
            }
        }
        // Sorts by position in the requested ids. Example: ids [7, 3] with query results [3, 7]
        // give [7, 3].
        readable.sort((a, b) -> ids.indexOf(a.getId()) - ids.indexOf(b.getId()));
        return readable;
    }
}
