/*
 * Narrows a subscriber query to the chosen subscriber types. ValueSelectionFilter supplies the
 * value list, the popup and the editor text, and this class fills in the type-specific hooks. The
 * choices are every SubscriberType constant, read back from and written to the query state's
 * subscriber types.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.swing.Icon;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTSubscriberQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Narrows subscribers to the chosen kinds: users, external addresses or groups.
 */
public class SubscriberTypeFilter extends ValueSelectionFilter<MTSubscriberQuery.SubscriberType> {

    public SubscriberTypeFilter(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("SubscriberTypeFilter.name");
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString("SubscriberTypeFilter.description"));
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/users.png"));
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        // Offered only when the query's result type is SUBSCRIBER; an empty result type counts as
        // not applicable.
        return getResultType(query).map(t -> t == QueryBuilderFactory.QueryType.SUBSCRIBER).orElse(false);
    }

    @Override
    public boolean isApplied(MTQuery query) {
        return query.getState().isWithSubscriberTypes();
    }

    @Override
    List<MTSubscriberQuery.SubscriberType> loadValues() {
        return Arrays.asList(MTSubscriberQuery.SubscriberType.values());
    }

    @Override
    String getValueName(MTSubscriberQuery.SubscriberType type) {
        // The label key is built from the constant's name, so USER reads the entry
        // SubscriberTypeFilter.USER.
        return Babel.getInstance().getString("SubscriberTypeFilter." + type.name());
    }

    @Override
    Icon getValueIcon(MTSubscriberQuery.SubscriberType type) {
        switch (type) {
            case USER:
                return new HiDpiIcon(URLS.createURL("icon:t16/user.png"));
            case GROUP:
                return new HiDpiIcon(URLS.createURL("icon:t16/users.png"));
            // Any constant other than USER and GROUP gets the mail icon.
            default:
                return new HiDpiIcon(URLS.createURL("icon:t16/mail.png"));
        }
    }

    @Override
    List<MTSubscriberQuery.SubscriberType> readSelection(MTQuery query) {
        // Returns a copy, so later changes to the filter's selection list leave the query state's
        // list untouched.
        return new ArrayList<>(query.getState().getSubscriberTypes());
    }

    @Override
    MTQuery applySelection(MTQuery query, List<MTSubscriberQuery.SubscriberType> types) {
        // Calls subscribers() before narrowing; ValueSelectionFilter calls this only with a
        // non-empty list.
        return query.subscribers().withSubscriberTypes(types);
    }
}
