/*
 * Supplies the data-type filter tag and its hyphenated attribute key, id.
 */
package se.pelrabex.fieldsdrawable.filter;

public enum DataType {
    ID;

    public String attr() {
        return name().toLowerCase().replaceAll("_","-");
    }

    public static String tag() {
        return "data-type";
    }
}
