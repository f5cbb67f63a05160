/*
 * No-op metrics used when collection is off: every start and end call does nothing, isEnabled
 * reports false, startOp hands out -1 and toJSON returns null rather than an object.
 */
package se.pelrabex.mt.web.beans.store.monitor;

import jakarta.json.JsonObject;

import java.time.Instant;

/**
 * Stub for disabled metrics.
 */
public class StoreMetricsDisabled implements StoreMetrics {

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public Instant getStartTime() {
        // Returns the current time on each call, since nothing was ever started.
        return Instant.now();
    }

    @Override
    public void clear() { }

    @Override
    public void startMethod(String method) { }

    @Override
    public void startSql(String method, String sql) { }

    @Override
    public void endMethod() { }

    @Override
    public long startOp(String op) {
        return -1;
    }

    @Override
    public void endOp(long op) { }

    @Override
    public JsonObject toJSON() {
        return null;
    }
    
}
