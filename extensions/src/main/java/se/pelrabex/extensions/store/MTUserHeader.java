package se.pelrabex.extensions.store;

import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;

/**
 * The summary of a user.
 */
public interface MTUserHeader {

    default Icon getAvatar24() {
        return new MTUser.NoAvatarIcon(this, 24);
    }

    String getFirstName();

    String getFullName();

    String getLastName();

    String getUserId();

    boolean isEnabled();

    /**
     * Privileges a user or group holds in one repository, stored together as a
     * bit mask. An inverted privilege is held when its bit is clear.
     */
    public enum RepositoryPrivilege {
        THROW_OUT(1L),
        SNAPSHOT_LOCK(2L),
        LANGUAGE_EDIT(4L),
        SNAPSHOT_CREATE(8L),
        MANAGE_USERS(16L),
        MANAGE_LAYERS(32L),
        MANAGE_LISTS(64L),
        EXPORT_DATA(128L, true),
        PUBLISH(256L, true),
        MANAGE_FIELDS(512L, true),
        LOCK_PREFIX(1024L),
        MANAGE_WORKFLOW(2048L, true),
        EDIT_APPROVED(4096L);

        /** The mask a member gets when added to a repository: normal content privileges. */
        private static final long DEFAULT_MASK = 96L;

        private final long bit;
        private final boolean inverted;

        RepositoryPrivilege(long bit) {
            this(bit, false);
        }

        RepositoryPrivilege(long bit, boolean inverted) {
            this.bit = bit;
            this.inverted = inverted;
        }

        public long bit() {
            return bit;
        }

        public boolean isInverted() {
            return inverted;
        }

        /**
         * The privileges held by a new repository member.
         */
        public static List<RepositoryPrivilege> getDefault() {
            List<RepositoryPrivilege> result = new ArrayList<>();
            for (RepositoryPrivilege priv : values()) {
                boolean set = (DEFAULT_MASK & priv.bit) != 0;
                if (set != priv.inverted) {
                    result.add(priv);
                }
            }
            return result;
        }
    }
}
