package se.pelrabex.extensions.store;

public interface MTPermissions {
    boolean isAllRead();

    boolean isAllWrite();

    boolean isGroupRead();

    boolean isGroupWrite();

    boolean isOwnerRead();

    boolean isOwnerWrite();

    void setAllRead(boolean value);

    void setAllWrite(boolean value);

    void setGroupRead(boolean value);

    void setGroupWrite(boolean value);

    void setOwnerRead(boolean value);

    void setOwnerWrite(boolean value);

    /**
     * The permissions a new object gets: owner read and write, group read and
     * write, and read for all.
     */
    static MTPermissions getDefault() {
        return new DefaultPermissions();
    }
}
