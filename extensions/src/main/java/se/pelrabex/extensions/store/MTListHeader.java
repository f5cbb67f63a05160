package se.pelrabex.extensions.store;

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
