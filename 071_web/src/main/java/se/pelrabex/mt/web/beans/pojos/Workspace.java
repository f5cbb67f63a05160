/*
 * Turns a snapshot entity into a JSON object with its id and its title as "name"; with no getters,
 * Jackson reads the annotated private fields and leaves out null values.
 */
package se.pelrabex.mt.web.beans.pojos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import se.pelrabex.mt.web.beans.entities.SnapshotEntity;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Workspace {
    @JsonProperty("id")
    private Long id;
    @JsonProperty("name")
    private String name;

    public Workspace() {}

    public Workspace(SnapshotEntity workspace) {
        id = workspace.getId();
        name = workspace.getTitle();
    }
}
