/*
 * A swimlane relation given as object type, relation type and direction strings.
 */
package se.pelrabex.config.repository;

public interface ISwimlaneRelation {

    String getObjectType();

    String getRelationType();

    String getRelationDirection();
}
