package se.pelrabex.mt.backend.ejb;

/**
 * Constants carry no data; only name and ordinal distinguish them.
 */
public enum ColorSpace {
    /**
     * Standard Red Green Blue (sRGB) color space
     */
    SRGB,

    /**
     * Hue Saturation Brightness (HSB) color space
     */
    HSB

}
