/*
 * Groups a list of model versions under a context UUID and a repository UUID for JSON output, with
 * nulls omitted. A nested Id record shows how a single long can be written and read as a bare JSON
 * number.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbModelContextDto {

    private UUID uuid;

    private UUID repository;

    private List<MtbModelVersionDto> models;

    public static record Id(@JsonValue long value) {
        @JsonCreator
        public static Id of(long v) { return new Id(v); }
    }

    /**
     * Keeps the given list itself, so addModel appends to the caller's list. addModel therefore
     * needs a non-null, modifiable list here.
     */
    public MtbModelContextDto(UUID uuid, UUID repository, List<MtbModelVersionDto> modelDtos) {
        this.uuid = uuid;
        this.repository = repository;
        this.models = modelDtos;
    }

    public void setUuid(UUID uuid) { this.uuid = uuid; }

    public UUID getUuid() { return uuid; }

    public void setRepository(UUID uuid) { this.repository = uuid; }

    public UUID getRepository() { return repository; }

    public void setModels(List<MtbModelVersionDto> models) { this.models = models; }

    public void addModel(MtbModelVersionDto modelDto) { this.models.add(modelDto); }

    public List<MtbModelVersionDto> getModels() { return models; }

}
