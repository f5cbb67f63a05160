package se.pelrabex.mt.server;

import java.util.List;

public interface StatusService {
    /**
     * These key strings match CategoryService.Key one for one, but neither class refers to the
     * other, so a change here is not mirrored there.
     */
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
         * The stored key is "updatedLastModified", which differs from the constant's name.
         */
        public static final String           OVERRIDE_LAST_MODIFIED  = "updatedLastModified";
    };

    /**
     * Adds a new status or updates an already existing one.
     * 
     * @param statusMap
     * @return id of the newly added (or updated) status.
     */
    @TransactionRequired
    long saveStatus(final ValueMap statusMap);

    /**
     * Retrieves a list of statuses.
     * 
     * @param repositoryID
     * @return an ordered list of statuses.
     */
    List<ValueMap> getStatuses(final long repositoryID);

    /**
     * Retrieves a list of statuses by their IDs.
     * 
     * @param statusIDList
     * @return a list of statuses.
     */
    List<ValueMap> getStatusesByIDs(final List<Long> statusIDList);

    /**
     * Removes a list of statuses.
     * 
     * @param statusIDList
     */
    @TransactionRequired
    void removeStatuses(final List<Long> statusIDList);

}
