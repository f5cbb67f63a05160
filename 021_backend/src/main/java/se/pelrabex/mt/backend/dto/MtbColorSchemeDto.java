package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * REST transport object for a custom color scheme.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonFilter("inputFieldFilter")
public class MtbColorSchemeDto {

    /** Color scheme ID. */
    private String uuid;

    /** Title of the color scheme. */
    private String title;

    /** Whether this color scheme is the default one. */
    @JsonProperty("default")
    private Boolean isDefault = false;

    /** Color scheme specific content. */
    private MtbColorSchemeDataDto content;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Boolean isDefault() {
        // Returns the wrapper rather than boolean, so a client-sent null survives. The JSON key is
        // "default" because of the field annotation.
        return isDefault;
    }

    public void setDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public MtbColorSchemeDataDto getContent() {
        return content;
    }

    public void setContent(MtbColorSchemeDataDto content) {
        this.content = content;
    }

    /** Whether a non-blank title or any content is present. */
    @JsonIgnore
    public boolean hasUpdates() {
        // A whitespace-only title counts as no update, while any content object counts, even an
        // empty one. uuid and the default flag are not considered.
        return (title != null && !title.isBlank()) || content != null;
    }
}
