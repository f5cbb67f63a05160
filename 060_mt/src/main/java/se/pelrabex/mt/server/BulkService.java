/*
 * Declares a batch-execution service whose single method is marked @TransactionRequired and
 * returns the per-item results.
 */
package se.pelrabex.mt.server;

import java.util.List;

/**
 * Service for batched operations.
 */
public interface BulkService extends Service {
    
    @TransactionRequired
    BulkOperationResult executeBulkOperations(List<BulkOperation> operations);
    
}
