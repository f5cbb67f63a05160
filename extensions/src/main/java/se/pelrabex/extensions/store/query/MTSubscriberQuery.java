package se.pelrabex.extensions.store.query;

import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.store.MTSubscriber;

/**
 * A query on the subscribers of a workspace.
 */
public interface MTSubscriberQuery extends MTQuery, MTPatternQuery, MTSortableQuery {

    MTSubscriberQuery selectAll();

    MTSubscriberQuery select(List<Long> ids);

    MTSubscriberQuery withSubscriberTypes(Collection<SubscriberType> types);

    MTSubscriberQuery withSubscriberGroups(Collection<MTSubscriber> groups);

    /**
     * The kinds of subscriber.
     */
    enum SubscriberType {
        USER,
        EXTERNAL,
        GROUP
    }
}
