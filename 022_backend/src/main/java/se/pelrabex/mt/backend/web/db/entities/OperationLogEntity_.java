/*
 * Lists the metamodel attributes of OperationLogEntity, set by the persistence provider at
 * startup, for type-safe Criteria queries; performedAt is an Instant, so range predicates compare
 * timestamps.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

@StaticMetamodel(OperationLogEntity.class)
public class OperationLogEntity_ {

    public static volatile SingularAttribute<OperationLogEntity, String> performedBy;
    public static volatile SingularAttribute<OperationLogEntity, Instant> performedAt;
    public static volatile SingularAttribute<OperationLogEntity, Long> id;
    public static volatile SingularAttribute<OperationLogEntity, String> operation;
    public static volatile SingularAttribute<OperationLogEntity, String> status;

}
