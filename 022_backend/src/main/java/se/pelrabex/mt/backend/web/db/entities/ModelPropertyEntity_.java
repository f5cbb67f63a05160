/*
 * Static JPA metamodel for ModelPropertyEntity, giving criteria queries typed handles on its model
 * link and its model id, provider id, property name and value attributes.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ModelPropertyEntity.class)
public class ModelPropertyEntity_ {

    public static volatile SingularAttribute<ModelPropertyEntity, ChartModelEntity> modelEntity;

    /**
     * modelId, providerId and propertyName have the same names and types as the fields of
     * ModelPropertyId.
     */
    public static volatile SingularAttribute<ModelPropertyEntity, Long> modelId;

    public static volatile SingularAttribute<ModelPropertyEntity, String> propertyName;

    public static volatile SingularAttribute<ModelPropertyEntity, String> providerId;

    public static volatile SingularAttribute<ModelPropertyEntity, String> propertyValue;
}
