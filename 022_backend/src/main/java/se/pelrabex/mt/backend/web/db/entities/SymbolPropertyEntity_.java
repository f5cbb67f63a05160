/*
 * Static metamodel for SymbolPropertyEntity. It exposes five typed attributes, including the link
 * to SymbolEntity, for use in criteria queries once the provider has filled them at startup.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SymbolPropertyEntity.class)
public class SymbolPropertyEntity_ {
    public static volatile SingularAttribute<SymbolPropertyEntity, Long> symbolId;
    public static volatile SingularAttribute<SymbolPropertyEntity, String> propertyName;
    public static volatile SingularAttribute<SymbolPropertyEntity, String> providerId;
    public static volatile SingularAttribute<SymbolPropertyEntity, SymbolEntity> symbolEntity;
    public static volatile SingularAttribute<SymbolPropertyEntity, String> propertyValue;
}
