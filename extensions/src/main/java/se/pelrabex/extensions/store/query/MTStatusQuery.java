package se.pelrabex.extensions.store.query;

import java.util.List;

/**
 * A query on the statuses of a repository.
 */
public interface MTStatusQuery extends MTQuery {

    MTStatusQuery select(List<Long> ids);

    MTStatusQuery selectByUUID(List<String> uuids);

    MTStatusQuery selectAll();
}
