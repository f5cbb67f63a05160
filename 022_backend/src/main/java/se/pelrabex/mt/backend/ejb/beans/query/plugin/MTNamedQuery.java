package se.pelrabex.mt.backend.ejb.beans.query.plugin;

import java.util.UUID;

/**
 * Tuple type for UUID and query data
 */
public interface MTNamedQuery
{
    /**
     * Get the internal UUID for this query.
     * @return The internal UUID.
     */
    UUID getUUID();
    /**
     * A XML-serialized representation of the query.
     *
     * @return A XML string representation for the query.
     */
    String getQueryXML();
}
