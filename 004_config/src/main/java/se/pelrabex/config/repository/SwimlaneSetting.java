/*
 * Keeps, for one object type, an ordered list of swimlane relations that callers can add to and
 * remove from.
 */
package se.pelrabex.config.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SwimlaneSetting implements ISwimlaneSetting {
    private String objectType;
    private List<ISwimlaneRelation> relations;

    public SwimlaneSetting(String objectType) {
        this.relations = new ArrayList<>();
        this.objectType = objectType;
    }

    @Override
    public String getObjectType() {
        return this.objectType;
    }

    public void addRelation(SwimlaneRelation relation) {
        this.relations.add(relation);
    }

    /**
     * Returns the position the relation had before removal, or -1 when it is absent. Only the
     * first equal entry is removed.
     */
    public int removeRelation(SwimlaneRelation relation) {
        int index = this.relations.indexOf(relation);
        this.relations.remove(relation);
        return index;
    }

    /**
     * Read-only view of the live list, so it also shows relations added later.
     */
    @Override
    public List<ISwimlaneRelation> getRelations() {
        return Collections.unmodifiableList(this.relations);
    }
}
