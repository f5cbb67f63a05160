/*
 * Criteria-query attribute handles for LayerEntity, assigned by the JPA provider when the
 * persistence unit starts.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(LayerEntity.class)
public class LayerEntity_ {

    public static volatile SingularAttribute<LayerEntity, LayerTypeEntity> layerType;
    /**
     * modelID and layerTypeID map the foreign-key columns as Long, letting queries filter by model
     * or type key without a join.
     */
    public static volatile SingularAttribute<LayerEntity, Long> modelID;
    public static volatile SingularAttribute<LayerEntity, ChartModelEntity> model;
    public static volatile SingularAttribute<LayerEntity, Long> id;
    public static volatile SingularAttribute<LayerEntity, String> uuid;
    public static volatile SingularAttribute<LayerEntity, Long> layerTypeID;

}
