/*
 * A named paper size that stores width and height as Length objects, built from Lengths, from
 * numbers with a unit or from parseable strings, the last two at 96 dpi. Equality and hashing use
 * only the dimensions, while sorting uses only the name.
 */
package se.pelrabex.mt.measurement.impl;

import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.PaperSize;
import se.pelrabex.mt.measurement.Unit;

public class DefaultPaperSize implements PaperSize, Comparable<PaperSize> {
    private final String name;
    private final Length width;
    private final Length height;

    public DefaultPaperSize(String name, Length width, Length height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    /**
     * For example ("X", 210, 297, Unit.MM) gives a 210 x 297 mm size at 96 dpi.
     */
    public DefaultPaperSize(String name, double width, double height, Unit unit) {
        this.name = name;
        this.width = new Length(width, unit);
        this.height = new Length(height, unit);
    }

    /**
     * The strings are parsed by Length(String), such as "210mm", which throws RuntimeException
     * when the number or a known unit is missing.
     */
    public DefaultPaperSize(String name, String width, String height) {
        this.name = name;
        this.width = new Length(width);
        this.height = new Length(height);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Length getWidth() {
        return width;
    }

    @Override
    public Length getHeight() {
        return height;
    }
    
    @Override
    public String toString() {
        return(getName());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DefaultPaperSize other = (DefaultPaperSize) obj;
        // The fields match if they are the same reference, or both are non-null and Length.equals
        // matches the pixel fraction and dpi; 21cm and 210mm both give 100800/127 px, so they
        // compare equal.
        if (this.width != other.width && (this.width == null || !this.width.equals(other.width))) {
            return false;
        }
        if (this.height != other.height && (this.height == null || !this.height.equals(other.height))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // The hash uses the same two fields as equals, so sizes that are equal also hash alike.
        hash = 17 * hash + (this.width != null ? this.width.hashCode() : 0);
        hash = 17 * hash + (this.height != null ? this.height.hashCode() : 0);
        return hash;
    }

    @Override
    public int compareTo(PaperSize o) {
        // String.compareTo is case-sensitive, so "a4" sorts after "B5".
        return(getName().compareTo(o.getName()));
    }
}
