/*
 * Narrows subscriber queries to the members of chosen groups, reusing SubscriberFilter's listing,
 * names and icons. The value selection hooks offer only group subscribers and move the chosen
 * groups between the query state and the subscriber query builder.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Narrows subscribers to the members of the chosen subscriber groups.
 */
public class SubscriberGroupsFilter extends ValueSelectionFilter<MTSubscriber> {

    public SubscriberGroupsFilter(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("SubscriberGroupsFilter.name");
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString("SubscriberGroupsFilter.description"));
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/users_relation.png"));
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        // Offered only when the result type is SUBSCRIBER.
        return getResultType(query).map(t -> t == QueryBuilderFactory.QueryType.SUBSCRIBER).orElse(false);
    }

    @Override
    public boolean isApplied(MTQuery query) {
        // Applied whenever the state carries subscriber groups.
        return query.getState().isWithSubscriberGroups();
    }

    @Override
    List<MTSubscriber> loadValues() {
        // Keeps only groups, in the name order that findSubscribers gives, and runs a workspace
        // query on each call.
        return SubscriberFilter.findSubscribers(getContext()).stream()
                .filter(MTSubscriber::isGroup)
                .collect(Collectors.toList());
    }

    @Override
    Object getKey(MTSubscriber group) {
        // Groups are told apart by their ID.
        return group.getId();
    }

    @Override
    String getValueName(MTSubscriber group) {
        return SubscriberFilter.getSubscriberName(group);
    }

    @Override
    Icon getValueIcon(MTSubscriber group) {
        return SubscriberFilter.getSubscriberIcon(group);
    }

    @Override
    List<MTSubscriber> readSelection(MTQuery query) {
        // The new ArrayList makes the returned list separate from the state's collection.
        return new ArrayList<>(query.getState().getSubscriberGroups());
    }

    @Override
    MTQuery applySelection(MTQuery query, List<MTSubscriber> groups) {
        // Hands the chosen groups to the subscriber query builder.
        return query.subscribers().withSubscriberGroups(groups);
    }
}
