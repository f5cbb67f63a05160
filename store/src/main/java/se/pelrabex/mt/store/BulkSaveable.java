package se.pelrabex.mt.store;

import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.ValueMap;

/**
 * An object that MTBulkOperationsImpl can save as part of a batch.
 */
public interface BulkSaveable {

    /**
     * @return the data sent to the server for this object
     */
    ValueMap getBulkSaveValueMap();

    /**
     * Called once the batch holding this object has been executed.
     *
     * @param result the result of the whole batch
     */
    void postBulkSave(BulkOperationResult result);
}
