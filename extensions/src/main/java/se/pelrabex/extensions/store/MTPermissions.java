package se.pelrabex.extensions.store;

/**
 * Read and write permissions of an object for its owner, its group and all users.
 */
public interface MTPermissions {

    boolean isAllRead();

    boolean isAllWrite();

    boolean isGroupRead();

    boolean isGroupWrite();

    boolean isOwnerRead();

    boolean isOwnerWrite();

    void setAllRead(boolean allRead);

    void setAllWrite(boolean allWrite);

    void setGroupRead(boolean groupRead);

    void setGroupWrite(boolean groupWrite);

    void setOwnerRead(boolean ownerRead);

    void setOwnerWrite(boolean ownerWrite);

    /**
     * The permissions a new object gets: owner read and write, group read and
     * write, and read for all.
     */
    static MTPermissions getDefault() {
        return new DefaultPermissions();
    }
}
