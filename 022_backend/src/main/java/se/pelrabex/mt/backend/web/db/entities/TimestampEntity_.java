/*
 * Static JPA metamodel for TimestampEntity. The persistence provider fills each volatile field at
 * startup with the attribute of the same name, so criteria queries can name fields such as time or
 * repositoryID with checked types instead of strings.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

@StaticMetamodel(TimestampEntity.class)
public class TimestampEntity_ {
    public static volatile SingularAttribute<TimestampEntity, Long> repositoryID;
    public static volatile SingularAttribute<TimestampEntity, Long> id;
    public static volatile SingularAttribute<TimestampEntity, Instant> time;    
    /**
     * This relation attribute is for joins to the repository, while repositoryID is for comparing
     * the foreign key value directly.
     */
    public static volatile SingularAttribute<TimestampEntity, RepositoryEntity> repositoryEntity;
    public static volatile SingularAttribute<TimestampEntity, String> type;
    public static volatile SingularAttribute<TimestampEntity, String> title;
    public static volatile SingularAttribute<TimestampEntity, String> uuid;
}
