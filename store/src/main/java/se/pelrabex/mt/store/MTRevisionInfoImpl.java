package se.pelrabex.mt.store;

import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.mt.server.ValueMap;

/**
 * One revision of a model or symbol, as the revision service lists them: its ID, revision
 * number, the revision it was derived from, whether it is locked and, for models, its workflow
 * state.
 */
public class MTRevisionInfoImpl extends AbstractMTImpl implements MTRevisionInfo {

    private final long id;
    private final int revision;
    private final Integer parentRevision;
    private final boolean locked;
    private final WorkflowState workflowState;

    /**
     * Fields are copied once; a missing workflow state (symbols have none) stays null.
     */
    public MTRevisionInfoImpl(MTStoreImpl store, ValueMap vm) {
        super(store);
        Long vmID = vm.getLong("id");
        this.id = (vmID == null) ? 0L : vmID;
        Integer vmRevision = vm.getInteger("revision");
        // The stored numbers are zero-based; they are given one-based, as the model's and symbol's own.
        this.revision = ((vmRevision == null) ? 0 : vmRevision) + 1;
        Integer vmParent = vm.getInteger("parentRevision");
        this.parentRevision = (vmParent == null) ? null : vmParent + 1;
        this.locked = Boolean.TRUE.equals(vm.getBoolean("revisionLocked"));
        String state = vm.getString("workflowState");
        this.workflowState = (state == null) ? null : WorkflowState.valueOf(state);
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public int getRevision() {
        return revision;
    }

    @Override
    public Integer getParentRevision() {
        return parentRevision;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public WorkflowState getWorkflowState() {
        return workflowState;
    }

    @Override
    public String toString() {
        return "MTRevisionInfo[" + id + ", rev " + revision + (locked ? ", locked" : "") + "]";
    }
}
