/*
 * Lets a query builder narrow model, object or document queries to chosen permission groups. The
 * shared base offers a filter only when the current repository has permissions enabled and the
 * query's result type matches the subclass's type. It lists the repository's group headers sorted
 * by title, keys them by UUID and reads a saved selection straight from the query state. Each
 * subclass only supplies the store call that applies the groups.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Filters that narrow content to the chosen permission groups. Offered only when the repository
 * uses permissions.
 */
public interface GroupFilter extends QueryFilter {

    /**
     * Models of the chosen groups.
     */
    class Models extends GroupSelectionFilter {
        public Models(Context context) {
            super(context, QueryBuilderFactory.QueryType.MODEL);
        }

        @Override
        MTQuery applySelection(MTQuery query, List<MTGroupHeader> groups) {
            return query.models().withGroups(groups.toArray(new MTGroupHeader[0]));
        }
    }

    /**
     * Objects of the chosen groups. The store offers no narrowing of object queries by group, so
     * the filter is offered on no query; a query holding it is still recognised.
     */
    class Symbols extends GroupSelectionFilter {
        public Symbols(Context context) {
            super(context, QueryBuilderFactory.QueryType.SYMBOL);
        }

        /**
         * Overrides the base check so the filter never appears in the menu for any query.
         */
        @Override
        public boolean isApplicable(MTQuery query) {
            return false;
        }

        @Override
        public boolean isApplied(MTQuery query) {
            // Uses the base check, not the overridden one, so a saved object query with groups is
            // still recognised when permissions are on.
            return super.isApplicable(query) && query.getState().isWithGroups();
        }

        @Override
        MTQuery applySelection(MTQuery query, List<MTGroupHeader> groups) {
            // Returns the query unchanged because nothing is narrowed for objects.
            return query;
        }
    }

    /**
     * Documents of the chosen groups.
     */
    class Documents extends GroupSelectionFilter {
        public Documents(Context context) {
            super(context, QueryBuilderFactory.QueryType.DOCUMENT);
        }

        @Override
        MTQuery applySelection(MTQuery query, List<MTGroupHeader> groups) {
            return query.documents().withGroups(groups.toArray(new MTGroupHeader[0]));
        }
    }
}

/**
 * A group filter on one result type.
 */
abstract class GroupSelectionFilter extends ValueSelectionFilter<MTGroupHeader> implements GroupFilter {

    private final QueryBuilderFactory.QueryType type;

    GroupSelectionFilter(Context context, QueryBuilderFactory.QueryType type) {
        super(context);
        this.type = type;
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("GroupFilter.name");
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString("GroupFilter.description"));
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/users.png"));
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        // Both conditions must hold: with permissions disabled no group filter is offered,
        // whatever the result type.
        return getContext().getStore().getCurrentRepository().isEnablePermissions()
                && getResultType(query).map(t -> t == type).orElse(false);
    }

    @Override
    public boolean isApplied(MTQuery query) {
        // Only the stored group flag is consulted here; the result type is not checked.
        return query.getState().isWithGroups();
    }

    @Override
    List<MTGroupHeader> loadValues() {
        // Copies the repository's headers into a new list so the sort works on a list of its own.
        List<MTGroupHeader> groups = new ArrayList<>(getContext().getStore().getCurrentRepository().findGroupHeaders());
        groups.sort(Comparator.comparing(MTGroupHeader::getTitle, String.CASE_INSENSITIVE_ORDER));
        return groups;
    }

    @Override
    Object getKey(MTGroupHeader group) {
        // Groups are identified by UUID, so two groups sharing a title stay distinct.
        return group.getUUID();
    }

    @Override
    String getValueName(MTGroupHeader group) {
        return group.getTitle();
    }

    @Override
    Icon getValueIcon(MTGroupHeader group) {
        return new HiDpiIcon(URLS.createURL("icon:t16/users.png"));
    }

    @Override
    List<MTGroupHeader> readSelection(MTQuery query) {
        // The selection is taken as stored in the query, without matching it against the loaded
        // groups.
        return query.getState().getGroups();
    }
}
