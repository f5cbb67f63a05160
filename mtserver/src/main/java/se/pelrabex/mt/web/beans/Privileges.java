package se.pelrabex.mt.web.beans;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to handle privileges collected as a single bitmask
 */
public class Privileges implements Serializable {

    /**
     * Enumeration which defines privileges
     */
    public enum Privilege {
        /**
         * Each value is a distinct power of two; NONE is 0 and is excluded from every mask.
         */
        NONE(0L), // No privileges
        THROW_OUT(1L),
        SNAPSHOT_LOCK( 2L),
        LANGUAGE_EDIT(4L),
        SNAPSHOT_CREATE( 8L),
        MANAGE_USERS( 16L),
        MANAGE_LAYERS(32L),
        MANAGE_LISTS( 64L),
        /**
         * Inverted privileges are granted when their stored bit is 0.
         */
        EXPORT_DATA(128L, true),
        PUBLISH( 256L, true),
        MANAGE_FIELDS(512L, true),
        LOCK_PREFIX( 1024L),
        MANAGE_WORKFLOW( 2048L, true),
        EDIT_APPROVED( 4096L);

        private final long privilege;
        private final boolean inverted;

        Privilege(long priv) {
            this(priv, false);
        }

        Privilege(long priv, boolean inverted) {
            this.privilege = priv;
            this.inverted = inverted;
        }

        public boolean isInverted() {
            return inverted;
        }

        public long bit() { return privilege; }

        /**
         * Returns a string representation of the {@code Privilege}
         * @return the string
         */
        @Override
        public String toString() {
            return switch (this) {
                case NONE -> "None";
                case THROW_OUT -> "throwOut";
                case SNAPSHOT_LOCK -> "snapshotLock";
                case LANGUAGE_EDIT -> "languageEdit";
                case SNAPSHOT_CREATE -> "snapshotCreate";
                case MANAGE_USERS -> "manageUsers";
                case MANAGE_LAYERS -> "manageLayers";
                case MANAGE_LISTS -> "manageLists";
                case EXPORT_DATA -> "exportData";
                case PUBLISH -> "publish";
                case MANAGE_FIELDS -> "manageFields";
                case LOCK_PREFIX -> "lockPrefix";
                case MANAGE_WORKFLOW -> "manageWorkflow";
                case EDIT_APPROVED -> "editApproved";
            };
        }

        /**
         * Computed after all constants exist. ALL_BITS is 8191 (bits 1 to 4096), and INVERTED_BITS
         * is 2944 (128+256+512+2048).
         */
        private static final long ALL_BITS;
        private static final long INVERTED_BITS;
        static {
            long all = 0L, inv = 0L;
            for (Privilege p : values()) {
                if (p == NONE) continue;
                all |= p.bit();
                if (p.isInverted()) {
                    inv |= p.bit();
                }
            }
            ALL_BITS = all;
            INVERTED_BITS = inv;
        }

        /**
         * Get all defined privilege bits
         * @return the privileges bitmask of all bits
         * defined for this object, excluding {@code NONE}
         */
        public static long allBits() {
            return ALL_BITS;
        }

        /**
         * Bits that are inverted.
         * @return the bitmask of inverted bits
         *
         * For these privileges the stored bit semantics is
         * Bit == 0  -> privilege granted
         * Bit == 1  -> privilege revoked (absence)
         *
         */
        public static long invertedBits() {
            return INVERTED_BITS;
        }

        /**
         * Constructs a bitmask of all available privileges.
         * @return The constructed bitmask, where the inverted bits
         * are cleared and thus granted.
         */
        public static long all() {
            // Example: 8191 & ~2944 = 5247, with every normal bit set and every inverted bit
            // clear.
            return ALL_BITS & ~INVERTED_BITS;
        }
    }

    // The mask for the inverted bits, all inverted bit used for privileges are
    // initiated to 1
    private static final long INVERTED_BITS = Privilege.invertedBits();

    private static final long ALL_BITS = Privilege.allBits();

    /**
     * A mask holding only the inverted bits grants nothing, so 2944 is the empty set.
     */
    private static final long NONE_MASK = INVERTED_BITS;

    // No privileges
    private long privileges = NONE_MASK;

    public Privileges() {

    }

    /**
     * Construct a new instance of Privileges with given bitmask
     * @param priv bitmask with already set privileges
     */
    public Privileges(long priv) {
        // Stored raw without normalising; bits outside ALL_BITS are kept and affect equals and the
        // NONE check. A single long or Long argument resolves here, not to the varargs
        // constructor.
        this.privileges = priv;
    }

    /**
     * Construct a new instance with the initial set of privileges
     * @param privs the bitmasks whose granted privileges are added; {@code null} entries are skipped
     */
    public Privileges(Long... privs) {
        // Starts from NONE_MASK and only grants. The first step ORs in normal bits set in priv,
        // and the second clears inverted bits that are 0 in priv. So new Privileges(0L, 0L) grants
        // the four inverted privileges only.
        for (var privObj : privs) {
            if (privObj == null) continue;
            long priv = privObj;
            privileges |= priv & ~INVERTED_BITS;
            privileges &= priv | ~INVERTED_BITS;
        }
    }

    /**
     * Use the supplied Privileges privileges to init this {@code Privileges}
     * @param p Privileges to extract privileges from.
     */
    public Privileges(final Privileges p) {
        privileges = p.privileges;
    }

    public Privileges(final List<Privilege> privs) {
        // Starts from the empty set; NONE entries are ignored, and a null list throws
        // NullPointerException.
        for (var priv : privs) {
            addPrivilege(priv);
        }
    }

    public Privileges(final Privilege... privs) {
        for (var priv : privs) {
            addPrivilege(priv);
        }
    }

    /**
     * Checks if a privilege is active or not, for the inverted
     * bit, only when unset if active
     *
     * @param p Privilege to check
     * @return true if active or (inverted set bit)
     */
    public boolean hasPrivilege(final Privilege p) {
        // For the NONE privilege, it is only possible to check whether
        // all privileges are missing
        if (p == Privilege.NONE) {
            // True only for exactly NONE_MASK, so stray undefined bits make it false.
            return privileges == NONE_MASK;
        }
        long bit = p.bit();
        // Check for the set bit
        boolean set = (privileges & bit) != 0;
        // If the bit is a regular bit then return set value
        // if bit is inverted return !set
        return p.inverted != set;
    }

    public Map<String, Boolean> toMap() {
        Map<String, Boolean> p = new HashMap<>();
        for (var priv : Privilege.values()) {
            // Includes "None", which is true only for the empty set.
            p.put(priv.toString(), hasPrivilege(priv));
        }
        return p;
    }

    /**
     * Compares granted sets limited to ALL_BITS, so undefined bits are ignored and any instance
     * covers an empty one.
     */
    public boolean covers(Privileges p) {
        long mine  = this.grantedMask();
        long theirs = p.grantedMask();
        return (mine & theirs) == theirs;      // every privilege granted by theirs is granted by mine
    }

    /**
     * Adds a privilege to set
     *
     * @param p The privilege to add
     */
    public void addPrivilege(final Privilege p) {
        if (p == Privilege.NONE) {
            return;
        }
        privileges = p.inverted ? privileges & ~p.bit() : privileges | p.bit();
    }

    /**
     * Removes a privilege from set
     *
     * @param p The privilege to remove
     */
    public void removePrivilege(final Privilege p) {
        if (p == Privilege.NONE) {
            return;
        }
        privileges = p.inverted ? privileges | p.bit() : privileges & ~p.bit();
    }

    /**
     * Reverses a privilege in the set
     * @param p the privilege to reverse
     */
    public void reversePrivilege(final Privilege p) {
        if (p == Privilege.NONE) {
            return;
        }
        // Flipping the stored bit toggles the granted state for normal and inverted privileges
        // alike.
        privileges ^= p.bit();
    }

    public long asBitMask() {
        return privileges;
    }

    public void clear() {
        privileges = NONE_MASK;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(privileges).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Privileges p2) {
            // Compares raw masks, so two instances granting the same set differ if their undefined
            // bits differ.
            return p2.privileges == privileges;
        }
        return false;
    }

    private long grantedMask() {
        long normalGranted  = privileges &  ~INVERTED_BITS;
        // Inverted privileges count as granted where the stored bit is 0. Example: a raw mask of 0
        // yields 2944.
        long invertedGranted = ~privileges &  INVERTED_BITS;
        return (normalGranted | invertedGranted) & ALL_BITS;
    }
}
