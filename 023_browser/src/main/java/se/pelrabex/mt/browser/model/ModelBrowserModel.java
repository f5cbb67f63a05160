/*
 * Supplies the model browser: it turns SearchCriteria into an MTModelQuery for BrowserModel to
 * run. The selection picks the base query, applyFilterAndSort narrows and orders it, and
 * SupportData provides the named queries and types offered to the user. Removal deletes headers
 * one at a time and collects those the store reports as removed.
 */
package se.pelrabex.mt.browser.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.Type;

public class ModelBrowserModel extends BrowserModel<MTModelHeader, ModelType> {

    /**
     * Construct and initialise
     *
     * @param store the store
     * @param supportData support data
     */
    public ModelBrowserModel(MTStore store, SupportData supportData) {
        super(store, supportData);
    }

    @Override
    public List<MTModel> loadFullEntities(List<Long> idList) {
        return getStore().getModelStore().findModels(idList);
    }

    @Override
    List<MTQuery.SortColumn> getColumns() {
        return Arrays.asList(MTQuery.SortColumn.TITLE, MTQuery.SortColumn.REVISION,
                MTQuery.SortColumn.OWNER, MTQuery.SortColumn.GROUP,
                MTQuery.SortColumn.LAST_MODIFIED, MTQuery.SortColumn.LAST_MODIFIED_BY);
    }

    @Override
    public List<MTNamedQuery> getQueries() {
        return getSupportData().getModelQueries();
    }

    @Override
    public List<? extends Type> getTypes() {
        return getSupportData().getModelTypes();
    }

    @Override
    MTQuery createQuery(SearchCriteria searchCriteria) {
        // Every query starts from the current workspace, so results follow whichever workspace is
        // current at load time.
        MTModelQuery query = getStore().getCurrentWorkspace().createQuery().models();

        switch (searchCriteria.getSelection()) {
            case ALL:
                query = query.selectAll();
                break;

            case QUERY:
                // The named query must wrap an MTModelQuery, or this cast throws
                // ClassCastException. Filters and sorting are then applied on top of it.
                query = (MTModelQuery) searchCriteria.getQuery().getQuery();
                break;

            case TYPE:
                // The criteria's Type must be a ModelType for this cast to succeed.
                query = query.selectAll().withTypes((ModelType) searchCriteria.getType());
                break;
        }

        query = applyFilterAndSort(query, searchCriteria);
        return query;
    }

    @Override
    public boolean isRemovable() {
        // Models can be removed whenever the workspace is unlocked, regardless of the selection.
        return isEditable();
    }

    @Override
    Collection<MTModelHeader> removeImpl(Collection<MTModelHeader> toRemove) {
        Collection<MTModelHeader> removed = new HashSet<MTModelHeader>();

        // A remote change on one header is logged and the loop continues, so the other headers are
        // still tried. Only headers whose remove() returned true end up in the result.
        for (MTModelHeader model : toRemove) {
            try {
                if (model.remove()) {
                    removed.add(model);
                }
            } catch (MTRemoteChangeException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
        }

        return removed;
    }

    @Override
    void replaceImpl(Collection<MTModelHeader> toReplace, MTModelHeader replaceWith) throws
            MTRemoteChangeException {
        throw new UnsupportedOperationException("Not supported yet!");
    }

    @Override
    public boolean isReplaceable(Collection<MTModelHeader> toCheck) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Each part of the filter is applied only when it is non-null and non-empty. For example, a
     * pattern of "" together with an empty category set leaves only the status filter and the
     * sort. The pattern match uses the store's current language.
     */
    private MTModelQuery applyFilterAndSort(MTModelQuery query,
            SearchCriteria searchCriteria) {

        BrowserModel.Filter filter = searchCriteria.getFilter();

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
