package se.pelrabex.mt.web.beans;

import java.io.Serializable;

/**
 * Read and write flags of a stored object for its owner, its group and all users. As an int the
 * flags are bits 1 (owner read), 2 (owner write), 4 (group read), 8 (group write), 16 (all read)
 * and 32 (all write), the same packing as the entities' getPermissions.
 */
public class Permissions implements Serializable {

    private static final int OWNER_READ_BIT = 1;
    private static final int OWNER_WRITE_BIT = 2;
    private static final int GROUP_READ_BIT = 4;
    private static final int GROUP_WRITE_BIT = 8;
    private static final int ALL_READ_BIT = 16;
    private static final int ALL_WRITE_BIT = 32;

    private final boolean ownerRead;
    private final boolean ownerWrite;
    private final boolean groupRead;
    private final boolean groupWrite;
    private final boolean allRead;
    private final boolean allWrite;

    public Permissions(boolean ownerRead, boolean ownerWrite, boolean groupRead, boolean groupWrite,
            boolean allRead, boolean allWrite) {
        this.ownerRead = ownerRead;
        this.ownerWrite = ownerWrite;
        this.groupRead = groupRead;
        this.groupWrite = groupWrite;
        this.allRead = allRead;
        this.allWrite = allWrite;
    }

    public boolean isOwnerRead() {
        return ownerRead;
    }

    public boolean isOwnerWrite() {
        return ownerWrite;
    }

    public boolean isGroupRead() {
        return groupRead;
    }

    public boolean isGroupWrite() {
        return groupWrite;
    }

    public boolean isAllRead() {
        return allRead;
    }

    public boolean isAllWrite() {
        return allWrite;
    }

    /**
     * @return The six flags packed into one int
     */
    public int getInt() {
        int bits = 0;
        if (ownerRead) {
            bits |= OWNER_READ_BIT;
        }
        if (ownerWrite) {
            bits |= OWNER_WRITE_BIT;
        }
        if (groupRead) {
            bits |= GROUP_READ_BIT;
        }
        if (groupWrite) {
            bits |= GROUP_WRITE_BIT;
        }
        if (allRead) {
            bits |= ALL_READ_BIT;
        }
        if (allWrite) {
            bits |= ALL_WRITE_BIT;
        }
        return bits;
    }
}
