package se.pelrabex.extensions.store;

/**
 * The shared group objects belong to when they have no group of their own. It
 * has no ID in any repository; its UUID is that of the base group every user
 * is a member of, and it grants the default permissions.
 */
final class DefaultGroup implements MTPermissionGroup, MTAccessGroup {

    static final DefaultGroup PERMISSIONS = new DefaultGroup();

    static final DefaultGroup ACCESS = new DefaultGroup();

    private DefaultGroup() {
    }

    @Override
    public long getID() {
        return 0L;
    }

    @Override
    public String getUUID() {
        return "8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb";
    }

    @Override
    public String getTitle() {
        return "Default";
    }

    @Override
    public MTGroup expand() {
        return this;
    }

    @Override
    public MTPermissions getPermissions() {
        return MTPermissions.getDefault();
    }
}
