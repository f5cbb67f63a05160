/*
 * Extends MtbBaseModelCreateDto with the model's UUID and a map of titles keyed by UUID, omitting
 * null properties on output.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbModelDto extends MtbBaseModelCreateDto {

    private UUID uuid;

    /**
     * Not wrapped in InputField; it stays null until setTitles is called.
     */
    private Map<UUID, MtbTitleDto> titles;

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public Map<UUID, MtbTitleDto> getTitles() {
        return titles;
    }

    public void setTitles(Map<UUID, MtbTitleDto> titles) {
        this.titles = titles;
    }
}
