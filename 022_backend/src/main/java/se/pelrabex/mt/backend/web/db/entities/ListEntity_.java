/*
 * Static metamodel for `ListEntity`. The persistence provider fills these static attributes at
 * startup so that criteria queries can name the entity's fields with checked types. `langs` is
 * exposed as a list attribute and the rest as singular attributes, each typed to match its field
 * in `ListEntity`.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

@StaticMetamodel(ListEntity.class)
public class ListEntity_ {

    public static volatile SingularAttribute<ListEntity, String> historyPath;
    public static volatile SingularAttribute<ListEntity, String> columns;
    public static volatile SingularAttribute<ListEntity, Long> repositoryID;
    public static volatile SingularAttribute<ListEntity, String> actionObject;
    public static volatile SingularAttribute<ListEntity, Boolean> uiGenerated;
    /**
     * Typed as a list attribute because the entity's `langs` field is a `List`.
     */
    public static volatile ListAttribute<ListEntity, ListLanguageEntity> langs;
    public static volatile SingularAttribute<ListEntity, Long> id;
    public static volatile SingularAttribute<ListEntity, Instant> lastModified;
    public static volatile SingularAttribute<ListEntity, RepositoryEntity> repositoryEntity;
    public static volatile SingularAttribute<ListEntity, String> uuid;
    public static volatile SingularAttribute<ListEntity, Boolean> historyEdited;
    public static volatile SingularAttribute<ListEntity, String> script;

}
