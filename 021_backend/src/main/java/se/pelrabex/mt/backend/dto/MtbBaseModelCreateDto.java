package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import se.pelrabex.mt.backend.dto.documents.MtbDocumentIdDto;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

/**
 * Base transport object containing fields shared across model creation operations.
 *
 * <p>The {@code group} field uses UUID-based customer-groups only. On POST it may be omitted,
 * in which case the backend falls back to the {@code 2c8-Permission-Group} header.</p>
 */
public abstract class MtbBaseModelCreateDto {

	/**
	 * Every InputField here starts as notProvided, and Jackson calls a setter only when its key is
	 * present in the body. A field still at this default therefore means the client omitted the
	 * key, which is different from sending null or a value.
	 */
	private InputField<String> modelType = InputField.notProvided();

	private InputField<String> alternativeId = InputField.notProvided();

	private InputField<String> prefix = InputField.notProvided();

	private InputField<Boolean> prefixLocked = InputField.notProvided();

	/**
	 * The documents list can arrive in distinct states: omitted, empty, or with entries. Code
	 * reading it has to check the wrapper state before using the list.
	 */
	private InputField<List<MtbDocumentIdDto>> documents = InputField.notProvided();

	private InputField<String> owner = InputField.notProvided();

	/**
	 * Keeping the notProvided default lets the backend detect an omitted group and apply the
	 * header fallback described on the class.
	 */
	private InputField<String> group = InputField.notProvided();

	private InputField<Boolean> notify = InputField.notProvided();

	private InputField<Boolean> ownerRead = InputField.notProvided();

	private InputField<Boolean> ownerWrite = InputField.notProvided();

	private InputField<Boolean> groupRead = InputField.notProvided();

	private InputField<Boolean> groupWrite = InputField.notProvided();

	private InputField<Boolean> allRead = InputField.notProvided();

	private InputField<Boolean> allWrite = InputField.notProvided();

	/**
	 * Subscribers are a plain list, not an InputField. An absent key and an explicit null both
	 * leave it null, so only an empty list signals "sent with no entries".
	 */
	private List<String> subscribers;

	/**
	 * Model type for the model.
	 *
	 * @return the model type
	 */
	@Schema(
			description = "Model type for the model.",
			example = "GENERAL_MODEL"
	)
	public InputField<String> getModelType() {
		// Returns the stored wrapper instance, never a plain String. A caller must inspect the
		// wrapper to learn whether the key was sent at all.
		return modelType;
	}

	/**
	 * Sets the model type.
	 *
	 * @param modelType the model type
	 */
	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setModelType(InputField<String> modelType) {
		// Calling this with a Java null stores null instead of a wrapper. Readers of the field
		// would then meet a null InputField rather than notProvided.
		this.modelType = modelType;
	}

	/**
	 * Optional alternative ID for the model.
	 *
	 * @return the alternative ID
	 */
	@Schema(
			description = "Optional alternative ID for the model.",
			nullable = true
	)
	public InputField<String> getAlternativeId() {
		return alternativeId;
	}

	/**
	 * Sets the alternative ID.
	 *
	 * @param alternativeId the alternative ID
	 */
	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setAlternativeId(InputField<String> alternativeId) {
		this.alternativeId = alternativeId;
	}

	/**
	 * Optional model prefix.
	 *
	 * @return the prefix
	 */
	@Schema(
			description = "Optional model prefix.",
			nullable = true
	)
	public InputField<String> getPrefix() {
		return prefix;
	}

	/**
	 * Sets the model prefix.
	 *
	 * @param prefix the prefix
	 */
	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setPrefix(InputField<String> prefix) {
		this.prefix = prefix;
	}

	/**
	 * Whether the model prefix should be locked.
	 *
	 * @return true if prefix is locked
	 */
	@Schema(
			description = "Whether the model prefix should be locked.",
			nullable = true,
			example = "false"
	)
	public InputField<Boolean> getPrefixLocked() {
		return prefixLocked;
	}

	/**
	 * Sets the prefix lock flag.
	 *
	 * @param prefixLocked true to lock prefix
	 */
	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setPrefixLocked(InputField<Boolean> prefixLocked) {
		this.prefixLocked = prefixLocked;
	}

	/**
	 * Optional list of linked documents.
	 *
	 * @return list of documents
	 */
	@Schema(
			description = "Optional list of linked documents.",
			nullable = true
	)
	public InputField<List<MtbDocumentIdDto>> getDocuments() {
		return documents;
	}

	/**
	 * Sets the list of linked documents.
	 *
	 * @param documents list of documents
	 */
	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setDocuments(InputField<List<MtbDocumentIdDto>> documents) {
		this.documents = documents;
	}

	/**
	 * Optional owner UUID. Requires admin access.
	 *
	 * @return the owner UUID
	 */
	@Schema(
			description = "Optional owner UUID. Requires admin access.",
			nullable = true
	)
	public InputField<String> getOwner() {
		return owner;
	}

    /**
     * Sets the owner UUID.
     *
     * @param owner the owner UUID
     */
    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setOwner(InputField<String> owner) {
        this.owner = owner;
    }

    @Schema(
            description = "Optional customer-group UUID used as the permission-group selector. If omitted on POST, the `2c8-Permission-Group` header fallback is used. Use the static All Users UUID `8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb` for the default group."
    )
    public InputField<String> getGroup() {
        return group;
    }

    /**
     * Like the other wrapped setters, this runs only when the key appears in the body. The custom
     * deserializer turns the raw JSON value into the InputField stored here.
     */
    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setGroup(InputField<String> group) {
        this.group = group;
    }

	/**
	 * Whether notifications should be enabled for the created model.
	 *
	 * @return true if notify is enabled
	 */
	@Schema(
			description = "Whether notifications should be enabled for the created model.",
			nullable = true,
			example = "false"
	)
	public InputField<Boolean> getNotify() {
		return notify;
	}

	/**
	 * Sets the notify flag.
	 *
	 * @param notify true to notify
	 */
	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setNotify(InputField<Boolean> notify) {
		this.notify = notify;
	}

	/**
	 * Server-controlled permission flag derived from the selected permission group.
	 * The backend recalculates this value from the permission-group template.
	 *
	 * @return owner read permission
	 */
	@Schema(
			description = "Server-controlled permission flag derived from the selected permission group. The backend recalculates this value from the permission-group template.",
			nullable = true,
			example = "true"
	)
	public InputField<Boolean> getOwnerRead() {
		return ownerRead;
	}

	/**
	 * Sets owner read permission. The backend recalculates this value from the selected permission group.
	 *
	 * @param ownerRead add owner read to permissions
	 */
	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setOwnerRead(InputField<Boolean> ownerRead) {
		// The value is stored exactly as sent. This class does not derive it from the group, so
		// any recalculation happens after deserialization.
		this.ownerRead = ownerRead;
	}

	/**
	 * Server-controlled permission flag derived from the selected permission group.
	 * The backend recalculates this value from the permission-group template.
	 *
	 * @return owner write permission
	 */
	@Schema(
			description = "Server-controlled permission flag derived from the selected permission group. The backend recalculates this value from the permission-group template.",
			nullable = true,
			example = "true"
	)
	public InputField<Boolean> getOwnerWrite() {
		return ownerWrite;
	}

	/**
	 * Sets owner write permission. The backend recalculates this value from the selected permission group.
	 *
	 * @param ownerWrite add owner write to permissions
	 */
	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setOwnerWrite(InputField<Boolean> ownerWrite) {
		this.ownerWrite = ownerWrite;
	}

	/**
	 * Server-controlled permission flag derived from the selected permission group.
	 * The backend recalculates this value from the permission-group template.
	 *
	 * @return group read permission
	 */
	@Schema(
			description = "Server-controlled permission flag derived from the selected permission group. The backend recalculates this value from the permission-group template.",
			nullable = true,
			example = "true"
	)
	public InputField<Boolean> getGroupRead() {
		return groupRead;
	}

	/**
	 * Sets group read permission. The backend recalculates this value from the selected permission group.
	 *
	 * @param groupRead add group read to permissions
	 */
	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setGroupRead(InputField<Boolean> groupRead) {
		this.groupRead = groupRead;
	}

	/**
	 * Server-controlled permission flag derived from the selected permission group.
	 * The backend recalculates this value from the permission-group template.
	 *
	 * @return group write permission
	 */
	@Schema(
			description = "Server-controlled permission flag derived from the selected permission group. The backend recalculates this value from the permission-group template.",
			nullable = true,
			example = "true"
	)
	public InputField<Boolean> getGroupWrite() {
		return groupWrite;
	}

	/**
	 * Sets group write permission. The backend recalculates this value from the selected permission group.
	 *
	 * @param groupWrite add group write to permissions
	 */
	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setGroupWrite(InputField<Boolean> groupWrite) {
		this.groupWrite = groupWrite;
	}

	/**
	 * Server-controlled permission flag derived from the selected permission group.
	 * The backend recalculates this value from the permission-group template.
	 *
	 * @return all-user read permission
	 */
	@Schema(
			description = "Server-controlled permission flag derived from the selected permission group. The backend recalculates this value from the permission-group template.",
			nullable = true,
			example = "true"
	)
	public InputField<Boolean> getAllRead() {
		return allRead;
	}

	/**
	 * Sets all-user read permission. The backend recalculates this value from the selected permission group.
	 *
	 * @param allRead add read permission for all users
	 */
	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setAllRead(InputField<Boolean> allRead) {
		this.allRead = allRead;
	}

	/**
	 * Server-controlled permission flag derived from the selected permission group.
	 * The backend recalculates this value from the permission-group template.
	 *
	 * @return all-user write permission
	 */
	@Schema(
			description = "Server-controlled permission flag derived from the selected permission group. The backend recalculates this value from the permission-group template.",
			nullable = true,
			example = "false"
	)
	public InputField<Boolean> getAllWrite() {
		return allWrite;
	}

	/**
	 * Sets all-user write permission. The backend recalculates this value from the selected permission group.
	 *
	 * @param allWrite add write permission for all users
	 */
	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setAllWrite(InputField<Boolean> allWrite) {
		this.allWrite = allWrite;
	}

	/**
	 * Optional subscriber UUIDs to attach to the created model.
	 *
	 * @return list of subscriber UUIDs
	 */
	@ArraySchema(
			arraySchema = @Schema(
					description = "Optional subscriber UUIDs to attach to the created model."
			)
	)
	public List<String> getSubscribers() {
		// May be null when the key was absent, so callers iterating it have to handle null as well
		// as an empty list.
		return subscribers;
	}

	/**
	 * Sets the list of subscriber UUIDs.
	 *
	 * @param subscribers list of subscriber UUIDs
	 */
	public void setSubscribers(List<String> subscribers) {
		// Stores the caller's list reference directly, so later changes to that list show through
		// this object.
		this.subscribers = subscribers;
	}
}
