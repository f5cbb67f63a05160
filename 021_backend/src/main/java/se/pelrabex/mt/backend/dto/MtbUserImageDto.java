/*
 * Holds a user image as a plain uuid plus a title and content, each wrapped in InputField and
 * defaulting to not provided. Setters run through InputFieldDeserializer only for keys present in
 * the JSON. Output is filtered by inputFieldFilter, with nulls omitted.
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
public class MtbUserImageDto {
	/**
	 * Plain UUID, so while it is null it is simply left out of the output.
	 */
	private UUID uuid;
	private InputField<String> title = InputField.notProvided();
	private InputField<String> content = InputField.notProvided();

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

	public InputField<String> getContent() {
		return content;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setContent(InputField<String> content) {
		this.content = content;
	}
}
