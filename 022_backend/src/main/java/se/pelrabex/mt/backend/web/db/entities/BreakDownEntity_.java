package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link BreakDownEntity}.
 *
 * <p>This class provides type-safe references to {@code BreakDownEntity}
 * attributes for use with the JPA Criteria API.</p>
 */
@StaticMetamodel(BreakDownEntity.class)
public class BreakDownEntity_
{

    /**
     * Metamodel reference for {@link BreakDownEntity#symbolID}.
     */
    public static volatile SingularAttribute<BreakDownEntity, Long> symbolID;

    /**
     * Metamodel reference for {@link BreakDownEntity#modelEntity}.
     */
    public static volatile SingularAttribute<BreakDownEntity, ChartModelEntity> modelEntity;

    /**
     * Metamodel reference for {@link BreakDownEntity#edgeID}.
     */
    public static volatile SingularAttribute<BreakDownEntity, Long> edgeID;

    /**
     * Metamodel reference for {@link BreakDownEntity#modelID}.
     */
    public static volatile SingularAttribute<BreakDownEntity, Long> modelID;

    /**
     * Metamodel reference for {@link BreakDownEntity#edgeEntity}.
     */
    public static volatile SingularAttribute<BreakDownEntity, EdgeEntity> edgeEntity;

    /**
     * Metamodel reference for {@link BreakDownEntity#owning}.
     */
    public static volatile SingularAttribute<BreakDownEntity, Boolean> owning;

    /**
     * Metamodel reference for {@link BreakDownEntity#symbolEntity}.
     */
    public static volatile SingularAttribute<BreakDownEntity, SymbolEntity> symbolEntity;

    /**
     * Metamodel reference for {@link BreakDownEntity#id}.
     */
    public static volatile SingularAttribute<BreakDownEntity, Long> id;

    /**
     * Metamodel reference for {@link BreakDownEntity#uuid}.
     */
    public static volatile SingularAttribute<BreakDownEntity, String> uuid;
}
