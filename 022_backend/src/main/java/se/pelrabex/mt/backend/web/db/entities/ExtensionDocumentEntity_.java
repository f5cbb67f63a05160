/*
 * Static JPA metamodel for ExtensionDocumentEntity, with one attribute per mapped field, filled in
 * by the provider at startup and null before that. Primitive fields appear with boxed types, so
 * position is Integer and isLeaf is Boolean. The symbolID, modelID and repositoryID attributes let
 * criteria queries filter on foreign-key values without joining the related tables.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

/**
 * JPA static metamodel for {@link ExtensionDocumentEntity}.
 */
@StaticMetamodel(ExtensionDocumentEntity.class)
public class ExtensionDocumentEntity_ {

    public static volatile SingularAttribute<ExtensionDocumentEntity, SymbolEntity> symbol;
    public static volatile SingularAttribute<ExtensionDocumentEntity, Long> symbolID;
    public static volatile SingularAttribute<ExtensionDocumentEntity, Long> modelID;
    public static volatile SingularAttribute<ExtensionDocumentEntity, Instant> created;
    public static volatile SingularAttribute<ExtensionDocumentEntity, byte[]> icon;
    public static volatile SingularAttribute<ExtensionDocumentEntity, Boolean> isNew;
    public static volatile SingularAttribute<ExtensionDocumentEntity, RepositoryEntity> repository;
    public static volatile SingularAttribute<ExtensionDocumentEntity, String> uuid;
    public static volatile SingularAttribute<ExtensionDocumentEntity, Boolean> isLeaf;
    public static volatile SingularAttribute<ExtensionDocumentEntity, String> provider;
    public static volatile SingularAttribute<ExtensionDocumentEntity, String> name;
    public static volatile SingularAttribute<ExtensionDocumentEntity, Long> repositoryID;
    public static volatile SingularAttribute<ExtensionDocumentEntity, ChartModelEntity> model;
    public static volatile SingularAttribute<ExtensionDocumentEntity, Long> id;
    public static volatile SingularAttribute<ExtensionDocumentEntity, String> href;
    /**
     * Integer attribute for the primitive int list_position field, usable for ordering by list
     * position in criteria queries.
     */
    public static volatile SingularAttribute<ExtensionDocumentEntity, Integer> position;

}
