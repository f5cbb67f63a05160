/*
 * Narrows model queries to the models followed by chosen subscribers, and is offered only when
 * revisions are enabled. Its static helpers, which name, draw and list subscribers, are shared
 * with SubscriberGroupsFilter. The value selection hooks below map subscribers to IDs, names and
 * icons, and move the chosen subscribers between the query state and the model query builder.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.util.Comparator;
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
 * Narrows models to those the chosen subscribers (users, external addresses or groups) follow.
 * Offered only when revisions are enabled.
 */
public class SubscriberFilter extends ValueSelectionFilter<MTSubscriber> {

    public SubscriberFilter(Context context) {
        super(context);
    }

    /**
     * The name shown for a subscriber: the full name when there is one, otherwise the address.
     */
    static String getSubscriberName(MTSubscriber subscriber) {
        // A missing or blank full name falls back to the address; a full name of "  " shows the
        // address.
        return subscriber.getFullName().filter(name -> !name.isBlank()).orElse(subscriber.getEmail());
    }

    static Icon getSubscriberIcon(MTSubscriber subscriber) {
        // Groups are checked first, then users; any other subscriber gets the mail icon.
        return new HiDpiIcon(URLS.createURL(subscriber.isGroup() ? "icon:t16/users.png"
                : subscriber.isUser() ? "icon:t16/user.png" : "icon:t16/mail.png"));
    }

    /**
     * All subscribers of the workspace, by name.
     */
    static List<MTSubscriber> findSubscribers(Context context) {
        // Runs a query on the current workspace at each call, so the list reflects the store at
        // that moment; results are sorted by the shown name ignoring case.
        return context.getStore().getCurrentWorkspace().createQuery().subscribers().selectAll().execute()
                .getIterator(MTSubscriber.class).stream()
                .sorted(Comparator.comparing(SubscriberFilter::getSubscriberName, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("SubscriberFilter.name");
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString("SubscriberFilter.description"));
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/mail.png"));
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        // Both enabled revisions and a MODEL result type are required.
        return getContext().getConfiguration().isRevisionsEnabled()
                && getResultType(query).map(t -> t == QueryBuilderFactory.QueryType.MODEL).orElse(false);
    }

    @Override
    public boolean isApplied(MTQuery query) {
        // Applied whenever the state carries subscribers, whatever the result type.
        return query.getState().isWithSubscribers();
    }

    @Override
    List<MTSubscriber> loadValues() {
        return findSubscribers(getContext());
    }

    @Override
    Object getKey(MTSubscriber subscriber) {
        // Subscribers are told apart by their ID.
        return subscriber.getId();
    }

    @Override
    String getValueName(MTSubscriber subscriber) {
        return getSubscriberName(subscriber);
    }

    @Override
    Icon getValueIcon(MTSubscriber subscriber) {
        return getSubscriberIcon(subscriber);
    }

    @Override
    List<MTSubscriber> readSelection(MTQuery query) {
        return query.getState().getSubscribers();
    }

    @Override
    MTQuery applySelection(MTQuery query, List<MTSubscriber> subscribers) {
        // The chosen list is passed on as an array.
        return query.models().withSubscribers(false, subscribers.toArray(new MTSubscriber[0]));
    }
}
