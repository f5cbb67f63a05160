/*
 * Wraps a title string and a translated flag, each in InputField, so a request can leave either
 * out. The convenience constructors mark the given values as provided. The no-arg constructor used
 * by Jackson leaves both fields not provided until their setters run.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Objects;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbTitleDto {
	private InputField<String> title = InputField.notProvided();
	private InputField<Boolean> translated = InputField.notProvided();

	public MtbTitleDto() {
	}

	/**
	 * Only the title becomes provided; translated keeps its notProvided default, so it reads as
	 * omitted rather than as false.
	 */
	public MtbTitleDto(String title) {
		this.title = InputField.provided(title);
	}

	public MtbTitleDto(String title, Boolean translated) {
		this.title = InputField.provided(title);
		this.translated = InputField.provided(translated);
	}

	public InputField<String> getTitle() {
		return title;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setTitle(InputField<String> title) {
		this.title = title;
	}

	public InputField<Boolean> getTranslated() {
		return translated;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setTranslated(InputField<Boolean> translated) {
		this.translated = translated;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;

		if (o == null || getClass() != o.getClass())
			return false;

		MtbTitleDto that = (MtbTitleDto) o;
		// Both wrappers are compared through InputField's own equals, so whether a provided value
		// matches a not-provided one is decided by that class.
		return Objects.equals(title, that.title) && Objects.equals(translated, that.translated);
	}

	@Override
	public int hashCode() {
		return Objects.hash(title, translated);
	}
}
