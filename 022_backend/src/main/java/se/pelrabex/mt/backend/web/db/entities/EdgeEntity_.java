/*
 * JPA static metamodel for EdgeEntity: each static attribute names one persistent field with its
 * Java type, so Criteria queries can refer to fields with type checks instead of by string. The
 * persistence provider fills these volatile fields when the persistence unit starts, and they are
 * null before then.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(EdgeEntity.class)
public class EdgeEntity_ {

    /**
     * To-many fields show up as ListAttribute or CollectionAttribute, matching the declared List
     * or Collection type of the field.
     */
    public static volatile SingularAttribute<EdgeEntity, ChartModelEntity> modelEntity;
    public static volatile ListAttribute<EdgeEntity, EdgeUserDataEntity> userDataEntities;
    public static volatile CollectionAttribute<EdgeEntity, BreakDownEntity> breakdowns;
    /**
     * Primitive int and boolean fields appear under their wrapper types, Integer and Boolean.
     */
    public static volatile SingularAttribute<EdgeEntity, Integer> zOrder;
    public static volatile SingularAttribute<EdgeEntity, String> uuid;
    public static volatile SingularAttribute<EdgeEntity, String> labelTextFont;
    public static volatile SingularAttribute<EdgeEntity, Boolean> historyEdited;
    public static volatile SingularAttribute<EdgeEntity, String> points;
    /**
     * The read-only key fields, such as toVertexID, fromVertexID and modelID, let queries compare
     * ids directly instead of going through the lazy associations.
     */
    public static volatile SingularAttribute<EdgeEntity, Long> toVertexID;
    public static volatile SingularAttribute<EdgeEntity, Boolean> rotateLabel;
    public static volatile SingularAttribute<EdgeEntity, String> edgeType;
    public static volatile SingularAttribute<EdgeEntity, Integer> labelTextColor;
    public static volatile SingularAttribute<EdgeEntity, Boolean> manualLabelColor;
    public static volatile SingularAttribute<EdgeEntity, VertexEntity> fromVertexEntity;
    public static volatile SingularAttribute<EdgeEntity, Long> id;
    public static volatile SingularAttribute<EdgeEntity, Integer> labelTextSize;
    public static volatile SingularAttribute<EdgeEntity, String> historyPath;
    public static volatile CollectionAttribute<EdgeEntity, EdgeLanguageEntity> languages;
    public static volatile SingularAttribute<EdgeEntity, Long> modelID;
    public static volatile SingularAttribute<EdgeEntity, String> stroke;
    public static volatile SingularAttribute<EdgeEntity, Integer> labelTextStyle;
    public static volatile SingularAttribute<EdgeEntity, VertexEntity> toVertexEntity;
    public static volatile SingularAttribute<EdgeEntity, Boolean> hideArrows;
    public static volatile SingularAttribute<EdgeEntity, String> routerID;
    public static volatile SingularAttribute<EdgeEntity, Long> fromVertexID;
    public static volatile CollectionAttribute<EdgeEntity, BoundsEntity> boundsEntities;

}
