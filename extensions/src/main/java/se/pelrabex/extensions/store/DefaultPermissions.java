/*
 * Keeps six read and write flags, for owner, group and all, in one int bit mask with one bit per
 * flag. Each getter tests its own bit through has, and each setter turns its own bit on or off
 * through set. A new instance starts with every flag set except all-write.
 */
package se.pelrabex.extensions.store;

/**
 * The permissions of a new object: owner and group may read and write, all
 * may read.
 */
class DefaultPermissions implements MTPermissions {

    private static final int OWNER_READ_BIT = 0x1;

    private static final int OWNER_WRITE_BIT = 0x2;
    private static final int GROUP_READ_BIT = 0x4;

    private static final int GROUP_WRITE_BIT = 0x8;
    private static final int ALL_READ_BIT = 0x10;

    private static final int ALL_WRITE_BIT = 0x20;

    /**
     * 0x1 | 0x2 | 0x4 | 0x8 | 0x10 = 0x1F, so only ALL_WRITE_BIT (0x20) is clear at first.
     */
    private int bits = OWNER_READ_BIT | OWNER_WRITE_BIT | GROUP_READ_BIT | GROUP_WRITE_BIT | ALL_READ_BIT;

    private boolean has(int bit) {
        return (bits & bit) != 0;
    }

    private void set(int bit, boolean value) {
        // Turning a bit on ORs it in, and turning it off ANDs with its complement, so other bits
        // are left alone; for example, 0x1F with set(GROUP_WRITE_BIT, false) gives 0x1F & ~0x8 =
        // 0x17.
        bits = value ? bits | bit : bits & ~bit;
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
}
