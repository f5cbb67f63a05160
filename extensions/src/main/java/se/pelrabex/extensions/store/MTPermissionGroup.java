package se.pelrabex.extensions.store;

/**
 * A group that objects belong to, deciding the permissions of its members.
 */
public interface MTPermissionGroup extends MTGroup {

    MTPermissions getPermissions();

    /**
     * The shared group used when an object has no permission group.
     */
    static MTPermissionGroup getDefault() {
        return DefaultGroup.PERMISSIONS;
    }

    default boolean isDefaultGroup() {
        return this == getDefault();
    }
}
