/*
 * Supplies the attribute filter tag and its attribute key, value, holding an expression.
 */
package se.pelrabex.fieldsdrawable.filter;

public enum AttributeValue {
    VALUE;
    
    public String attr() {
        return name().toLowerCase().replaceAll("_","-");
    }

    public static String tag() {
        return "attribute";
    }
}
