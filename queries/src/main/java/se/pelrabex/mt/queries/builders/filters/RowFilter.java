package se.pelrabex.mt.queries.builders.filters;

import java.util.Collection;

import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;

/**
 * A filter on rows of the result shown, which is given the rows selected when it is added.
 */
public interface RowFilter extends QueryFilter {

    void setSelectedRows(Collection<QueryBuilder.RowId> rows);
}
