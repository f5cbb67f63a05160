package se.pelrabex.mt.measurement;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Objects;

import org.apache.commons.math.fraction.BigFraction;

/**
 * Class representing a length measurement. You instantiate lengths like this:
 * <pre>
 * Length a = new Length("5.2cm");
 * Length b = new Length(5.2, Unit.CM);
 * </pre>
 * <b>DPI</b> is a crucial factor in size calculations for highly magnified 
 * content. When calculating complex sizes it is very important to take dpi
 * differences into account. For this reason the dpi is set to 96 if using
 * the constructors without a dpi parameter. Note that dpi is
 * kept with every <code>Length</code> object. This way dpi changes in the
 * environment will not affect current measurements. Lengths with different
 * dpi cannot be combined in arithmetic operations.
 */
public class Length {
    
    /**
     * The length as a big fraction. Big fractions are used to avoid numerical errors
     * when converting lengths.
     */
    private BigFraction length;
    
    /**
     * The dpi as a big fraction. Big fractions are used to avoid numerical errors
     * when converting lengths.
     */
    private BigFraction dpi;

    /**
     * Convenience constructor with default dpi (96).
     * @param length the length in units given by the second parameter.
     * @param unit the unit for the given length.
     */
    public Length(double length, Unit unit) {
        this(length, unit, 96);
    }

    /**
     * Convenience constructor with defined dpi. Using a different dpi than 
     * default might give different results for lengths that are given in
     * units other than px.
     * @param length the length in units given by the second parameter.
     * @param unit the unit for the given length.
     * @param dpi the dpi.
     */
    public Length(double length, Unit unit, int dpi) {
        // Stored as a ratio to 96, so the default is exactly 1 and 300 dpi becomes 25/8. It must
        // be set before set() runs, because set() scales by it.
        this.dpi = new BigFraction(dpi, 96);
         set(new BigFraction(length), unit);
    }
    
    /**
     * Creates a length from a string describing the length. The length expression
     * must match the following pattern:
     * <pre>
     * number ws unit
     * </pre>
     * <ul>
     * <li>number is an integer or a decimal number. Comma is allowed so that
     * European decimal separator can be used.
     * <li>ws is zero or more whitespace characters</li>
     * <li>unit is one of the following letter combinations: <b>mm, px, pt, pc,
     * cm, in, twip</b>. Case insensitive</li>
     * </ul>
     * String constructors use 96 dpi as default.
     * @param length the string describing the length.
     */
    public Length(String length) {
        this(length, 96);
    }

    /**
     * Creates a length from a string describing the length. The length expression
     * must match the following pattern:
     * <pre>
     * number ws unit
     * </pre>
     * <ul>
     * <li>number is an integer or a decimal number. Comma is allowed so that
     * European decimal separator can be used.
     * <li>ws is zero or more whitespace characters</li>
     * <li>unit is one of the following letter combinations: <b>mm, px, pt, pc,
     * cm, in, twip</b>. Case insensitive</li>
     * </ul>
     * String constructors use the supplied dpi. The dpi is relevant for
     * lengths in all units except px.
     * @param length the string describing the length.
     * @param dpi the dpi.
     */
    public Length(String length, int dpi) {
        // Set first: every branch below calls set(), which scales by this ratio.
        this.dpi = new BigFraction(dpi, 96);
        try {
            // Lowercasing makes the unit case-insensitive, and the comma swap lets "5,2cm" read as
            // 5.2.
            length = length.toLowerCase().replace(",", ".");
            // With default syntax the tokenizer reads digits, '.' and '-' as a number and letters
            // as a word, so "5.2cm" and "5.2 cm" both split into 5.2 and "cm".
            StreamTokenizer tok = new StreamTokenizer(new StringReader(length));
            int token = tok.nextToken();
            if(token != StreamTokenizer.TT_NUMBER) {
                throw(new RuntimeException("expected number"));
            }
            double number = tok.nval;
            // Anything after the unit word is never read.
            token = tok.nextToken();
            if(token != StreamTokenizer.TT_WORD) {
                throw(new RuntimeException("expected word after number"));
            }
            String unit = tok.sval;
            if(unit.equals("mm")) {
                set(new BigFraction(number), Unit.MM);
            } else if(unit.equals("px")) {
                set(new BigFraction(number), Unit.PX);
            } else if(unit.equals("pt")) {
                set(new BigFraction(number), Unit.PT);
            } else if(unit.equals("pc")) {
                set(new BigFraction(number), Unit.PC);
            } else if(unit.equals("cm")) {
                set(new BigFraction(number), Unit.CM);
            } else if(unit.equals("in")) {
                set(new BigFraction(number), Unit.IN);
            } else if(unit.equals("twip")) {
                set(new BigFraction(number), Unit.TWIP);
            } else {
                throw(new RuntimeException("Unknown unit: '" + unit + "'"));
            }
        } catch(IOException ex) {
            // Rethrown unchecked so the constructor declares no checked exception, like the parse
            // errors above.
            throw(new RuntimeException(ex));
        }
    }

    /**
     * Internal constructor that does not make any calculations: uses supplied
     * big fraction values directly
     * @param length the length as a big fraction
     * @param dpi the dpi as a big fraction.
     */
    private Length(BigFraction length, BigFraction dpi) {
        // No scaling here: the length is already in device pixels for this dpi ratio.
        this.length = length;
        this.dpi = dpi;
    }
    
    /**
     * Method that returns the length in the requested unit. Note: if the unit is
     * PX, the dpi field is ignored.
     * @param unit the requested unit: <code>Unit.PX, MM, CM, IN, EMU, PT, PC or TWIP</code>
     * @return the requested length
     */
    public double get(Unit unit) {
        // The stored value is device pixels. Dividing by the unit factor gives the 96-dpi amount,
        // and dividing by the dpi ratio undoes set(). Example: 1in at 192 dpi is stored as 192,
        // and 192 / 96 / 2 = 1. PX skips the dpi step.
        BigFraction result = unit.fromPX(length);
        if(unit == Unit.PX) {
            return result.doubleValue();
        } else {
            return result.divide(dpi).doubleValue();
        }
    }
    
    /**
     * Method for addition of two lengths. Using dpi:s different from that of the
     * this length will generate an exception.
     * @param other the other length.
     * @return the sum.
     */
    public Length add(Length other) {
        // Both dpi values are ratios to 96, so this compares scaling factors. The result keeps
        // this dpi.
        if(!dpi.equals(other.dpi)) {
            throw(new IllegalArgumentException("dpi differs"));
        }
        return new Length(length.add(other.length), dpi);
    }

    /**
     * Method for subtraction of two lengths. Using dpi:s different from that of the
     * this length will generate an exception.
     * @param other the other length.
     * @return the difference.
     */
    public Length subtract(Length other) {
        if(!dpi.equals(other.dpi)) {
            throw(new IllegalArgumentException("dpi differs"));
        }
        return new Length(length.subtract(other.length), dpi);
    }

    /**
     * Method for multiplication of two lengths. This looks strange but sometimes
     * you have lengths that are relative to each other in the form of coefficients
     * and multiplication makes sense. Using dpi:s different from that of the
     * this length will generate an exception.
     * @param other the other length.
     * @return the product.
     */
    public Length multiply(Length other) {
        // Multiplies the stored device-pixel values directly. The result carries this dpi.
        if(!dpi.equals(other.dpi)) {
            throw(new IllegalArgumentException("dpi differs"));
        }
        return new Length(length.multiply(other.length), dpi);
    }

    /**
     * Method for division of two lengths. This looks strange but sometimes
     * you have lengths that are relative to each other in the form of coefficients
     * and division makes sense. Using dpi:s different from that of the
     * this length will generate an exception.
     * @param other the other length.
     * @return the quotient.
     */
    public Length divide(Length other) {
        // Divides the stored device-pixel values directly. The result carries this dpi.
        if(!dpi.equals(other.dpi)) {
            throw(new IllegalArgumentException("dpi differs"));
        }
        return new Length(length.divide(other.length), dpi);
    }
    
    /**
     * Sets a measured value in an arbitrary unit.
     * @param length the value.
     * @param unit the unit.
     */
    private void set(BigFraction length, Unit unit) {
        // PX values are stored unscaled. Every other unit is converted at 96 dpi and then scaled
        // by the dpi ratio. Example: 2.54cm at 96 dpi gives 2.54 × 4800/127 = 96.
        if(unit == Unit.PX) {
            this.length = unit.toPX(length);
        } else {
            this.length = dpi.multiply(unit.toPX(length));
        }
    }

    @Override
    public String toString() {
        // Defaults to millimeters.
        return(toString(Unit.MM));
    }

    /**
     * Method for getting a string representation of the length in a requested unit.
     * The unit name is appended as default.
     * @param unit the requested unit.
     * @return the string representation. Note that decimals will be displayed 
     * using the decimal separator decided by the current locale. If the number
     * needs to be parsed later again by a String constructor, use 
     * <code>toCanonicalString</code> instead.
     */
    public String toString(Unit unit) {
        // Uses an empty pattern with locale symbols, up to four decimals and no grouping. The
        // suffix is the enum constant name lowercased, so 5.2cm prints as "52mm".
        DecimalFormat formatter = new DecimalFormat("");
        formatter.setGroupingUsed(false);
        formatter.setMaximumFractionDigits(4);
        formatter.setMinimumFractionDigits(0);
        return(String.format("%s%s", formatter.format(get(unit)), unit.name().toLowerCase()));
    }

    /**
     * Method for getting a canonical String serialization that can be parsed
     * by the String constructor. The String will be given in <b>MM</b>.
     * @return the canonical string.
     */
    public String toCanonicalString() {
        return(toCanonicalString(Unit.MM));
    }

    /**
     * Method for getting a canonical String serialization that can be parsed
     * by the String constructor. The requested unit will be used.
     * @param unit the requested unit.
     * @return the canonical string.
     */
    public String toCanonicalString(Unit unit) {
        DecimalFormat formatter = new DecimalFormat("");
        // The separator is forced to '.' and grouping is off so the String constructor can read
        // the number back. Rounding to four decimals means a round trip can lose precision.
        DecimalFormatSymbols dfs = formatter.getDecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        formatter.setDecimalFormatSymbols(dfs);
        formatter.setGroupingUsed(false);
        formatter.setMaximumFractionDigits(4);
        formatter.setMinimumFractionDigits(0);
        return(String.format("%s%s", formatter.format(get(unit)), unit.name().toLowerCase()));
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping the two consistent.
        int hash = 3;
        hash = 53 * hash + Objects.hashCode(this.length);
        hash = 53 * hash + Objects.hashCode(this.dpi);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Length other = (Length) obj;
        // Equality is on the stored pixel value and the dpi ratio. So 1in and 96px at 96 dpi are
        // equal, but 1in at 96 and at 192 dpi are not.
        if (!Objects.equals(this.length, other.length)) {
            return false;
        }
        if (!Objects.equals(this.dpi, other.dpi)) {
            return false;
        }
        return true;
    }
}
