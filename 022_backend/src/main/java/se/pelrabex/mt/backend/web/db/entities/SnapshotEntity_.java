/*
 * Static metamodel for SnapshotEntity, with one typed attribute per persistent field. It is used
 * to build criteria queries that the compiler can check. The JPA provider fills these static
 * fields at startup, and they are null before that.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

@StaticMetamodel(SnapshotEntity.class)
public class SnapshotEntity_ {
    
    public static volatile SingularAttribute<SnapshotEntity, SnapshotEntity> parent;
    /**
     * CollectionAttribute matches fields declared as Collection, here the models join table.
     */
    public static volatile CollectionAttribute<SnapshotEntity, ChartModelEntity> models;
    public static volatile SingularAttribute<SnapshotEntity, Boolean> active;
    public static volatile SingularAttribute<SnapshotEntity, String> title;
    public static volatile SingularAttribute<SnapshotEntity, Instant> creationDate;
    public static volatile SingularAttribute<SnapshotEntity, RepositoryEntity> repository;
    /**
     * parentID and repositoryID allow filtering on the raw foreign keys without joining the
     * related entity.
     */
    public static volatile SingularAttribute<SnapshotEntity, Long> parentID;
    public static volatile CollectionAttribute<SnapshotEntity, SymbolEntity> symbols;
    public static volatile CollectionAttribute<SnapshotEntity, SnapshotEntity> children;
    public static volatile SingularAttribute<SnapshotEntity, Long> repositoryID;
    public static volatile SingularAttribute<SnapshotEntity, Long> id;
    public static volatile SingularAttribute<SnapshotEntity, Boolean> locked;
    public static volatile SingularAttribute<SnapshotEntity, String> config;
    public static volatile CollectionAttribute<SnapshotEntity, PublicationEntity> publications;

}
