/*
 * Static JPA metamodel for VariableEntity, filled by the persistence provider at startup. Criteria
 * queries use it to filter variables by key, type, repositoryID or history flags and to join
 * languages or repository with checked types.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

@StaticMetamodel(VariableEntity.class)
public class VariableEntity_ {
    public static volatile SingularAttribute<VariableEntity, String> historyPath;
    /**
     * languages is a CollectionAttribute because the entity field is a Collection. A query joins
     * through it to reach per-language titles.
     */
    public static volatile CollectionAttribute<VariableEntity, VariableLanguageEntity> languages;
    public static volatile SingularAttribute<VariableEntity, Long> repositoryID;
    public static volatile SingularAttribute<VariableEntity, Long> id;
    public static volatile SingularAttribute<VariableEntity, Instant> lastModified;
    public static volatile SingularAttribute<VariableEntity, String> type;
    public static volatile SingularAttribute<VariableEntity, RepositoryEntity> repository;
    public static volatile SingularAttribute<VariableEntity, String> uuid;
    public static volatile SingularAttribute<VariableEntity, String> value;    
    /**
     * The primitive historyEdited field shows up here as a Boolean attribute.
     */
    public static volatile SingularAttribute<VariableEntity, Boolean> historyEdited;
    public static volatile SingularAttribute<VariableEntity, String> key;
}
