/*
 * Declares how a timestamp query picks its entries: by ID, all, type, UUID, named query or title
 * pattern. Each method declared here returns MTTimestampQuery, so the steps chain into one query.
 */
package se.pelrabex.extensions.store.query;

import java.util.List;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * A query on the timestamps of a workspace.
 */
public interface MTTimestampQuery extends MTQuery, MTPatternQuery {

    MTTimestampQuery select(List<Long> ids);

    MTTimestampQuery selectAll();

    MTTimestampQuery selectByType(String type);

    MTTimestampQuery selectByUUID(List<String> uuids);

    MTTimestampQuery selectByNamedQuery(MTNamedQuery namedQuery);

    /**
     * Redeclares the inherited withPattern with a timestamp return type, so a chain stays typed as
     * a timestamp query.
     */
    MTTimestampQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);
}
