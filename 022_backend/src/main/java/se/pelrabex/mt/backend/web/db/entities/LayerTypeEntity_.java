/*
 * Criteria-query attribute handles for LayerTypeEntity, assigned by the JPA provider when the
 * persistence unit starts.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(LayerTypeEntity.class)
public class LayerTypeEntity_ {

    public static volatile SingularAttribute<LayerTypeEntity, String> ikon;
    /**
     * languages is a CollectionAttribute, matching the entity's Collection field; joins through it
     * reach LanguageLayerEntity rows.
     */
    public static volatile CollectionAttribute<LayerTypeEntity, LanguageLayerEntity> languages;
    public static volatile SingularAttribute<LayerTypeEntity, Long> repositoryID;
    /**
     * zOrder is typed Integer for queries although the entity field is an int; ikon keeps the
     * field name rather than the getIconURL accessor name.
     */
    public static volatile SingularAttribute<LayerTypeEntity, Integer> zOrder;
    public static volatile SingularAttribute<LayerTypeEntity, Long> id;
    public static volatile SingularAttribute<LayerTypeEntity, String> modelType;
    public static volatile SingularAttribute<LayerTypeEntity, RepositoryEntity> repositoryEntity;
    public static volatile SingularAttribute<LayerTypeEntity, String> objectTypes;
    public static volatile SingularAttribute<LayerTypeEntity, String> uuid;

}
