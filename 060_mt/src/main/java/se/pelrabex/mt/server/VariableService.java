/*
 * Declares the variable operations of the service layer: reading variables by repository and type,
 * by a list of IDs, or a single value by repository and key, plus saving one variable and removing
 * many, with both writes marked @TransactionRequired.
 */
package se.pelrabex.mt.server;

import java.util.List;

/**
 * <h2>A service interface related to model variables.</h2>
 *
 */
public interface VariableService extends Service {
	
	final class Key {
        public static final String ID          		= "id";
        public static final String TYPE            	= "type";
        public static final String KEY       		= "key";
        public static final String VALUE            = "value";
        public static final String LANGUAGE_MAP     = "languageMap";
        public static final String REPOSITORY_ID    = "repositoryID";
        public static final String LAST_MODIFIED	= "lastModified";
        /**
         * The string value is "updatedLastModified", which differs from the constant name, so any
         * lookup must match that string.
         */
        public static final String OVERRIDE_LAST_MODIFIED = "updatedLastModified";
    }
	
	List<ValueMap> getVariables(long repositoryID, String type);
	
	List<ValueMap> getVariablesByIDs(List<Long> ids);
	
	String getVariableValue(long repositoryID, String keyValue);
	
	@TransactionRequired
	long saveVariable(ValueMap variableMap);
	
	@TransactionRequired
	void removeVariables(List<Long> ids);
}
