package se.pelrabex.mt.web.beans.store.monitor;

import jakarta.json.JsonObject;

import java.time.Instant;

/**
 * Interface for metrics about the tenantStore implementation.
 */
public interface StoreMetrics {
    
    /**
     * Returns if metrics are enabled or not.
     * @return true if metrics are enabled
     */
    boolean isEnabled();
    
    /**
     * Returns the time metrics was started or cleared
     * @return a time instant
     */
    Instant getStartTime();
    
    /**
     * Clears all collected metrics
     */
    void clear();
    
    /**
     * Start collecting metrics for a store method.
     * @param method the name of the methods
     */
    void startMethod(String method);
    
    /**
     * Start collecting metrics for a store method that executes sql.
     * @param method the name of the methods
     * @param sql the sql that is executed
     */
    void startSql(String method, String sql);
    
    /**
     * End collecting metrics for a store method
     */
    void endMethod();
    
    /**
     * Starts collecting a metric for a specific operation
     * @param operation an opertaion (e.g. a SQL statement)
     * @return an operation handle to be used for identification
     */
    long startOp(String operation);
    
    /**
     * Ends collecting a metric for a specific operation
     * @param operation the operation handle
     */
    void endOp(long operation);
    
    /**
     * Generates a JSON representation of the metrics
     * @return the metrics as an object
     */
    JsonObject toJSON();
    
}
