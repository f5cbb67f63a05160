/*
 * Carries a directory's uuid, title and parent, ignoring unknown JSON members. It also offers two
 * checks: whether the payload could create a directory, and whether it holds any change.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonFilter("inputFieldFilter")
public class MtbDirectoryDto {
    private String uuid;

    private String title;

    private InputField<String> parent = InputField.notProvided();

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

    public InputField<String> getParent() {
        return parent;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setParent(InputField<String> parent) {
        this.parent = parent;
    }

    @JsonIgnore
    public boolean isCreatable() {
        // A title made only of spaces counts as missing, so creating a directory needs real title
        // text.
        return title != null && !title.trim().isEmpty();
    }

    @JsonIgnore
    public boolean hasUpdates() {
        // A parent counts whenever it was sent, even as an explicit null. So {"parent": null} has
        // updates, while isCreatable is false for it because the title is missing.
        return (title != null && !title.isBlank()) || (parent != null && parent.isExplicitNullOrProvided());
    }
}
