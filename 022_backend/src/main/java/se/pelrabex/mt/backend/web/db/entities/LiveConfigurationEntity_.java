/*
 * Static metamodel for `LiveConfigurationEntity`, filled by the persistence provider at startup so
 * criteria queries can refer to its fields with checked types. The relations to profile, model
 * context and snapshot appear next to the raw id columns that mirror them. `accessControls` is a
 * collection attribute, matching the entity's `Collection` field.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(LiveConfigurationEntity.class)
public class LiveConfigurationEntity_ {

    public static volatile SingularAttribute<LiveConfigurationEntity, Long> snapshotID;
    public static volatile SingularAttribute<LiveConfigurationEntity, Long> profileID;
    public static volatile SingularAttribute<LiveConfigurationEntity, PublishProfileEntity> profile;
    /**
     * Typed as a collection attribute because the entity field is declared as a `Collection`
     * rather than a `List`.
     */
    public static volatile CollectionAttribute<LiveConfigurationEntity, LiveAccessControlEntity> accessControls;
    public static volatile SingularAttribute<LiveConfigurationEntity, Long> id;
    public static volatile SingularAttribute<LiveConfigurationEntity, String> title;
    public static volatile SingularAttribute<LiveConfigurationEntity, String> contextRoot;
    public static volatile SingularAttribute<LiveConfigurationEntity, String> uuid;
    public static volatile SingularAttribute<LiveConfigurationEntity, ModelContextEntity> modelContext;
    public static volatile SingularAttribute<LiveConfigurationEntity, Long> modelContextID;
    public static volatile SingularAttribute<LiveConfigurationEntity, SnapshotEntity> snapshot;


}
