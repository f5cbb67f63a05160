package se.pelrabex.mt.server;

import java.util.List;
import java.util.Map;

public interface CategoryService {
    static final class Key {
        public static final String           ID                      = "id";
        public static final String           UUID                    = "uuid";
        public static final String           LANGUAGE_MAP            = "languageMap";
        public static final String           LANGUAGE_MAP_TITLE      = "languageMapTitle";
        public static final String           LANGUAGE_MAP_TRANSLATED = "languageMapTranslated";
        public static final String           REPOSITORY_ID           = "repositoryID";
        public static final String           POSITION                = "position";
        public static final String           LAST_MODIFIED           = "lastModified";
        /**
         * Maps use the key string "updatedLastModified", not the constant's name, so refer to it
         * through this constant.
         */
        public static final String           OVERRIDE_LAST_MODIFIED  = "updatedLastModified";
    };

    /**
     * Adds a new category or updates an already existing one.
     * 
     * @param categoryMap
     * @return id of the newly added (or updated) category.
     */
    @TransactionRequired
    long saveCategory(final ValueMap categoryMap);

    /**
     * Retrieves a list of categories.
     * 
     * @param repositoryID
     * @return an ordered list of categories.
     */
    List<ValueMap> getCategoriesByRepository(final long repositoryID);

    /**
     * Returns the categories with the given IDs; unlike getCategoriesByRepository, no ordering of
     * the result is documented.
     */
    List<ValueMap> getCategoriesByIDs(final List<Long> categoryIDList);

    /**
     * Removes a list of categories.
     * 
     * @param categoryIDList
     */
    @TransactionRequired
    void removeCategories(final List<Long> categoryIDList);

    /**
     * Retrieves all categoryIDs assigned to a list of modelIDs.
     * 
     * @param modelIDs
     * @return The map containing a list of categoryIDs for each modelID.
     */
    Map<Long, List<Long>> getModelCategories(final List<Long> modelIDs);

    /**
     * Retrieves all categoryIDs assigned to a list of symbolIDs.
     * 
     * @param symbolIDs
     * @return The map containing a list of categoryIDs for each symbolID.
     */
    Map<Long, List<Long>> getSymbolCategories(final List<Long> symbolIDs);
}
