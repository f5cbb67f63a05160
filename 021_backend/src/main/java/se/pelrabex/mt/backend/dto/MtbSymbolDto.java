/*
 * Carries a symbol through the REST API, with each editable property wrapped in InputField so that
 * a property left out of a request can be told apart from one that was sent. Each wrapped field
 * starts as InputField.notProvided(). A wrapped field is replaced only when Jackson calls its
 * setter, and each of those setters is annotated to use InputFieldDeserializer. On output the
 * class goes through the filter registered as inputFieldFilter, and null properties are dropped.
 * The uuid and the titles map are plain values, and equality depends on uuid alone.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.documents.MtbDocumentIdDto;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbSymbolDto {
	/**
	 * Plain UUID, not wrapped, so an absent uuid and a null uuid look the same; it is the only
	 * field that equals and hashCode use.
	 */
	private UUID uuid;

	/**
	 * This default is what marks an omitted property. Jackson calls a setter only for keys present
	 * in the JSON, so on a request without alternativeSymbol this value survives and stays
	 * distinct from an explicitly sent value.
	 */
	private InputField<String> alternativeSymbol = InputField.notProvided();

	private InputField<String> prefix = InputField.notProvided();

	private InputField<Boolean> prefixLocked = InputField.notProvided();

	private InputField<String> referenceId = InputField.notProvided();
	/**
	 * Unlike the swimlane DTOs, the object type here is a free String inside InputField, so no
	 * enum check happens during deserialization.
	 */
	private InputField<String> objectType = InputField.notProvided();
	private InputField<String> owner = InputField.notProvided();
	/**
	 * Optional customer-group UUID that acts as {@code permission-group}.
	 * POST falls back to the {@code 2c8-Permission-Group} header and allows the static
	 * All Users UUID {@code 8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb}.
	 */
	private InputField<String> group = InputField.notProvided();

	// Server-controlled permission flags populated from the resolved permission group.
	private InputField<Boolean> ownerRead = InputField.notProvided();
	private InputField<Boolean> ownerWrite = InputField.notProvided();
	private InputField<Boolean> groupRead = InputField.notProvided();
	private InputField<Boolean> groupWrite = InputField.notProvided();
	private InputField<Boolean> allRead = InputField.notProvided();
	private InputField<Boolean> allWrite = InputField.notProvided();

	/**
	 * Model UUIDs that this symbol breaks down to.
	 * <p>
	 * When provided on POST/PATCH, the list <em>replaces</em> all existing breakdowns.
	 * Send the complete desired set, or an empty array to remove all breakdowns.
	 * Omitting the field on PATCH leaves current breakdowns unchanged.
	 */
	private InputField<List<String>> breakdowns = InputField.notProvided();

	/**
	 * An explicit JSON null for titles fails deserialization instead of replacing the map. When
	 * the key is absent, the empty HashMap remains, so getTitles returns a non-null map unless
	 * code calls setTitles(null). Jackson converts each JSON key string into a UUID for the map
	 * key.
	 */
	@JsonSetter(nulls = Nulls.FAIL)
	private Map<UUID, MtbRawTitleDto> titles = new HashMap<>();
	/**
	 * The same null rule applies to documents: a JSON null is rejected, so a client can omit the
	 * property or send a list, but cannot set it to null.
	 */
	@JsonSetter(nulls = Nulls.FAIL)
	private InputField<List<MtbDocumentIdDto>> documents = InputField.notProvided();

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public InputField<String> getAlternativeSymbol() {
		return alternativeSymbol;
	}

	/**
	 * Each InputField setter names InputFieldDeserializer explicitly; a new wrapped property added
	 * to this class needs the same annotation to be read the same way as the others.
	 */
	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setAlternativeSymbol(InputField<String> alternativeSymbol) {
		this.alternativeSymbol = alternativeSymbol;
	}

	public InputField<String> getPrefix() {
		return prefix;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setPrefix(InputField<String> prefix) {
		this.prefix = prefix;
	}

	public InputField<Boolean> getPrefixLocked() {
		return prefixLocked;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setPrefixLocked(InputField<Boolean> prefixLocked) {
		this.prefixLocked = prefixLocked;
	}

	public InputField<String> getReferenceId() {
		return referenceId;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setReferenceId(InputField<String> referenceId) {
		this.referenceId = referenceId;
	}

	public InputField<String> getObjectType() {
		return objectType;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setObjectType(InputField<String> objectType) {
		this.objectType = objectType;
	}

	public InputField<String> getOwner() {
		return owner;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setOwner(InputField<String> owner) {
		this.owner = owner;
	}

	@Schema(
	        description = "Optional customer-group UUID used as the permission-group selector. " +
	                      "If omitted on POST, the `2c8-Permission-Group` header fallback is used. " +
	                      "Use the static All Users UUID `8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb` " +
	                      "for the default group."
	)
	public InputField<String> getGroup() {
		return group;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setGroup(InputField<String> group) {
		this.group = group;
	}

	@Schema(
			description = "Model UUIDs this symbol breaks down to.\n" +
					"When provided on POST/PATCH, the list replaces all existing breakdowns; " +
					"send all desired breakdowns.\n" +
					"Use an empty array to remove all; omit the field to leave unchanged on PATCH (or no breakdowns on POST).\n",
			example = "[\"cd0c6b2e-6c62-4c45-809c-d43cb4f2b151\", \"fdc105cf-ab42-49cf-9f48-0a7310a37a9f\"]"
	)
	public InputField<List<String>> getBreakdowns() {
		return breakdowns;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setBreakdowns(InputField<List<String>> breakdowns) {
		this.breakdowns = breakdowns;
	}

	public Map<UUID, MtbRawTitleDto> getTitles() {
		return titles;
	}

	/**
	 * Stores the map as given, with no copy or null check; the Nulls.FAIL rule covers JSON input
	 * only, not this direct call.
	 */
	public void setTitles(Map<UUID, MtbRawTitleDto> titles) {
		this.titles = titles;
	}

	public InputField<List<MtbDocumentIdDto>> getDocuments() {
		return documents;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setDocuments(InputField<List<MtbDocumentIdDto>> documents) {
		this.documents = documents;
	}

	@Schema(
            description = "Server-controlled permission flag derived from the selected permission group. " +
                          "The backend recalculates this value from the permission-group template.",
            nullable = true,
            example = "true"
    )
	public InputField<Boolean> getOwnerRead() {
		return ownerRead;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setOwnerRead(InputField<Boolean> ownerRead) {
		this.ownerRead = ownerRead;
	}

	@Schema(
            description = "Server-controlled permission flag derived from the selected permission group. " +
                          "The backend recalculates this value from the permission-group template.",
            nullable = true,
            example = "true"
    )
	public InputField<Boolean> getOwnerWrite() {
		return ownerWrite;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setOwnerWrite(InputField<Boolean> ownerWrite) {
		this.ownerWrite = ownerWrite;
	}

	@Schema(
            description = "Server-controlled permission flag derived from the selected permission group. " +
                          "The backend recalculates this value from the permission-group template.",
            nullable = true,
            example = "true"
    )
	public InputField<Boolean> getGroupRead() {
		return groupRead;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setGroupRead(InputField<Boolean> groupRead) {
		this.groupRead = groupRead;
	}

	@Schema(
            description = "Server-controlled permission flag derived from the selected permission group. " +
                          "The backend recalculates this value from the permission-group template.",
            nullable = true,
            example = "true"
    )
	public InputField<Boolean> getGroupWrite() {
		return groupWrite;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setGroupWrite(InputField<Boolean> groupWrite) {
		this.groupWrite = groupWrite;
	}

	@Schema(
            description = "Server-controlled permission flag derived from the selected permission group. " +
                          "The backend recalculates this value from the permission-group template.",
            nullable = true,
            example = "true"
    )
	public InputField<Boolean> getAllRead() {
		return allRead;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setAllRead(InputField<Boolean> allRead) {
		this.allRead = allRead;
	}

	@Schema(
            description = "Server-controlled permission flag derived from the selected permission group. " +
                          "The backend recalculates this value from the permission-group template.",
            nullable = true,
            example = "false"
    )
	public InputField<Boolean> getAllWrite() {
		return allWrite;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setAllWrite(InputField<Boolean> allWrite) {
		this.allWrite = allWrite;
	}

	/**
	 * Identity is the uuid only: two symbols with the same uuid are equal whatever their other
	 * fields hold, and two with a null uuid are also equal because Objects.equals(null, null) is
	 * true. The getClass comparison keeps subclass instances unequal to this class.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;

		if (o == null || getClass() != o.getClass())
			return false;

		MtbSymbolDto that = (MtbSymbolDto) o;
		return Objects.equals(uuid, that.uuid);
	}

	@Override
	public int hashCode() {
		// Hashes only the uuid, to stay consistent with equals. A null uuid hashes to 0, so an
		// instance added to a HashSet before setUuid is called sits in the wrong bucket
		// afterwards.
		return Objects.hashCode(uuid);
	}
}
