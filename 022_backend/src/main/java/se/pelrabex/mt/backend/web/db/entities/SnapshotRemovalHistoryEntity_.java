/*
 * Static metamodel for SnapshotRemovalHistoryEntity, filled by the JPA provider, giving typed
 * access to both key parts and the path.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SnapshotRemovalHistoryEntity.class)
public class SnapshotRemovalHistoryEntity_ {

    public static volatile SingularAttribute<SnapshotRemovalHistoryEntity, String> historyPath;
    /**
     * The field is a primitive long, but the attribute type is its boxed form, Long.
     */
    public static volatile SingularAttribute<SnapshotRemovalHistoryEntity, Long> snapshotID;
    public static volatile SingularAttribute<SnapshotRemovalHistoryEntity, String> uuid;

}
