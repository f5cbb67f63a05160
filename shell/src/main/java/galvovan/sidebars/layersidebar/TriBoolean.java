package galvovan.sidebars.layersidebar;

/**
 * A boolean with a third value, TRULSE, between TRUE and FALSE: a layer shown faded.
 */
public enum TriBoolean {
    TRUE,
    TRULSE,
    FALSE;

    /**
     * @return the value after this one when the user clicks: TRUE, TRULSE, FALSE, then TRUE again
     */
    public TriBoolean next() {
        return values()[(ordinal() + 1) % values().length];
    }
}
