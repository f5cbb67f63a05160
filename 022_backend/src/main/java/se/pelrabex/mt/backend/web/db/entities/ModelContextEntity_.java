/*
 * Static JPA metamodel for ModelContextEntity. The provider fills these fields so criteria queries
 * can name attributes with type checks, for example filtering on repositoryID without loading the
 * repository.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ModelContextEntity.class)
public class ModelContextEntity_ {

    /**
     * A SetAttribute matching the Set field that is stored through model_context_entry.
     */
    public static volatile SetAttribute<ModelContextEntity, ChartModelEntity> models;

    public static volatile SingularAttribute<ModelContextEntity, Long> repositoryID;

    public static volatile SingularAttribute<ModelContextEntity, Long> id;

    public static volatile SingularAttribute<ModelContextEntity, RepositoryEntity> repositoryEntity;

    public static volatile SingularAttribute<ModelContextEntity, String> uuid;
}
