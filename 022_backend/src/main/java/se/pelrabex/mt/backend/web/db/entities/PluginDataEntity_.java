/*
 * Holds the typed metamodel attributes of PluginDataEntity, filled in by the persistence provider
 * at startup, so Criteria queries can name its columns and relations without strings.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PluginDataEntity.class)
public class PluginDataEntity_ {

    public static volatile SingularAttribute<PluginDataEntity, Long> symbolID;
    public static volatile SingularAttribute<PluginDataEntity, ChartModelEntity> modelEntity;
    public static volatile SingularAttribute<PluginDataEntity, Long> snapshotID;
    public static volatile SingularAttribute<PluginDataEntity, Long> modelID;
    public static volatile SingularAttribute<PluginDataEntity, String> textContent;
    public static volatile SingularAttribute<PluginDataEntity, RepositoryEntity> repositoryEntity;
    public static volatile SingularAttribute<PluginDataEntity, String> uuid;
    /**
     * content is the binary large object; text is kept apart under textContent.
     */
    public static volatile SingularAttribute<PluginDataEntity, byte[]> content;
    public static volatile SingularAttribute<PluginDataEntity, String> plugin;
    /**
     * children and parents are list attributes, reached through joins: children are relations
     * whose parentEntity is this entity, parents those whose childEntity is.
     */
    public static volatile ListAttribute<PluginDataEntity, PluginRelationEntity> children;
    public static volatile SingularAttribute<PluginDataEntity, Boolean> root;
    /**
     * repositoryID reads fk_repository but is neither insertable nor updatable; repositoryEntity
     * is the attribute whose value is written to that column.
     */
    public static volatile SingularAttribute<PluginDataEntity, Long> repositoryID;
    public static volatile SingularAttribute<PluginDataEntity, SymbolEntity> symbolEntity;
    public static volatile SingularAttribute<PluginDataEntity, Long> documentID;
    public static volatile SingularAttribute<PluginDataEntity, Long> id;
    public static volatile SingularAttribute<PluginDataEntity, String> key;
    public static volatile ListAttribute<PluginDataEntity, PluginRelationEntity> parents;

}
