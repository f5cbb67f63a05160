/*
 * Holds one attribute type as a mutable bean for Jackson. When writing, Jackson looks up the
 * filter named inputFieldFilter, so which fields appear depends on that filter as well as on
 * NON_NULL. Each setter stores the reference it is given, so a caller that changes the map or list
 * afterwards changes this object too.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An attribute (description) type: titles per language UUID, the data and input types, the icon
 * and the object types it applies to. NON_NULL omits the unset fields.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbDescriptionTypeDto {

    private UUID uuid;
    /**
     * The keys are language UUIDs. Jackson writes them as their string form, for example as JSON
     * object keys.
     */
    private Map<UUID, MtbDescriptionTypeTitleDto> titles;
    /**
     * dataType and inputType are free strings with no check here, so any value passes through
     * unchanged.
     */
    private String dataType;
    private String inputType;
    private String icon;
    /**
     * Stays null until set, and is then omitted from the output rather than written as an empty
     * list.
     */
    private List<MtbDescriptionTypeEntryDto> entries;

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public Map<UUID, MtbDescriptionTypeTitleDto> getTitles() {
        return titles;
    }

    public void setTitles(Map<UUID, MtbDescriptionTypeTitleDto> titles) {
        this.titles = titles;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getInputType() {
        return inputType;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public List<MtbDescriptionTypeEntryDto> getEntries() {
        return entries;
    }

    public void setEntries(List<MtbDescriptionTypeEntryDto> entries) {
        this.entries = entries;
    }
}
