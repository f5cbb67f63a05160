/*
 * Declares the REST operations on model contexts; creating and deleting are marked
 * @TransactionRequired, while the two lookups carry no such annotation.
 */
package se.pelrabex.mt.rest;

import java.util.Set;

import se.pelrabex.mt.server.TransactionRequired;

/**
 * Service interface for REST context API services.
 */
public interface ContextApiService {
    
    @TransactionRequired
    JsonData createModelContext(long modelId, Set<Long> modifiedObjectIds);
    
    @TransactionRequired
    boolean deleteModelContext(long contextId);
    
    JsonData getModelContext(long contextId);
    
    JsonData getModelContexts();
    
}
