package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for LiveAccessControlEntity. The provider fills these fields, and each name
 * must match an entity attribute.
 */
@StaticMetamodel(LiveAccessControlEntity.class)
public class LiveAccessControlEntity_ {

    public static volatile SingularAttribute<LiveAccessControlEntity, LiveAccessControlType> accessType;
    public static volatile SingularAttribute<LiveAccessControlEntity, String> accessData;
    public static volatile SingularAttribute<LiveAccessControlEntity, LiveConfigurationEntity> liveConfiguration;
    public static volatile SingularAttribute<LiveAccessControlEntity, Long> liveConfigurationID;
    public static volatile SingularAttribute<LiveAccessControlEntity, Long> id;
    public static volatile SingularAttribute<LiveAccessControlEntity, String> uuid ;

}
