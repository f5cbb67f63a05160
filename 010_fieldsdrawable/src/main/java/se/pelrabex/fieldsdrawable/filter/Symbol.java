/*
 * Supplies the symbol filter tag and its keys, type-id and variant-id, hyphenated from constant
 * names.
 */
package se.pelrabex.fieldsdrawable.filter;

public enum Symbol {
    TYPE_ID,
    VARIANT_ID;

    public String attr() {
        return name().toLowerCase().replaceAll("_","-");
    }

    public static String tag() {
        return "symbol";
    }
}
