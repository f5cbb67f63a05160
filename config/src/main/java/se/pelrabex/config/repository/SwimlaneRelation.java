/*
 * An immutable triple of object type, relation type and relation direction, compared by value so
 * that equal triples can stand in for each other in sets and as map keys.
 */
package se.pelrabex.config.repository;

import java.util.Objects;

/**
 * An object type and a relation type, with the direction of the relation, that place a symbol in
 * a swimlane.
 */
public class SwimlaneRelation implements ISwimlaneRelation {

    private final String objectType;
    private final String relationType;
    private final String relationDirection;

    public SwimlaneRelation(String objectType, String relationType, String relationDirection) {
        this.objectType = objectType;
        this.relationType = relationType;
        this.relationDirection = relationDirection;
    }

    @Override
    public String getObjectType() {
        return objectType;
    }

    @Override
    public String getRelationType() {
        return relationType;
    }

    @Override
    public String getRelationDirection() {
        return relationDirection;
    }

    /**
     * Any of the three fields may be null, and Objects.equals treats two nulls as equal. Only
     * another SwimlaneRelation can be equal, not some other ISwimlaneRelation with the same
     * values.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof SwimlaneRelation other
                && Objects.equals(objectType, other.objectType)
                && Objects.equals(relationType, other.relationType)
                && Objects.equals(relationDirection, other.relationDirection);
    }

    @Override
    public int hashCode() {
        return Objects.hash(objectType, relationType, relationDirection);
    }
}
