/*
 * Reads and writes symbols through the entity manager em, always in terms of a snapshot
 * (workspace) and a repository. Queries pick the revisions a snapshot holds, then the inherited
 * filterReadable, isReadable and isWritable checks drop what the user may not see or change. Reads
 * end in toSymbolMaps and toSymbolMap, which batch the per-symbol extras (plug-in data flags,
 * properties, attributes) before building each map. Writes go through saveSymbol: it checks rights
 * and the edit lock against the map's last-seen date, applies only the keys present, persists,
 * adds new symbols to the workspace, and then stores properties, document links, attributes, label
 * bounds and breakdowns. Removal and replacement take symbols out of a snapshot and record their
 * history path for restore.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;

import java.awt.Rectangle;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.CollectionOperation;
import se.pelrabex.mt.server.CompleteSymbolResult;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.RevisionException;
import se.pelrabex.mt.server.SymbolService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.web.beans.Privileges;
import se.pelrabex.mt.web.beans.entities.BreakDownEntity;
import se.pelrabex.mt.web.beans.entities.ChartModelEntity;
import se.pelrabex.mt.web.beans.entities.ExternalDocLinkEntity;
import se.pelrabex.mt.web.beans.entities.GroupEntity;
import se.pelrabex.mt.web.beans.entities.LanguageEntity;
import se.pelrabex.mt.web.beans.entities.RepositoryEntity;
import se.pelrabex.mt.web.beans.entities.RevisionLogEntity;
import se.pelrabex.mt.web.beans.entities.SnapshotEntity;
import se.pelrabex.mt.web.beans.entities.SymbolEntity;
import se.pelrabex.mt.web.beans.entities.SymbolLanguageEntity;
import se.pelrabex.mt.web.beans.entities.UserEntity;
import se.pelrabex.mt.web.beans.entities.VertexEntity;

/**
 * Database implementation of the symbol service (objects of a repository). A workspace is a
 * snapshot: it holds one revision of each of its symbols. Symbol maps carry the last
 * modification of the symbol as last-seen date, and their owner, group and users as maps.
 */
public class DBSymbolService extends AbstractDBService implements SymbolService {

    /** Source id of the documents that the repository keeps itself; their ids are the UUIDs. */
    static final String MT_DOCUMENTS = "mt.documents";

    /**
     * Property rows of several symbols: symbol id, plug-in UUID, name and value; toSymbolMaps
     * passes it with the id list to DBVertexService.loadProperties.
     */
    static final String SQL_SYMBOL_PROPERTIES =
            "SELECT fk_symbol, plugin_uuid, property_name, property_value FROM symbol_property WHERE fk_symbol IN ?";

    public DBSymbolService(SessionContext ctx) {
        super(ctx);
    }

    /**
     * @param repID The workspace
     */
    @Override
    public Long getSymbolByReferenceID(String refID, long repID) {
        // If the query returns more than one id, the first wins; none gives null.
        List<Long> ids = em.createNamedQuery("SymbolService.symbolIdByReferenceInSnapshot", Long.class)
                .setParameter("snapshotID", repID)
                .setParameter("referenceID", refID)
                .getResultList();
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * @param repositoryID The workspace
     */
    @Override
    public Long getSymbolByPrefix(String prefix, long repositoryID) {
        // Same first-row-or-null rule for the prefix lookup.
        List<Long> ids = em.createNamedQuery("SymbolService.symbolIdByPrefixInSnapshot", Long.class)
                .setParameter("snapshotID", repositoryID)
                .setParameter("prefix", prefix)
                .getResultList();
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * The full map of the revision of a symbol that a workspace holds, null if it holds none.
     *
     * @param repositoryID The workspace
     */
    @Override
    public ValueMap getSymbolByUUID(long repositoryID, String uuid) {
        // The entity is used only for its id: getSymbols repeats the read check and builds the
        // full map, so an unreadable symbol also gives null.
        List<SymbolEntity> symbols = em.createNamedQuery("SymbolService.symbolByUuidInSnapshot", SymbolEntity.class)
                .setParameter("snapshotID", repositoryID)
                .setParameter("uuid", uuid)
                .getResultList();
        if (symbols.isEmpty()) {
            return null;
        }
        List<ValueMap> maps = getSymbols(List.of(symbols.get(0).getId()));
        return maps.isEmpty() ? null : maps.get(0);
    }

    /**
     * The readable symbols of a workspace, optionally of one object type and variant and with a
     * title containing a filter text, sorted.
     *
     * @param revID The repository
     * @param offset The workspace
     * @param limit The language the titles are sorted and filtered in
     * @param searchString The object type, null for all
     * @param excludeTypesString The variant (alternative symbol), null for all
     * @param orderDirection Text the title contains, case-insensitive, null for all
     */
    @Override
    public List<Long> getSortedSymbolIDs(long revID, long offset, long limit, String searchString,
            String excludeTypesString, OrderBy orderBy, String orderDirection) {
        // All symbols of snapshot offset are loaded and filtered in memory. searchString must
        // equal the object type and excludeTypesString the alternative symbol, exactly.
        // orderDirection is lowercased and must occur in the lowercased title, so Ord matches
        // Purchase Order. When limit names no language, every title is null, so any filter text
        // excludes all symbols.
        List<SymbolEntity> symbols = em.createNamedQuery("SymbolService.symbolsInSnapshot", SymbolEntity.class)
                .setParameter("snapshotID", offset)
                .getResultList();
        LanguageEntity language = em.find(LanguageEntity.class, limit);
        String filter = orderDirection == null ? null : orderDirection.toLowerCase();
        List<SymbolEntity> selected = new ArrayList<>();
        for (SymbolEntity symbol : symbols) {
            if (searchString != null && !searchString.equals(symbol.getObjectType())) {
                continue;
            }
            if (excludeTypesString != null && !excludeTypesString.equals(symbol.getAlternativeSymbol())) {
                continue;
            }
            if (filter != null) {
                String title = language == null ? null : symbol.getTitle(language);
                if (title == null || !title.toLowerCase().contains(filter)) {
                    continue;
                }
            }
            selected.add(symbol);
        }
        // A null orderBy sorts by title; readableIDs then drops what revID does not let the user
        // read.
        sort(selected, orderBy == null ? OrderBy.TITLE : orderBy, language);
        return readableIDs(revID, selected);
    }

    /**
     * The readable symbols of a workspace that no model of the workspace shows, by title.
     *
     * @param revID The repository
     * @param offset The workspace
     * @param limit The language the titles are sorted in
     */
    @Override
    public List<Long> getUnusedSortedSymbolIDs(long revID, long offset, long limit) {
        // Same pattern with the unused-symbols query, always by title and without filters.
        List<SymbolEntity> symbols = em.createNamedQuery("SymbolService.unusedSymbolsInSnapshot", SymbolEntity.class)
                .setParameter("snapshotID", offset)
                .getResultList();
        sort(symbols, OrderBy.TITLE, em.find(LanguageEntity.class, limit));
        return readableIDs(revID, symbols);
    }

    @Override
    public List<Long> getSnapshotSymbolIDs(long snapshotID) {
        return em.createNamedQuery("SymbolService.snapshotSymbolIds", Long.class)
                .setParameter("snapshotID", snapshotID)
                .getResultList();
    }

    @Override
    public List<String> getSnapshotSymbolUUIDs(long snapshotID) {
        return em.createNamedQuery("SymbolService.snapshotSymbolUuids", String.class)
                .setParameter("snapshotID", snapshotID)
                .getResultList();
    }

    @Override
    public List<Long> getSnapshotSymbolIDsByObjectType(long snapshotID, String objectType) {
        return em.createNamedQuery("SymbolService.snapshotSymbolIdsByObjectType", Long.class)
                .setParameter("snapshotID", snapshotID)
                .setParameter("objectType", objectType)
                .getResultList();
    }

    /**
     * Full value maps of the symbols the user may read, in the order of ids. Unknown ids are
     * left out.
     */
    @Override
    public List<ValueMap> getSymbols(List<Long> ids) {
        // findSymbols keeps the order of ids and drops unreadable ones; true asks for full maps
        // with properties and attributes.
        return toSymbolMaps(findSymbols(ids), true);
    }

    /**
     * The symbols of the given ones that the snapshot holds; a null snapshot gives all.
     */
    @Override
    public List<ValueMap> getSymbolsInSnapshot(List<Long> ids, Long snapshotID) {
        List<SymbolEntity> symbols = findSymbols(ids);
        if (snapshotID != null) {
            // Membership is tested against all ids of the snapshot, loaded once into a set.
            Set<Long> inSnapshot = new HashSet<>(getSnapshotSymbolIDs(snapshotID));
            symbols.removeIf(symbol -> !inSnapshot.contains(symbol.getId()));
        }
        return toSymbolMaps(symbols, true);
    }

    /**
     * The readable symbols of a workspace whose title in one of the languages matches a search
     * text.
     *
     * @param revID The workspace
     * @param classIDs The languages searched
     * @param removeUnused Whether the whole title must match
     * @param forceLimit Whether case matters
     */
    @Override
    public List<Long> getSymbolsByName(Long revID, String namePattern, Collection<Long> classIDs,
            boolean removeUnused, boolean forceLimit) {
        List<Long> result = new ArrayList<>();
        // Nothing to search without a pattern or languages: the answer is an empty list, not null.
        if (namePattern == null || classIDs == null || classIDs.isEmpty()) {
            return result;
        }
        // forceLimit true keeps case; otherwise the pattern and each title are lowercased.
        // removeUnused true asks for equality, false for containment: with pattern ord and
        // forceLimit false, Order matches by containment but not by equality.
        String pattern = forceLimit ? namePattern : namePattern.toLowerCase();
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("SymbolService.titlesInSnapshot")
                .setParameter("snapshotID", revID)
                .setParameter("languageIDs", classIDs)
                .getResultList());
        // A symbol can have titles in several searched languages; found keeps its id from being
        // added twice, and the first matching row decides its position.
        Set<Long> found = new HashSet<>();
        while (rs.nextRow()) {
            long id = rs.nextLong();
            String title = rs.nextString();
            if (title == null || found.contains(id)) {
                continue;
            }
            String text = forceLimit ? title : title.toLowerCase();
            if (removeUnused ? text.equals(pattern) : text.contains(pattern)) {
                found.add(id);
                result.add(id);
            }
        }
        // The read filter needs the repository, taken from snapshot revID.
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, revID);
        if (snapshot != null) {
            filterReadable(SymbolEntity.class, snapshot.getRepositoryID(), result);
        }
        return result;
    }

    @Override
    public List<ValueMap> getSymbolHeaders(List<Long> ids) {
        return toSymbolMaps(findSymbols(ids), false);
    }

    @Override
    public void lockSymbols(Map<Long, Date> lockMap) throws OutOfDateException, LockException {
        // Ids without a symbol are skipped; the others go to lockSymbol with the date the client
        // saw, in the map's iteration order.
        for (Map.Entry<Long, Date> entry : lockMap.entrySet()) {
            SymbolEntity symbol = em.find(SymbolEntity.class, entry.getKey());
            if (symbol != null) {
                lockSymbol(symbol, entry.getValue());
            }
        }
    }

    /**
     * Clears the edit locks the current user holds on the given symbols. Locks held by others are
     * left alone.
     */
    @Override
    public void releaseLocksOnSymbols(Set<Long> ids) {
        for (Long id : ids) {
            SymbolEntity symbol = em.find(SymbolEntity.class, id);
            // Lock owner and user id are compared trimmed and without case, so a lock by ' Admin'
            // counts as held by 'admin'.
            if (symbol != null && symbol.getLockedBy() != null
                    && symbol.getLockedBy().trim().equalsIgnoreCase(getUserId().trim())) {
                // Changes go to the managed entity and reach the database on flush or commit.
                symbol.setLocked(null);
                symbol.setLockedBy(null);
            }
        }
    }

    /**
     * Creates symbols from full maps (id 0) or changes them from edit maps, which carry only the
     * changed keys. New symbols are added to the workspace.
     *
     * @param userID The workspace
     * @return The ids of the symbols, in the order of the maps
     */
    @Override
    public List<Long> saveSymbols(long userID, List<ValueMap> symbols)
            throws OutOfDateException, LockException, RevisionException {
        // Maps are saved one by one in list order with userID as the workspace; an exception stops
        // the loop at that map.
        List<Long> result = new ArrayList<>();
        for (ValueMap vm : symbols) {
            result.add(saveSymbol(vm, userID).getId());
        }
        return result;
    }

    /**
     * Takes symbols out of a workspace. A symbol that a model of the workspace still shows stays.
     * The history path of a removed symbol is kept so that it can be restored.
     *
     * @param edgeID The repository
     * @param copyID The workspace
     * @return The ids of the symbols taken out
     */
    @Override
    public Collection<Long> removeSymbols(long edgeID, long copyID, List<Long> ids)
            throws OutOfDateException, LockException {
        // All-or-nothing rights check: filterWritable removes unwritable ids from the copy, so any
        // shrink means at least one symbol is not writable and nothing is removed.
        List<Long> writable = new ArrayList<>(ids);
        filterWritable(SymbolEntity.class, edgeID, writable);
        if (writable.size() != ids.size()) {
            throw new AccessDeniedException("User cannot remove these symbols");
        }
        // Symbols that a model of the snapshot still uses are loaded once, skipped silently below
        // and left out of the returned list.
        Set<Long> used = new HashSet<>(em.createNamedQuery("SymbolService.usedSymbolIdsInSnapshot", Long.class)
                .setParameter("snapshotID", copyID)
                .getResultList());
        List<Long> removed = new ArrayList<>();
        for (Long id : ids) {
            SymbolEntity symbol = em.find(SymbolEntity.class, id);
            if (symbol == null || used.contains(id)) {
                continue;
            }
            lockSymbol(symbol, symbol.getLastModified());
            removeFromSnapshot(symbol, copyID);
            removed.add(id);
        }
        // The repository's last-modified date moves only when something was removed.
        if (!removed.isEmpty()) {
            updateRepositoryLastModified(edgeID);
        }
        return removed;
    }

    /**
     * Lets the vertices of the workspace's models that show one of the replaced symbols show the
     * replacement instead, and takes the replaced symbols out of the workspace.
     *
     * @param userID The workspace
     * @return The models whose vertices changed
     */
    @Override
    public Collection<Long> replaceSymbols(long userID, List<Long> replaces, Long replacement)
            throws OutOfDateException, LockException {
        // The replacement must exist; unknown ids among the replaced ones are skipped.
        SymbolEntity newSymbol = em.find(SymbolEntity.class, replacement);
        if (newSymbol == null) {
            throw new IllegalArgumentException("No symbol " + replacement);
        }
        Set<Long> models = new HashSet<>();
        Set<ChartModelEntity> touched = new HashSet<>();
        for (Long id : replaces) {
            // The replacement in its own list is skipped, so replaces [5, 8] with replacement 8
            // only repoints the vertices of 5.
            if (id.equals(replacement)) {
                continue;
            }
            SymbolEntity old = em.find(SymbolEntity.class, id);
            if (old == null) {
                continue;
            }
            if (!isWritable(SymbolEntity.class, old.getRepositoryEntity().getId(), old.getId())) {
                throw new AccessDeniedException("User cannot remove the symbol " + old.getId());
            }
            for (VertexEntity vertex : em.createNamedQuery("VertexService.verticesOfSymbolInSnapshot", VertexEntity.class)
                    .setParameter("snapshotID", userID)
                    .setParameter("symbolID", id)
                    .getResultList()) {
                ChartModelEntity model = vertex.getModelEntity();
                // touched.add is true only the first time a model is seen, so each model is
                // write-checked and locked once, however many of its vertices change.
                if (touched.add(model)) {
                    if (!isWritable(ChartModelEntity.class, model.getRepositoryEntity().getId(), model.getId())) {
                        throw new AccessDeniedException("User cannot change the model " + model.getId());
                    }
                    lockModel(model, model.getLastModified());
                }
                // The vertex now shows the replacement but no longer owns its data; ownership is
                // settled after the loop.
                vertex.setSymbolEntity(newSymbol);
                vertex.setOwningDataObject(false);
                models.add(model.getId());
            }
            // Writes the vertex changes before the removal query, which runs directly against the
            // database and does not see unflushed entity changes.
            em.flush();
            removeFromSnapshot(old, userID);
        }
        // If no vertex owns the replacement after repointing, the first vertex showing it becomes
        // the owner; with no vertex at all nothing changes.
        if (!em.createNamedQuery("VertexService.countOwners", Long.class)
                .setParameter("symbolID", newSymbol.getId()).getSingleResult().equals(0L)) {
            // the replacement keeps its owner
        } else {
            List<VertexEntity> vertices = em.createNamedQuery("VertexService.verticesOfSymbol", VertexEntity.class)
                    .setParameter("symbolID", newSymbol.getId())
                    .setMaxResults(1)
                    .getResultList();
            if (!vertices.isEmpty()) {
                vertices.get(0).setOwningDataObject(true);
            }
        }
        createService(DBVertexService.class).touch(touched);
        return models;
    }

    /**
     * Brings a removed symbol back into a workspace: the latest revision of the symbol with the
     * UUID.
     *
     * @param copyID The workspace
     * @return The id of the restored symbol, null if it could not be restored
     */
    @Override
    public Long restoreSymbol(long copyID, String uuid) {
        // Takes the first id the uuid query returns and lets DBHistoryService bring that revision
        // back into workspace copyID; an unknown uuid gives null.
        List<Long> ids = em.createNamedQuery("SymbolService.symbolIdsByUuid", Long.class)
                .setParameter("uuid", uuid)
                .setMaxResults(1)
                .getResultList();
        if (ids.isEmpty()) {
            return null;
        }
        return createService(DBHistoryService.class).restoreSymbol(copyID, ids.get(0));
    }

    /**
     * The models of a workspace that show a symbol, each with whether it holds the owning vertex.
     *
     * @param userID The symbol
     * @param connectorID The repository
     * @param objectid The workspace
     */
    @Override
    public Map<Long, Boolean> getParticipatesIn(long userID, long connectorID, long objectid) {
        Map<Long, Boolean> result = new HashMap<>();
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("SymbolService.participatesIn")
                .setParameter("snapshotID", objectid)
                .setParameter("symbolID", userID)
                .getResultList());
        while (rs.nextRow()) {
            long modelID = rs.nextLong();
            boolean owner = Boolean.TRUE.equals(rs.nextBoolean());
            // A model can show the symbol in several vertices; merging with logical OR marks it
            // true if any of them owns. Example: vertices in model 12 owning false and true give
            // 12 -> true.
            result.merge(modelID, owner, Boolean::logicalOr);
        }
        List<Long> readable = new ArrayList<>(result.keySet());
        // Models the user may not read in repository connectorID are dropped; retainAll on the key
        // set removes them from the map itself.
        filterReadable(ChartModelEntity.class, connectorID, readable);
        result.keySet().retainAll(readable);
        return result;
    }

    /**
     * The documents a symbol is responsible for.
     *
     * @param userID The symbol
     * @param classID The repository
     */
    @Override
    public List<Long> getResponsibleForDocuments(long userID, long classID) {
        return em.createNamedQuery("SymbolService.responsibleForDocuments", Long.class)
                .setParameter("symbolID", userID)
                .getResultList();
    }

    /**
     * The edges in the models of a workspace that start or end at a vertex of a symbol.
     *
     * @param snapshotID The symbol
     * @param symbolID The repository
     * @param revisionID The workspace
     */
    @Override
    public List<Long> getRelationsInSnapshot(long snapshotID, long symbolID, long revisionID) {
        return em.createNamedQuery("SymbolService.relationsInSnapshot", Long.class)
                .setParameter("snapshotID", revisionID)
                .setParameter("symbolID", snapshotID)
                .getResultList();
    }

    /**
     * The repository documents connected to a symbol.
     *
     * @param userID The symbol
     * @param symbolID The repository
     */
    @Override
    public List<Long> getDocuments(long userID, long symbolID) {
        // Only links whose source is MT_DOCUMENTS, so documents of other providers are left out.
        return em.createNamedQuery("SymbolService.documentIds", Long.class)
                .setParameter("symbolID", userID)
                .setParameter("sourceID", MT_DOCUMENTS)
                .getResultList();
    }

    @Override
    public List<Long> getExtensionDocuments(long symbolID, String extension) {
        // Native query ids arrive as some Number subtype and are converted to long, ordered by
        // list_position; Stream.toList gives an unmodifiable list.
        return em.createNativeQuery("SELECT id FROM extension_document WHERE fk_symbol = ?1 AND provider = ?2 ORDER BY list_position")
                .setParameter(1, symbolID)
                .setParameter(2, extension)
                .getResultList()
                .stream().map(id -> ((Number) id).longValue()).toList();
    }

    /**
     * @param userID The symbol
     */
    @Override
    public List<ValueMap> getDescriptionHeaders(long userID) {
        return createService(DBDescriptionService.class).getConnectedDescriptionHeaders(SymbolEntity.class, userID);
    }

    /**
     * @param userID The symbol
     */
    @Override
    public List<ValueMap> getDescriptions(long userID) {
        return createService(DBDescriptionService.class).getConnectedDescriptions(SymbolEntity.class, userID);
    }

    /**
     * The revisions in a workspace of the models that break down a symbol.
     *
     * @param userID The repository
     * @param symbolID The workspace
     * @param classID The symbol
     */
    @Override
    public List<Long> getBreakdownModelIDs(long userID, long symbolID, long classID) {
        List<Long> ids = em.createNamedQuery("SymbolService.breakdownModelIdsInSnapshot", Long.class)
                .setParameter("symbolID", classID)
                .setParameter("snapshotID", symbolID)
                .getResultList();
        // Rows can repeat a model; the LinkedHashSet removes repeats and keeps first-seen order,
        // so [4, 2, 4] gives [4, 2].
        List<Long> result = new ArrayList<>(new java.util.LinkedHashSet<>(ids));
        filterReadable(ChartModelEntity.class, userID, result);
        return result;
    }

    /**
     * The symbols with their connected documents, extension documents, attributes and the
     * plug-in data of the given data providers.
     *
     * @param owner The workspace
     * @param fetchDepth The data providers whose plug-in data is included
     */
    @Override
    public List<CompleteSymbolResult> loadCompleteSymbols(List<Long> ids, long owner, Collection<String> fetchDepth) {
        List<CompleteSymbolResult> result = new ArrayList<>();
        // getSymbols applies the read check, so unreadable or unknown ids give no result entry.
        List<ValueMap> symbols = getSymbols(ids);
        DBPluginDataService pluginData = createService(DBPluginDataService.class);
        DBDocumentService documents = createService(DBDocumentService.class);
        for (ValueMap symbol : symbols) {
            long id = symbol.getLong(Key.ID);
            Map<String, List<ValueMap>> data = new HashMap<>();
            // A null provider collection means no plug-in data; otherwise each provider gets its
            // own list for the symbol.
            if (fetchDepth != null) {
                for (String provider : fetchDepth) {
                    data.put(provider, pluginData.getPluginDataForSymbol(provider, null, id));
                }
            }
            // Attributes come from the full map getSymbols built, not from a new query.
            result.add(new CompleteSymbolResult(symbol, documentLinks(id),
                    documents.getExtensionDocuments(getExtensionDocumentIDs(id)),
                    symbol.getList(Key.ATTRIBUTES), data));
        }
        return result;
    }

    /**
     * The documents connected to a symbol, as maps of document source and document id.
     */
    List<ValueMap> documentLinks(long symbolID) {
        List<ValueMap> result = new ArrayList<>();
        // One map per link, with documentLink's keys documentSource and id.
        for (ExternalDocLinkEntity link : em.createNamedQuery("SymbolService.documentLinks", ExternalDocLinkEntity.class)
                .setParameter("symbolID", symbolID)
                .getResultList()) {
            result.add(documentLink(link));
        }
        return result;
    }

    static ValueMap documentLink(ExternalDocLinkEntity link) {
        ValueMap vm = new ValueMap(ValueMap.Type.OTHER, "DocumentID");
        vm.putString("documentSource", link.getSourceId());
        vm.putString("id", link.getDocId());
        return vm;
    }

    private List<Long> getExtensionDocumentIDs(long symbolID) {
        // Like getExtensionDocuments but without the provider condition, so documents of every
        // provider are returned.
        return em.createNativeQuery("SELECT id FROM extension_document WHERE fk_symbol = ?1 ORDER BY list_position")
                .setParameter(1, symbolID)
                .getResultList()
                .stream().map(id -> ((Number) id).longValue()).toList();
    }

    /**
     * Stores one symbol map.
     */
    SymbolEntity saveSymbol(ValueMap vm, long workspaceID) throws OutOfDateException, LockException, RevisionException {
        // Header maps are refused, and the entity type name must be SymbolEntity.
        if (vm.getType() == ValueMap.Type.HEADER) {
            throw new IllegalArgumentException("Cannot save a header value map");
        }
        if (!"SymbolEntity".equals(vm.getEntityTypeName())) {
            throw new IllegalArgumentException("Not a symbol value map, type is: \"" + vm.getEntityTypeName() + "\"");
        }
        Long id = vm.getLong(Key.ID);
        // A null or 0 id, or an id with no stored symbol, creates a new symbol.
        SymbolEntity symbol = (id == null || id == 0L) ? null : em.find(SymbolEntity.class, id);
        boolean isNew = symbol == null;
        RepositoryEntity repository;
        if (isNew) {
            repository = em.find(RepositoryEntity.class, vm.getLong(Key.REPOSITORY_ID));
            if (repository == null) {
                throw new IllegalArgumentException("No repository " + vm.getLong(Key.REPOSITORY_ID));
            }
            // Null privileges in the repository refuse creation; any non-null set allows it.
            if (getPrivileges(repository.getId()) == null) {
                throw new AccessDeniedException("User cannot create symbols in this repository");
            }
            symbol = new SymbolEntity(vm.getString(Key.OBJECT_TYPE), vm.getString(Key.ALTERNATIVE_SYMBOL));
            // A UUID from the map is kept; without one the entity keeps what its constructor set.
            String uuid = vm.getString(Key.UUID);
            if (uuid != null) {
                symbol.setUuid(uuid);
            }
            symbol.setRepositoryEntity(repository);
            // New symbols start with empty language and revision-log lists so setTitle can add to
            // them.
            symbol.setLanguages(new ArrayList<>());
            symbol.setRevisionLog(new ArrayList<>());
            // Revision defaults to 0; created date, creator and owner fall back to now or the
            // current user when the map has none.
            symbol.setRevision(vm.getInteger(Key.REVISION) == null ? 0 : vm.getInteger(Key.REVISION));
            Date created = vm.getDate(Key.OVERRIDE_CREATED);
            symbol.setCreated(created == null ? new Date() : created);
            symbol.setCreatedBy(userOf(vm.getValueMap(Key.CREATED_BY), getUser()));
            symbol.setOwner(userOf(vm.getValueMap(Key.OWNER), getUser()));
        } else {
            repository = symbol.getRepositoryEntity();
            if (!isWritable(SymbolEntity.class, repository.getId(), symbol.getId())) {
                throw new AccessDeniedException("User cannot change the symbol " + symbol.getId());
            }
            // A revision-locked symbol refuses any map that changesContent flags; owner, group,
            // permission and lock keys still pass.
            if (symbol.isRevisionLocked() && changesContent(vm)) {
                throw new RevisionException();
            }
            // Only maps carrying a last-seen date are checked through lockSymbol against the
            // stored state.
            if (vm.hasLastSeenDate()) {
                lockSymbol(symbol, vm.getLastSeenDate());
            }
            // An owner key with a null map leaves the owner alone, and an unknown user id keeps
            // the current owner through userOf.
            if (vm.containsKey(Key.OWNER) && vm.getValueMap(Key.OWNER) != null) {
                symbol.setOwner(userOf(vm.getValueMap(Key.OWNER), symbol.getOwner()));
            }
        }
        // From here on, edit maps apply only the keys present. OBJECT_TYPE changes only when
        // non-null, while ALTERNATIVE_SYMBOL, REFERENCE_ID and PREFIX are set whenever their key
        // is present, so a present null clears them.
        if (vm.getString(Key.OBJECT_TYPE) != null) {
            symbol.setObjectType(vm.getString(Key.OBJECT_TYPE));
        }
        if (vm.containsKey(Key.ALTERNATIVE_SYMBOL)) {
            symbol.setAlternativeSymbol(vm.getString(Key.ALTERNATIVE_SYMBOL));
        }
        if (vm.containsKey(Key.REFERENCE_ID)) {
            symbol.setReferenceID(vm.getString(Key.REFERENCE_ID));
        }
        if (vm.containsKey(Key.PREFIX)) {
            symbol.setPrefix(vm.getString(Key.PREFIX));
        }
        if (vm.containsKey(Key.PREFIX_LOCKED)) {
            boolean locked = Boolean.TRUE.equals(vm.getBoolean(Key.PREFIX_LOCKED));
            // Changing the prefix lock of an existing symbol needs LOCK_PREFIX; a new symbol or an
            // unchanged value needs nothing. A present null value means unlocked.
            if (!isNew && locked != symbol.isPrefixLocked()) {
                Privileges privileges = getPrivileges(repository.getId());
                if (privileges == null || !privileges.hasPrivilege(Privileges.Privilege.LOCK_PREFIX)) {
                    throw new AccessDeniedException("User cannot lock prefixes in this repository");
                }
            }
            symbol.setPrefixLocked(locked);
        }
        if (vm.getInteger(Key.PERMISSIONS) != null) {
            symbol.setPermissions(vm.getInteger(Key.PERMISSIONS));
        }
        // A present group key with null or a non-positive id clears the group, through groupOf.
        if (vm.containsKey(Key.GROUP)) {
            symbol.setGroup(groupOf(vm.getValueMap(Key.GROUP)));
        }
        // The revision lock is read from the map only for new symbols.
        if (vm.containsKey(Key.REVISION_LOCKED) && isNew) {
            symbol.setRevisionLocked(Boolean.TRUE.equals(vm.getBoolean(Key.REVISION_LOCKED)));
        }
        if (vm.containsKey(Key.LANGUAGE_MAP)) {
            Map<Long, Map<String, Object>> languageMap = vm.getMap(Key.LANGUAGE_MAP);
            for (Map.Entry<Long, Map<String, Object>> entry : languageMap.entrySet()) {
                setTitle(symbol, entry.getKey(), entry.getValue());
            }
        }
        // Every save stamps the modification date (or OVERRIDE_LAST_MODIFIED) and the current
        // user, and marks the history as edited; toSymbolMap sends this date back as the last-seen
        // date.
        Date lastModified = vm.getDate(Key.OVERRIDE_LAST_MODIFIED);
        symbol.setLastModified(lastModified == null ? new Date() : lastModified);
        symbol.setLastModifiedBy(getUser());
        symbol.setHistoryEdited(true);

        // persist and flush first so the symbol's id is available for the native insert into the
        // snapshot; the symbol joins the workspace only when that snapshot exists and belongs to
        // the same repository.
        if (isNew) {
            em.persist(symbol);
            em.flush();
            SnapshotEntity snapshot = em.find(SnapshotEntity.class, workspaceID);
            if (snapshot != null && snapshot.getRepositoryID() == repository.getId()) {
                em.createNamedQuery("HistoryService.addSymbolToSnapshot")
                        .setParameter(1, workspaceID)
                        .setParameter(2, symbol.getId())
                        .setParameter(3, symbol.getUuid())
                        .executeUpdate();
            }
        }
        // The steps below need the symbol's id, so they run after the persist.
        if (vm.containsKey(Key.PROPERTIES)) {
            DBVertexService.saveProperties(em, "symbol_property", "fk_symbol", symbol.getId(), vm.getMap(Key.PROPERTIES));
        }
        if (vm.containsKey(Key.DOCUMENT_OPERATIONS)) {
            applyDocumentOperations(symbol, vm.getList(Key.DOCUMENT_OPERATIONS));
        }
        // Runs on every save; saveAttributes returns at once when the map carries no updated or
        // removed attributes.
        saveAttributes(vm, symbol.getId(), null, repository.getId());
        if (vm.containsKey(Key.LANGUAGE_BOUNDS_MAP)) {
            Map<Long, Map<Long, Rectangle>> bounds = vm.getMap(Key.LANGUAGE_BOUNDS_MAP);
            DBVertexService vertexService = createService(DBVertexService.class);
            for (Map.Entry<Long, Map<Long, Rectangle>> entry : bounds.entrySet()) {
                VertexEntity vertex = em.find(VertexEntity.class, entry.getKey());
                // Label bounds are applied only to vertices that show this symbol; other vertex
                // ids in the map are ignored.
                if (vertex != null && vertex.getSymbolEntity().getId() == symbol.getId()) {
                    vertexService.setLabelBounds(vertex, entry.getValue());
                }
            }
        }
        // The uuid list replaces the whole breakdown set, resolved within the workspace.
        if (vm.containsKey(Key.NEW_BREAKDOWN_MODEL_UUIDS)) {
            setBreakdowns(symbol, vm.getList(Key.NEW_BREAKDOWN_MODEL_UUIDS), workspaceID);
        }
        // Every save ends by moving the repository's last-modified date and flushing.
        updateRepositoryLastModified(repository);
        em.flush();
        return symbol;
    }

    /**
     * Stores the attributes (descriptions) changed and removed in a symbol or model map.
     */
    void saveAttributes(ValueMap vm, Long symbolID, Long modelID, long repositoryID) {
        // Nothing is done, and no service or privileges are fetched, when both collections are
        // absent or empty.
        Map<String, ValueMap> updated = vm.getMap(Key.UPDATED_ATTRIBUTES);
        List<Long> removed = vm.getList(Key.REMOVED_ATTRIBUTES);
        if ((updated == null || updated.isEmpty()) && (removed == null || removed.isEmpty())) {
            return;
        }
        DBDescriptionService descriptions = createService(DBDescriptionService.class);
        Privileges privileges = getPrivileges(repositoryID);
        // Removals run before updates, both with the user's privileges in the repository.
        if (removed != null && !removed.isEmpty()) {
            descriptions.removeDescriptionsImpl(repositoryID, new ArrayList<>(removed), privileges);
        }
        if (updated != null) {
            for (ValueMap attribute : updated.values()) {
                // Each updated map is changed in place: it gets the repository, the symbol or
                // model id, and id 0 when it has none, before saveDescriptionImpl stores it.
                attribute.putLong("repositoryID", repositoryID);
                if (symbolID != null) {
                    attribute.putLong("symbolId", symbolID);
                }
                if (modelID != null) {
                    attribute.putLong("modelId", modelID);
                }
                Long id = attribute.getLong("id");
                if (id == null) {
                    attribute.putLong("id", 0L);
                }
                descriptions.saveDescriptionImpl(attribute, privileges);
            }
        }
    }

    /**
     * Adds and removes the document links of a symbol or model.
     */
    void applyDocumentOperations(Object owner, List<CollectionOperation> operations) {
        // A null list changes nothing; owners that are not SymbolEntity are cast to
        // ChartModelEntity.
        if (operations == null) {
            return;
        }
        for (CollectionOperation operation : operations) {
            // A null provider means the repository's own documents. Without a string id, the
            // numeric id is turned into the document UUID, and a negative or unknown id skips the
            // operation.
            String source = operation.getProvider() == null ? MT_DOCUMENTS : operation.getProvider();
            String docID = operation.getStringId() == null ? documentUuid(operation.getID()) : operation.getStringId();
            if (docID == null) {
                continue;
            }
            List<ExternalDocLinkEntity> links = owner instanceof SymbolEntity
                    ? em.createNamedQuery("SymbolService.documentLink", ExternalDocLinkEntity.class)
                            .setParameter("symbolID", ((SymbolEntity) owner).getId())
                            .setParameter("sourceID", source)
                            .setParameter("docID", docID)
                            .getResultList()
                    : em.createNamedQuery("ModelService.documentLink", ExternalDocLinkEntity.class)
                            .setParameter("modelID", ((ChartModelEntity) owner).getId())
                            .setParameter("sourceID", source)
                            .setParameter("docID", docID)
                            .getResultList();
            // ADD is ignored when the link exists; a new link gets the current link count as its
            // position, so with three links it lands at position 3, the end. Any other operation
            // removes every matching link.
            if (operation.getOperation() == CollectionOperation.ADD) {
                if (links.isEmpty()) {
                    ExternalDocLinkEntity link = owner instanceof SymbolEntity
                            ? new ExternalDocLinkEntity((SymbolEntity) owner, source, docID)
                            : new ExternalDocLinkEntity((ChartModelEntity) owner, source, docID);
                    Long count = owner instanceof SymbolEntity
                            ? em.createNamedQuery("SymbolService.countDocumentLinks", Long.class)
                                    .setParameter("symbolID", ((SymbolEntity) owner).getId()).getSingleResult()
                            : em.createNamedQuery("ModelService.countDocumentLinks", Long.class)
                                    .setParameter("modelID", ((ChartModelEntity) owner).getId()).getSingleResult();
                    link.setPosition(count.intValue());
                    em.persist(link);
                }
            } else {
                for (ExternalDocLinkEntity link : links) {
                    em.remove(link);
                }
            }
        }
    }

    private String documentUuid(long documentID) {
        // Negative ids name no document.
        if (documentID < 0) {
            return null;
        }
        List<String> uuids = em.createNamedQuery("DocumentService.uuidById", String.class)
                .setParameter("id", documentID)
                .getResultList();
        return uuids.isEmpty() ? null : uuids.get(0);
    }

    private boolean changesContent(ValueMap vm) {
        // A map with any of these keys present, even holding null, or with non-empty attribute
        // changes, changes content; owner, group, permissions, prefix lock and revision lock do
        // not.
        for (String key : List.of(Key.LANGUAGE_MAP, Key.OBJECT_TYPE, Key.ALTERNATIVE_SYMBOL, Key.REFERENCE_ID,
                Key.PREFIX, Key.PROPERTIES)) {
            if (vm.containsKey(key)) {
                return true;
            }
        }
        Map<?, ?> updated = vm.getMap(Key.UPDATED_ATTRIBUTES);
        List<?> removed = vm.getList(Key.REMOVED_ATTRIBUTES);
        return (updated != null && !updated.isEmpty()) || (removed != null && !removed.isEmpty());
    }

    private void setTitle(SymbolEntity symbol, long languageID, Map<String, Object> values) {
        String title = (String) values.get(Key.LANGUAGE_MAP_TITLE);
        String rawTitle = (String) values.get(Key.LANGUAGE_MAP_RAW_TITLE);
        Boolean translated = (Boolean) values.get(Key.LANGUAGE_MAP_TRANSLATED);
        SymbolLanguageEntity found = null;
        // The loop does not stop at a match, so with two entries for one language the last is
        // changed.
        for (SymbolLanguageEntity lang : symbol.getLanguages()) {
            if (lang.getLanguageEntity().getId() == languageID) {
                found = lang;
            }
        }
        if (found == null) {
            LanguageEntity language = em.find(LanguageEntity.class, languageID);
            // A language id that names no language is ignored.
            if (language == null) {
                return;
            }
            found = new SymbolLanguageEntity(title == null ? "" : title, symbol, language);
            symbol.getLanguages().add(found);
        }
        // A null title is stored as an empty string, and a null translated flag as false.
        found.setTitle(title == null ? "" : title);
        found.setRawTitle(rawTitle);
        found.setTranslated(translated != null && translated);
    }

    private void setBreakdowns(SymbolEntity symbol, List<String> uuids, long workspaceID) {
        // Existing breakdowns are deleted first, so the list replaces them, and an empty or null
        // list leaves none.
        em.createNamedQuery("SymbolService.removeBreakdowns")
                .setParameter("symbolID", symbol.getId())
                .executeUpdate();
        if (uuids == null || uuids.isEmpty()) {
            return;
        }
        // Only models of the workspace with a listed UUID become breakdowns; other UUIDs are
        // skipped.
        for (ChartModelEntity model : em.createNamedQuery("ModelService.modelsByUuidsInSnapshot", ChartModelEntity.class)
                .setParameter("snapshotID", workspaceID)
                .setParameter("uuidList", uuids)
                .getResultList()) {
            em.persist(new BreakDownEntity(model, symbol, false));
        }
    }

    private void removeFromSnapshot(SymbolEntity symbol, long snapshotID) {
        em.createNamedQuery("SymbolService.removeFromSnapshot")
                .setParameter(1, snapshotID)
                .setParameter(2, symbol.getId())
                .executeUpdate();
        // The history path is recorded for the snapshot so the symbol can be restored later; a
        // symbol without a path leaves no record.
        if (symbol.getHistoryPath() != null && !symbol.getHistoryPath().isEmpty()) {
            ValueMap history = new ValueMap(ValueMap.Type.OTHER, "RemovalHistory");
            history.putLong("snapshotID", snapshotID);
            history.putString("entityUUID", symbol.getUuid());
            history.putString("path", symbol.getHistoryPath());
            createService(DBHistoryService.class).saveRemovalHistoryForSnapshots(List.of(history));
        }
    }

    private UserEntity userOf(ValueMap userMap, UserEntity fallback) {
        // Falls back when there is no map, no userId or no such user.
        if (userMap == null || userMap.getString("userId") == null) {
            return fallback;
        }
        UserEntity user = em.find(UserEntity.class, userMap.getString("userId"));
        return user == null ? fallback : user;
    }

    private GroupEntity groupOf(ValueMap groupMap) {
        // Null, missing or non-positive ids mean no group.
        if (groupMap == null || groupMap.getLong("id") == null || groupMap.getLong("id") <= 0L) {
            return null;
        }
        return em.find(GroupEntity.class, groupMap.getLong("id"));
    }

    private void sort(List<SymbolEntity> symbols, OrderBy orderBy, LanguageEntity language) {
        // Root-locale collator at SECONDARY strength: case is ignored but accents are not, so
        // apple and Apple tie and keep their order, since List.sort is stable, while e and é
        // differ. Nulls go last, and TITLE or any other value uses the default title order.
        Collator collator = Collator.getInstance(Locale.ROOT);
        collator.setStrength(Collator.SECONDARY);
        Comparator<String> texts = Comparator.nullsLast(collator::compare);
        Comparator<SymbolEntity> order = switch (orderBy) {
            case REVISION -> Comparator.comparingInt(SymbolEntity::getRevision);
            case OWNER -> Comparator.comparing(s -> fullName(s.getOwner()), texts);
            case GROUP -> Comparator.comparing(s -> s.getGroup() == null ? null : s.getGroup().getName(), texts);
            case LAST_MODIFIED -> Comparator.comparing(SymbolEntity::getLastModified,
                    Comparator.nullsLast(Comparator.naturalOrder()));
            case LAST_MODIFIED_BY -> Comparator.comparing(s -> fullName(s.getLastModifiedBy()), texts);
            default -> Comparator.comparing(s -> language == null ? null : s.getTitle(language), texts);
        };
        symbols.sort(order);
    }

    /**
     * Keeps the order of symbols; filterReadable then removes ids the user may not read in
     * repositoryID.
     */
    private List<Long> readableIDs(long repositoryID, List<SymbolEntity> symbols) {
        List<Long> ids = new ArrayList<>();
        for (SymbolEntity symbol : symbols) {
            ids.add(symbol.getId());
        }
        filterReadable(SymbolEntity.class, repositoryID, ids);
        return ids;
    }

    private List<SymbolEntity> findSymbols(List<Long> ids) {
        List<SymbolEntity> result = new ArrayList<>();
        // partitionIdList splits ids into parts, each queried separately, and the results are
        // joined.
        for (List<Long> part : partitionIdList(ids)) {
            result.addAll(em.createNamedQuery("SymbolService.symbolsByIds", SymbolEntity.class)
                    .setParameter("idList", part)
                    .getResultList());
        }
        // Unreadable symbols are removed, then the rest are sorted by their position in ids: ids
        // [7, 3, 9] with rows 3, 7, 9 give 7, 3, 9. A repeated id appears once.
        result.removeIf(symbol -> !isReadable(SymbolEntity.class, symbol.getRepositoryEntity().getId(), symbol.getId()));
        result.sort((a, b) -> ids.indexOf(a.getId()) - ids.indexOf(b.getId()));
        return result;
    }

    List<ValueMap> toSymbolMaps(List<SymbolEntity> symbols, boolean full) {
        Map<Long, Map<String, Map<String, String>>> properties = new HashMap<>();
        Map<Long, List<ValueMap>> attributes = new HashMap<>();
        Set<Long> withPluginData = new HashSet<>();
        List<Long> ids = new ArrayList<>();
        for (SymbolEntity symbol : symbols) {
            ids.add(symbol.getId());
        }
        // Plug-in data presence for all symbols comes from one query, for header maps too; an
        // empty list skips the query.
        if (!ids.isEmpty()) {
            withPluginData.addAll(longs(new NativeQuery.Longs(em,
                    "SELECT DISTINCT fk_symbol FROM plugin_data WHERE fk_symbol IN ?")
                    .setListParam(1, ids).getResultSet()));
        }
        // Properties and attributes are loaded only for full maps, as batches keyed by symbol id
        // rather than one query per symbol.
        if (full && !ids.isEmpty()) {
            properties = DBVertexService.loadProperties(em, SQL_SYMBOL_PROPERTIES, ids);
            DBDescriptionService descriptions = createService(DBDescriptionService.class);
            for (Map.Entry<Long, List<Long>> entry : descriptions.getDescriptionIDsForSymbols(ids).entrySet()) {
                attributes.put(entry.getKey(), descriptions.getDescriptions(entry.getValue()));
            }
        }
        List<ValueMap> result = new ArrayList<>();
        for (SymbolEntity symbol : symbols) {
            ValueMap vm = toSymbolMap(symbol, full);
            // Every map, header or full, carries the plug-in data flag.
            vm.putBoolean(Key.HAS_PLUGIN_DATA, withPluginData.contains(symbol.getId()));
            if (full) {
                // Symbols without properties or attributes get empty ones, never null.
                vm.putMap(Key.PROPERTIES, properties.getOrDefault(symbol.getId(), new HashMap<>()));
                vm.putList(Key.ATTRIBUTES, attributes.getOrDefault(symbol.getId(), new ArrayList<>()));
            }
            result.add(vm);
        }
        return result;
    }

    /**
     * The value map of a symbol; the full map adds its users and group as maps, its revision log,
     * owning vertex and history.
     */
    ValueMap toSymbolMap(SymbolEntity symbol, boolean full) {
        ValueMap vm = new ValueMap(full ? ValueMap.Type.FULL : ValueMap.Type.HEADER, "SymbolEntity");
        // The last-seen date is the stored last modification; when a client sends the map back,
        // saveSymbol checks it through lockSymbol.
        vm.setLastSeenDate(symbol.getLastModified());
        vm.putLong(Key.ID, symbol.getId());
        vm.putString(Key.UUID, symbol.getUuid());
        vm.putString(Key.OBJECT_TYPE, symbol.getObjectType());
        vm.putString(Key.ALTERNATIVE_SYMBOL, symbol.getAlternativeSymbol());
        vm.putString(Key.REFERENCE_ID, symbol.getReferenceID());
        vm.putString(Key.PREFIX, symbol.getPrefix());
        vm.putBoolean(Key.PREFIX_LOCKED, symbol.isPrefixLocked());
        vm.putLong(Key.REPOSITORY_ID, symbol.getRepositoryEntity().getId());
        vm.putInteger(Key.REVISION, symbol.getRevision());
        vm.putInteger(Key.PARENT_REVISION, symbol.getParentRevision());
        vm.putBoolean(Key.REVISION_LOCKED, symbol.isRevisionLocked());
        vm.putInteger(Key.PERMISSIONS, symbol.getPermissions());
        vm.putDate(Key.LAST_MODIFIED, symbol.getLastModified());
        vm.putDate(Key.CREATED, symbol.getCreated());
        vm.putBoolean(Key.LOCKED_FOR_EDITING, symbol.isLocked());
        vm.putString(Key.OWNER_NAME, fullName(symbol.getOwner()));
        vm.putString(Key.LAST_MODIFIED_BY_NAME, fullName(symbol.getLastModifiedBy()));
        vm.putString(Key.GROUP_TITLE, symbol.getGroup() == null ? null : symbol.getGroup().getName());
        Map<Long, Map<String, Object>> languageMap = new HashMap<>();
        for (SymbolLanguageEntity lang : symbol.getLanguages()) {
            Map<String, Object> entry = new HashMap<>();
            entry.put(Key.LANGUAGE_MAP_TITLE, lang.getTitle());
            entry.put(Key.LANGUAGE_MAP_RAW_TITLE, lang.getRawTitle());
            entry.put(Key.LANGUAGE_MAP_TRANSLATED, lang.isTranslated());
            languageMap.put(lang.getLanguageEntity().getId(), entry);
        }
        vm.putMap(Key.LANGUAGE_MAP, languageMap);
        // Breakdown model UUIDs are queried for every map, header or full.
        vm.putList(Key.BREAKDOWN_MODEL_UUIDS, new ArrayList<>(em.createNamedQuery("SymbolService.breakdownModelUuids", String.class)
                .setParameter("symbolID", symbol.getId())
                .getResultList()));
        if (full) {
            vm.putValueMap(Key.OWNER, userMap(symbol.getOwner()));
            vm.putValueMap(Key.LAST_MODIFIED_BY, userMap(symbol.getLastModifiedBy()));
            vm.putValueMap(Key.CREATED_BY, userMap(symbol.getCreatedBy()));
            vm.putValueMap(Key.GROUP, groupMap(symbol.getGroup(), symbol.getRepositoryEntity().getId()));
            List<ValueMap> log = new ArrayList<>();
            for (RevisionLogEntity entry : symbol.getRevisionLog()) {
                log.add(revisionLogMap(entry, symbol.getRevision(), symbol.getParentRevision()));
            }
            vm.putList(Key.REVISION_LOG, log);
            // Only the first owning vertex is fetched; none gives null.
            List<Long> owners = em.createNamedQuery("VertexService.ownerVertexIds", Long.class)
                    .setParameter("symbolID", symbol.getId())
                    .setMaxResults(1)
                    .getResultList();
            vm.putLong(Key.OWNER_VERTEX_ID, owners.isEmpty() ? null : owners.get(0));
            vm.putString("path", symbol.getHistoryPath());
            vm.putBoolean("edited", symbol.isHistoryEdited());
        }
        return vm;
    }

    /**
     * The first column of every row of a result set, as longs.
     */
    static List<Long> longs(JPQLResultSet rs) {
        List<Long> result = new ArrayList<>();
        while (rs.nextRow()) {
            result.add(rs.nextLong());
        }
        return result;
    }

    static String fullName(UserEntity user) {
        // First and last name joined by one space; null for no user.
        return user == null ? null : user.getFirstName() + " " + user.getLastName();
    }

    /**
     * A user header map as the user service writes it; null for no user.
     */
    static ValueMap userMap(UserEntity user) {
        if (user == null) {
            return null;
        }
        // Group membership is given as group UUIDs; a null group collection gives an empty list.
        ValueMap map = new ValueMap(ValueMap.Type.HEADER, "UserEntity");
        map.putString("userId", user.getUserId());
        map.putString("firstName", user.getFirstName());
        map.putString("lastName", user.getLastName());
        map.putBoolean("admin", user.isAdministrator());
        map.putLong("serverPrivileges", user.getPrivilege());
        map.putBoolean("loggedIn", UserEntity.isLoggedIn(user.getLastSeen()));
        map.putBoolean("enabled", !user.isDisabled());
        map.putString("globally_unique_user_identifier", user.getGlobalID());
        List<String> groups = new ArrayList<>();
        if (user.getGroups() != null) {
            for (GroupEntity group : user.getGroups()) {
                groups.add(group.getUuid());
            }
        }
        map.putList("groups", groups);
        map.putString("avatar24", user.getAvatar24());
        return map;
    }

    /**
     * A permission group map of a group in a repository; null for no group.
     */
    ValueMap groupMap(GroupEntity group, long repositoryID) {
        // No group gives null rather than an empty map.
        if (group == null) {
            return null;
        }
        ValueMap map = new ValueMap(ValueMap.Type.FULL, "GroupEntity");
        map.putLong("id", group.getId());
        map.putString("uuid", group.getUuid());
        map.putString("name", group.getName());
        map.putLong("repositoryID", repositoryID);
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("UserService.permissionGroupPermissions")
                .setParameter("repositoryID", repositoryID)
                .setParameter("groupID", group.getId())
                .getResultList());
        // permissions is set only when the repository has a row for the group; the six booleans
        // are read in the query's column order.
        if (rs.nextRow()) {
            map.putInteger("permissions", new se.pelrabex.mt.web.beans.Permissions(rs.nextBoolean(), rs.nextBoolean(),
                    rs.nextBoolean(), rs.nextBoolean(), rs.nextBoolean(), rs.nextBoolean()).getInt());
        }
        return map;
    }

    /**
     * A revision log entry as the revision service writes it.
     */
    static ValueMap revisionLogMap(RevisionLogEntity entry, Integer revision, Integer parentRevision) {
        // Builds the map of one log entry; model and symbol ids are null when the entry has none,
        // and the symbol's revision numbers are put on every entry.
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, "RevisionLogEntity");
        vm.putLong("id", entry.getId());
        vm.putString("message", entry.getMessage());
        vm.putEnum("reason", entry.getReason());
        vm.putDate("timestamp", entry.getTimestamp());
        vm.putBoolean("isNewRevision", entry.isNewRevision());
        vm.putInteger("revisionNumber", revision);
        vm.putInteger("parentRevision", parentRevision);
        vm.putString("workflowState", entry.getWorkflowState());
        vm.putValueMap("user", userMap(entry.getUser()));
        vm.putLong("modelID", entry.getModel() == null ? null : entry.getModel().getId());
        vm.putLong("symbolID", entry.getSymbol() == null ? null : entry.getSymbol().getId());
        // The trigger entry is written nested with the same revision numbers; an entry that names
        // itself as trigger is not nested, which stops the recursion in that case.
        if (entry.getTrigger() != null && entry.getTrigger() != entry) {
            vm.putValueMap("trigger", revisionLogMap(entry.getTrigger(), revision, parentRevision));
        }
        return vm;
    }
}
