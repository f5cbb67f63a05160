/*
 * Reads, saves and removes the timestamps of repositories through the JPA entity manager, turning
 * each TimestampEntity into a ValueMap and back. The maps use the entity type name
 * "TimestampEntity". Saving and removing look up the current user's privileges on the repository
 * and throw AccessDeniedException when there are none; after a change they update the repository's
 * last modification. Reads by id are split into parts, queried part by part, and then put back in
 * the order the caller gave.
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
import se.pelrabex.mt.server.TimestampService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.web.beans.entities.TimestampEntity;

/**
 * Database implementation of the timestamp service: named points in time of a repository, kept
 * as ValueMaps of entity type "TimestampEntity".
 */
public class DBTimestampService extends AbstractDBService implements TimestampService {

    public DBTimestampService(SessionContext ctx) {
        super(ctx);
    }

    /**
     * The timestamps of a repository, oldest first; a null type gives those of every type.
     */
    @Override
    public List<ValueMap> getTimestamps(long repositoryID, String type) {
        // A null type selects the listAll query, which has only the repository parameter; any
        // other value also binds the type, so an empty string matches only that stored type.
        List<TimestampEntity> entities = (type == null)
                ? em.createNamedQuery("TimestampService.listAll", TimestampEntity.class)
                        .setParameter("repositoryID", repositoryID)
                        .getResultList()
                : em.createNamedQuery("TimestampService.listByType", TimestampEntity.class)
                        .setParameter("repositoryID", repositoryID)
                        .setParameter("type", type)
                        .getResultList();
        List<ValueMap> result = new ArrayList<>();
        for (TimestampEntity entity : entities) {
            result.add(toValueMap(entity));
        }
        return result;
    }

    /**
     * The timestamps with the given ids, in the order of the ids; unknown ids are left out.
     */
    @Override
    public List<ValueMap> getTimestampsByIDs(List<Long> ids) {
        List<ValueMap> result = new ArrayList<>();
        // An empty id list returns at once and runs no query.
        if (ids.isEmpty()) {
            return result;
        }
        // Each part from partitionIdList becomes one listByIds query, and the results of all parts
        // are gathered before sorting.
        for (List<Long> part : partitionIdList(ids)) {
            for (TimestampEntity entity : em.createNamedQuery("TimestampService.listByIds", TimestampEntity.class)
                    .setParameter("idList", part)
                    .getResultList()) {
                result.add(toValueMap(entity));
            }
        }
        sortValueMaps(result, Key.ID, ids);
        return result;
    }

    /**
     * Stores a new timestamp (id 0) or updates the title of an existing one. The time is the
     * time of the save unless the map carries an override time.
     *
     * @return The id and time given to the timestamp
     */
    @Override
    public Map saveTimestamp(ValueMap timestamp) {
        // Header maps are refused.
        if (timestamp.getType() == ValueMap.Type.HEADER) {
            throw new IllegalArgumentException("Cannot save a header value map");
        }
        if (!"TimestampEntity".equals(timestamp.getEntityTypeName())) {
            throw new IllegalArgumentException("Not a timestamp value map, type is: \""
                    + timestamp.getEntityTypeName() + "\"");
        }
        long repositoryID = timestamp.getLong(Key.REPOSITORY_ID);
        // The map's repository id is checked first; for a new timestamp this is the only check.
        if (getPrivileges(repositoryID) == null) {
            throw new AccessDeniedException("User cannot save timestamps in this repository");
        }
        Long id = timestamp.getLong(Key.ID);
        TimestampEntity entity = (id == null || id == 0L) ? null : em.find(TimestampEntity.class, id);
        boolean isNew = entity == null;
        // For an existing timestamp the repository it is stored in is checked as well, because the
        // map's repository id need not be that repository.
        if (!isNew && getPrivileges(entity.getRepositoryID()) == null) {
            throw new AccessDeniedException("User cannot save timestamps in this repository");
        }
        // Uuid, repository and type are set only on creation, so a save of an existing timestamp
        // changes only its title and possibly its time.
        if (isNew) {
            entity = new TimestampEntity();
            String uuid = timestamp.getString(Key.UUID);
            entity.setUuid(uuid == null ? UUID.randomUUID().toString() : uuid);
            entity.setRepositoryID(repositoryID);
            entity.setType(timestamp.getString(Key.TYPE));
        }
        entity.setTitle(timestamp.getString(Key.TITLE));
        Date time = timestamp.getDate(Key.OVERRIDE_TIME);
        // An override time always wins. Without one, a new timestamp gets the current time and an
        // existing one keeps its stored time, unless that time is null. Example: with no override,
        // an existing timestamp stored with a time T keeps T.
        if (time != null || isNew || entity.getTime() == null) {
            entity.setTime(time == null ? new Date() : time);
        }
        if (isNew) {
            // Flushing a new entity writes it, so getId below returns the stored id rather than an
            // unset one.
            em.persist(entity);
            em.flush();
        }
        updateRepositoryLastModified(entity.getRepositoryID());

        Map<String, Object> result = new HashMap<>();
        result.put(Key.ID, entity.getId());
        result.put(Key.TIME, entity.getTime());
        return result;
    }

    /**
     * Ids that match no timestamp are skipped. A privilege failure throws at that id, after the
     * earlier ids in the list have already been passed to em.remove.
     */
    @Override
    public void removeTimestamps(List<Long> timestampIDs) {
        for (Long id : timestampIDs) {
            TimestampEntity entity = em.find(TimestampEntity.class, id);
            if (entity != null) {
                if (getPrivileges(entity.getRepositoryID()) == null) {
                    throw new AccessDeniedException("User cannot remove timestamps in this repository");
                }
                em.remove(entity);
                updateRepositoryLastModified(entity.getRepositoryID());
            }
        }
    }

    /**
     * Always builds a FULL map with the "TimestampEntity" type name that saveTimestamp requires,
     * so a map read here can be passed back to be saved.
     */
    private ValueMap toValueMap(TimestampEntity entity) {
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, "TimestampEntity");
        vm.putLong(Key.ID, entity.getId());
        vm.putString(Key.UUID, entity.getUuid());
        vm.putString(Key.TYPE, entity.getType());
        vm.putString(Key.TITLE, entity.getTitle());
        vm.putDate(Key.TIME, entity.getTime());
        vm.putLong(Key.REPOSITORY_ID, entity.getRepositoryID());
        return vm;
    }
}
