/*
 * JPA static metamodel for EdgeLanguageEntity, filled by the persistence provider at startup, so
 * Criteria queries can name its fields type-checked.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(EdgeLanguageEntity.class)
public class EdgeLanguageEntity_ {

    /**
     * edgeID and languageID map the read-only key columns, so queries can filter by id without the
     * lazy associations.
     */
    public static volatile SingularAttribute<EdgeLanguageEntity, Long> edgeID;
    public static volatile SingularAttribute<EdgeLanguageEntity, String> rawTitle;
    public static volatile SingularAttribute<EdgeLanguageEntity, LanguageEntity> languageEntity;
    public static volatile SingularAttribute<EdgeLanguageEntity, EdgeEntity> edgeEntity;
    public static volatile SingularAttribute<EdgeLanguageEntity, Long> languageID;
    public static volatile SingularAttribute<EdgeLanguageEntity, Long> id;
    public static volatile SingularAttribute<EdgeLanguageEntity, Boolean> translated;
    public static volatile SingularAttribute<EdgeLanguageEntity, String> title;
    public static volatile SingularAttribute<EdgeLanguageEntity, String> uuid;


}
