/*
 * JPA static metamodel for EdgeUserDataEntity, filled at startup, so queries can reference its
 * key, data and edge link with type checks.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(EdgeUserDataEntity.class)
public class EdgeUserDataEntity_ {

    public static volatile SingularAttribute<EdgeUserDataEntity, Long> edgeID;
    public static volatile SingularAttribute<EdgeUserDataEntity, String> data;
    public static volatile SingularAttribute<EdgeUserDataEntity, EdgeEntity> edgeEntity;
    public static volatile SingularAttribute<EdgeUserDataEntity, Long> id;
    public static volatile SingularAttribute<EdgeUserDataEntity, String> uuid;

}
