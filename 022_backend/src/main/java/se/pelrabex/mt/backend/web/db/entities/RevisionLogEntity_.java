/*
 * Static JPA metamodel for RevisionLogEntity. The provider fills these attributes at startup for
 * type-checked criteria queries over log rows.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

import se.pelrabex.mt.backend.web.db.RevisionLogType;

@StaticMetamodel(RevisionLogEntity.class)
public class RevisionLogEntity_ {

  /**
   * Both the relation and its read-only key mirror are exposed, so a query can filter by symbolID
   * without joining SymbolEntity. The same applies to modelID, triggerID and userID.
   */
  public static volatile SingularAttribute<RevisionLogEntity, SymbolEntity> symbol;
  public static volatile SingularAttribute<RevisionLogEntity, Long> symbolID;
  public static volatile SingularAttribute<RevisionLogEntity, String> modelSvg;
  public static volatile SingularAttribute<RevisionLogEntity, RevisionLogType> reason;
  public static volatile SingularAttribute<RevisionLogEntity, Long> modelID;
  /**
   * newRevision is a stored column, so queries can filter new revisions directly instead of
   * recomputing the value from reason.
   */
  public static volatile SingularAttribute<RevisionLogEntity, Boolean> newRevision;
  public static volatile SingularAttribute<RevisionLogEntity, Long> triggerID;
  public static volatile SingularAttribute<RevisionLogEntity, RevisionLogEntity> trigger;
  public static volatile SingularAttribute<RevisionLogEntity, String> message;
  public static volatile SingularAttribute<RevisionLogEntity, String> userID;
  public static volatile SingularAttribute<RevisionLogEntity, String> workflowState;
  public static volatile SingularAttribute<RevisionLogEntity, ChartModelEntity> model;
  public static volatile SingularAttribute<RevisionLogEntity, Long> id;
  public static volatile SingularAttribute<RevisionLogEntity, UserEntity> user;
  public static volatile SingularAttribute<RevisionLogEntity, Instant> timestamp;

}
