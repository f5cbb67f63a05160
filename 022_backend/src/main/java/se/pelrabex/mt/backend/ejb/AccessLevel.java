package se.pelrabex.mt.backend.ejb;

/**
 * Access level, determines what clients are allowed to do based on type:
 * <ul>
 *     <li>READ: May read definition</li>
 *     <li>WRITE: May update definition</li>
 *     <li>NONE: May do nothing</li>
 * </ul>
 */
public enum AccessLevel {
    /**
     * Declaration order fixes ordinal(), so reordering changes any ordinal-based comparison.
     */
    READ,
    WRITE,
    NONE
}
