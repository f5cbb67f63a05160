/*
 * Static metamodel for `ListLanguageEntity`. The persistence provider fills these attributes at
 * startup, giving criteria queries typed handles to its id, uuid, title, and the list and language
 * references with their raw id columns.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ListLanguageEntity.class)
public class ListLanguageEntity_ {

    public static volatile SingularAttribute<ListLanguageEntity, Long> listID;
    public static volatile SingularAttribute<ListLanguageEntity, LanguageEntity> languageEntity;
    public static volatile SingularAttribute<ListLanguageEntity, Long> languageID;
    public static volatile SingularAttribute<ListLanguageEntity, Long> id;
    public static volatile SingularAttribute<ListLanguageEntity, ListEntity> listEntity;
    public static volatile SingularAttribute<ListLanguageEntity, String> title;
    public static volatile SingularAttribute<ListLanguageEntity, String> uuid;

}
