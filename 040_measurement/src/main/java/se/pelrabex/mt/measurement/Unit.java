package se.pelrabex.mt.measurement;

import org.apache.commons.math.fraction.BigFraction;

/**
 * An <code>enum</code> that describes units that can be used in coordinate
 * systems in rendering.
 */
public enum Unit {

    /**
     * Pixels. Means device-dependent pixel.
     */
    PX("pixels", new BigFraction(1)),
    
    /**
     * Millimeters, DPI-dependent.
     */
    MM("millimeters", new BigFraction(480, 127)),
    
    /**
     * Centimeters, DPI-dependent.
     */
    CM("centimeters", new BigFraction(48 * 100, 127)),
    
    /**
     * Points = 1/72 inch, DPI-dependent.
     */
    PT("points", new BigFraction(4, 3)),
    
    /**
     * Picas = 12 pt = 1/6 inch, DPI-dependent.
     */
    PC("picas", new BigFraction(16)),
    
    /**
     * Inches, DPI-dependent.
     */
    IN("inches", new BigFraction(96)),
    
    /**
     * TWIPs = 1/1440 inch, DPI-dependent.
     */
    TWIP("TWIPs", new BigFraction(96, 96 * 15)),
    
    /**
     * English Metric Units, DPI-dependent. 1/914400 inch 
     */
    EMU("EMU", new BigFraction(1, 9525));
    /**
     * The factor between <code>this</code> unit and pixels.
     */
    private final BigFraction px;
    
    /**
     * The name of the unit.
     */
    private final String name;
    
    /**
     * Constructor.
     * @param name the name of the unit.
     * @param px the factor between this unit and pixels.
     */
    Unit(String name, BigFraction px) {
        this.name = name;
        this.px = px;
    }
    
    /**
     * Returns the name of the current unit.
     * @return the name. example: "centimeters".
     */
    public String getName() {
        return(this.name);
    }

    /**
     * Alternative to <code>valueOf</code>: uses the textual name of the
     * unit to obtain the <code>Unit</code> object.
     * @param s the name of the unit. Note: case matters!
     * @return the unit enum const.
     */
    public static Unit toUnit(String s) {
        // Matches the descriptive name such as "centimeters", not the constant name "CM". The
        // match is case-sensitive, and an unknown name throws.
        for(final Unit unit : values()) {
            if(unit.name.equals(s)) {
                return(unit);
            }
        }
        throw new IllegalArgumentException("No enum const class " + s);
    }

    /**
     * Method for calculating constant factors between this unit and pixels.
     * @param source the size in this unit.
     * @return the size in pixels.
     */
    BigFraction toPX(BigFraction source) {
        // The factor is pixels per unit at 96 dpi. MM is 480/127 = 96/25.4, so 10mm gives 4800/127
        // ≈ 37.8 px. Scaling by dpi is left to Length.
        return(px.multiply(source));
    }

    /**
     * Method for calculating constant factors between pixels and this unit.
     * @param source the size in pixels.
     * @return the size in this unit.
     */
    BigFraction fromPX(BigFraction source) {
        // The inverse of toPX. EMU has 1/9525, so 96 px gives 914400 EMU.
        return(source.divide(px));
    }
}
