/*
 * Carries the canvas part of a model for Jackson binding: a workflow state, the layer z-order, and
 * three collections (vertices, edges, swimlane settings). The three collections are wrapped in
 * InputField so a partial update can tell an absent property from one that was sent. Each wrapped
 * field starts as InputField.notProvided() and changes only when its setter, routed through
 * InputFieldDeserializer, receives that property. NON_NULL drops null properties on output, and
 * serialization goes through the filter registered as inputFieldFilter.
 */
package se.pelrabex.mt.backend.dto;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

/**
 * DTO for the canvas part of a model.
 * Contains workflow state, vertices, edges, layer z-order and swimlane settings.
 */
@JsonInclude(NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbCanvasDto {

	/**
	 * Workflow lifecycle state of the model/canvas.
	 */
	private MtbWorkflowState workflowState;

	/**
	 * Jackson calls the setter only when the body contains a vertices property, so an omitted
	 * property leaves this at notProvided rather than null.
	 */
	private InputField<List<MtbVertexDto>> vertices = InputField.notProvided();

	private InputField<List<MtbEdgeDto>> edges = InputField.notProvided();

	/**
	 * This is a plain list rather than an InputField, so an omitted property and an empty array
	 * both end up as an empty list, in bottom-to-top order per the schema.
	 */
	private List<String> layerZOrder = new ArrayList<>();

	private InputField<List<MtbSwimlaneSettingsDto>> swimlaneSettings = InputField.notProvided();

	@Schema(
			description = "Workflow lifecycle state of the model/canvas.",
			example = "EDITABLE"
	)
	public MtbWorkflowState getWorkflowState() {
		return workflowState;
	}

	/**
	 * This is a plain field, so an omitted property and an explicit null both leave it null, and
	 * NON_NULL then omits it on output.
	 */
	public void setWorkflowState(MtbWorkflowState workflowState) {
		this.workflowState = workflowState;
	}

	@Schema(
			description = "Vertices in the canvas.",
			nullable = true
	)
	public InputField<List<MtbVertexDto>> getVertices() {
		return vertices;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setVertices(InputField<List<MtbVertexDto>> vertices) {
		this.vertices = vertices;
	}

	@Schema(
			description = "Edges (relations) in the canvas.",
			nullable = true
	)
	public InputField<List<MtbEdgeDto>> getEdges() {
		return edges;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setEdges(InputField<List<MtbEdgeDto>> edges) {
		this.edges = edges;
	}

	@Schema(
			description = "Layer UUIDs in z-order (rendering order).\n" +
					"The list represents the stacking order of layers in bottom-to-top order.\n",
			example = "[" +
					"\"2b56b27e-d2b3-4c2f-928a-2331fff28d6b\"," +
					"\"79f3610c-d2a1-49cc-97f0-55940f939e5f\"" +
					"]\n"
	)
	public List<String> getLayerZOrder() {
		return layerZOrder;
	}

	public void setLayerZOrder(List<String> layerZOrder) {
		this.layerZOrder = layerZOrder;
	}

	@Schema(
			description = "Swimlane settings for the canvas.\n\n" +
					"Only present for Swimlane model types.\n" +
					"If not applicable, the field is omitted.\n\n" +
					"PATCH behavior:\n" +
					"- Not provided: no change.\n" +
					"- Empty list: removes all swimlane settings.\n" +
					"- Non-empty list: replaces all swimlane settings with the provided list.\n" +
					"- Explicit null: rejected (400).\n",
			implementation = MtbSwimlaneSettingsDto.class
	)
	public InputField<List<MtbSwimlaneSettingsDto>> getSwimlaneSettings() {
		return swimlaneSettings;
	}

	/**
	 * The schema contract needs not provided, empty, non-empty and null to stay distinguishable,
	 * which is why this setter goes through InputFieldDeserializer instead of taking a plain list.
	 */
	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setSwimlaneSettings(InputField<List<MtbSwimlaneSettingsDto>> swimlaneSettings) {
		this.swimlaneSettings = swimlaneSettings;
	}

}
