/*
 * Pairs a layer's UUID with the UUID of its layer type, which travels in JSON under the property
 * name layerType.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbLayerDto {

    private UUID uuid;

    /**
     * The layer type is the UUID of the layer type.
     */
    @NotNull
    @JsonProperty("layerType")
    private UUID layerTypeUuid;

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getLayerTypeUuid() {
        return layerTypeUuid;
    }

    public void setLayerTypeUuid(UUID layerTypeUuid) {
        this.layerTypeUuid = layerTypeUuid;
    }
}
