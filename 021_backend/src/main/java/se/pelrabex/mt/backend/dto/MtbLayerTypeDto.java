/*
 * Describes a layer type: its UUID, z-order, model type, object types, an optional repository ID,
 * an icon value and titles keyed by UUID. Unknown JSON properties are ignored on input instead of
 * failing the read, and null ones are left out on output. Only ikon is wrapped in InputField. It
 * is set to notProvided() in an instance initializer, which runs before any constructor body, so
 * every instance starts that way.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Map;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbLayerTypeDto {

    /**
     * The UUID of the layer type.
     */
    private UUID uuid;

    /**
     * The z-order of the layer type.
     */
    @JsonProperty("zOrder")
    private Integer zOrder;

    /**
     * The model type on which the layer type applies.
     */
    private String modelType;

    /**
     * The object types to which the layer type applies.
     */
    private String objectTypes;

    /**
     * The repository ID to which the layer type applies.
     * Optional.
     */
    private Long repositoryID;

    private InputField<String> ikon;

    /**
     * A plain map, not wrapped. It stays null until setTitles is called, and NON_NULL then leaves
     * it out of the JSON.
     */
    private Map<UUID, MtbTitleDto> titles;

    {
        // Runs for every constructor, so an ikon absent from the JSON keeps this value after
        // binding.
        ikon = InputField.notProvided();
    }

    public MtbLayerTypeDto() {
        // needed for JSON de-serialization
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public Integer getZOrder() {
        return zOrder;
    }

    public void setZOrder(Integer zOrder) {
        this.zOrder = zOrder;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getObjectTypes() {
        return objectTypes;
    }

    public void setObjectTypes(String objectTypes) {
        this.objectTypes = objectTypes;
    }

    public Long getRepositoryID() {
        return repositoryID;
    }

    public void setRepositoryID(Long repositoryID) {
        this.repositoryID = repositoryID;
    }

    public InputField<String> getIkon() {
        return ikon;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setIkon(InputField<String> ikon) {
        this.ikon = ikon;
    }

    public Map<UUID, MtbTitleDto> getTitles() {
        return titles;
    }

    public void setTitles(Map<UUID, MtbTitleDto> titles) {
        this.titles = titles;
    }
}
