package se.pelrabex.mt.web.beans.store.event;

/**
 * Who is told about a workflow change: the maintainers, reviewers and approvers of the model
 * (table maintainers), or the users allowed to accept drafts (a server privilege).
 */
public enum WorkflowRole {
    MAINTAINER,
    REVIEWER,
    APPROVER,
    DRAFT_ACCEPTER
}
