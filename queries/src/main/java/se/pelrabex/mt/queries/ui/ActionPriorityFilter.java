package se.pelrabex.mt.queries.ui;

import se.pelrabex.extensions.store.query.MTQueryActionProvider;

/**
 * Lets a stored query give the actions on its result another priority than their own, so that
 * other actions are offered first.
 */
@FunctionalInterface
public interface ActionPriorityFilter {

    /**
     * @return the priority the action has on the query's result
     */
    MTQueryActionProvider.Priority getPriority(MTQueryActionProvider.QueryAction<?> action);
}
