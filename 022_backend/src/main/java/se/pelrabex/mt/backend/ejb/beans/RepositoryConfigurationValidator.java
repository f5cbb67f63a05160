/*
 * Answers whether an object, model or relation type name is allowed by an
 * IRepositoryConfiguration. It lowercases the name with the root locale and looks it up in one of
 * the configuration's sets. Relation names are first mapped from legacy spellings and stripped of
 * underscores.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;

import java.util.Locale;
import java.util.Set;

import se.pelrabex.config.repository.IRepositoryConfiguration;

@Stateless
public class RepositoryConfigurationValidator {

    public boolean isObjectTypeAllowed(IRepositoryConfiguration configuration, String objectType) {
        return containsCaseInsensitive(configuration.getAvailableObjectTypes(), objectType);
    }

    public boolean isModelTypeAllowed(IRepositoryConfiguration configuration, String modelType) {
        return containsCaseInsensitive(configuration.getAvailableModelTypes(), modelType);
    }

    public boolean isEditLockedRevisionsAllowed(IRepositoryConfiguration configuration) {
        return configuration.isEditLockedRevisions();
    }

    public boolean isObjectTypeAllowedForModel(IRepositoryConfiguration configuration, String modelType, String objectType) {
        var allowed = configuration.getAvailableObjectTypes(modelType);
        return containsCaseInsensitive(allowed, objectType);
    }

    /**
     * relationType must not be null, because the switch throws NullPointerException on null before
     * containsCaseInsensitive can reject it.
     */
    public boolean isRelationTypeAllowed(IRepositoryConfiguration configuration, String relationType) {
        
        //Map old relation types into new.
        switch(relationType){
            case "RACI_CONSULTANT":
                relationType = "raciconsulted";
                break;
            case "IS_SPECIALISED_IN":
                relationType = "isspecializedin";
                break;
        }
        // Names outside the switch only lose their underscores, so "IS_PART_OF" becomes "ISPARTOF"
        // and is then looked up as "ispartof".
        return containsCaseInsensitive(configuration.getAvailableRelationTypes(), relationType.replace("_", ""));
    }

    /**
     * Only the item is lowercased, so entries in the set must already be lowercase to match. A
     * null item gives false.
     */
    private static boolean containsCaseInsensitive(Set<String> set, String item) {
        return item != null && set.contains(item.toLowerCase(Locale.ROOT));
    }
}
