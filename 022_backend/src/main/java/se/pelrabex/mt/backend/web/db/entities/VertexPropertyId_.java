/*
 * Static JPA metamodel for VertexPropertyId; the persistence provider fills these attributes so
 * Criteria queries can name key fields without strings.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(VertexPropertyId.class)
public class VertexPropertyId_ {
    public static volatile SingularAttribute<VertexPropertyId, Long> fkVertex;
    public static volatile SingularAttribute<VertexPropertyId, String> propertyName;
    public static volatile SingularAttribute<VertexPropertyId, String> providerId;
}
