package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA Static Metamodel class for {@link BoundsEntity}.
 *
 * <p>This metamodel provides type-safe access to the persistent fields of {@link BoundsEntity}
 * for use with JPA Criteria queries.</p>
 */
@StaticMetamodel(BoundsEntity.class)
public class BoundsEntity_
{

    /** Reference to the {@link BoundsEntity#languageEntity} attribute. */
    public static volatile SingularAttribute<BoundsEntity, LanguageEntity> languageEntity;

    /** Reference to the {@link BoundsEntity#vertexID} attribute. */
    public static volatile SingularAttribute<BoundsEntity, Long> vertexID;

    /** Reference to the {@link BoundsEntity#edgeEntity} attribute. */
    public static volatile SingularAttribute<BoundsEntity, EdgeEntity> edgeEntity;

    /** Reference to the {@link BoundsEntity#languageID} attribute. */
    public static volatile SingularAttribute<BoundsEntity, Long> languageID;

    /** Reference to the {@link BoundsEntity#uuid} attribute. */
    public static volatile SingularAttribute<BoundsEntity, String> uuid;

    /** Reference to the {@link BoundsEntity#edgeID} attribute. */
    public static volatile SingularAttribute<BoundsEntity, Long> edgeID;

    /** Reference to the {@link BoundsEntity#_cpindex} attribute. */
    public static volatile SingularAttribute<BoundsEntity, Integer> _cpindex;

    /** Reference to the {@link BoundsEntity#x} attribute. */
    public static volatile SingularAttribute<BoundsEntity, Integer> x;

    /** Reference to the {@link BoundsEntity#width} attribute. */
    public static volatile SingularAttribute<BoundsEntity, Integer> width;

    /** Reference to the {@link BoundsEntity#y} attribute. */
    public static volatile SingularAttribute<BoundsEntity, Integer> y;

    /** Reference to the {@link BoundsEntity#id} attribute. */
    public static volatile SingularAttribute<BoundsEntity, Long> id;

    /** Reference to the {@link BoundsEntity#vertexEntity} attribute. */
    public static volatile SingularAttribute<BoundsEntity, VertexEntity> vertexEntity;

    /** Reference to the {@link BoundsEntity#height} attribute. */
    public static volatile SingularAttribute<BoundsEntity, Integer> height;
}
