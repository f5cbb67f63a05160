/*
 * Stores and reads the edges between vertices of chart models through JPA, turning them into value
 * maps and back. Reads go through findEdges, which loads edges by id in parts, drops those whose
 * model the user cannot read and keeps the caller's order; toEdgeMap then builds a header or full
 * map from each edge. Writes go through saveEdge and removeEdge. These check write access, check
 * each model's revision once per call and lock it where a date is known, and collect the models so
 * that saveEdges and removeEdges can call the vertex service's touch once, after their loops. A
 * DBVertexService created for each call does the revision checks, the touches and the vertex maps
 * inside full edge maps.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.EdgeService;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.RevisionException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.web.beans.entities.BoundsEntity;
import se.pelrabex.mt.web.beans.entities.BreakDownEntity;
import se.pelrabex.mt.web.beans.entities.ChartModelEntity;
import se.pelrabex.mt.web.beans.entities.EdgeEntity;
import se.pelrabex.mt.web.beans.entities.EdgeLanguageEntity;
import se.pelrabex.mt.web.beans.entities.EdgeUserDataEntity;
import se.pelrabex.mt.web.beans.entities.LanguageEntity;
import se.pelrabex.mt.web.beans.entities.VertexEntity;

/**
 * Database implementation of the edge service: the relations drawn between two vertices of a
 * model, with their titles, label bounds, plug-in user data and the models that break them down.
 * Edge maps carry the last modification of their model as last-seen date.
 */
public class DBEdgeService extends AbstractDBService implements EdgeService {

    public DBEdgeService(SessionContext ctx) {
        super(ctx);
    }

    /**
     * Header maps leave out the user data, the two nested vertex maps and the history fields that
     * full maps add. Unknown or unreadable ids are dropped, and the rest keep the order of
     * edgeIDs.
     */
    @Override
    public List<ValueMap> getEdgeHeaders(List<Long> edgeIDs) {
        return toEdgeMaps(findEdges(edgeIDs), false);
    }

    /**
     * Full maps also nest a complete map of each end vertex, so each edge costs a call into the
     * vertex service.
     */
    @Override
    public List<ValueMap> getEdges(List<Long> edgeIDs) {
        return toEdgeMaps(findEdges(edgeIDs), true);
    }

    /**
     * The edges of the given ones that lie in models of the snapshot; a null snapshot gives all.
     */
    @Override
    public List<ValueMap> getEdgesInSnapshot(List<Long> edgeIDs, Long snapshotID) {
        List<EdgeEntity> edges = findEdges(edgeIDs);
        if (snapshotID != null) {
            // The model ids go into a set so that each edge's membership test is a hash lookup
            // rather than a list scan.
            Set<Long> inSnapshot = new HashSet<>(em.createNamedQuery("ModelService.snapshotModelIds", Long.class)
                    .setParameter("snapshotID", snapshotID)
                    .getResultList());
            // Filtering happens after findEdges, so the result stays in the caller's order, minus
            // edges outside the snapshot.
            edges.removeIf(edge -> !inSnapshot.contains(edge.getModelEntity().getId()));
        }
        return toEdgeMaps(edges, true);
    }

    /**
     * Creates or updates edges from full maps (new edges) or edit maps (changed keys only).
     *
     * @param modelID The workspace the client works in
     * @return The ids of the edges, in the order of the maps
     */
    @Override
    public List<Long> saveEdges(long modelID, List<ValueMap> edges)
            throws LockException, OutOfDateException, RevisionException {
        List<Long> result = new ArrayList<>();
        // Each model maps to whether it must be touched. Its first edge adds it as false after the
        // revision check and lock, and any edge not flagged to ignore last-modified turns it true.
        Map<ChartModelEntity, Boolean> touched = new HashMap<>();
        // One vertex service is shared by every saveEdge call and the final touches.
        DBVertexService vertexService = createService(DBVertexService.class);
        for (ValueMap vm : edges) {
            result.add(saveEdge(vm, modelID, touched, vertexService).getId());
        }
        // Models are touched once after all edges are saved rather than once per edge. Models
        // whose edges all set IGNORE_LAST_MODIFIED are left untouched.
        for (Map.Entry<ChartModelEntity, Boolean> model : touched.entrySet()) {
            if (model.getValue()) {
                vertexService.touch(Set.of(model.getKey()));
            }
        }
        return result;
    }

    /**
     * @param modelID The repository of the edges
     */
    @Override
    public void removeEdges(long modelID, List<Long> edgeIDs)
            throws LockException, OutOfDateException, RevisionException {
        // Each model is checked and locked only on the first of its edges, because add returns
        // false for a model already in the set.
        Set<ChartModelEntity> touched = new HashSet<>();
        DBVertexService vertexService = createService(DBVertexService.class);
        for (Long id : edgeIDs) {
            EdgeEntity edge = em.find(EdgeEntity.class, id);
            // Ids with no stored edge are skipped silently, so removing an already removed edge
            // does not fail.
            if (edge == null) {
                continue;
            }
            ChartModelEntity model = edge.getModelEntity();
            checkWritable(model);
            if (touched.add(model)) {
                vertexService.checkRevision(model);
                // The lock is taken against the model's own stored last-modified date, not a date
                // sent by the client.
                lockModel(model, model.getLastModified());
            }
            removeEdge(edge);
        }
        // Every model that lost an edge is touched; if no id was found, the set is empty.
        vertexService.touch(touched);
    }

    /**
     * The revisions in a workspace of the models that break down an edge.
     *
     * @param repositoryID The repository
     * @param modelID The workspace
     * @param snapshotID The edge
     */
    @Override
    public List<Long> getBreakdownModelIDs(long repositoryID, long modelID, long snapshotID) {
        // The snapshotID argument is bound to the query's edge parameter and modelID to its
        // snapshot parameter, matching the roles in the parameter comments.
        return em.createNamedQuery("EdgeService.breakdownModelIdsInSnapshot", Long.class)
                .setParameter("edgeID", snapshotID)
                .setParameter("snapshotID", modelID)
                .getResultList();
    }

    /**
     * Saves one edge map and returns the managed edge. An id that is null, 0 or not found makes a
     * new edge in the model named by MODEL_ID; otherwise the edge's own model is used and MODEL_ID
     * is ignored. Throws IllegalArgumentException for a non-edge map or a missing model, and
     * AccessDeniedException if the model is not writable.
     */
    EdgeEntity saveEdge(ValueMap vm, long workspaceID, Map<ChartModelEntity, Boolean> touched,
            DBVertexService vertexService) throws LockException, OutOfDateException, RevisionException {
        if (!"EdgeEntity".equals(vm.getEntityTypeName())) {
            throw new IllegalArgumentException("Not an edge value map, type is: \"" + vm.getEntityTypeName() + "\"");
        }
        Long id = vm.getLong(Key.ID);
        EdgeEntity edge = (id == null || id == 0L) ? null : em.find(EdgeEntity.class, id);
        boolean isNew = edge == null;
        ChartModelEntity model = isNew ? em.find(ChartModelEntity.class, vm.getLong(Key.MODEL_ID)) : edge.getModelEntity();
        if (model == null) {
            throw new IllegalArgumentException("No model " + vm.getLong(Key.MODEL_ID) + " for edge");
        }
        checkWritable(model);
        // Only the first edge of a model in this save checks its revision and locks it; later
        // edges of the same model skip both. Without a last-seen date the model is not locked.
        if (!touched.containsKey(model)) {
            vertexService.checkRevision(model);
            if (vm.hasLastSeenDate()) {
                lockModel(model, vm.getLastSeenDate());
            }
            touched.put(model, false);
        }
        // Example: two edges of model M, the first with IGNORE_LAST_MODIFIED true and the second
        // without it. M is stored as false, then set to true, so M is touched. Nothing ever sets
        // it back to false.
        Boolean ignoreLastModified = vm.getBoolean(Key.IGNORE_LAST_MODIFIED);
        if (ignoreLastModified == null || !ignoreLastModified) {
            touched.put(model, true);
        }

        // Both ends are looked up on every save. For an existing edge, an end that resolves to
        // null keeps its current vertex, so edit maps may leave the vertex keys out.
        VertexEntity from = findVertex(vm, Key.FROM_VERTEX_ID, Key.FROM_VERTEX_UUID, model);
        VertexEntity to = findVertex(vm, Key.TO_VERTEX_ID, Key.TO_VERTEX_UUID, model);
        if (isNew) {
            if (from == null || to == null) {
                throw new IllegalArgumentException("The vertices of edge " + vm.getString(Key.UUID) + " are not stored");
            }
            // The UUID is set only when the map carries one.
            edge = new EdgeEntity(model, from, to, vm.getString(Key.EDGE_TYPE));
            String uuid = vm.getString(Key.UUID);
            if (uuid != null) {
                edge.setUuid(uuid);
            }
            // Empty collections let applyValues and toEdgeMap add to and iterate them without null
            // checks.
            edge.setLanguages(new ArrayList<>());
            edge.setBoundsEntities(new ArrayList<>());
            edge.setUserDataEntities(new ArrayList<>());
            edge.setBreakdowns(new ArrayList<>());
            // The model's edge list is only updated when it is non-null.
            if (model.getEdgeEntities() != null) {
                model.getEdgeEntities().add(edge);
            }
        } else {
            if (from != null) {
                edge.setFromVertexEntity(from);
            }
            if (to != null) {
                edge.setToVertexEntity(to);
            }
        }
        // Values are applied before persist, so a new edge is inserted with them.
        applyValues(edge, vm);
        if (isNew) {
            em.persist(edge);
        }
        // Breakdowns are set after persist because the breakdown rows refer to the edge and the
        // bulk delete filters by its id. A present key with a null or empty list clears all
        // breakdowns.
        if (vm.containsKey(Key.NEW_BREAKDOWN_MODEL_UUIDS)) {
            setBreakdowns(edge, vm.getList(Key.NEW_BREAKDOWN_MODEL_UUIDS), workspaceID);
        }
        // The history flag is set on every save, even when the map changed nothing.
        edge.setHistoryEdited(true);
        // Flushing sends the insert or update to the database within this call, so database errors
        // surface here; saveEdges reads the id right after.
        em.flush();
        return edge;
    }

    /**
     * Removes an edge with its titles, label bounds, user data and breakdown links.
     */
    void removeEdge(EdgeEntity edge) {
        // The breakdown rows are deleted by query before the edge itself, so no breakdown still
        // refers to the removed edge.
        em.createNamedQuery("EdgeService.removeBreakdowns")
                .setParameter("edgeID", edge.getId())
                .executeUpdate();
        // The model's and both vertices' in-memory lists are cleaned so that entities already
        // loaded in this persistence context no longer list the removed edge.
        if (edge.getModelEntity().getEdgeEntities() != null) {
            edge.getModelEntity().getEdgeEntities().remove(edge);
        }
        if (edge.getFromVertexEntity() != null && edge.getFromVertexEntity().getOutputs() != null) {
            edge.getFromVertexEntity().getOutputs().remove(edge);
        }
        if (edge.getToVertexEntity() != null && edge.getToVertexEntity().getInputs() != null) {
            edge.getToVertexEntity().getInputs().remove(edge);
        }
        em.remove(edge);
    }

    /**
     * Expects both end vertices and their symbols to be set, since their ids are read without null
     * checks.
     */
    ValueMap toEdgeMap(EdgeEntity edge, boolean full, DBVertexService vertexService) {
        ValueMap vm = new ValueMap(full ? ValueMap.Type.FULL : ValueMap.Type.HEADER, "EdgeEntity");
        ChartModelEntity model = edge.getModelEntity();
        VertexEntity from = edge.getFromVertexEntity();
        VertexEntity to = edge.getToVertexEntity();
        // The model's last-modified date becomes the last-seen date, which a later save passes to
        // lockModel.
        vm.setLastSeenDate(model.getLastModified());
        vm.putLong(Key.ID, edge.getId());
        vm.putString(Key.UUID, edge.getUuid());
        vm.putString(Key.ROUTER_ID, edge.getRouterID());
        vm.putString(Key.EDGE_TYPE, edge.getEdgeType());
        vm.putLong(Key.MODEL_ID, model.getId());
        vm.putString(Key.MODEL_UUID, model.getUuid());
        vm.putString(Key.MODEL_TYPE, model.getModelType());
        vm.putLong(Key.REPOSITORY_ID, model.getRepositoryEntity().getId());
        vm.putLong(Key.FROM_VERTEX_ID, from.getId());
        vm.putString(Key.FROM_VERTEX_UUID, from.getUuid());
        vm.putLong(Key.TO_VERTEX_ID, to.getId());
        vm.putString(Key.TO_VERTEX_UUID, to.getUuid());
        vm.putLong(Key.FROM_SYMBOL_ID, from.getSymbolEntity().getId());
        vm.putLong(Key.TO_SYMBOL_ID, to.getSymbolEntity().getId());
        vm.putBoolean(Key.HIDE_ARROWS, edge.isHideArrows());
        vm.putBoolean(Key.ROTATE_LABEL, edge.isRotateLabel());
        vm.putString(Key.STROKE, edge.getStroke());
        vm.putString(Key.LABEL_FONT_NAME, edge.getLabelTextFont());
        vm.putInteger(Key.LABEL_FONT_STYLE, edge.getLabelTextStyle());
        vm.putInteger(Key.LABEL_FONT_SIZE, edge.getLabelTextSize());
        vm.putInteger(Key.LABEL_COLOR_RGB, edge.getLabelTextColor());
        // The control points are copied, so the map does not share the entity's list.
        vm.putList(Key.CONTROL_POINTS, new ArrayList<>(edge.getControlPoints()));
        // Titles are keyed by language id, each entry holding title, raw title and translated
        // flag.
        Map<Long, Map<String, Object>> languageMap = new HashMap<>();
        for (EdgeLanguageEntity lang : edge.getLanguages()) {
            Map<String, Object> entry = new HashMap<>();
            entry.put(Key.LANGUAGE_MAP_TITLE, lang.getTitle());
            entry.put(Key.LANGUAGE_MAP_RAW_TITLE, lang.getRawTitle());
            entry.put(Key.LANGUAGE_MAP_TRANSLATED, lang.isTranslated());
            languageMap.put(lang.getLanguageEntity().getId(), entry);
        }
        vm.putMap(Key.LANGUAGE_MAP, languageMap);
        Map<Long, Rectangle> labelBounds = new HashMap<>();
        for (BoundsEntity bounds : edge.getBoundsEntities()) {
            labelBounds.put(bounds.getLanguageEntity().getId(), bounds.getBounds());
        }
        vm.putMap(Key.LABEL_BOUNDS, labelBounds);
        // Breakdown UUIDs are de-duplicated: two breakdown rows whose models share a UUID give one
        // entry.
        List<String> breakdowns = new ArrayList<>();
        if (edge.getBreakdowns() != null) {
            for (BreakDownEntity breakdown : edge.getBreakdowns()) {
                if (!breakdowns.contains(breakdown.getModelEntity().getUuid())) {
                    breakdowns.add(breakdown.getModelEntity().getUuid());
                }
            }
        }
        vm.putList(Key.BREAKDOWN_MODEL_UUIDS, breakdowns);
        if (full) {
            Map<String, String> userData = new HashMap<>();
            for (EdgeUserDataEntity data : edge.getUserDataEntities()) {
                userData.put(data.getUuid(), data.getData());
            }
            vm.putMap(Key.USER_DATA, userData);
            // Both vertex maps are built in one call and taken by position from the list built
            // from from and to.
            List<ValueMap> vertices = vertexService.toVertexMaps(List.of(from, to), true);
            vm.putValueMap(Key.FROM_VERTEX, vertices.get(0));
            vm.putValueMap(Key.TO_VERTEX, vertices.get(1));
            vm.putString("path", edge.getHistoryPath());
            vm.putBoolean("edited", edge.isHistoryEdited());
        }
        return vm;
    }

    List<ValueMap> toEdgeMaps(List<EdgeEntity> edges, boolean full) {
        // One vertex service serves every edge in the list.
        DBVertexService vertexService = createService(DBVertexService.class);
        List<ValueMap> result = new ArrayList<>();
        for (EdgeEntity edge : edges) {
            result.add(toEdgeMap(edge, full, vertexService));
        }
        return result;
    }

    /**
     * Only keys present in the map are applied, so edit maps change just what they carry. The edge
     * type, font name, style, size and colour are applied only when non-null and cannot be cleared
     * this way, while router id and stroke can be set to null.
     */
    private void applyValues(EdgeEntity edge, ValueMap vm) {
        if (vm.containsKey(Key.EDGE_TYPE) && vm.getString(Key.EDGE_TYPE) != null) {
            edge.setEdgeType(vm.getString(Key.EDGE_TYPE));
        }
        if (vm.containsKey(Key.ROUTER_ID)) {
            edge.setRouterID(vm.getString(Key.ROUTER_ID));
        }
        if (vm.containsKey(Key.CONTROL_POINTS)) {
            List<Point> points = vm.getList(Key.CONTROL_POINTS);
            // A null list clears the control points to an empty list rather than storing null.
            edge.setControlPoints(points == null ? new ArrayList<>() : points);
        }
        if (vm.containsKey(Key.HIDE_ARROWS)) {
            // A present key with a null value sets the flag to false.
            edge.setHideArrows(Boolean.TRUE.equals(vm.getBoolean(Key.HIDE_ARROWS)));
        }
        if (vm.containsKey(Key.ROTATE_LABEL)) {
            edge.setRotateLabel(Boolean.TRUE.equals(vm.getBoolean(Key.ROTATE_LABEL)));
        }
        if (vm.containsKey(Key.STROKE)) {
            edge.setStroke(vm.getString(Key.STROKE));
        }
        if (vm.getString(Key.LABEL_FONT_NAME) != null) {
            edge.setLabelTextFont(vm.getString(Key.LABEL_FONT_NAME));
        }
        if (vm.getInteger(Key.LABEL_FONT_STYLE) != null) {
            edge.setLabelTextStyle(vm.getInteger(Key.LABEL_FONT_STYLE));
        }
        if (vm.getInteger(Key.LABEL_FONT_SIZE) != null) {
            edge.setLabelTextSize(vm.getInteger(Key.LABEL_FONT_SIZE));
        }
        if (vm.getInteger(Key.LABEL_COLOR_RGB) != null) {
            edge.setLabelTextColor(vm.getInteger(Key.LABEL_COLOR_RGB));
        }
        if (vm.containsKey(Key.LANGUAGE_MAP)) {
            Map<Long, Map<String, Object>> languageMap = vm.getMap(Key.LANGUAGE_MAP);
            for (Map.Entry<Long, Map<String, Object>> entry : languageMap.entrySet()) {
                setTitle(edge, entry.getKey(), entry.getValue());
            }
        }
        if (vm.containsKey(Key.LABEL_BOUNDS)) {
            Map<Long, Rectangle> labelBounds = vm.getMap(Key.LABEL_BOUNDS);
            for (Map.Entry<Long, Rectangle> entry : labelBounds.entrySet()) {
                // Unknown language ids and null rectangles are skipped. The rectangle is set on
                // each bounds entity of that language, after edge.getLabelBounds is called for it.
                LanguageEntity language = em.find(LanguageEntity.class, entry.getKey());
                if (language != null && entry.getValue() != null) {
                    edge.getLabelBounds(language);
                    for (BoundsEntity bounds : edge.getBoundsEntities()) {
                        if (bounds.getLanguageEntity().equals(language)) {
                            bounds.setBounds(entry.getValue());
                        }
                    }
                }
            }
        }
        if (vm.containsKey(Key.USER_DATA)) {
            Map<String, String> userData = vm.getMap(Key.USER_DATA);
            List<String> added = vm.getList(Key.ADDED_USER_DATA);
            List<String> removed = vm.getList(Key.REMOVED_USER_DATA);
            // Giving an added or removed list makes the user data a delta. Example: userData
            // {x:"1", y:"2"} with added ["x"] on an edge that has no y stores only x. If the edge
            // already has y, both are written. With no lists, every entry is written.
            boolean delta = added != null || removed != null;
            for (Map.Entry<String, String> data : userData.entrySet()) {
                if (!delta || added == null || added.contains(data.getKey()) || edge.getUserData(data.getKey()) != null) {
                    edge.setUserData(data.getKey(), data.getValue());
                }
            }
            // Removed entries are taken off the edge and deleted as entities; UUIDs the edge does
            // not hold are ignored.
            if (removed != null) {
                for (String uuid : removed) {
                    EdgeUserDataEntity data = edge.removeUserData(uuid);
                    if (data != null) {
                        em.remove(data);
                    }
                }
            }
        } else if (vm.containsKey(Key.REMOVED_USER_DATA)) {
            for (String uuid : (List<String>) vm.getList(Key.REMOVED_USER_DATA)) {
                EdgeUserDataEntity data = edge.removeUserData(uuid);
                if (data != null) {
                    em.remove(data);
                }
            }
        }
    }

    private void setTitle(EdgeEntity edge, long languageID, Map<String, Object> values) {
        String title = (String) values.get(Key.LANGUAGE_MAP_TITLE);
        String rawTitle = (String) values.get(Key.LANGUAGE_MAP_RAW_TITLE);
        Boolean translated = (Boolean) values.get(Key.LANGUAGE_MAP_TRANSLATED);
        EdgeLanguageEntity found = null;
        // The scan does not stop at a match, so if two entries share a language, the last one is
        // updated.
        for (EdgeLanguageEntity lang : edge.getLanguages()) {
            if (lang.getLanguageEntity().getId() == languageID) {
                found = lang;
            }
        }
        if (found == null) {
            LanguageEntity language = em.find(LanguageEntity.class, languageID);
            // An unknown language id leaves the titles unchanged rather than failing.
            if (language == null) {
                return;
            }
            found = new EdgeLanguageEntity(title == null ? "" : title, edge, language);
            edge.getLanguages().add(found);
        }
        // A null title is stored as an empty string and a null translated flag as false.
        found.setTitle(title == null ? "" : title);
        found.setRawTitle(rawTitle);
        found.setTranslated(translated != null && translated);
    }

    /**
     * Replaces the models that break down an edge by the latest revisions of the models with the
     * given UUIDs in the workspace.
     */
    private void setBreakdowns(EdgeEntity edge, List<String> uuids, long workspaceID) {
        // Old breakdown rows are deleted by query and the in-memory list replaced, so the edge's
        // breakdowns end up being exactly the models found below.
        em.createNamedQuery("EdgeService.removeBreakdowns")
                .setParameter("edgeID", edge.getId())
                .executeUpdate();
        edge.setBreakdowns(new ArrayList<>());
        if (uuids == null || uuids.isEmpty()) {
            return;
        }
        // UUIDs with no model in the workspace are dropped without error.
        for (ChartModelEntity model : em.createNamedQuery("ModelService.modelsByUuidsInSnapshot", ChartModelEntity.class)
                .setParameter("snapshotID", workspaceID)
                .setParameter("uuidList", uuids)
                .getResultList()) {
            BreakDownEntity breakdown = new BreakDownEntity(model, edge, false);
            em.persist(breakdown);
            edge.getBreakdowns().add(breakdown);
        }
    }

    /**
     * Looks up by id first, treating null and 0 as absent, and falls back to the UUID inside the
     * given model when the id does not resolve. The id lookup is not limited to that model; the
     * UUID lookup takes the first match.
     */
    private VertexEntity findVertex(ValueMap vm, String idKey, String uuidKey, ChartModelEntity model) {
        Long id = vm.getLong(idKey);
        if (id != null && id != 0L) {
            VertexEntity vertex = em.find(VertexEntity.class, id);
            if (vertex != null) {
                return vertex;
            }
        }
        String uuid = vm.getString(uuidKey);
        if (uuid != null) {
            List<VertexEntity> found = em.createNamedQuery("VertexService.vertexByUuidInModel", VertexEntity.class)
                    .setParameter("modelID", model.getId())
                    .setParameter("uuid", uuid)
                    .getResultList();
            if (!found.isEmpty()) {
                return found.get(0);
            }
        }
        return null;
    }

    /**
     * Throws before any change is made for an edge of a model the user cannot write.
     */
    private void checkWritable(ChartModelEntity model) {
        if (!isWritable(ChartModelEntity.class, model.getRepositoryEntity().getId(), model.getId())) {
            throw new AccessDeniedException("User cannot change the model " + model.getId());
        }
    }

    private List<EdgeEntity> findEdges(List<Long> ids) {
        List<EdgeEntity> result = new ArrayList<>();
        // Ids are queried in the parts returned by partitionIdList, and the results are joined.
        for (List<Long> part : partitionIdList(ids)) {
            result.addAll(em.createNamedQuery("EdgeService.edgesByIds", EdgeEntity.class)
                    .setParameter("idList", part)
                    .getResultList());
        }
        result.removeIf(edge -> !isReadable(ChartModelEntity.class,
                edge.getModelEntity().getRepositoryEntity().getId(), edge.getModelEntity().getId()));
        // Example: ids [7, 3, 5] loaded as 3, 5, 7 sort back to 7, 3, 5. Dropped or unknown ids
        // simply leave gaps.
        result.sort((a, b) -> ids.indexOf(a.getId()) - ids.indexOf(b.getId()));
        return result;
    }
}
