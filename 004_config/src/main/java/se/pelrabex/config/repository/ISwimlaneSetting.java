/*
 * A swimlane setting that pairs an object type with its list of relations.
 */
package se.pelrabex.config.repository;

import java.util.List;

public interface ISwimlaneSetting {

    String getObjectType();

    List<ISwimlaneRelation> getRelations();
}
