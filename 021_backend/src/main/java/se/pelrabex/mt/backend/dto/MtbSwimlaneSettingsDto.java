/*
 * Pairs an object type with the relation rules that apply to it, forming one swimlane settings
 * entry. Jackson builds it through the no-arg constructor and setters, ignores unknown properties,
 * and reads each list element as an MtbSwimlaneRelationDto.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import se.pelrabex.mt.backend.dto.configurationtemplate.types.ObjectType;

@Schema(
		description = "Swimlane settings entry for a given object type.\n\n" +
				"Required fields:\n" +
				"- objectType\n" +
				"- relations\n\n" +
				"Notes:\n" +
				"- objectType must be a valid model object type for the repository.\n" +
				"- relations must be a non-null list (may be empty if you want no relations).\n"
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MtbSwimlaneSettingsDto {
	private ObjectType objectType;
	/**
	 * The constructor, setter and getter pass the same list reference with no copy, so a caller's
	 * later changes show up here. If the key is missing from the JSON, this field stays null even
	 * though the schema marks it required.
	 */
	private List<MtbSwimlaneRelationDto> relations;

	public MtbSwimlaneSettingsDto() {
	}

	public MtbSwimlaneSettingsDto(ObjectType objectType, List<MtbSwimlaneRelationDto> relations) {
		this.objectType = objectType;
		this.relations = relations;
	}

	@Schema(
			description = "Object type for which swimlane rules apply (must be valid for the repository/model). " +
					"Allowed values are enum names from ObjectType.",
			example = "ACTIVITY",
			requiredMode = Schema.RequiredMode.REQUIRED
	)
	public ObjectType getObjectType() {
		return objectType;
	}

	public void setObjectType(ObjectType objectType) {
		this.objectType = objectType;
	}

	@Schema(
			description = "Relations used to determine swimlane grouping / direction.",
			requiredMode = Schema.RequiredMode.REQUIRED
	)
	public List<MtbSwimlaneRelationDto> getRelations() {
		return relations;
	}

	public void setRelations(List<MtbSwimlaneRelationDto> relations) {
		this.relations = relations;
	}
}
