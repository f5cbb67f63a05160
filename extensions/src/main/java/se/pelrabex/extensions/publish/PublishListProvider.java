package se.pelrabex.extensions.publish;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.query.MTQuery;

/**
 * Gives publications the lists of the repository together with their results.
 */
public interface PublishListProvider {

    /**
     * A list that can be published.
     */
    interface PublishedList {

        long getID();

        /**
         * @return the ID the list had in older repositories, if any
         */
        Optional<Long> getLegacyID();

        String getUUID();

        String getTitle();

        String getTitle(MTLanguage language);

        MTListHeader.ResultType getResultType();

        ListResult getResult();

        /**
         * @return the result split by the given kind of context, see
         *         {@link ListResult#getContextResult(Object)}
         */
        ListResult getResult(MTQuery.ResultContext context);

        /**
         * @param includeInitialRevisions true to take content that has no locked revision too
         * @return the same list with its results taken from locked revisions
         */
        PublishedList lockedVersions(boolean includeInitialRevisions);
    }

    /**
     * The rows of a list result. Columns are named by their IDs.
     */
    interface ListResult {

        List<String> getColumns();

        String getColumnName(String columnId, MTLanguage language);

        Optional<String> getColumnTranslationKey(String columnId);

        /**
         * @return the ID of the attribute data type of the column, or null if the column is not
         *         an attribute column
         */
        String getDataTypeID(String columnId);

        int getRowCount();

        /**
         * @return the entity of the row, such as a model, object, document or property
         */
        Object getEntity(int row);

        String getValue(int row, String columnId, MTLanguage language);

        /**
         * @return the value of the cell with each of several values as its own entry
         */
        List<String> getExpandedValue(int row, String columnId, MTLanguage language);

        Optional<String> getValueTranslationKey(int row, String columnId);

        /**
         * @return the contexts that the result is split by, such as model IDs
         */
        List<Object> getAvailableContexts();

        /**
         * @return the rows of the result that belong to the given context
         */
        ListResult getContextResult(Object context);
    }

    /**
     * @param lockedRevisions true to take the results from locked revisions only
     * @param includeInitialRevisions true to take content that has no locked revision too
     */
    List<PublishedList> findLists(boolean lockedRevisions, boolean includeInitialRevisions);

    /**
     * @return the lists with their current results
     */
    default List<PublishedList> findLists() {
        return findLists(false, false);
    }

    /**
     * @return the translations of the texts the lists use, by translation key
     */
    Map<String, String> getTranslations();
}
