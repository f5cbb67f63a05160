/*
 * Carries a document type's title in one language, together with the document type and language it
 * belongs to and a translated flag, for JSON input and output. Each InputField property starts as
 * InputField.notProvided(). Jackson calls a setter only for keys present in the body, so
 * InputFieldDeserializer replaces that default only when the key is sent. uuid is a plain value.
 * On output, null properties are dropped and the filter registered as inputFieldFilter is applied,
 * so the ObjectMapper must have a FilterProvider for that id or writing fails.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.UUID;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbDocumentTypeLanguageDto {

  /**
   * Plain identifier with no not-provided state: an absent key just leaves null, and NON_NULL then
   * keeps it out of output.
   */
  private UUID uuid;
  private InputField<String> title = InputField.notProvided();
  private InputField<UUID> documentTypeUuid = InputField.notProvided();
  private InputField<UUID> languageUuid = InputField.notProvided();
  private InputField<Boolean> translated = InputField.notProvided();

  public UUID getUuid() {
    return uuid;
  }

  public void setUuid(UUID uuid) {
    this.uuid = uuid;
  }

  public InputField<String> getTitle() {
    return title;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setTitle(InputField<String> title) {
    this.title = title;
  }

  public InputField<UUID> getDocumentTypeUuid() {
    return documentTypeUuid;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setDocumentTypeUuid(InputField<UUID> documentTypeUuid) {
    this.documentTypeUuid = documentTypeUuid;
  }

  public InputField<UUID> getLanguageUuid() {
    return languageUuid;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setLanguageUuid(InputField<UUID> languageUuid) {
    this.languageUuid = languageUuid;
  }

  public InputField<Boolean> getTranslated() {
    return translated;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setTranslated(InputField<Boolean> translated) {
    this.translated = translated;
  }
}
