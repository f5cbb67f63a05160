/*
 * Static JPA metamodel of VertexPropertyEntity, filled by the persistence provider for use in
 * type-checked Criteria queries.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(VertexPropertyEntity.class)
public class VertexPropertyEntity_
{
    public static volatile SingularAttribute<VertexPropertyEntity, String> propertyName;
    /**
     * providerId and propertyName refer to the read-only copies of the key columns.
     */
    public static volatile SingularAttribute<VertexPropertyEntity, String> providerId;
    public static volatile SingularAttribute<VertexPropertyEntity, String> propertyValue;
    /**
     * Refers to the embedded VertexPropertyId as one value.
     */
    public static volatile SingularAttribute<VertexPropertyEntity, VertexPropertyId> id;
    public static volatile SingularAttribute<VertexPropertyEntity, VertexEntity> vertexEntity;
}
