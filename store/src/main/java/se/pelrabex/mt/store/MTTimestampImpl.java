/*
 * Wraps one timestamp's ValueMap as an MTTimestamp, and each getter and setter reads or writes a
 * key of that map, with setters passing text through validate. A loaded timestamp reuses an
 * existing map after its entity type is checked, while a new one builds a full map with ID 0 in
 * the current repository. save sends the map to TimestampService and copies back whatever ID and
 * time the reply carries, and remove deletes by ID and then resets the ID to 0. Equality and
 * hashing go by UUID alone.
 */
package se.pelrabex.mt.store;

import java.util.Date;
import java.util.Map;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.TimestampService;
import se.pelrabex.mt.server.ValueMap;

/**
 * A named point in time of a repository, of some type, kept in a "TimestampEntity" ValueMap. The
 * server sets the time when the timestamp is saved.
 */
public class MTTimestampImpl extends AbstractMTImpl implements MTTimestamp {

    /**
     * The object's only state: every accessor works on it, and save sends it to the service as it
     * stands.
     */
    private final ValueMap vm;

    /**
     * Wraps a loaded timestamp.
     */
    public MTTimestampImpl(MTStoreImpl store, ValueMap vm) {
        super(store);
        // Only timestamp entity data is accepted, so the TimestampService keys used below apply to
        // it.
        if (!"TimestampEntity".equals(vm.getEntityTypeName())) {
            throw new IllegalArgumentException("Wrong entity type name: " + vm.getEntityTypeName()
                    + ": Expected \"TimestampEntity\"");
        }
        this.vm = vm;
    }

    /**
     * A new, unsaved timestamp in the current repository, with an empty title.
     */
    public MTTimestampImpl(MTStoreImpl store, String uuid, String type) {
        super(store);
        vm = new ValueMap(ValueMap.Type.FULL, "TimestampEntity");
        // ID 0 marks a timestamp that has not been saved yet.
        vm.putLong(TimestampService.Key.ID, 0L);
        vm.putString(TimestampService.Key.UUID, validate(uuid));
        vm.putString(TimestampService.Key.TYPE, validate(type));
        vm.putString(TimestampService.Key.TITLE, "");
        vm.putLong(TimestampService.Key.REPOSITORY_ID, repoID());
    }

    @Override
    public long getID() {
        Long id = vm.getLong(TimestampService.Key.ID);
        // A missing ID reads as 0, the same as an unsaved timestamp.
        return id == null ? 0L : id;
    }

    @Override
    public String getUUID() {
        return vm.getString(TimestampService.Key.UUID);
    }

    @Override
    public String getType() {
        return vm.getString(TimestampService.Key.TYPE);
    }

    @Override
    public void setType(String type) {
        vm.putString(TimestampService.Key.TYPE, validate(type));
    }

    @Override
    public String getTitle() {
        return vm.getString(TimestampService.Key.TITLE);
    }

    @Override
    public void setTitle(String text) {
        vm.putString(TimestampService.Key.TITLE, validate(text));
    }

    /**
     * @return the time the timestamp was saved, null before the first save
     */
    @Override
    public Date getTime() {
        return vm.getDate(TimestampService.Key.TIME);
    }

    @Override
    public void setTime(Date time) {
        vm.putDate(TimestampService.Key.TIME, time);
    }

    /**
     * Takes over the ID and time that the server answers with.
     */
    @Override
    public void save() throws MTAccessException {
        // Checked before the map goes to the service.
        vm.assertFull();
        try {
            Map result = service(TimestampService.class).saveTimestamp(vm);
            // Reply fields are taken over only when present with the expected type. For example,
            // an ID answered as Integer 7 is stored as long 7, while a missing or non-Date time
            // leaves the local time as it was.
            if (result != null) {
                Object id = result.get(TimestampService.Key.ID);
                if (id instanceof Number) {
                    vm.putLong(TimestampService.Key.ID, ((Number) id).longValue());
                }
                Object time = result.get(TimestampService.Key.TIME);
                if (time instanceof Date) {
                    vm.putDate(TimestampService.Key.TIME, (Date) time);
                }
            }
        } catch (AccessDeniedException ex) {
            // Service exceptions are turned into the store's own: access failures into
            // MTAccessException, connection failures into MTConnectException.
            throw new MTAccessException("Error saving timestamp:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * The timestamp becomes new again, so a later save stores it anew.
     */
    @Override
    public void remove() throws MTAccessException {
        try {
            service(TimestampService.class).removeTimestamps(idList(getID()));
            // The ID is reset only after the service call returns, so a failed removal keeps the
            // old ID.
            vm.putLong(TimestampService.Key.ID, 0L);
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error removing timestamp:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MTTimestamp) {
            String uuid = getUUID();
            // Equal when it is the same object or the UUIDs match, so a timestamp with a null UUID
            // equals only itself.
            return this == obj || (uuid != null && uuid.equals(((MTTimestamp) obj).getUUID()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        String uuid = getUUID();
        // Matches equals: the UUID's hash, or 0 when the UUID is null.
        return uuid == null ? 0 : uuid.hashCode();
    }

    @Override
    public String toString() {
        return "MTTimestamp[" + getType() + ", " + getTitle() + ", " + getTime() + "]";
    }
}
