/*
 * Static metamodel for SymbolLanguageEntity, with nine typed attributes matching its nine
 * persistent fields. The provider fills them at startup, and criteria queries use them, for
 * example to join from a title entry to its symbol or language.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SymbolLanguageEntity.class)
public class SymbolLanguageEntity_ {
    public static volatile SingularAttribute<SymbolLanguageEntity, Long> symbolID;
    public static volatile SingularAttribute<SymbolLanguageEntity, String> rawTitle;
    public static volatile SingularAttribute<SymbolLanguageEntity, LanguageEntity> languageEntity;
    public static volatile SingularAttribute<SymbolLanguageEntity, SymbolEntity> symbolEntity;
    public static volatile SingularAttribute<SymbolLanguageEntity, Long> languageID;
    public static volatile SingularAttribute<SymbolLanguageEntity, Long> id;
    public static volatile SingularAttribute<SymbolLanguageEntity, Boolean> translated;
    public static volatile SingularAttribute<SymbolLanguageEntity, String> title;
    public static volatile SingularAttribute<SymbolLanguageEntity, String> uuid;
}
