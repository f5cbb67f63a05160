/*
 * Static JPA metamodel for ModelLanguageEntity, which criteria queries use to name its attributes
 * with type checks.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ModelLanguageEntity.class)
public class ModelLanguageEntity_ {

    public static volatile SingularAttribute<ModelLanguageEntity, ChartModelEntity> modelEntity;

    public static volatile SingularAttribute<ModelLanguageEntity, LanguageEntity> languageEntity;

    /**
     * The two Long key copies let queries filter by model or language id without joining the
     * linked entity.
     */
    public static volatile SingularAttribute<ModelLanguageEntity, Long> modelID;

    public static volatile SingularAttribute<ModelLanguageEntity, Long> languageID;

    public static volatile SingularAttribute<ModelLanguageEntity, Long> id;

    /**
     * Typed Boolean, the boxed form of the primitive translated field.
     */
    public static volatile SingularAttribute<ModelLanguageEntity, Boolean> translated;

    public static volatile SingularAttribute<ModelLanguageEntity, String> title;

    public static volatile SingularAttribute<ModelLanguageEntity, String> uuid;

}
