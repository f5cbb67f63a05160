/*
 * Holds one swimlane relation rule: an object type, the edge type that links to it, and the
 * direction to follow that edge. It is a mutable bean that Jackson fills through the no-arg
 * constructor and the setters. The Schema annotations on the getters document the contract, but no
 * member checks the required fields.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import se.pelrabex.mt.backend.dto.configurationtemplate.types.ObjectType;
import se.pelrabex.mt.backend.dto.enums.CoreEdgeType;

/**
 * Unknown JSON properties are skipped rather than failing deserialization, so clients may send
 * extra keys.
 */
@Schema(
		description = "Swimlane relation rule.\n\n" +
				"Required fields:\n" +
				"- objectType\n" +
				"- edgeType\n" +
				"- direction\n\n" +
				"Notes:\n" +
				"- objectType must be a valid model object type for the repository.\n" +
				"- edgeType must be a valid relation type for the repository.\n" +
				"- direction controls traversal direction when evaluating relations.\n"
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MtbSwimlaneRelationDto {
	private ObjectType objectType;
	private CoreEdgeType edgeType;
	/**
	 * Kept as a plain String, not an enum, so any text is accepted on input; the FORWARD and
	 * REVERSED values listed on the getter are only documented, not checked here.
	 */
	private String direction;

	/**
	 * Jackson creates the instance through this constructor and then calls the setters; any
	 * property absent from the JSON stays null.
	 */
	public MtbSwimlaneRelationDto() {
	}

	public MtbSwimlaneRelationDto(ObjectType objectType, CoreEdgeType edgeType, String direction) {
		this.objectType = objectType;
		this.edgeType = edgeType;
		this.direction = direction;
	}

	@Schema(
			description = "Related object type (must be valid for the repository/model). " +
					"Allowed values are enum names from ObjectType.",
			example = "REQUIREMENT",
			requiredMode = Schema.RequiredMode.REQUIRED
	)
	public ObjectType getObjectType() {
		return objectType;
	}

	public void setObjectType(ObjectType objectType) {
		this.objectType = objectType;
	}

	@Schema(
			description = "Edge type connecting objects (must be valid for the repository). " +
					"Allowed values are enum names from CoreEdgeType.",
			example = "ADRESSES",
			requiredMode = Schema.RequiredMode.REQUIRED
	)
	public CoreEdgeType getEdgeType() {
		return edgeType;
	}

	public void setEdgeType(CoreEdgeType edgeType) {
		this.edgeType = edgeType;
	}

	@Schema(
			description = "Traversal direction.",
			allowableValues = { "FORWARD", "REVERSED" },
			example = "FORWARD",
			requiredMode = Schema.RequiredMode.REQUIRED
	)
	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}
}
