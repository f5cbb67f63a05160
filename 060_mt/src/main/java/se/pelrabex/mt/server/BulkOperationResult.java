/*
 * Collects the per-item outcome of a batch, keyed by item UUID: the numeric ID assigned to it, and
 * whether it was found locked or out of date. The setters only add entries, so one item can be
 * both locked and out of date.
 */
package se.pelrabex.mt.server;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Contains information about results of a conflict check in connection to a
 * submitted batch of operations.
 */
public class BulkOperationResult implements Serializable {
    
    // UUID --> ID
    private Map<String, Long> idMap = new HashMap<>();
    
    private Set<String> locked = new HashSet<>();
    
    private Set<String> outOfDate = new HashSet<>();
    
    public Long getID(String uuid) {
        return idMap.get(uuid);
    }
    
    /**
     * A repeated UUID overwrites the earlier ID; getID returns null for an unknown UUID.
     */
    public void setID(String uuid, long id) {
        idMap.put(uuid, id);
    }
    
    public boolean isLocked(String uuid) {
        return locked.contains(uuid);
    }
    
    public void setLocked(String uuid) {
        locked.add(uuid);
    }
    
    public boolean isOutOfDate(String uuid) {
        return outOfDate.contains(uuid);
    }
    
    public void setOutOfDate(String uuid) {
        outOfDate.add(uuid);
    }
    
}
