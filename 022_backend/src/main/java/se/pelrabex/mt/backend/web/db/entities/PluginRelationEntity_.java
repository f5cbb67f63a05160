/*
 * Static JPA metamodel for PluginRelationEntity: the persistence provider fills these static
 * fields at startup, and Criteria queries use them as typed attribute references instead of string
 * names.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PluginRelationEntity.class)
public class PluginRelationEntity_ {

	public static volatile SingularAttribute<PluginRelationEntity, String> relationType;
	/**
	 * Both scalar Long ids (parent, child) and PluginDataEntity attributes (parentEntity,
	 * childEntity) are declared, so a query can compare keys directly or join to the related row.
	 */
	public static volatile SingularAttribute<PluginRelationEntity, Long> parent;
	public static volatile SingularAttribute<PluginRelationEntity, Boolean> strong;
	public static volatile SingularAttribute<PluginRelationEntity, PluginDataEntity> parentEntity;
	public static volatile SingularAttribute<PluginRelationEntity, PluginDataEntity> childEntity;
	public static volatile SingularAttribute<PluginRelationEntity, Integer> position;
	public static volatile SingularAttribute<PluginRelationEntity, String> uuid;
	public static volatile SingularAttribute<PluginRelationEntity, Long> child;

}
