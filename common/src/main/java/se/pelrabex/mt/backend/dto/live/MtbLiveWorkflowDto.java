/*
 * Mutable bean that holds a model's version, approval details and role holders as strings that are
 * already formatted. Nothing here parses dates or splits lists, so consumers display the values as
 * they are.
 */
package se.pelrabex.mt.backend.dto.live;

/**
 * The version, approval and workflow roles of a model, as display text. Names are joined with
 * ", ".
 */
public class MtbLiveWorkflowDto {

  private String version;
  /**
   * The approval date is text, so it sorts and compares only as a string, not as a date.
   */
  private String approvedDate;
  private String approvedBy;
  private String approvalMessage;
  /**
   * Each role field holds all names for that role joined into one string, for example "A, B" for
   * two maintainers. No per-name structure survives in this bean.
   */
  private String maintainers;
  private String reviewers;
  private String approvers;

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getApprovedDate() {
    return approvedDate;
  }

  public void setApprovedDate(String approvedDate) {
    this.approvedDate = approvedDate;
  }

  public String getApprovedBy() {
    return approvedBy;
  }

  public void setApprovedBy(String approvedBy) {
    this.approvedBy = approvedBy;
  }

  public String getApprovalMessage() {
    return approvalMessage;
  }

  public void setApprovalMessage(String approvalMessage) {
    this.approvalMessage = approvalMessage;
  }

  public String getMaintainers() {
    return maintainers;
  }

  public void setMaintainers(String maintainers) {
    this.maintainers = maintainers;
  }

  public String getReviewers() {
    return reviewers;
  }

  public void setReviewers(String reviewers) {
    this.reviewers = reviewers;
  }

  public String getApprovers() {
    return approvers;
  }

  public void setApprovers(String approvers) {
    this.approvers = approvers;
  }
}
