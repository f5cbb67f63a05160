/*
 * Supplies the context and change notification that concrete filters share, plus a helper reading
 * a query's result type. Subclasses call fireChange after their value changes, and getResultType
 * lets them decide from the first result type whether they apply.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.util.Optional;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;

/**
 * Base for filters: holds the context and the change listeners. Filters are removable, narrowing,
 * of normal priority and without description unless they say otherwise.
 */
public abstract class AbstractQueryFilter implements QueryFilter {

    private final Context context;
    private final EventListenerList listeners = new EventListenerList();

    public AbstractQueryFilter(Context context) {
        this.context = context;
    }

    /**
     * Only the first result type is used, and no result types gives empty.
     */
    protected static Optional<QueryBuilderFactory.QueryType> getResultType(MTQuery query) {
        if (query == null || query.getResultTypes().isEmpty()) {
            return Optional.empty();
        }
        // valueOf needs the name of a QueryType constant, and any other name throws
        // IllegalArgumentException; when the first result type is "MODEL", the result is
        // QueryType.MODEL.
        return Optional.of(QueryBuilderFactory.QueryType.valueOf(query.getResultTypes().iterator().next()));
    }

    public Context getContext() {
        return context;
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.empty();
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.NORMAL;
    }

    @Override
    public boolean isRemovable() {
        return true;
    }

    @Override
    public boolean isSelectionFilter() {
        return false;
    }

    @Override
    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    @Override
    public void removeChangeListener(ChangeListener l) {
        listeners.remove(ChangeListener.class, l);
    }

    protected void fireChange() {
        // One event, with this filter as source, goes to every listener; getListeners returns a
        // copied array, so a listener may remove itself during the loop.
        ChangeEvent evt = new ChangeEvent(this);
        for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
            l.stateChanged(evt);
        }
    }
}
