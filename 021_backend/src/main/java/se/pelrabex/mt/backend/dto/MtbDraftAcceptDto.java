/*
 * Request body for accepting a draft into a target repository. It names the repository, model
 * type, title and permission group to use, plus user lists for the maintainer, reviewer and
 * approver roles. The four scalar properties are InputField wrappers defaulting to
 * InputField.notProvided() and are filled by InputFieldDeserializer only when their key is in the
 * JSON, so a reader can tell an omitted field from a sent one. The three lists are plain and stay
 * null when omitted. Output skips nulls and passes through the inputFieldFilter serialization
 * filter.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
@Schema(
    description =
        "Request payload used when accepting a draft from the Lite repository into a target repository.\n")
public class MtbDraftAcceptDto {

  /**
   * Bound as a String even though the schema documents a UUID, so no UUID parsing happens while
   * the body is read.
   */
  private InputField<String> repository = InputField.notProvided();
  private InputField<String> modelType = InputField.notProvided();
  private InputField<String> title = InputField.notProvided();
  /**
   * The notProvided default is what separates a group left out of the body from one that was sent,
   * which the precedence rule on getGroup depends on.
   */
  private InputField<String> group = InputField.notProvided();
  /**
   * These lists have no sent/omitted wrapper. An absent key leaves null and an empty JSON array
   * gives an empty list, so readers of any of the three must handle both cases.
   */
  private List<String> maintainers;
  private List<String> reviewers;
  private List<String> approvers;

  @Schema(
      description = "UUID of the target repository.",
      example = "603055e8-4734-461e-bf42-d4456afe7bb7")
  public InputField<String> getRepository() {
    return repository;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setRepository(InputField<String> repository) {
    this.repository = repository;
  }

  @Schema(
      description = "Model type for the imported model.",
      example = "GENERAL_MODEL")
  public InputField<String> getModelType() {
    return modelType;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setModelType(InputField<String> modelType) {
    this.modelType = modelType;
  }

  @Schema(
      description = "Title to use for the imported model.",
      example = "Imported draft")
  public InputField<String> getTitle() {
    return title;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setTitle(InputField<String> title) {
    this.title = title;
  }

  @Schema(
      description =
          "Optional customer-group UUID used as the permission-group selector. If omitted, the"
              + " `2c8-Permission-Group` header fallback is used. If both are present, the request"
              + " body value takes precedence. Use the static All Users UUID"
              + " `8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb` for the default group.")
  public InputField<String> getGroup() {
    return group;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setGroup(InputField<String> group) {
    this.group = group;
  }

  @ArraySchema(
      arraySchema =
          @Schema(description = "Users to assign as maintainers in the imported model."))
  public List<String> getMaintainers() {
    return maintainers;
  }

  public void setMaintainers(List<String> maintainers) {
    this.maintainers = maintainers;
  }

  @ArraySchema(
      arraySchema =
          @Schema(description = "Users to assign as reviewers in the imported model."))
  public List<String> getReviewers() {
    return reviewers;
  }

  public void setReviewers(List<String> reviewers) {
    this.reviewers = reviewers;
  }

  @ArraySchema(
      arraySchema =
          @Schema(description = "Users to assign as approvers in the imported model."))
  public List<String> getApprovers() {
    return approvers;
  }

  public void setApprovers(List<String> approvers) {
    this.approvers = approvers;
  }
}
