/*
 * Static metamodel for SwimlaneRelationEntity, filled by the JPA provider. settingsID allows
 * filtering on the foreign key without joining the settings.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SwimlaneRelationEntity.class)
public class SwimlaneRelationEntity_ {
    
    public static volatile SingularAttribute<SwimlaneRelationEntity, SwimlaneSettingsEntity> settingsEntity;
    public static volatile SingularAttribute<SwimlaneRelationEntity, String> edgeType;
    public static volatile SingularAttribute<SwimlaneRelationEntity, Long> settingsID;
    public static volatile SingularAttribute<SwimlaneRelationEntity, Long> id;
    public static volatile SingularAttribute<SwimlaneRelationEntity, String> objectType;
    public static volatile SingularAttribute<SwimlaneRelationEntity, String> direction;

}
