package se.pelrabex.extensions.store;

/**
 * The summary of a list.
 */
public interface MTListHeader {

    long getID();

    String getUUID();

    public enum ResultType {
        MODEL,
        SYMBOL,
        DOCUMENT,
        ENTITY_PROPERTY,
        UNCOMPILABLE
    }
}
