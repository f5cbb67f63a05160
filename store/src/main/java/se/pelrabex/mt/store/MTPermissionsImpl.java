/*
 * Holds six permission flags packed into one int. Each getter tests its own bit, and each setter
 * sets or clears only that bit. getInt hands the packed value back for storage. For example, owner
 * read plus group write gives 1 + 8 = 9.
 */
package se.pelrabex.mt.store;

import se.pelrabex.extensions.store.MTPermissions;

/**
 * Read and write flags for owner, group and all users. As an int, the flags are the bits 1 (owner
 * read), 2 (owner write), 4 (group read), 8 (group write), 16 (all read) and 32 (all write), the
 * packing the server stores.
 */
public class MTPermissionsImpl implements MTPermissions {

    private static final int OWNER_READ_BIT = 1;
    private static final int OWNER_WRITE_BIT = 2;
    private static final int GROUP_READ_BIT = 4;
    private static final int GROUP_WRITE_BIT = 8;
    private static final int ALL_READ_BIT = 16;
    private static final int ALL_WRITE_BIT = 32;

    /**
     * The int constructor keeps every bit it is given, including bits above 32, and equals
     * compares those bits too.
     */
    private int bits;

    public MTPermissionsImpl(int bits) {
        this.bits = bits;
    }

    /**
     * Copies the flags of any MTPermissions.
     */
    public MTPermissionsImpl(MTPermissions permissions) {
        // The field starts at 0, so after these six calls only the six known bits can be set.
        setOwnerRead(permissions.isOwnerRead());
        setOwnerWrite(permissions.isOwnerWrite());
        setGroupRead(permissions.isGroupRead());
        setGroupWrite(permissions.isGroupWrite());
        setAllRead(permissions.isAllRead());
        setAllWrite(permissions.isAllWrite());
    }

    /**
     * @return the six flags packed into one int
     */
    public int getInt() {
        return bits;
    }

    @Override
    public boolean isOwnerRead() {
        return has(OWNER_READ_BIT);
    }

    @Override
    public boolean isOwnerWrite() {
        return has(OWNER_WRITE_BIT);
    }

    @Override
    public boolean isGroupRead() {
        return has(GROUP_READ_BIT);
    }

    @Override
    public boolean isGroupWrite() {
        return has(GROUP_WRITE_BIT);
    }

    @Override
    public boolean isAllRead() {
        return has(ALL_READ_BIT);
    }

    @Override
    public boolean isAllWrite() {
        return has(ALL_WRITE_BIT);
    }

    @Override
    public void setOwnerRead(boolean value) {
        set(OWNER_READ_BIT, value);
    }

    @Override
    public void setOwnerWrite(boolean value) {
        set(OWNER_WRITE_BIT, value);
    }

    @Override
    public void setGroupRead(boolean value) {
        set(GROUP_READ_BIT, value);
    }

    @Override
    public void setGroupWrite(boolean value) {
        set(GROUP_WRITE_BIT, value);
    }

    @Override
    public void setAllRead(boolean value) {
        set(ALL_READ_BIT, value);
    }

    @Override
    public void setAllWrite(boolean value) {
        set(ALL_WRITE_BIT, value);
    }

    @Override
    public boolean equals(Object obj) {
        // Only another MTPermissionsImpl with the identical int counts as equal; another
        // MTPermissions implementation with the same flags does not.
        return (obj instanceof MTPermissionsImpl) && ((MTPermissionsImpl) obj).bits == bits;
    }

    @Override
    public int hashCode() {
        return bits;
    }

    private boolean has(int bit) {
        return (bits & bit) != 0;
    }

    private void set(int bit, boolean value) {
        // For example, bits 5 with the all-write bit set gives 5 | 32 = 37, and clearing owner
        // read then gives 37 & ~1 = 36.
        bits = value ? bits | bit : bits & ~bit;
    }
}
