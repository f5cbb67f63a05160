/*
 * Allowed relations and a default relation, with an emptiness check.
 */
package se.pelrabex.config.repository;

import java.util.List;

public interface IRecommendation {

    List<String> getAllowedRelations(boolean allowedOverride);
    String getDefaultRelation();
    
    boolean isEmpty();
    
}
