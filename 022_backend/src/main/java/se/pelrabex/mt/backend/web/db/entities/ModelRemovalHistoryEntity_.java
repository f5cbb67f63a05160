/*
 * Static JPA metamodel for ModelRemovalHistoryEntity, covering both key parts and historyPath for
 * criteria queries.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ModelRemovalHistoryEntity.class)
public class ModelRemovalHistoryEntity_ {

    public static volatile SingularAttribute<ModelRemovalHistoryEntity, String> historyPath;

    public static volatile SingularAttribute<ModelRemovalHistoryEntity, Long> modelID;

    public static volatile SingularAttribute<ModelRemovalHistoryEntity, String> uuid;
}
