/*
 * Immutable pair of a relation type and its swimlane direction, compared by value so that it can
 * serve as a map key or set element.
 */
package se.pelrabex.extensions.store;

import java.util.Objects;


import se.pelrabex.extensions.type.EdgeType;

/**
 * The relation type created in a swimlane, together with its direction.
 */
public class EdgeTypeWithDirection {

    private final EdgeType edgeType;

    private final SwimlaneRelationDirection direction;

    public EdgeTypeWithDirection(EdgeType edgeType, SwimlaneRelationDirection direction) {
        this.edgeType = edgeType;
        this.direction = direction;
    }

    public EdgeType getEdgeType() {
        return edgeType;
    }

    public SwimlaneRelationDirection getDirection() {
        return direction;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EdgeTypeWithDirection)) {
            return false;
        }
        EdgeTypeWithDirection other = (EdgeTypeWithDirection) obj;
        // Equal when the edge types are equal by equals and the directions are the same reference;
        // hashCode hashes the same two fields, so the two stay consistent.
        return Objects.equals(edgeType, other.edgeType) && direction == other.direction;
    }

    @Override
    public int hashCode() {
        return Objects.hash(edgeType, direction);
    }
}
