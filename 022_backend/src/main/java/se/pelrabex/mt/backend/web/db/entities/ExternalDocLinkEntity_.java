/*
 * Typed static handles for the persistent attributes of ExternalDocLinkEntity. The persistence
 * provider populates them for Criteria queries on links.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ExternalDocLinkEntity.class)
public class ExternalDocLinkEntity_ {

    public static volatile SingularAttribute<ExternalDocLinkEntity, String> sourceId;
    public static volatile SingularAttribute<ExternalDocLinkEntity, Long> symbolID;
    public static volatile SingularAttribute<ExternalDocLinkEntity, ChartModelEntity> modelEntity;
    public static volatile SingularAttribute<ExternalDocLinkEntity, Long> modelID;
    public static volatile SingularAttribute<ExternalDocLinkEntity, String> docId;
    public static volatile SingularAttribute<ExternalDocLinkEntity, SymbolEntity> symbolEntity;
    public static volatile SingularAttribute<ExternalDocLinkEntity, Long> id;
    /**
     * position is declared as Integer here even though the entity field is a primitive int,
     * because metamodel attribute types use the boxed form.
     */
    public static volatile SingularAttribute<ExternalDocLinkEntity, Integer> position;
    public static volatile SingularAttribute<ExternalDocLinkEntity, String> uuid;

}
