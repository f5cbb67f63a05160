/*
 * Carries one language version of an external document: its title, content, translated flag, the
 * external document id and the language it belongs to. Unlike the other DTOs here, its InputField
 * properties have no notProvided default, so an omitted key leaves them null. Null properties are
 * left out of output, which also goes through the inputFieldFilter filter.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.UUID;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbExternalDocLanguageDto {
  private UUID uuid;
  /**
   * Starts as null, so getTitle returns null rather than a wrapper when the key was absent, and
   * readers need a null check before using it.
   */
  private InputField<String> title;
  private String externalDocId;
  private UUID language;

  /**
   * The JSON key is content, while Java code still reaches the value through getXmlData and
   * setXmlData; Jackson links the field annotation to that accessor pair.
   */
  @JsonProperty("content")
  private InputField<String> xmlData;
  /**
   * Same as title: absent means null, not a notProvided wrapper.
   */
  private InputField<Boolean> translated;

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

  public String getExternalDocId() {
    return externalDocId;
  }

  public void setExternalDocId(String externalDocId) {
    this.externalDocId = externalDocId;
  }

  public UUID getLanguage() {
    return language;
  }

  public void setLanguageId(UUID language) {
    this.language = language;
  }

  public InputField<String> getXmlData() {
    return xmlData;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setXmlData(InputField<String> xmlData) {
    this.xmlData = xmlData;
  }

  public InputField<Boolean> getTranslated() {
    return translated;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setTranslated(InputField<Boolean> translated) {
    this.translated = translated;
  }
}
