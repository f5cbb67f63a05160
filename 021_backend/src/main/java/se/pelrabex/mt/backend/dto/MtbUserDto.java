/*
 * Describes a user for the API, with every property, including the id, wrapped in InputField and
 * defaulted to notProvided. Jackson sets only the keys present in the JSON, each through
 * InputFieldDeserializer. Serialization goes through the inputFieldFilter filter, with nulls left
 * out. No equals or hashCode is defined, so instances compare by object identity.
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
public class MtbUserDto {
	/**
	 * Unlike MtbSymbolDto and MtbUserImageDto, which keep their uuid as a plain field, this class
	 * wraps the user id, so the id can be reported as not provided like any other property.
	 */
	private InputField<UUID> userId = InputField.notProvided();
	private InputField<String> firstName = InputField.notProvided();
	private InputField<String> lastName = InputField.notProvided();
	private InputField<Boolean> administrator = InputField.notProvided();
	private InputField<Long> privileges = InputField.notProvided();
	private InputField<Boolean> disabled = InputField.notProvided();
	private InputField<Long> lastSeen = InputField.notProvided();
	private InputField<String> globalID = InputField.notProvided();
	private InputField<String> avatar24 = InputField.notProvided();

	/**
	 * Returns the wrapper rather than the raw UUID, so callers receive the provided or
	 * not-provided state together with the value.
	 */
	public InputField<UUID> getUserId() {
		return userId;
	}

	/**
	 * Jackson calls this setter, and every other setter here, only for keys present in the JSON,
	 * so an omitted key keeps the notProvided default set on its field.
	 */
	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setUserId(InputField<UUID> userId) {
		this.userId = userId;
	}

	public InputField<String> getFirstName() {
		return firstName;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setFirstName(InputField<String> firstName) {
		this.firstName = firstName;
	}

	public InputField<String> getLastName() {
		return lastName;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setLastName(InputField<String> lastName) {
		this.lastName = lastName;
	}

	public InputField<Boolean> getAdministrator() {
		return administrator;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setAdministrator(InputField<Boolean> administrator) {
		this.administrator = administrator;
	}

	public InputField<Long> getPrivileges() {
		return privileges;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setPrivileges(InputField<Long> privileges) {
		this.privileges = privileges;
	}

	public InputField<Boolean> getDisabled() {
		return disabled;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setDisabled(InputField<Boolean> disabled) {
		this.disabled = disabled;
	}

	public InputField<Long> getLastSeen() {
		return lastSeen;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setLastSeen(InputField<Long> lastSeen) {
		this.lastSeen = lastSeen;
	}

	public InputField<String> getGlobalID() {
		return globalID;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setGlobalID(InputField<String> globalID) {
		this.globalID = globalID;
	}

	public InputField<String> getAvatar24() {
		return avatar24;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setAvatar24(InputField<String> avatar24) {
		this.avatar24 = avatar24;
	}
}
