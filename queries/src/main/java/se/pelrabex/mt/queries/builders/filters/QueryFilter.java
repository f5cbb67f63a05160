package se.pelrabex.mt.queries.builders.filters;

import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;

/**
 * One criterion of a query builder. A filter reads its state from a query (loadFromQuery), shows
 * it in its component, and narrows a query with it (apply). Listeners are told when the user
 * changes the filter.
 */
public interface QueryFilter {

    String getName();

    Icon getIcon();

    Optional<String> getDescription();

    /**
     * @return the rank of the filter in the list of filters that can be added
     */
    MTQueryActionProvider.Priority getPriority();

    /**
     * @return whether the filter can be used on queries such as this one
     */
    boolean isApplicable(MTQuery query);

    /**
     * @return whether the query holds this filter
     */
    boolean isApplied(MTQuery query);

    /**
     * @return whether the filter may be added and removed by the user; filters that cannot are
     *         always shown
     */
    boolean isRemovable();

    /**
     * @return whether the filter chooses what is selected, rather than narrowing it; such filters
     *         are applied first
     */
    boolean isSelectionFilter();

    void loadFromQuery(MTQuery query);

    MTQuery apply(MTQuery query);

    JComponent getFilterComponent();

    void addChangeListener(ChangeListener l);

    void removeChangeListener(ChangeListener l);
}
