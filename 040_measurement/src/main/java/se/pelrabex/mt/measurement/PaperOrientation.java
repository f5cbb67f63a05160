package se.pelrabex.mt.measurement;

/**
 * Enum that specifies a paper orientation (landscape or portrait).
 */
public enum PaperOrientation {
    /**
     * DefaultPaperLayout's no-argument constructor uses LANDSCAPE.
     */
    PORTRAIT, LANDSCAPE
}
