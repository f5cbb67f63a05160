/*
 * Declares the service operations for descriptions and description types, which are read and
 * written as ValueMap instances whose entries use the Key constants. Reads take lists of IDs, a
 * repository ID or a symbol type ID, and the batch lookups return maps from Long to lists of Long
 * IDs. The methods that create, save or remove are marked @TransactionRequired. A default
 * description type is marked by one fixed UUID that is the same in every repository.
 */
package se.pelrabex.mt.server;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DescriptionService extends Service {

    /**
     * We use this (fixed) uuid to identify the "default description type".
     * 
     * @see #createDefaultDescriptionType(long, java.lang.String, java.lang.String, java.util.Set)
     */
    public static final String DEFAULT_DESCRIPTION_TYPE_UUID =
            "f21aef69-9772-49bd-b6c1-4f3e55fc3887";

    /**
     * The default input type (rich-text-editor).
     */
    public static final String DEFAULT_INPUT_TYPE = "rich-text-editor";

    /**
     * The default data type.
     */
    public static final String DEFAULT_DATA_TYPE = "se.pelrabex.rich.text";

    /**
     * Entry names for description and description type ValueMaps; lookups are exact string
     * matches, so the stored string values, not the constant names, must agree with the data.
     */
    public final class Key {

        public static final String ID = "id";
        public static final String UUID = "uuid";
        public static final String DESCRIPTION_TYPE = "descriptionType";
        public static final String DESCRIPTION_TYPE_UUID = "descriptionTypeUUID";
        public static final String LANGUAGE_MAP = "languageMap";
        public static final String TRANSLATED_MAP = "translatedMap";
        public static final String CONNECTED_TO = "connectedTo";
        public static final String ADD_TO_SYMBOL_TYPES = "addToSymbolTypes";
        public static final String REPOSITIONED_SYMBOL_TYPES = "repositionedSymbolTypes";
        public static final String REMOVE_FROM_SYMBOL_TYPES = "removeFromSymbolTypes";
        public static final String REPOSITORY_ID = "repositoryID";
        /**
         * Mind the casing of the values: modelId and symbolId end in "Id", while repositoryID and
         * descriptionTypeUUID end in capitals.
         */
        public static final String MODEL_ID = "modelId";
        public static final String SYMBOL_ID = "symbolId";
        public static final String LAST_MODIFIED = "lastModified";
        /**
         * The stored key is updatedLastModified, which differs from the constant's name.
         */
        public static final String OVERRIDE_LAST_MODIFIED = "updatedLastModified";
        public static final String DATA_TYPE = "dataType";
        public static final String INPUT_TYPE = "inputType";
        public static final String LANGUAGE_MAP_TITLE = "languageMapTitle";
        public static final String LANGUAGE_MAP_SUMMARY = "languageMapSummary";
        public static final String LANGUAGE_MAP_REFINEMENT = "languageMapRefinement";
        public static final String ICON_URL = "iconURL";
        public static final String HIDDEN_MAP = "hiddenMap";
    }

    /**
     * Create the default description type.
     * @param repositoryID The repository ID which we make sure has the default description type
     * @param name The name of the DescriptionType
     * @param uuid The UUID
     * @param languages The languages in repositoryID
     * @see #DEFAULT_DESCRIPTION_TYPE_UUID
     */
    @TransactionRequired
    public void createDefaultDescriptionType(
            final long repositoryID,
            final String name,
            final String uuid,
            final Set<String> languages);

    public List<ValueMap> getDescriptionHeaders(List<Long> ids);

    public List<ValueMap> getDescriptions(List<Long> ids);

    public List<Long> getDescriptionIDs(long symbolID);

    public List<Long> getDescriptionIDsByDescriptionType(
            final long descriptionID,
            final long repositoryID);

    public List<ValueMap> getDescriptionTypeHeaders(List<Long> ids);

    public List<ValueMap> getDescriptionTypes(List<Long> ids);

    public List<ValueMap> getDescriptionTypeHeadersInRepository(long repositoryID);

    public List<ValueMap> getDescriptionTypesInRepository(long repositoryID);

    public List<ValueMap> getDescriptionTypesForSymbolType(
            long symbolTypeID,
            String userName);

    /**
     * Takes the repository ID together with the UUID, so the lookup is made within one repository.
     */
    public ValueMap getDescriptionTypeByUUID(long repositoryID, String uuid);

    @TransactionRequired
    public long saveDescription(ValueMap description);

    @TransactionRequired
    public void removeDescriptions(long repositoryID, List<Long> ids);

    @TransactionRequired
    public void removeRefinementValues(
            final long descriptionID,
            final long languageID,
            final Set<String> allowedRefinementTypeNames);

    @TransactionRequired
    public void removeDescriptionTypes(long repositoryID, List<Long> ids);

    @TransactionRequired
    public long saveDescriptionType(ValueMap descriptionType);

    public Map<Long, List<Long>> getDescriptionIDsForSymbols(
            final List<Long> symbolIDs);

    /**
     * The ByType variants take a second list, of description type IDs, alongside the symbol or
     * model IDs.
     */
    public Map<Long, List<Long>> getDescriptionIDsForSymbolsByType(
            final List<Long> symbolIDs,
            final List<Long> descriptionTypeIDs);

    public Map<Long, List<Long>> getDescriptionIDsForModels(
            final List<Long> modelIDs);

    public Map<Long, List<Long>> getDescriptionIDsForModelsByType(
            final List<Long> modelIDs,
            final List<Long> descriptionTypeIDs);
}
