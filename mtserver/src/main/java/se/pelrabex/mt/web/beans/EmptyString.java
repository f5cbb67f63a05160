package se.pelrabex.mt.web.beans;

/**
 * Turns a null string into the empty string.
 */
public class EmptyString {

    public static String value(String in) {
        if (in == null) {
            return "";
        }
        return in;
    }
}
