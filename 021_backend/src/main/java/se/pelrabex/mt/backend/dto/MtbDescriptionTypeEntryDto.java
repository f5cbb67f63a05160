/*
 * Describes one entry of a description type as an object type name, a position and a hidden
 * setting, written to JSON with null members omitted.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbDescriptionTypeEntryDto {
    /**
     * The Java name objectType appears in JSON as type, so payloads must use type.
     */
    @JsonProperty(value = "type")
    String objectType;
    Integer position;
    /**
     * hidden is kept as a String, so any text that arrives is stored unchanged, with no boolean
     * parsing.
     */
    String hidden;

    public MtbDescriptionTypeEntryDto() {
    }

    public MtbDescriptionTypeEntryDto(String objectType, Integer position, String hidden) {
        this.objectType = objectType;
        this.position = position;
        this.hidden = hidden;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getHidden() {
        return hidden;
    }

    public void setHidden(String hidden) {
        this.hidden = hidden;
    }
}
