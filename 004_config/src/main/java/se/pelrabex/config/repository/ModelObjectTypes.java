/*
 * Preference that names a model type, a list of object types and an inclusive flag.
 */
package se.pelrabex.config.repository;

import java.util.ArrayList;
import java.util.List;

public class ModelObjectTypes extends RepositoryPreference {

    private String modelType;
    private List<String> allowedObjects;
    private boolean inclusive;

    
    public ModelObjectTypes(String modelType, List<String> allowedObjects, boolean inclusive) {
        this.modelType = modelType;
        // Copies the caller's list, so later changes to that list are not seen here, and a null
        // list throws NullPointerException. getObjectTypes returns this copy itself.
        this.allowedObjects = new ArrayList<String>(allowedObjects);
        this.inclusive = inclusive;
    }
    
    public List<String> getObjectTypes() {
        return allowedObjects;
    }

    public boolean isInclusive() {
        return inclusive;
    }
    
    public String getModelType() {
        return modelType;
    }
}
