/*
 * Supplies the attribute-type filter tag and its hyphenated attribute key, uuid.
 */
package se.pelrabex.fieldsdrawable.filter;

public enum AttributeType {
    UUID;

    public String attr() {
        return name().toLowerCase().replaceAll("_","-");
    }

    public static String tag() {
        return "attribute-type";
    }
}
