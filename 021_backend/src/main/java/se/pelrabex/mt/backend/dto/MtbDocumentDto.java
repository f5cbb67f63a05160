/*
 * Represents a document: its uuid, per-language content keyed by UUID, linked document type UUIDs,
 * and a set of optional settings. Each optional setting is an InputField that starts as
 * notProvided and changes only through a setter that uses InputFieldDeserializer. This lets a
 * partial payload leave unsent settings distinguishable from sent ones. The plain uuid, languages
 * and documentTypes fields stay null when absent.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

/**
 * NON_NULL drops only null references. The InputField fields are not null by default, so NON_NULL
 * alone does not remove them from output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbDocumentDto {
    private UUID uuid;

    private Map<UUID, MtbLanguageContentDto> languages;

    private InputField<String> type = InputField.notProvided();

    /**
     * documentTypes is a plain List, so an absent member and an explicit null both leave it null.
     * Unlike the InputField fields, it cannot record which of the two was sent.
     */
    private List<UUID> documentTypes;

    private InputField<String> prefix = InputField.notProvided();

    /**
     * The JSON member is prefix_locked with an underscore, unlike the camelCase names derived for
     * the other fields, so clients must use that spelling.
     */
    @JsonProperty(value = "prefix_locked")
    private InputField<Boolean> prefixLocked = InputField.notProvided();

    private InputField<String> icon = InputField.notProvided();

    private InputField<Boolean> copyOnPublish = InputField.notProvided();

    private InputField<Boolean> showInPanel = InputField.notProvided();

    private InputField<UUID> responsible = InputField.notProvided();

    private InputField<UUID> owner = InputField.notProvided();

    private InputField<UUID> group = InputField.notProvided();

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Returns the stored map itself, so changes made by a caller show up in this object.
     */
    public Map<UUID, MtbLanguageContentDto> getLanguages() {
        return languages;
    }

    public void setLanguages(Map<UUID, MtbLanguageContentDto> languages) {
        this.languages = languages;
    }

    public InputField<String> getType() {
        return type;
    }

    /**
     * The field has no annotation, so this annotation on the setter is what makes Jackson build
     * the InputField through InputFieldDeserializer. The same pattern repeats on every InputField
     * setter in this class.
     */
    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setType(InputField<String> type) {
        this.type = type;
    }

    public List<UUID> getDocumentTypes() {
        return documentTypes;
    }

    public void setDocumentTypes(List<UUID> documentTypes) {
        this.documentTypes = documentTypes;
    }

    public InputField<String> getPrefix() {
        return prefix;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setPrefix(InputField<String> prefix) {
        this.prefix = prefix;
    }

    public InputField<Boolean> getPrefixLocked() {
        return prefixLocked;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setPrefixLocked(InputField<Boolean> prefixLocked) {
        this.prefixLocked = prefixLocked;
    }

    public InputField<String> getIcon() {
        return icon;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setIcon(InputField<String> icon) {
        this.icon = icon;
    }

    public InputField<Boolean> getCopyOnPublish() {
        return copyOnPublish;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setCopyOnPublish(InputField<Boolean> copyOnPublish) {
        this.copyOnPublish = copyOnPublish;
    }

    public InputField<Boolean> getShowInPanel() {
        return showInPanel;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setShowInPanel(InputField<Boolean> showInPanel) {
        this.showInPanel = showInPanel;
    }

    public InputField<UUID> getResponsible() {
        return responsible;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setResponsible(InputField<UUID> responsible) {
        this.responsible = responsible;
    }

    public InputField<UUID> getOwner() {
        return owner;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setOwner(InputField<UUID> owner) {
        this.owner = owner;
    }

    /**
     * The Schema text is API documentation only and does not change how group is read or written.
     */
    @Schema(description = "Optional customer-group UUID used as the permission-group selector. Use the static All Users UUID `8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb` for the default group.")
    public InputField<UUID> getGroup() {
        return group;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setGroup(InputField<UUID> group) {
        this.group = group;
    }
}
