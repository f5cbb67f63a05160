/*
 * Static JPA metamodel of VariableLanguageEntity: the persistence provider fills each static
 * attribute at startup, and Criteria queries use them to name the entity's fields with types
 * checked at compile time.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(VariableLanguageEntity.class)
public class VariableLanguageEntity_
{
    public static volatile SingularAttribute<VariableLanguageEntity, LanguageEntity> languageEntity;
    public static volatile SingularAttribute<VariableLanguageEntity, VariableEntity> variable;
    /**
     * Refers to the read-only fk_language mirror, so a query can filter on the language key
     * without joining the language table.
     */
    public static volatile SingularAttribute<VariableLanguageEntity, Long> languageID;
    public static volatile SingularAttribute<VariableLanguageEntity, Long> id;
    public static volatile SingularAttribute<VariableLanguageEntity, String> title;
    public static volatile SingularAttribute<VariableLanguageEntity, String> uuid;
    public static volatile SingularAttribute<VariableLanguageEntity, Long> variableID;
    
}
