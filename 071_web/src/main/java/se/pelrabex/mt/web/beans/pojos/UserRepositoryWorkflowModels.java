/*
 * Collects model ids in three role lists, approver, reviewer and maintainer, each starting empty
 * so the add methods work straight away. Getters hand out the live lists and setters replace them
 * outright, so an add after a set appends to the list that was passed in.
 */
package se.pelrabex.mt.web.beans.pojos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserRepositoryWorkflowModels implements Serializable{

    private List<Long> approver = new ArrayList<>();
    private List<Long> reviewer = new ArrayList<>();
    private List<Long> maintainer = new ArrayList<>();

    public void addApproverModel(long modelId){
        approver.add(modelId);
    }

    public void addReviewerModel(long modelId){
        reviewer.add(modelId);
    }

    public void addMaintainerModel(long modelId){
        maintainer.add(modelId);
    }

    public List<Long> getApprover() {
        return approver;
    }

    public void setApprover(List<Long> approver) {
        this.approver = approver;
    }

    public List<Long> getReviewer() {
        return reviewer;
    }

    public void setReviewer(List<Long> reviewer) {
        this.reviewer = reviewer;
    }

    public List<Long> getMaintainer() {
        return maintainer;
    }

    public void setMaintainer(List<Long> maintainer) {
        this.maintainer = maintainer;
    }
}
