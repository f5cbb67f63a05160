/*
 * Holds one description: its own UUID, the UUID of its description type, and a map from UUID to
 * MtbContentDto carrying the text entries. Null fields are left out on output because of NON_NULL.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbDescriptionDto {
    private UUID uuid;
    private UUID descriptionType;
    /**
     * The map is stored and returned as given, with no copying.
     */
    private Map<UUID, MtbContentDto> content;

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getDescriptionType() {
        return descriptionType;
    }

    public void setDescriptionType(UUID descriptionType) {
        this.descriptionType = descriptionType;
    }

    public Map<UUID, MtbContentDto> getContent() {
        return content;
    }

    public void setContent(Map<UUID, MtbContentDto> content) {
        this.content = content;
    }
}
