package se.pelrabex.extensions.store.query;

import java.util.List;

/**
 * A query on the users of a workspace.
 */
public interface MTUserQuery extends MTQuery, MTPatternQuery, MTSortableQuery {

    MTUserQuery selectAll();

    MTUserQuery select(List<String> usernames);
}
