/*
 * Request body for creating a model in the draft repository, adding a title and a translated flag
 * to whatever MtbBaseModelCreateDto carries. Both added properties default to
 * InputField.notProvided() and are replaced through InputFieldDeserializer only when their key
 * appears in the JSON. This keeps an omitted translated flag distinguishable from an explicit
 * value. Output skips null properties and goes through the inputFieldFilter filter.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.swagger.v3.oas.annotations.media.Schema;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
@Schema(
    description =
        "Request payload used when creating a model in the draft/Lite repository.\n"
            + "The provided title is stored under the draft repository default language, so no language UUID is required.\n")
public class MtbDraftCreateDto extends MtbBaseModelCreateDto {

  private InputField<String> title = InputField.notProvided();
  /**
   * Wrapped Boolean: an absent key keeps the notProvided default, while a sent value is handed to
   * InputFieldDeserializer.
   */
  private InputField<Boolean> translated = InputField.notProvided();

  @Schema(
      description = "Title for the draft model. It will be stored using the draft repository default language.",
      example = "Draft model")
  public InputField<String> getTitle() {
    return title;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setTitle(InputField<String> title) {
    this.title = title;
  }

  @Schema(
      description = "Optional translated flag for the draft title.",
      nullable = true,
      example = "false")
  public InputField<Boolean> getTranslated() {
    return translated;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setTranslated(InputField<Boolean> translated) {
    this.translated = translated;
  }
}
