/*
 * Static metamodel for SwimlaneSettingsEntity, filled by the JPA provider at startup. modelID
 * filters on the model key directly, and swimlaneRelations supports joins to the relations in
 * criteria queries.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SwimlaneSettingsEntity.class)
public class SwimlaneSettingsEntity_ {
    
    public static volatile SingularAttribute<SwimlaneSettingsEntity, SwimlaneModelEntity> modelEntity;
    public static volatile SingularAttribute<SwimlaneSettingsEntity, Long> modelID;
    public static volatile SingularAttribute<SwimlaneSettingsEntity, Long> id;
    public static volatile SingularAttribute<SwimlaneSettingsEntity, String> objectType;
    public static volatile CollectionAttribute<SwimlaneSettingsEntity, SwimlaneRelationEntity> swimlaneRelations;

}
