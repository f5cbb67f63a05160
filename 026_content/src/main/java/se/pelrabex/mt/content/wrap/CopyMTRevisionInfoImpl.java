/*
 * Reads revision details from a store ValueMap on each call, reporting revision numbers one higher
 * than stored and deriving a workflow state when none is stored.
 */
package se.pelrabex.mt.content.wrap;

import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.mt.server.ValueMap;

/**
 * Copy of MTRevisionInfo.
 */
public class CopyMTRevisionInfoImpl implements MTRevisionInfo {

    private ValueMap vm;

    public CopyMTRevisionInfoImpl(MTStore store, ValueMap vm) {
        this.vm = vm;
    }    
    
    public long getID() {
        return vm.getLong("id");
    }

    public Integer getParentRevision() {
        Integer parent = vm.getInteger("parentRevision");
        // A stored parent 0 is reported as 1; a missing parent stays null.
        return parent == null ? null : Integer.valueOf(parent+1);
    }

    public int getRevision() {
        // Stored 4 is reported as 5; a missing value makes the unboxing throw
        // NullPointerException.
        return vm.getInteger("revisionNumber") +1;
    }

    public boolean isLocked() {
        return vm.getBoolean("locked");
    }

    public WorkflowState getWorkflowState() {
        if(vm.containsKey("workflowState")){
            // Enum valueOf throws IllegalArgumentException if the stored name matches no
            // WorkflowState constant.
            return WorkflowState.valueOf(vm.getString("workflowState"));
        }
        // Without a stored state, a locked revision counts as APPROVED and an unlocked one as
        // EDITABLE.
        return isLocked() ? WorkflowState.APPROVED : WorkflowState.EDITABLE;
    }
}
