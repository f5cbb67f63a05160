package se.pelrabex.extensions.store.query;

import java.util.Date;

/**
 * A query that can be limited to what changed since a point in time.
 */
public interface MTDateFilterQuery {

    MTQuery withChangesSince(Date date);
}
