/*
 * Supplies the symbol browser: it turns SearchCriteria into an MTSymbolQuery for BrowserModel to
 * run, with an extra UNUSED selection for symbols that nothing references. Removal is allowed only
 * while that selection is active. Replacing symbols goes through the workspace, and isReplaceable
 * reports whether any given symbol is revision-locked. Removal and replacement both check the
 * workspace lock themselves and do nothing while it is locked.
 */
package se.pelrabex.mt.browser.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;

public class SymbolBrowserModel extends BrowserModel<MTSymbolHeader, SymbolType> {

    /**
     * Construct and initialise
     *
     * @param store the store
     * @param supportData support data
     */
    public SymbolBrowserModel(MTStore store, SupportData supportData) {
        super(store, supportData);
    }

    @Override
    public List<MTSymbol> loadFullEntities(List<Long> idList) {
        return getStore().getSymbolStore().findSymbols(idList);
    }

    @Override
    List<MTQuery.SortColumn> getColumns() {
        return Arrays.asList(MTQuery.SortColumn.TITLE, MTQuery.SortColumn.REVISION,
                MTQuery.SortColumn.OWNER, MTQuery.SortColumn.GROUP,
                MTQuery.SortColumn.LAST_MODIFIED, MTQuery.SortColumn.LAST_MODIFIED_BY);
    }

    @Override
    public List<MTNamedQuery> getQueries() {
        return getSupportData().getSymbolQueries();
    }

    @Override
    public List<? extends Type> getTypes() {
        return getSupportData().getSymbolTypes();
    }

    @Override
    MTQuery createQuery(SearchCriteria searchCriteria) {
        // Every query starts from the current workspace, so results follow whichever workspace is
        // current at load time.
        MTSymbolQuery query = getStore().getCurrentWorkspace().createQuery().symbols();

        switch (searchCriteria.getSelection()) {
            case ALL:
                query = query.selectAll();
                break;

            case QUERY: {
                // The named query must wrap an MTSymbolQuery, or this cast throws
                // ClassCastException. Filters and sorting are then applied on top of it.
                query = (MTSymbolQuery) searchCriteria.getQuery().getQuery();
            }

            break;

            case TYPE:
                // The criteria's Type must be a SymbolType for this cast to succeed.
                query = query.selectAll().withTypes((SymbolType) searchCriteria.getType());
                break;

            case UNUSED:
                // Only this selection makes the model removable; see isRemovable.
                query = query.selectUnused();
                break;
        }

        query = applyFilterAndSort(query, searchCriteria);

        return query;
    }

    @Override
    public boolean isRemovable() {
        // getSearchCriteria returns the criteria last passed to load, which start out as ALL. A
        // new model therefore refuses removal until it has been loaded with UNUSED.
        return isEditable() && (getSearchCriteria().getSelection() == Selection.UNUSED);
    }

    @Override
    Collection<MTSymbolHeader> removeImpl(Collection<MTSymbolHeader> toRemove) {
        Collection<MTSymbolHeader> removed = new HashSet<MTSymbolHeader>();

        // While the workspace is locked, the result is an empty set and nothing is removed. A
        // remote change on one symbol is logged and the loop moves on to the next.
        if (!getStore().getCurrentWorkspace().isLocked()) {
            for (MTSymbolHeader symbol : toRemove) {
                try {
                    if (symbol.remove()) {
                        removed.add(symbol);
                    }
                } catch (MTRemoteChangeException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        return removed;
    }

    @Override
    void replaceImpl(Collection<MTSymbolHeader> toReplace, MTSymbolHeader replaceWith) throws
            MTRemoteChangeException {
        // While the workspace is locked, this returns without replacing anything and without
        // throwing.
        if (!getStore().getCurrentWorkspace().isLocked()) {
            getStore().getCurrentWorkspace().replaceSymbols(toReplace, replaceWith);
        }
    }

    @Override
    public boolean isReplaceable(Collection<MTSymbolHeader> toCheck) {
        boolean canReplace = true;

        // The loop stops at the first revision-locked symbol. For example, [unlocked, locked,
        // unlocked] stops after the second element and returns false. An empty collection returns
        // true.
        for (Iterator<MTSymbolHeader> it = toCheck.iterator(); it.hasNext() && canReplace;) {
            MTSymbolHeader symbol = it.next();
            canReplace &= !symbol.isRevisionLocked();
        }

        return canReplace;
    }

    private MTSymbolQuery applyFilterAndSort(MTSymbolQuery query,
            SearchCriteria searchCriteria) {

        BrowserModel.Filter filter = searchCriteria.getFilter();

        // Each part of the filter is applied only when it is non-null and non-empty. The pattern
        // match uses the store's current language.
        if ((filter.filterString != null) && !filter.filterString.isEmpty()) {
            query = query.withPattern(filter.filterString, getStore().getCurrentLanguage());
        }

        if ((filter.categories != null) && !filter.categories.isEmpty()) {
            query = query.withCategories(false, filter.categories.toArray(new MTCategoryHeader[0]));
        }

        if ((filter.statuses != null) && !filter.statuses.isEmpty()) {
            query = query.withStatuses(false, filter.statuses.toArray(new MTStatusHeader[0]));
        }

        // Sorting is always applied, using the store's current language and the JVM default locale
        // for ordering.
        query = query.sort(searchCriteria.getSortColumn(), searchCriteria.isSortAscending(),
                getStore().getCurrentLanguage(), Locale.getDefault());

        return query;
    }
}
