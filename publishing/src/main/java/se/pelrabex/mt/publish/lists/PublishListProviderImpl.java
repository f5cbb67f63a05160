package se.pelrabex.mt.publish.lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.QueryDataProviderImpl;
import se.pelrabex.mt.queries.storage.StoredQuery;
import se.pelrabex.mt.queries.ui.models.Column;

/**
 * Gives publications the lists of the current workspace: the stored queries that the query part
 * keeps as workspace plug-in data, each run through the store's query service when its result is
 * asked for.
 */
public class PublishListProviderImpl implements PublishListProvider {

    private final AtomicReference<MTStore> store = new AtomicReference<>();
    private final AttributeHelper attributes = new AttributeHelper();

    protected void activate(ComponentContext ctx) {
    }

    protected void deactivate(ComponentContext ctx) {
    }

    protected void setStore(MTStore store) {
        this.store.set(store);
    }

    protected void unsetStore(MTStore store) {
        this.store.compareAndSet(store, null);
    }

    protected void addDataType(AttributeDataType dataType) {
        attributes.addDataType(dataType);
    }

    protected void removeDataType(AttributeDataType dataType) {
        attributes.removeDataType(dataType);
    }

    protected void addPresenter(AttributePresenter presenter) {
        attributes.addPresenter(presenter);
    }

    protected void removePresenter(AttributePresenter presenter) {
        attributes.removePresenter(presenter);
    }

    @Override
    public List<PublishedList> findLists(boolean lockedRevisions, boolean includeInitialRevisions) {
        MTStore myStore = store.get();
        List<PublishedList> result = new ArrayList<>();
        try {
            // The attribute types are read anew, so a list sees the repository that is open now.
            attributes.setAttributeTypes(myStore.getCurrentRepository().findAttributeTypes());
            for (StoredQuery query : QueryDataProviderImpl.findQueries(myStore)) {
                PublishedList list = new StoredList(myStore, attributes, query);
                result.add(lockedRevisions ? list.lockedVersions(includeInitialRevisions) : list);
            }
        } catch (MTAccessException ex) {
            throw new IllegalStateException("The lists of the workspace can not be read", ex);
        }
        return result;
    }

    /**
     * The fixed columns are named through their translation keys, so that a publication can give
     * them its own texts.
     */
    @Override
    public Map<String, String> getTranslations() {
        Map<String, String> translations = new HashMap<>();
        for (Column column : Column.values()) {
            translations.put(StoredListResult.translationKey(column), column.getTitle());
        }
        return translations;
    }
}
