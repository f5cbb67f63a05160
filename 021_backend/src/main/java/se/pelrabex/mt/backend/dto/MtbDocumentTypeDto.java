/*
 * Carries a document type's uuid, repository id, last modification time, and a map of titles keyed
 * by UUID, each an MtbDocumentTypeLanguageDto. Null members are omitted on output.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbDocumentTypeDto {
    private UUID uuid;
    private Long repositoryId;
    /**
     * Jackson can handle Instant only when the Java time module is registered on the mapper that
     * reads or writes this object.
     */
    private Instant lastModified;
    private Map<UUID, MtbDocumentTypeLanguageDto> titles;

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public Long getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(Long repositoryId) {
        this.repositoryId = repositoryId;
    }

    public Instant getLastModified() {
        return lastModified;
    }

    public void setLastModified(Instant lastModified) {
        this.lastModified = lastModified;
    }

    public Map<UUID, MtbDocumentTypeLanguageDto> getTitles() {
        return titles;
    }

    public void setTitles(Map<UUID, MtbDocumentTypeLanguageDto> titles) {
        this.titles = titles;
    }
}
