/*
 * Criteria-query attribute handles for LanguageLayerEntity, assigned by the JPA provider when the
 * persistence unit starts.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(LanguageLayerEntity.class)
public class LanguageLayerEntity_ {

    public static volatile SingularAttribute<LanguageLayerEntity, LayerTypeEntity> layerType;
    /**
     * languageID and layerTypeID expose the foreign-key columns as Long values, so queries can
     * filter by key without joining language or layerType.
     */
    public static volatile SingularAttribute<LanguageLayerEntity, Long> languageID;
    public static volatile SingularAttribute<LanguageLayerEntity, LanguageEntity> language;
    public static volatile SingularAttribute<LanguageLayerEntity, Long> id;
    public static volatile SingularAttribute<LanguageLayerEntity, Boolean> translated;
    public static volatile SingularAttribute<LanguageLayerEntity, String> title;
    public static volatile SingularAttribute<LanguageLayerEntity, Long> layerTypeID;

}
