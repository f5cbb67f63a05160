/*
 * Represents a group by identifier and name. Both are wrapped in InputField, start as notProvided,
 * and are set through InputFieldDeserializer only when their key is sent. Because even uuid is
 * wrapped, a body can omit the identifier and still bind. Nulls are skipped on output, and the
 * inputFieldFilter filter applies.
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
public class MtbGroupDto {

  private InputField<UUID> uuid = InputField.notProvided();
  private InputField<String> name = InputField.notProvided();

  public InputField<UUID> getUuid() {
    return uuid;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setUuid(InputField<UUID> uuid) {
    this.uuid = uuid;
  }

  public InputField<String> getName() {
    return name;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setName(InputField<String> name) {
    this.name = name;
  }
}
