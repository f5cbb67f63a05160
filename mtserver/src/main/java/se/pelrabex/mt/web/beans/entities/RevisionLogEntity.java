package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import se.pelrabex.mt.server.RevisionLogType;
import se.pelrabex.mt.web.beans.EmptyString;

/**
 * One row of revision_log_item, logging a change to either a model or a symbol, depending on the
 * constructor used.
 */
@Entity
@Table(name = "revision_log_item")
public class RevisionLogEntity implements Serializable {

  @Id
  @Column(name = "id")
  @TableGenerator(name = "RevisionLog", table = "id_gen", pkColumnName = "table_id",
                  valueColumnName = "id", pkColumnValue = "REVISION_LOG_ITEM", initialValue = 0)
  @GeneratedValue(generator = "RevisionLog")
  private Long id;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "fk_model")
  private ChartModelEntity model;

  /**
   * modelID, symbolID, userID and triggerID mirror their foreign key columns read-only. They
   * change only through the matching relation field and a reload.
   */
  @Column(name = "fk_model", insertable = false, updatable = false)
  private Long modelID;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "fk_symbol")
  private SymbolEntity symbol;

  @Column(name = "fk_symbol", insertable = false, updatable = false)
  private Long symbolID;

  @Column(name = "log_message")
  private String message;

  @Column(name = "model_svg")
  private String modelSvg;

  @Column(name = "workflow_state")
  private String workflowState;

  @Enumerated(EnumType.STRING)
  @Column(name = "reason")
  private RevisionLogType reason;

  @Column(name = "is_new_revision")
  private boolean newRevision;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "fk_user")
  private UserEntity user;

  /**
   * Unlike the other key mirrors, this one is typed String.
   */
  @Column(name = "fk_user", insertable = false, updatable = false)
  private String userID;

  /**
   * Is set if this log was triggered by another log.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "fk_trigger")
  private RevisionLogEntity trigger;

  @Column(name = "fk_trigger", insertable = false, updatable = false)
  private Long triggerID;

  @Temporal(TemporalType.TIMESTAMP)

  @Column(name = "rev_time")
  private Date timestamp;

  public RevisionLogEntity() {
  }

  /**
   * Copies the model's workflow state at creation time, so model must not be null.
   */
  public RevisionLogEntity(UserEntity user, ChartModelEntity model, RevisionLogType reason,
                           String message) {
    this(user, message, reason);
    this.model = model;
    setWorkflowState(model.getWorkflowState());
  }

  public RevisionLogEntity(UserEntity user, ChartModelEntity model, RevisionLogType reason,
                           String message,
                           String modelSvg) {
    this(user, message, reason);
    this.model = model;
    setModelSvg(modelSvg);
    setWorkflowState(model.getWorkflowState());
  }

  public RevisionLogEntity(UserEntity user, SymbolEntity symbol, RevisionLogType reason,
                           String message) {
    this(user, message, reason);
    this.symbol = symbol;
  }

  /**
   * Shared setup for the public constructors. Calling setReason here also derives newRevision, and
   * a null reason throws from the switch. The timestamp is cut to whole seconds.
   */
  private RevisionLogEntity(UserEntity user, String message, RevisionLogType reason) {
    setUser(user);
    setMessage(message);
    setReason(reason);
    setTimestamp(new Date());
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  /**
   * @return empty string if <code>message</code> is <code>null</code>
   */
  public String getMessage() {
    return EmptyString.value(message);
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getModelSvg() {
    return modelSvg;
  }

  public void setModelSvg(String modelSvg) {
    this.modelSvg = modelSvg;
  }

  /**
   * @return workflow state
   */
  public String getWorkflowState() {
    return workflowState;
  }

  public void setWorkflowState(String workflowState) {
    this.workflowState = workflowState;
  }

  /**
   * @return {@link ChartModelEntity} or <code>null</code>
   */
  public ChartModelEntity getModel() {
    return model;
  }

  public void setModel(ChartModelEntity model) {
    this.model = model;
  }

  public RevisionLogType getReason() {
    return reason;
  }

  /**
   * Derives newRevision from the reason. A reason not listed leaves newRevision unchanged, so a
   * new RevisionLogType constant needs a case here.
   */
  public void setReason(RevisionLogType reason) {
    this.reason = reason;
    switch (reason) {
      case LOCKED_MODEL_BY_USER:
      case LOCKED_SYMBOL_BY_USER:
      case LOCKED_SYMBOL_IN_MODEL:
      case CHANGES_IN_REVISION:
        this.newRevision = false;
        break;
      case NEW_MODEL_BY_USER:
      case NEW_MODEL_CONTAINS_SYMBOL:
      case NEW_SYMBOL_BY_USER:
      case NEW_MODEL_SYMBOL_RENAMED:
        this.newRevision = true;
        break;
    }
  }

  /**
   * @return {@link SymbolEntity} or <code>null</code>
   */
  public SymbolEntity getSymbol() {
    return symbol;
  }

  public void setSymbol(SymbolEntity symbol) {
    this.symbol = symbol;
  }

  public boolean isNewRevision() {
    return newRevision;
  }

  /**
   * @return <code>true</code> if the created revision is locked
   */
  public boolean isLockedRevision() {
    return !newRevision && reason != RevisionLogType.CHANGES_IN_REVISION;
  }

  public boolean isChangeInRevision() {
    return reason == RevisionLogType.CHANGES_IN_REVISION;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(Date timestamp) {
    this.timestamp = timestamp;
  }

  public UserEntity getUser() {
    return user;
  }

  public void setUser(UserEntity user) {
    this.user = user;
  }

  public RevisionLogEntity getTrigger() {
    return trigger;
  }

  public void setTrigger(RevisionLogEntity trigger) {
    this.trigger = trigger;
  }

  /**
   * Equality uses only id. Two unsaved entries, both with a null id, therefore compare equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final RevisionLogEntity other = (RevisionLogEntity) obj;
    return Objects.equals(this.id, other.id);

  }

  /**
   * Consistent with equals. The hash changes once the id is assigned on persist.
   */
  @Override
  public int hashCode() {
    int hash = 5;
    hash = 37 * hash + (this.id != null ? this.id.hashCode() : 0);
    return hash;
  }

}
