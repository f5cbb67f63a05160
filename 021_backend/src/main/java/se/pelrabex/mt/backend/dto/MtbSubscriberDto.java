package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

/**
 * DTO for subscriber object
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbSubscriberDto {
	/**
	 * The types of subscribers: all, user, email, group
	 */
	public enum SubscriberType {
		/**
		 * Query strings are upper-cased before valueOf, so lower-case constant names in a row
		 * still match.
		 */
		ALL, USER, EMAIL, GROUP;
	}
	/**
	 * values().length, 7, is the column count both query constructors require. Column positions
	 * are fixed in code: 0 uuid, 1 type, 2 user id, 3 email, 4 first name, 5 last name, 6 group
	 * name. Adding a constant changes the required length.
	 */
	public enum SubscriberFields {
		UUID, TYPE, USERID, EMAIL, FIRST_NAME, LAST_NAME, GROUP_NAME;
	}

	private UUID uuid;
	private InputField<SubscriberType> subscriberType = InputField.notProvided();
	private InputField<UUID> userUuid = InputField.notProvided();
	private InputField<String> email = InputField.notProvided();
	private InputField<String> firstName = InputField.notProvided();
	private InputField<String> lastName = InputField.notProvided();
	private InputField<String> groupName = InputField.notProvided();

	public MtbSubscriberDto() {

	}

	/**
	 * Constructs a subscriber dto from an sql query result
	 *
	 * @param queryResult array containing all field values
	 * @throws SQLException if the query result does not have one value per field
	 */
	public MtbSubscriberDto(Object[] queryResult) throws SQLException
	{
		// A row of any other length throws SQLException before any field is set.
		if (queryResult.length != SubscriberFields.values().length)
		{
			throw new SQLException("Query returned incorrect results. Please check the SQL query and parameters.");
		}
		// A non-String value, including null or a UUID object, leaves uuid null, and so does an
		// empty string. A malformed string throws IllegalArgumentException from UUID.fromString.
		if (queryResult[0] instanceof String) {
			uuid = !((String) queryResult[0]).isEmpty() ? UUID.fromString((String) queryResult[0]) : null;
		}
		Object t = queryResult[1];
		if (t instanceof SubscriberType) {
			subscriberType = InputField.provided((SubscriberType) t);
		} else if (t instanceof String && !((String) t).isEmpty()) {
			// For example, "group" becomes GROUP. A name outside the enum throws
			// IllegalArgumentException.
			subscriberType = InputField.provided(SubscriberType.valueOf(((String) t).toUpperCase()));
		} else {
			subscriberType = InputField.notProvided();
		}
		Object u = queryResult[2];
		// The user id may come back as a UUID or as its string form. Anything else, including an
		// empty string or null, counts as not provided.
		if (u instanceof UUID userId) {
			userUuid = InputField.provided(userId);
		} else if (u instanceof String s && !s.isEmpty()) {
			userUuid = InputField.provided(UUID.fromString(s));
		} else {
			userUuid = InputField.notProvided();
		}
		// For the text columns, an empty string counts as not provided. A non-String value,
		// including null, keeps the notProvided() default.
		if (queryResult[3] instanceof String) {
			email = !((String) queryResult[3]).isEmpty() ? InputField.provided((String) queryResult[3]) : InputField.notProvided();
		}
		if (queryResult[4] instanceof String) {
			firstName = !((String) queryResult[4]).isEmpty() ? InputField.provided((String) queryResult[4]) : InputField.notProvided();
		}
		if (queryResult[5] instanceof String) {
			lastName = !((String) queryResult[5]).isEmpty() ? InputField.provided((String) queryResult[5]) : InputField.notProvided();
		}
		if (queryResult[6] instanceof String) {
			groupName = !((String) queryResult[6]).isEmpty() ? InputField.provided((String) queryResult[6]) : InputField.notProvided();
		}
	}
	/**
	 * Fills only the listed fields, and unlisted ones keep notProvided(). uuid is always read. A
	 * duplicate entry just sets the same value again, and a null entry makes the switch throw
	 * NullPointerException.
	 */
	public MtbSubscriberDto(Object[] queryResult, List<SubscriberFields> fields) throws SQLException
	{
		if (queryResult.length != SubscriberFields.values().length)
		{
			throw new SQLException("Query returned incorrect results. Please check the SQL query and parameters.");
		}
		uuid = queryResult[0] instanceof String && !((String) queryResult[0]).isEmpty() ? UUID.fromString((String) queryResult[0]) : null;
		for(var field: fields) {
			switch (field) {
				case UUID -> {} // already processed above
				case TYPE -> {
					// Unlike the one-argument constructor, only a String type is accepted here. A
					// SubscriberType object is treated as not provided.
					subscriberType = queryResult[1] instanceof String && !((String) queryResult[1]).isEmpty() ? InputField.provided(SubscriberType.valueOf(((String) queryResult[1]).toUpperCase())) : InputField.notProvided();
				}
				case EMAIL -> {
					email = queryResult[3] instanceof String && !((String) queryResult[3]).isEmpty() ? InputField.provided((String) queryResult[3]) : InputField.notProvided();
				}
				case USERID -> {
					var userId = queryResult[2];
					if (userId instanceof UUID) {
						userUuid = InputField.provided((UUID) userId);
					} else if (userId instanceof String && !((String) userId).isEmpty()) {
						userUuid = InputField.provided(UUID.fromString((String) userId));
					} else {
						userUuid = InputField.notProvided();
					}
				}
				case FIRST_NAME -> {
					firstName = queryResult[4] instanceof String && !((String) queryResult[4]).isEmpty() ? InputField.provided((String) queryResult[4]) : InputField.notProvided();
				}
				case LAST_NAME -> {
					lastName = queryResult[5] instanceof String && !((String) queryResult[5]).isEmpty() ? InputField.provided((String) queryResult[5]) : InputField.notProvided();
				}
				case GROUP_NAME -> {
					groupName = queryResult[6] instanceof String && !((String) queryResult[6]).isEmpty() ? InputField.provided((String) queryResult[6]) : InputField.notProvided();
				}
				// Reached only for a SubscriberFields constant without its own case; every current
				// constant has one.
				default -> {
					throw new SQLException("Query returned incorrect results. Please check the SQL query and parameters.");
				}
			}
		}
	}

	/**
	 * Contains the UUID of this subscriber object
	 */
	public UUID getUuid()
	{
		return uuid;
	}

	/**
	 * Sets the UUID of this subscriber object
	 *
	 * @param uuid UUID of this subscriber object
	 */
	public void setUuid(UUID uuid)
	{
		this.uuid = uuid;
	}

	/**
	 * Contains the subscriber type
	 *
	 * @return InputField with subscriber type
	 */
	public InputField<SubscriberType> getType()
	{
		// The JSON property is "type", taken from getType and setType, not from the field name
		// subscriberType.
		return subscriberType;
	}

	/**
	 * Sets the subscriber type
	 *
	 * @param type {@link SubscriberType}
	 */
	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setType(InputField<SubscriberType> type)
	{
		this.subscriberType = type;
	}

	/**
	 * Contains the subscriber email
	 *
	 * @return InputField with email
	 */
	public InputField<String> getEmail()
	{
		return email;
	}

	/**
	 * Sets the subscriber email
	 *
	 * @param email email
	 */
	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setEmail(InputField<String> email)
	{
		this.email = email;
	}

	/**
	 * Contains the subscriber first name
	 *
	 * @return InputField with first name
	 */
	public InputField<String> getFirstName()
	{
		return firstName;
	}

	/**
	 * Sets the subscriber first name
	 *
	 * @param firstName first name
	 */
	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setFirstName(InputField<String> firstName)
	{
		this.firstName = firstName;
	}

	/**
	 * Contains the subscriber last name
	 *
	 * @return InputField with last name
	 */
	public InputField<String> getLastName()
	{
		return lastName;
	}

	/**
	 * Sets the subscriber last name
	 *
	 * @param lastName last name
	 */
	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setLastName(InputField<String> lastName)
	{
		this.lastName = lastName;
	}

	/**
	 * Contains the subscriber group name
	 *
	 * @return InputField with group name
	 */
	@JsonProperty("name")
	public InputField<String> getGroupName()
	{
		// The getter and setter are both renamed to "name", so the JSON key is name, not
		// groupName.
		return groupName;
	}

	/**
	 * Sets the subscriber group name
	 *
	 * @param groupName group name
	 */
	@JsonDeserialize(using = InputFieldDeserializer.class)
	@JsonProperty("name")
	public void setGroupName(InputField<String> groupName)
	{
		this.groupName = groupName;
	}

	/**
	 * Contains the UUID of the user.
	 *
	 * @return InputField with user UUID
	 */
	public InputField<UUID> getUserUuid()
	{
		return userUuid;
	}

	/**
	 * Sets the UUID of the user
	 *
	 * @param userId UUID of the user
	 */
	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setUserUuid(InputField<UUID> userId)
	{
		this.userUuid = userId;
	}
}
