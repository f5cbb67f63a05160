/*
 * Describes one edge between two vertices for the canvas endpoints: its endpoints, type, polyline
 * points, per-language labels, routing, label styling, stroke and breakdown targets. Apart from
 * uuid, every property is an InputField that starts as InputField.notProvided() and is replaced
 * through InputFieldDeserializer only when its JSON key is present. This lets a PATCH carry just
 * the fields it sends. The per-endpoint rules in the class schema are not enforced here, since
 * every setter simply stores what it receives. Serialization passes through the inputFieldFilter
 * filter.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;
import se.pelrabex.mt.backend.utils.IntPoint;

@Schema(
    description =
        """
        An edge (relation) between two vertices.

        PATCH /canvas mutability:
        - Writable: uuid (target identifier), labels, points, edgeType, router, hideArrow, labelTextFont, labelTextSize,
          labelTextStyle, labelTextColor, stroke, rotateLabel, breakdowns.
        - Read-only / rejected on PATCH /canvas: manualLabelColor, toVertex, fromVertex.
        - Breakdown semantics: when breakdowns is provided, it replaces the entire list; send all desired breakdowns.
          Use an empty array to remove all; omit the field to leave unchanged.

        POST /canvas/edges mutability:
        - Required writable: fromVertex, toVertex, edgeType, labels, points.
        - Optional writable: router, hideArrow, labelTextFont, labelTextSize, labelTextStyle, labelTextColor, manualLabelColor, stroke, rotateLabel, breakdowns.
        - Read-only / ignored on POST /canvas/edges: uuid.
        """)
@JsonFilter("inputFieldFilter")
public class MtbEdgeDto {

  /**
   * Bare UUID rather than an InputField: it identifies the edge instead of being a mutable
   * property, so it has no sent/omitted state and a missing value is just null.
   */
  private UUID uuid;
  /**
   * Free-form string; nothing in this class checks it against known edge types.
   */
  private InputField<String> edgeType = InputField.notProvided();
  /**
   * Wrapped like the writable properties, so after binding it stays visible whether a body sent
   * either endpoint key, even though PATCH treats them as read-only.
   */
  private InputField<UUID> toVertex = InputField.notProvided();
  private InputField<UUID> fromVertex = InputField.notProvided();

  /**
   * Bound as IntPoint values, so coordinates are integers, and list order is the polyline order.
   */
  private InputField<List<IntPoint>> points = InputField.notProvided();
  /**
   * Keys are read as language UUIDs, with one MtbLabelDto per language.
   */
  private InputField<Map<UUID, MtbLabelDto>> labels = InputField.notProvided();
  /**
   * Identifier string such as the dotted name in the getter example; it is stored, not resolved,
   * here.
   */
  private InputField<String> router = InputField.notProvided();

  private InputField<Boolean> hideArrow = InputField.notProvided();

  /**
   * Font, size, style and color are separate wrapped fields, each with its own notProvided state,
   * so a body can send one of them without the others.
   */
  private InputField<String> labelTextFont = InputField.notProvided();
  private InputField<Integer> labelTextSize = InputField.notProvided();
  /**
   * Plain string; the allowable values listed on the getter are documentation, and nothing in this
   * class rejects other values.
   */
  private InputField<String> labelTextStyle = InputField.notProvided();
  private InputField<String> labelTextColor = InputField.notProvided();
  private InputField<Boolean> manualLabelColor = InputField.notProvided();
  /**
   * The wrapper records whether the stroke key was sent as a whole; the nested object's own fields
   * bind as MtbStrokeDto defines them.
   */
  private InputField<MtbStrokeDto> stroke = InputField.notProvided();
  private InputField<Boolean> rotateLabel = InputField.notProvided();
  /**
   * Model identifiers are kept as strings rather than UUIDs, so a malformed identifier is not
   * rejected while the body is bound.
   */
  private InputField<List<String>> breakdowns = InputField.notProvided();

  @Schema(
      description = "Labels per language.\n\nThe object is keyed by language UUID.\n",
      nullable = true)
  public InputField<Map<UUID, MtbLabelDto>> getLabels() {
    return labels;
  }

  /**
   * Jackson binds through this annotated setter rather than the field, so InputFieldDeserializer
   * decides how raw JSON becomes the wrapper. Removing the annotation from any of these setters
   * changes how that property is built.
   */
  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setLabels(InputField<Map<UUID, MtbLabelDto>> labels) {
    this.labels = labels;
  }

  @Schema(description = "Polyline points for the edge, in canvas coordinates.", nullable = true)
  public InputField<List<IntPoint>> getPoints() {
    return points;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setPoints(InputField<List<IntPoint>> points) {
    this.points = points;
  }

  @Schema(description = "Edge type (e.g. FLOW).", example = "FLOW")
  public InputField<String> getEdgeType() {
    return edgeType;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setEdgeType(InputField<String> edgeType) {
    this.edgeType = edgeType;
  }

  @Schema(
      description = "Router implementation identifier.",
      example = "se.pelrabex.mt.router.def.router")
  public InputField<String> getRouter() {
    return router;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setRouter(InputField<String> router) {
    this.router = router;
  }

  @Schema(description = "If true, hide arrow head.", example = "false")
  public InputField<Boolean> getHideArrow() {
    return hideArrow;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setHideArrow(InputField<Boolean> hideArrow) {
    this.hideArrow = hideArrow;
  }

  @Schema(description = "Label font family.", example = "Arial")
  public InputField<String> getLabelTextFont() {
    return labelTextFont;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setLabelTextFont(InputField<String> labelTextFont) {
    this.labelTextFont = labelTextFont;
  }

  @Schema(description = "Label font size.", example = "11")
  public InputField<Integer> getLabelTextSize() {
    return labelTextSize;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setLabelTextSize(InputField<Integer> labelTextSize) {
    this.labelTextSize = labelTextSize;
  }

  @Schema(description = "Label font style.", allowableValues = {"PLAIN", "BOLD", "ITALIC", "BOLD_ITALIC"}, example = "PLAIN")
  public InputField<String> getLabelTextStyle() {
    return labelTextStyle;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setLabelTextStyle(InputField<String> labelTextStyle) {
    this.labelTextStyle = labelTextStyle;
  }

  @Schema(description = "Label text color as hex RGB.", example = "#000000")
  public InputField<String> getLabelTextColor() {
    return labelTextColor;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setLabelTextColor(InputField<String> labelTextColor) {
    this.labelTextColor = labelTextColor;
  }

  @Schema(description = "True if label color was set manually.", example = "false")
  public InputField<Boolean> getManualLabelColor() {
    return manualLabelColor;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setManualLabelColor(InputField<Boolean> manualLabelColor) {
    this.manualLabelColor = manualLabelColor;
  }

  @Schema(description = "Stroke style (line pattern, width and color).")
  public InputField<MtbStrokeDto> getStroke() {
    return stroke;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setStroke(InputField<MtbStrokeDto> stroke) {
    this.stroke = stroke;
  }

  @Schema(
      description = "Target vertex UUID.\nPOST /canvas/edges: required.\nPATCH /canvas: read-only.\n",
      format = "uuid")
  public InputField<UUID> getToVertex() {
    return toVertex;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setToVertex(InputField<UUID> toVertex) {
    this.toVertex = toVertex;
  }

  @Schema(
      description = "Source vertex UUID.\nPOST /canvas/edges: required.\nPATCH /canvas: read-only.\n",
      format = "uuid")
  public InputField<UUID> getFromVertex() {
    return fromVertex;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setFromVertex(InputField<UUID> fromVertex) {
    this.fromVertex = fromVertex;
  }

  @Schema(description = "If true, rotate label along the edge.", example = "false")
  public InputField<Boolean> getRotateLabel() {
    return rotateLabel;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setRotateLabel(InputField<Boolean> rotateLabel) {
    this.rotateLabel = rotateLabel;
  }

  @Schema(
      description = "Edge identifier.\n"
          + "PATCH /canvas: required to identify the edge to update; not a mutable property.\n"
          + "POST /canvas/edges: generated by the server; request values are ignored.\n",
      format = "uuid")
  public UUID getUuid() {
    return uuid;
  }

  /**
   * Called for any uuid in the body, including on POST where the schema says the value is ignored;
   * nothing here clears it.
   */
  public void setUuid(UUID uuid) {
    this.uuid = uuid;
  }

  @Schema(
      description =
          "Model UUIDs this edge breaks down to.\n"
              + "When provided on POST/PATCH, the list replaces all existing breakdowns; send all desired breakdowns.\n"
              + "Use an empty array to remove all; omit the field to leave unchanged on PATCH (or no breakdowns on POST).\n",
      example = "[\"cd0c6b2e-6c62-4c45-809c-d43cb4f2b151\", \"fdc105cf-ab42-49cf-9f48-0a7310a37a9f\"]")
  public InputField<List<String>> getBreakdowns() {
    return breakdowns;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setBreakdowns(InputField<List<String>> breakdowns) {
    this.breakdowns = breakdowns;
  }
}
