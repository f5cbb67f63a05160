package se.pelrabex.mt.matrix.storage.relation;

/**
 * Thrown when a stored relation can not be read, for example when it names an unknown edge type.
 */
public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}
