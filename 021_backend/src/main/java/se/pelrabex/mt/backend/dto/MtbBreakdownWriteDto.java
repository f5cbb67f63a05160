package se.pelrabex.mt.backend.dto;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.UUID;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

/**
 * Transport object used for writing breakdown relationships.
 */
@JsonInclude(NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbBreakdownWriteDto {

	/** Breakdown ID. */
	private UUID uuid;

	/** Symbol ID. */
	private InputField<UUID> symbol = InputField.notProvided();

	/** Edge ID. */
	private InputField<UUID> edge = InputField.notProvided();

	/**
	 * Gets the breakdown UUID.
	 *
	 * @return breakdown UUID
	 */
	public UUID getUuid() {
		// The breakdown uuid is a plain UUID, not an InputField. An absent key and an explicit
		// null both leave it null.
		return uuid;
	}

	/**
	 * Sets the breakdown UUID.
	 *
	 * @param uuid breakdown UUID
	 */
	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	/**
	 * Gets the symbol identifier.
	 *
	 * @return symbol identifier
	 */
	public InputField<UUID> getSymbol() {
		// Symbol and edge default to notProvided. A request that names only one of them leaves the
		// other marked as not sent rather than cleared.
		return symbol;
	}

	/**
	 * Sets the symbol identifier.
	 *
	 * @param symbol symbol identifier
	 */
	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setSymbol(InputField<UUID> symbol) {
		this.symbol = symbol;
	}

	/**
	 * Gets the edge identifier.
	 *
	 * @return edge identifier
	 */
	public InputField<UUID> getEdge() {
		return edge;
	}

	/**
	 * Sets the edge identifier.
	 *
	 * @param edge edge identifier
	 */
	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setEdge(InputField<UUID> edge) {
		this.edge = edge;
	}
}
