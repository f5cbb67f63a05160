package se.pelrabex.extensions.store.query;

import java.util.List;

/**
 * A query on the categories of a repository.
 */
public interface MTCategoryQuery extends MTQuery {

    MTCategoryQuery select(List<Long> ids);

    MTCategoryQuery selectByUUID(List<String> uuids);

    MTCategoryQuery selectAll();
}
