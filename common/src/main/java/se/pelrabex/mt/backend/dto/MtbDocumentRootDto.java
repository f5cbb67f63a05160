/*
 * Holds one document root as a mutable bean that Jackson binds field by field. Writing goes
 * through the filter named inputFieldFilter and NON_NULL, so null fields are omitted. Titles are
 * keyed by language UUID, like the other DTOs in this package.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

/**
 * A document root: a key and value with titles per language UUID. NON_NULL omits the unset fields.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbDocumentRootDto {

    private UUID uuid;
    private Map<UUID, MtbTitleDto> titles;
    private String key;
    private String value;
    /**
     * An Instant, so the ObjectMapper needs Java time support to read or write it.
     */
    private Instant lastModified;
    /**
     * A primitive boolean is never null, so NON_NULL never omits it. An unset flag is written as
     * false.
     */
    private boolean historyEdited;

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

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Instant getLastModified() {
        return lastModified;
    }

    public void setLastModified(Instant lastModified) {
        this.lastModified = lastModified;
    }

    public boolean isHistoryEdited() {
        return historyEdited;
    }

    public void setHistoryEdited(boolean historyEdited) {
        this.historyEdited = historyEdited;
    }
}
