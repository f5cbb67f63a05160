/*
 * Stores and reads the list definitions of a repository, turning ListEntity rows into ValueMaps
 * and back. Reads go through named queries; id lookups are split by partitionIdList and then put
 * back into the caller's order with sortValueMaps. saveList and removeLists check the MANAGE_LISTS
 * privilege before they change anything, and they finish by touching the repository's
 * last-modified date. setTitle merges the titles for each language into the entity's
 * ListLanguageEntity children.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.ListService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.web.beans.Privileges;
import se.pelrabex.mt.web.beans.entities.LanguageEntity;
import se.pelrabex.mt.web.beans.entities.ListEntity;
import se.pelrabex.mt.web.beans.entities.ListLanguageEntity;

/**
 * Database implementation of the list service: the lists and relations of a repository, written
 * as list scripts, kept as ValueMaps of entity type "ListEntity" with titles per language under
 * "language_map".
 */
public class DBListService extends AbstractDBService implements ListService {

    /** Action object of static lists; every other action object names the type a list is run on. */
    private static final String STATIC = "STATIC";

    public DBListService(SessionContext ctx) {
        super(ctx);
    }

    @Override
    public List<ValueMap> getListsByIDs(List<Long> listIDs) {
        List<ValueMap> result = new ArrayList<>();
        // The id list is queried in chunks and the results are concatenated. An id with no
        // matching list is simply absent from the result, so the result can be shorter than
        // listIDs.
        for (List<Long> part : partitionIdList(listIDs)) {
            result.addAll(toValueMaps(em.createNamedQuery("ListService.listByIds", ListEntity.class)
                    .setParameter("idList", part)
                    .getResultList()));
        }
        // The chunked queries return rows in no guaranteed order. Sorting on Key.ID against
        // listIDs restores the caller's order; for example, ids [7, 3] come back as the maps for 7
        // and then 3.
        sortValueMaps(result, Key.ID, listIDs);
        return result;
    }

    @Override
    public List<ValueMap> getListsByUUIDs(long repositoryID, List<String> listUUIDs) {
        // Returns early so the named query is never run with an empty IN list.
        if (listUUIDs.isEmpty()) {
            return new ArrayList<>();
        }
        List<ValueMap> result = toValueMaps(em.createNamedQuery("ListService.listByUuids", ListEntity.class)
                .setParameter("repositoryID", repositoryID)
                .setParameter("uuidList", listUUIDs)
                .getResultList());
        // The result follows the order of listUUIDs, and UUIDs unknown in the repository are
        // missing from it.
        sortValueMaps(result, Key.UUID, listUUIDs);
        return result;
    }

    /**
     * The lists run on objects of the given type.
     */
    @Override
    public List<ValueMap> getLists(String actionObject, long repositoryID) {
        return toValueMaps(em.createNamedQuery("ListService.listByActionObject", ListEntity.class)
                .setParameter("repositoryID", repositoryID)
                .setParameter("actionObject", actionObject)
                .getResultList());
    }

    /**
     * The lists that are run relative to an object, that is every list that is not static.
     */
    @Override
    public List<ValueMap> getRelativeLists(long repositoryID) {
        return toValueMaps(em.createNamedQuery("ListService.listRelative", ListEntity.class)
                .setParameter("repositoryID", repositoryID)
                .setParameter("actionObject", STATIC)
                .getResultList());
    }

    @Override
    public List<ValueMap> getStaticLists(long repositoryID) {
        return getLists(STATIC, repositoryID);
    }

    /**
     * Stores a new list (id 0) or updates an existing one with its script, columns and titles.
     *
     * @return The id of the list
     */
    @Override
    public long saveList(long repositoryID, ValueMap list) {
        // Both shape checks come before the privilege check. A header map or a map of another
        // entity type fails with IllegalArgumentException even for a user who may not manage
        // lists.
        if (list.getType() == ValueMap.Type.HEADER) {
            throw new IllegalArgumentException("Cannot save a header value map");
        }
        if (!"ListEntity".equals(list.getEntityTypeName())) {
            throw new IllegalArgumentException("Not a list value map, type is: \"" + list.getEntityTypeName() + "\"");
        }
        checkManageLists(repositoryID);

        Long id = list.getLong(Key.ID);
        // A null or 0 id means a new list. An id that matches no entity is also treated as new, so
        // a stale id creates a fresh list instead of failing.
        ListEntity entity = (id == null || id == 0L) ? null : em.find(ListEntity.class, id);
        boolean isNew = entity == null;
        if (!isNew) {
            // The repository of the stored entity is checked as well. Updating a list of another
            // repository therefore needs MANAGE_LISTS there too, not only in repositoryID.
            checkManageLists(entity.getRepositoryID());
        }
        if (isNew) {
            entity = new ListEntity();
            String uuid = list.getString(Key.UUID);
            // A UUID supplied in the map is kept. Only when it is absent is a random one
            // generated.
            entity.setUuid(uuid == null ? UUID.randomUUID().toString() : uuid);
            entity.setRepositoryID(repositoryID);
            entity.setLangs(new ArrayList<>());
        }
        entity.setActionObject(list.getString(Key.ACTION_OBJECT));
        entity.setScript(list.getString(Key.SCRIPT));
        Boolean uiGenerated = list.getBoolean(Key.UI_GENERATED);
        // A missing UI_GENERATED value counts as false.
        entity.setUiGenerated(uiGenerated != null && uiGenerated);
        List<String> columns = list.getList(Key.COLUMNS);
        // When COLUMNS is absent, an existing list keeps its columns and a new list gets none.
        if (columns != null) {
            entity.setColumns(ListEntity.stringListToColumns(columns));
        }
        Date lastModified = list.getDate(Key.OVERRIDE_LAST_MODIFIED);
        // OVERRIDE_LAST_MODIFIED lets the caller set the date; without it the current time is
        // used. The list is also always marked as edited for the history.
        entity.setLastModified(lastModified == null ? new Date() : lastModified);
        entity.setHistoryEdited(true);

        Map<Long, String> titles = list.getMap(Key.LANGUAGE_MAP);
        // Titles are only added or overwritten. A language missing from the map keeps its stored
        // title, and no title is ever removed here.
        if (titles != null) {
            for (Map.Entry<Long, String> title : titles.entrySet()) {
                setTitle(entity, title.getKey(), title.getValue());
            }
        }
        if (isNew) {
            // Only a new entity is persisted; an entity found by em.find is already managed. The
            // flush makes the generated id available to getId below.
            em.persist(entity);
            em.flush();
        }
        updateRepositoryLastModified(repositoryID);
        return entity.getId();
    }

    @Override
    public List<ValueMap> getAllLists(long repositoryID) {
        return toValueMaps(em.createNamedQuery("ListService.listAll", ListEntity.class)
                .setParameter("repositoryID", repositoryID)
                .getResultList());
    }

    @Override
    public void removeLists(long repositoryID, List<Long> listIDs) {
        // The privilege is checked once, for the repository given, before any list is removed.
        checkManageLists(repositoryID);
        for (Long id : listIDs) {
            ListEntity entity = em.find(ListEntity.class, id);
            // Ids that are unknown or that belong to another repository are skipped silently. The
            // repository date is touched even when nothing was removed.
            if (entity != null && entity.getRepositoryID() == repositoryID) {
                em.remove(entity);
            }
        }
        updateRepositoryLastModified(repositoryID);
    }

    private void checkManageLists(long repositoryID) {
        Privileges privileges = getPrivileges(repositoryID);
        // A null Privileges object is treated as no access at all.
        if (privileges == null || !privileges.hasPrivilege(Privileges.Privilege.MANAGE_LISTS)) {
            throw new AccessDeniedException("User cannot manage lists in this repository");
        }
    }

    private void setTitle(ListEntity entity, long languageID, String title) {
        // An existing title for the language is overwritten in place, and the method returns so no
        // duplicate child is created.
        for (ListLanguageEntity lang : entity.getLangs()) {
            if (lang.getLanguageEntity().getId() == languageID) {
                lang.setTitle(title);
                return;
            }
        }
        LanguageEntity language = em.find(LanguageEntity.class, languageID);
        // An unknown language id is ignored without error, so that title is dropped.
        if (language != null) {
            ListLanguageEntity lang = new ListLanguageEntity();
            lang.setTitle(title);
            lang.setLanguageEntity(language);
            lang.setListEntity(entity);
            entity.getLangs().add(lang);
        }
    }

    private List<ValueMap> toValueMaps(List<ListEntity> entities) {
        List<ValueMap> result = new ArrayList<>();
        for (ListEntity entity : entities) {
            result.add(toValueMap(entity));
        }
        return result;
    }

    private ValueMap toValueMap(ListEntity entity) {
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, "ListEntity");
        vm.putLong(Key.ID, entity.getId());
        vm.putString(Key.UUID, entity.getUuid());
        vm.putString(Key.ACTION_OBJECT, entity.getActionObject());
        vm.putString(Key.SCRIPT, entity.getScript());
        vm.putBoolean(Key.UI_GENERATED, entity.isUiGenerated());
        // Null columns become an empty list, so readers always get a list under COLUMNS.
        vm.putList(Key.COLUMNS, entity.getColumns() == null
                ? new ArrayList<>() : ListEntity.columnsToStringList(entity.getColumns()));
        vm.putLong(Key.REPOSITORY_ID, entity.getRepositoryID());
        vm.putDate(Key.LAST_MODIFIED, entity.getLastModified());
        vm.putString("path", entity.getHistoryPath());
        vm.putBoolean("edited", entity.isHistoryEdited());
        // Titles are keyed by language id, the same shape that saveList reads back from
        // LANGUAGE_MAP.
        Map<Long, String> titles = new HashMap<>();
        for (ListLanguageEntity lang : entity.getLangs()) {
            titles.put(lang.getLanguageEntity().getId(), lang.getTitle());
        }
        vm.putMap(Key.LANGUAGE_MAP, titles);
        return vm;
    }
}
