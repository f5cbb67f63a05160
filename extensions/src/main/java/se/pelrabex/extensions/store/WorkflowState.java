/*
 * Lists the workflow states of a model, each with a small and a large icon name that the getters
 * return exactly as given here.
 */
package se.pelrabex.extensions.store;

/**
 * The workflow states of a model, each with a small and a large icon name.
 */
public enum WorkflowState {

    /**
     * DRAFT and NEW share both icon names, so the icons alone do not tell them apart.
     */
    DRAFT("wf_small_draft_and_new.png", "wf_large_draft_and_new.png"),
    NEW("wf_small_draft_and_new.png", "wf_large_draft_and_new.png"),
    EDITABLE("pencil.png", "wf_large_maintenance.png"),
    /**
     * Some large names begin with a 'color2=original/' part, which stays part of the returned
     * name.
     */
    UNDER_REVIEW("eyeglasses.png", "color2=original/wf_large_under_review.png"),
    UNDER_APPROVAL("hand_thumb_up.png", "color2=original/wf_large_under_approval.png"),
    UNDER_REVISION("hand_thumb_down.png", "color2=original/wf_thumb_down.png"),
    APPROVED("wax_seal.png", "color2=original/wf_large_approved.png"),
    ARCHIVED("cabinet.png", "wf_large_archived.png");

    private final String smallIconName;

    private final String largeIconName;

    WorkflowState(String smallIconName, String largeIconName) {
        this.smallIconName = smallIconName;
        this.largeIconName = largeIconName;
    }

    public String getSmallIconName() {
        return smallIconName;
    }

    public String getLargeIconName() {
        return largeIconName;
    }
}
