/*
 * Declares the summary of a list: its numeric ID, UUID and last-modified date, plus a nested enum
 * of result kinds.
 */
package se.pelrabex.extensions.store;

import java.util.Date;

/**
 * The summary of a list.
 */
public interface MTListHeader {

    long getID();

    Date getLastModified();

    String getUUID();

    public enum ResultType {
        MODEL,
        SYMBOL,
        DOCUMENT,
        ENTITY_PROPERTY,
        UNCOMPILABLE
    }
}
