/*
 * Criteria-query attribute handles for LanguageEntity, assigned by the JPA provider when the
 * persistence unit starts and null before that.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(LanguageEntity.class)
public class LanguageEntity_ {

    public static volatile SingularAttribute<LanguageEntity, Boolean> defaultLanguage;
    public static volatile SingularAttribute<LanguageEntity, String> iso;
    public static volatile SingularAttribute<LanguageEntity, String> name;
    public static volatile SingularAttribute<LanguageEntity, String> icon;
    /**
     * Both repositoryID and repositoryEntity are listed, so queries can use a raw Long key or the
     * related RepositoryEntity.
     */
    public static volatile SingularAttribute<LanguageEntity, Long> repositoryID;
    public static volatile SingularAttribute<LanguageEntity, Long> id;
    public static volatile SingularAttribute<LanguageEntity, RepositoryEntity> repositoryEntity;
    public static volatile SingularAttribute<LanguageEntity, String> hyphenationDictionary;
    public static volatile SingularAttribute<LanguageEntity, String> uuid;

}
