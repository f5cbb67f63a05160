/*
 * Wraps a repository group entity stored as a ValueMap and exposes it as a plain, access or
 * permission group, chosen by its Type. The static factories build or accept a "GroupEntity" map,
 * and the constructor copies its fields out. toValueMap writes them back into that same map before
 * save sends it to the user service. remove and updateContentPermissions call the service directly
 * with the repository ID and group ID, without going through the map.
 */
package se.pelrabex.mt.store;

import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAccessGroup;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.ValueMap;

public class MTGroupImpl
    extends AbstractMTImpl
    implements MTGroup,
               MTPermissionGroup,
               MTAccessGroup
{

    public static enum Type {
        GLOBAL,
        ACCESS,
        PERMISSIONS
    }

    /**
     * A null map yields a shared default group instead of an instance: PERMISSIONS gets the
     * permission default, while both GLOBAL and ACCESS get the access default. A non-null map
     * always yields a new MTGroupImpl, which is why the two factories below can cast the result.
     */
    static MTGroup create(MTStoreImpl store, ValueMap vm, Type type) {
        if (vm == null) {
            if (type == Type.PERMISSIONS) {
                return MTPermissionGroup.getDefault();
            } else {
                return MTAccessGroup.getDefault();
            }
        } else {
            return new MTGroupImpl(store, vm, type);
        }
    }

    /**
     * Builds a FULL map from an existing group and repository and gives it the default repository
     * privilege. The constructor parses that privilege straight back into the privilege list.
     */
    static MTAccessGroup createAccessGroup(
        MTStoreImpl store, MTRepository repository, MTGroup group)
    {
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, "GroupEntity");
        vm.putLong("id", group.getID());
        vm.putString("uuid", group.getUUID());
        vm.putString("name", group.getTitle());
        vm.putLong("repositoryID", repository.getID());
        vm.putLong("privileges",
                   MTUserImpl.toValuePrivilege(
                           MTUserHeader.RepositoryPrivilege.getDefault()));
        return (MTAccessGroup)create(store, vm, Type.ACCESS);
    }

    /**
     * Same as createAccessGroup, but it stores the default permissions as their integer form and
     * leaves the privilege field out of the map.
     */
    static MTPermissionGroup createPermissionGroup(
        MTStoreImpl store, MTRepository repository, MTGroup group)
    {
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, "GroupEntity");
        vm.putLong("id", group.getID());
        vm.putString("uuid", group.getUUID());
        vm.putString("name", group.getTitle());
        vm.putLong("repositoryID", repository.getID());
        vm.putInteger("permissions",
                      new MTPermissionsImpl(
                              MTPermissions.getDefault()).getInt());
        return (MTPermissionGroup)create(store, vm, Type.PERMISSIONS);
    }

    private final ValueMap valueMap;
    private final long id;
    private final String title;
    private final String uuid;
    private final Long repositoryId;
    /**
     * Each of these two stays null when the map lacks its key. So a group read from a map without
     * "privileges" returns null from getPrivileges.
     */
    private List<MTUserHeader.RepositoryPrivilege> repoPrivileges;
    private MTPermissionsImpl permissions;
    private Type type;

    MTGroupImpl(MTStoreImpl store, ValueMap valueMap, Type type) {
        super(store);

        this.valueMap = valueMap;
        this.type = type;
        // Any other entity name is rejected before any field is read, so a wrong map cannot
        // half-build a group.
        if (!"GroupEntity".equals(valueMap.getEntityTypeName()))
            throw new IllegalArgumentException(
                "Wrong entity type name: " + valueMap.getEntityTypeName() +
                    ": Expected \"GroupEntity\"");
        id = valueMap.getLong("id");
        title = valueMap.getString("name");
        uuid = valueMap.getString("uuid");
        repositoryId = valueMap.getLong("repositoryID");
        Long privilegeBits = valueMap.getLong("privileges");
        if (privilegeBits != null) {
            repoPrivileges = MTUserImpl.parsePrivileges(privilegeBits);
        }
        Integer permissionBits = valueMap.getInteger("permissions");
        if (permissionBits != null) {
            permissions = new MTPermissionsImpl(permissionBits);
        }
    }

    /**
     * Mutates and returns the same map the group was built from rather than a copy. Privileges are
     * written only for ACCESS groups and permissions only for PERMISSIONS groups, so a GLOBAL
     * group writes neither, and any existing values stay as they were.
     */
    ValueMap toValueMap() {
        valueMap.putLong("id", id);
        valueMap.putString("name", title);
        valueMap.putString("uuid", uuid);
        valueMap.putLong("repositoryID", repositoryId);
        if (type == Type.ACCESS && repoPrivileges != null)
            valueMap.putLong("privileges",
                             MTUserImpl.toValuePrivilege(repoPrivileges));
        if (type == Type.PERMISSIONS && permissions != null)
            valueMap.putInteger("permissions", permissions.getInt());
        return valueMap;
    }

    /**
     * Equality is by ID against any MTGroupHeader, so an access group and a permission group with
     * the same ID compare equal. hashCode uses the ID alone to match.
     */
    public boolean equals(Object obj) {
        if (obj instanceof MTGroupHeader) {
            MTGroupHeader other = (MTGroupHeader)obj;
            return this == other || equalsID(getID(), other.getID());
        }
        return false;
    }

    public int hashCode() {
        return new Long(getID()).hashCode();
    }

    public long getID() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUUID() {
        return uuid;
    }

    /**
     * Only marks the map FULL; nothing is fetched, and the same object is returned.
     */
    public MTGroup expand()
        throws MTAccessException
    {
        valueMap.setType(ValueMap.Type.FULL);
        return this;
    }

    /**
     * assertFull runs before any service call, so a map that is not FULL never reaches the
     * service. Service exceptions are rethrown as the store's own access and connect exceptions.
     */
    public void save() {
        valueMap.assertFull();
        try {
            service(UserService.class).saveGroup(toValueMap());
        } catch (AccessDeniedException e) {
            throw new MTAccessException("Error saving group:", e);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Returns the live list, so changes made through it, or through add and removePrivilege, reach
     * the server only on a later save.
     */
    public Collection<MTUserHeader.RepositoryPrivilege> getPrivileges() {
        return repoPrivileges;
    }

    /**
     * The contains check keeps the list free of duplicates.
     */
    public void addPrivilege(MTUserHeader.RepositoryPrivilege priv) {
        if (!repoPrivileges.contains(priv)) {
            repoPrivileges.add(priv);
        }
    }

    public void removePrivilege(MTUserHeader.RepositoryPrivilege priv) {
        repoPrivileges.remove(priv);
    }

    public MTPermissionsImpl getPermissions() {
        return permissions;
    }

    /**
     * The argument is wrapped in a new MTPermissionsImpl rather than stored directly. Like
     * privileges, the change is sent only by save, and only for a PERMISSIONS group.
     */
    public void setPermissions(MTPermissions permissions) {
        this.permissions = new MTPermissionsImpl(permissions);
    }

    /**
     * Which server call runs depends on the group's type. A GLOBAL group matches neither branch,
     * so nothing is removed.
     */
    public void remove() {
        if (type == Type.ACCESS) {
            service(UserService.class).removeGroupFromRepository(
                    repositoryId, getID());
        } else if (type == Type.PERMISSIONS) {
            service(UserService.class).removePermissionsGroup(
                    repositoryId, getID());
        }
    }

    public void updateContentPermissions() {
        service(UserService.class)
            .updateContentPermissions(repositoryId, getID());
    }

}
