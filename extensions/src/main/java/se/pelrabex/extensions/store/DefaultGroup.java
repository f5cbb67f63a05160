package se.pelrabex.extensions.store;

/**
 * The shared group objects belong to when they have no group of their own. It
 * has no ID or UUID in any repository and grants the default permissions.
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
        return "";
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
