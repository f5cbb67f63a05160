/*
 * Holds three independent lists of user ids, each starting empty and kept non-null by its setter.
 */
package se.pelrabex.mt.web.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of PUT /models/{id}/workflow: the user ids holding each workflow role of the model.
 */
public class WorkflowRolesDto {

    private List<String> maintainers = new ArrayList<>();
    private List<String> reviewers = new ArrayList<>();
    private List<String> approvers = new ArrayList<>();

    public List<String> getMaintainers() {
        return maintainers;
    }

    public void setMaintainers(List<String> maintainers) {
        // A null argument becomes a new empty list, so the getters never return null; a non-null
        // list is kept as the same object, so the caller's later changes show through.
        this.maintainers = maintainers == null ? new ArrayList<>() : maintainers;
    }

    public List<String> getReviewers() {
        return reviewers;
    }

    public void setReviewers(List<String> reviewers) {
        this.reviewers = reviewers == null ? new ArrayList<>() : reviewers;
    }

    public List<String> getApprovers() {
        return approvers;
    }

    public void setApprovers(List<String> approvers) {
        this.approvers = approvers == null ? new ArrayList<>() : approvers;
    }
}
