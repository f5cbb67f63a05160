/*
 * Carries one canvas vertex between the REST layer and JSON in both directions: Jackson fills it
 * from PATCH /canvas and POST /canvas/vertices bodies through the setters, and writes it back out
 * through the getters. Every property except uuid and accessLevel is wrapped in InputField and
 * starts as InputField.notProvided(). That default is replaced only when the matching setter runs,
 * so a key missing from the body stays distinguishable from a key that was sent. Each InputField
 * setter is deserialized by InputFieldDeserializer, and output passes through the Jackson filter
 * with id inputFieldFilter. The class only holds values; none of the write or read-only rules in
 * its schema text are checked here.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.configurationtemplate.types.AlternativeObjectType;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.ObjectType;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

@Schema(description = """
        A vertex on the canvas. A vertex is the visual representation of a symbol in a specific model.

        Conditional fields:
        - If accessLevel = NONE, only uuid, accessLevel, x, y, width, height and zOrder are included.
        - If accessLevel is READ or WRITE, additional fields will be present.

        PATCH /canvas mutability:
        - Writable: uuid (target identifier), x, y, width, height, zOrder, lockProportions, labels (bounds only: x/y/width/height),
          centerLabel, labelTextFont, labelTextSize, labelTextStyle, labelTextColor, showLabel, image, border, color, locked, layer,
          sizeRatio, breakdowns,
          holder, owningDataObject, properties.
        - Read-only / rejected on PATCH /canvas: accessLevel, versionLocked, descriptions, manualLabelColor, manualColor,
          hasInformation, hasDocument, symbol, objectType, prefix, alternativeSymbol.
        - Breakdown semantics: when breakdowns is provided, it replaces the entire list; send all desired breakdowns.
          Use an empty array to remove all; omit the field to leave unchanged.

        POST /canvas/vertices mutability:
        - Required writable: symbol, x, y, width, height.
        - Optional writable: zOrder, lockProportions, labels (bounds only: x/y/width/height), centerLabel, labelTextFont, labelTextSize,
          labelTextStyle, labelTextColor, showLabel, image, border, color, locked, layer, holder, owningDataObject, properties, breakdowns.
        - Read-only / rejected on POST /canvas/vertices: uuid, accessLevel, versionLocked, sizeRatio, descriptions, manualLabelColor,
          manualColor, hasInformation, hasDocument, objectType, prefix, alternativeSymbol.
        """)
@JsonFilter("inputFieldFilter")
public class MtbVertexDto {
    // A plain UUID rather than an InputField, so an absent key and an explicit null both leave it
    // null and cannot be told apart. On PATCH a caller has to check this field for null before
    // looking up the vertex.
    private UUID uuid;
    // The notProvided() defaults are what an omitted key leaves behind, because Jackson calls a
    // setter only for keys present in the body. For example, PATCH body {"x": 10} replaces x and
    // leaves y, width, height and every other InputField as notProvided.
    private InputField<Integer> x = InputField.notProvided();
    private InputField<Integer> y = InputField.notProvided();
    private InputField<Integer> width = InputField.notProvided();
    private InputField<Integer> height = InputField.notProvided();
    private InputField<Integer> zOrder = InputField.notProvided();
    // A plain String, so any text deserializes without error; the READ, WRITE and NONE set exists
    // only in the getter's schema annotation.
    private String accessLevel;  // NOT WRITABLE - server-generated

    // ===== DETAILED FIELDS (present when accessLevel != NONE) =====

    // Identity & Flags (read-only)
    private InputField<Boolean> versionLocked = InputField.notProvided();

    // Geometry & Rendering
    private InputField<Float> sizeRatio = InputField.notProvided();
    // Paired with sizeRatio: the ratio is meaningful only while this flag is true.
    private InputField<Boolean> lockProportions = InputField.notProvided();

    // Text & Labels
    private InputField<Map<UUID, MtbLabelDto>> labels = InputField.notProvided();
    // Keyed by language UUID like labels, with MtbVertexDescriptionDto as the per-language value
    // type.
    private InputField<Map<UUID, MtbVertexDescriptionDto>> descriptions = InputField.notProvided();
    private InputField<Boolean> centerLabel = InputField.notProvided();
    private InputField<String> labelTextFont = InputField.notProvided();
    private InputField<Integer> labelTextSize = InputField.notProvided();
    private InputField<String> labelTextStyle = InputField.notProvided();
    private InputField<String> labelTextColor = InputField.notProvided();
    private InputField<Boolean> manualLabelColor = InputField.notProvided();
    private InputField<Boolean> showLabel = InputField.notProvided();

    // Appearance
    private InputField<String> image = InputField.notProvided();
    private InputField<MtbStrokeDto> border = InputField.notProvided();
    private InputField<MtbColorDto> color = InputField.notProvided();
    private InputField<Boolean> manualColor = InputField.notProvided();

    // State & Relationships
    private InputField<Boolean> locked = InputField.notProvided();
    private InputField<UUID> layer = InputField.notProvided();
    private InputField<Boolean> holder = InputField.notProvided();
    private InputField<Boolean> owningDataObject = InputField.notProvided();
    // Elements stay plain strings, so a malformed model id passes deserialization here; parsing
    // the ids as UUIDs happens, if at all, after this DTO is built.
    private InputField<List<String>> breakdowns = InputField.notProvided();

    // Information flags (read-only)
    private InputField<Boolean> hasInformation = InputField.notProvided();
    private InputField<Boolean> hasDocument = InputField.notProvided();

    // ===== EXTENDED FIELDS (symbol-specific) =====

    private InputField<UUID> symbol = InputField.notProvided();
    private InputField<ObjectType> objectType = InputField.notProvided();
    private InputField<String> prefix = InputField.notProvided();
    private InputField<AlternativeObjectType> alternativeSymbol = InputField.notProvided();

    // ===== VENDOR-SPECIFIC PROPERTIES =====
    private InputField<Map<String, Map<String, String>>> properties = InputField.notProvided();

    // Jackson needs this no-argument constructor to instantiate the DTO before calling setters;
    // the field initializers run here, so every InputField starts as notProvided().
    public MtbVertexDto() {}


    // ===== IDENTITY (always) =====

    @Schema(description = """
        Vertex identifier.
        PATCH /canvas: required to identify the vertex to update; not a mutable property.
        POST /canvas/vertices: generated by the server; request values are ignored.
        """, format = "uuid")
    public UUID getUuid() {
        return uuid;
    }

    // This setter has no custom deserializer, so Jackson's built-in UUID parsing applies, and a
    // string that is not a valid UUID fails the whole request body.
    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    @Schema(description = "X coordinate (canvas coordinate system).", example = "209")
    public InputField<Integer> getX() {
        return x;
    }

    // Routing through InputFieldDeserializer wraps the JSON value in an InputField; the same
    // annotation on every other InputField setter keeps all of them consistent.
    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setX(InputField<Integer> x) {
        this.x = x;
    }

    @Schema(description = "Y coordinate (canvas coordinate system).", example = "296")
    public InputField<Integer> getY() {
        return y;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setY(InputField<Integer> y) {
        this.y = y;
    }

    @Schema(description = "Vertex width.", example = "18")
    public InputField<Integer> getWidth() {
        return width;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setWidth(InputField<Integer> width) {
        this.width = width;
    }

    @Schema(description = "Vertex height.", example = "18")
    public InputField<Integer> getHeight() {
        return height;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setHeight(InputField<Integer> height) {
        this.height = height;
    }

    @Schema(description = "Z-order for rendering among vertices within the same layer.", example = "0")
    public InputField<Integer> getzOrder() {
        return zOrder;
    }

    // Must keep the same getzOrder/setzOrder spelling as the getter so both directions map to the
    // JSON key zOrder.
    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setzOrder(InputField<Integer> zOrder) {
        this.zOrder = zOrder;
    }

    @Schema(description = """
          Effective access level for the current user.

          Allowed values:
          - READ: read-only access
          - WRITE: editable access
          - NONE: restricted view; only basic geometry fields are returned
        """,
            allowableValues = {"READ", "WRITE", "NONE"},
            example = "WRITE"
    )
    public String getAccessLevel() {
        return accessLevel;
    }

    // Accepts any string; whatever is set here is written back out unchanged on serialization.
    public void setAccessLevel(String accessLevel) {
        this.accessLevel = accessLevel;
    }

    @Schema(description = "True if the symbol is version-locked (cannot be modified in the current workflow state).")
    public InputField<Boolean> getVersionLocked() {
        return versionLocked;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setVersionLocked(InputField<Boolean> versionLocked) {
        this.versionLocked = versionLocked;
    }

    @Schema(description = "If true, the vertex maintains aspect ratio when resized.", example = "false")
    public InputField<Boolean> getLockProportions() {
        return lockProportions;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setLockProportions(InputField<Boolean> lockProportions) {
        this.lockProportions = lockProportions;
    }

    // Stored as given and never recomputed from width and height in this class. For example, width
    // 40 and height 30 give 40 / 30 = 1.3333, the value in the example.
    @Schema(description = "Width/height ratio used when lockProportions is true.", example = "1.3333")
    public InputField<Float> getSizeRatio() {
        return sizeRatio;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setSizeRatio(InputField<Float> sizeRatio) {
        this.sizeRatio = sizeRatio;
    }

    // This class stores label bounds without checking the centering rule. Worked case: a vertex at
    // x 209, y 296, 18 x 18 pixels, with a label 40 wide and 12 high. Centering gives label x =
    // 209 + (18 - 40) / 2 = 198. Placing it above gives y = 296 - 3 - 12 = 281, and below gives y
    // = 296 + 18 + 3 = 317.
    @Schema(description = """
            Labels per language.

            The object is keyed by language UUID.
            Each value contains label text and placement.
            The language entry without 'translated' is the default language.

            When centerLabel=true and the vertex is smaller than 65 x 20 pixels, the label bounds
            must be horizontally centered and positioned exactly 3 pixels above or below the vertex.
            """)
    public InputField<Map<UUID, MtbLabelDto>> getLabels() {
        return labels;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setLabels(InputField<Map<UUID, MtbLabelDto>> labels) {
        this.labels = labels;
    }

    @Schema(description = """
            Descriptions per language (only for objectTypes 'TEXT' and 'WEB_COMPONENT').

            The object is keyed by language UUID.
            """)
    public InputField<Map<UUID, MtbVertexDescriptionDto>> getDescriptions() {
        return descriptions;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setDescriptions(InputField<Map<UUID, MtbVertexDescriptionDto>> descriptions) {
        this.descriptions = descriptions;
    }

    // The three deletion levels map onto nesting depth. A null at the top level clears everything,
    // and a null namespace value clears one provider. A null inner value, for example
    // {"se.pelrabex.swimlane": {"swimlane": null}}, clears a single key. An omitted properties key
    // stays notProvided and leaves all properties untouched.
    @Schema(
            description = """
                    Vendor-/plugin-specific vertex properties.

                    JSON structure:
                    - Top-level object keys are namespaces or plugin ids (string).
                    - Each namespace/plugin id maps to a string-to-string dictionary of properties.

                    Deletion semantics for PATCH:
                    - properties = null removes all properties.
                    - { "providerId": null } removes all properties for that provider.
                    - { "providerId": { "key": null } } removes the single property with that key.

                    Values are strings; some values may themselves contain serialized JSON/arrays depending on plugin.
                    """,
            example = """
                    {
                      "se.pelrabex.swimlane": {
                        "swimlane": "true",
                        "swimlane.orientation": "auto",
                        "swimlane.reversed": "['INDIVIDUAL']",
                        "swimlane.settings": "{'INDIVIDUAL':'CAN_PLAY'}",
                        "swimlane.textAlignment": "LEFT"
                      },
                      "partner_plugin_id": {
                        "PartnerProperty": "PartnerValue"
                      }
                    }
                    """,
            nullable = true
    )
    public InputField<Map<String, Map<String, String>>> getProperties() {
        return properties;
    }

    // The nested map type reaches InputFieldDeserializer through this annotation, so null
    // namespaces and null inner values must survive deserialization for the deletion rules in the
    // schema to work.
    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setProperties(InputField<Map<String, Map<String, String>>> properties) {
        this.properties = properties;
    }

    // Applies the same small-vertex rule as the labels schema; it is the 65 x 20 threshold on the
    // vertex size, not the label size, that switches from centered-on to above-or-below placement.
    @Schema(description = "If true, the label is centered on the vertex. For vertices smaller than 65 x 20 pixels, the label is centered horizontally and placed above or below the vertex with an exact 3 pixel gap. When label bounds are supplied with centerLabel=true, they must follow this positioning rule.")
    public InputField<Boolean> getCenterLabel() {
        return centerLabel;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setCenterLabel(InputField<Boolean> centerLabel) {
        this.centerLabel = centerLabel;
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

    // The allowable values are documentation only; the field is a String, so any style text is
    // stored as sent.
    @Schema(description = "Label font style.", allowableValues = {"PLAIN", "BOLD", "ITALIC", "BOLD_ITALIC"}, example = "PLAIN")
    public InputField<String> getLabelTextStyle() {
        return labelTextStyle;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setLabelTextStyle(InputField<String> labelTextStyle) {
        this.labelTextStyle = labelTextStyle;
    }

    // Kept as text; nothing in this class parses or validates the hex form, for example "#000000".
    @Schema(description = "Label text color as hex RGB.", example = "#000000")
    public InputField<String> getLabelTextColor() {
        return labelTextColor;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setLabelTextColor(InputField<String> labelTextColor) {
        this.labelTextColor = labelTextColor;
    }

    @Schema(description = "True if label color was set manually (not from profile/theme).", example = "false")
    public InputField<Boolean> getManualLabelColor() {
        return manualLabelColor;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setManualLabelColor(InputField<Boolean> manualLabelColor) {
        this.manualLabelColor = manualLabelColor;
    }

    @Schema(description = "If true, label is visible.", example = "true")
    public InputField<Boolean> getShowLabel() {
        return showLabel;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setShowLabel(InputField<Boolean> showLabel) {
        this.showLabel = showLabel;
    }

    // Here explicit null and an omitted key differ: null means no image, while notProvided leaves
    // the current image alone on PATCH.
    @Schema(description = "Image URL; null means no image.", example = "null", nullable = true)
    public InputField<String> getImage() {
        return image;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setImage(InputField<String> image) {
        this.image = image;
    }

    @Schema(description = "Custom border style; null means default border.", nullable = true)
    public InputField<MtbStrokeDto> getBorder() {
        return border;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setBorder(InputField<MtbStrokeDto> border) {
        this.border = border;
    }

    @Schema(description = "Custom fill color; null means default color for the object type.", nullable = true)
    public InputField<MtbColorDto> getColor() {
        return color;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setColor(InputField<MtbColorDto> color) {
        this.color = color;
    }

    @Schema(description = "True if the color was set manually; false if it comes from a color profile.", example = "false")
    public InputField<Boolean> getManualColor() {
        return manualColor;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setManualColor(InputField<Boolean> manualColor) {
        this.manualColor = manualColor;
    }

    @Schema(description = "If true, the vertex is locked.", example = "false")
    public InputField<Boolean> getLocked() {
        return locked;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setLocked(InputField<Boolean> locked) {
        this.locked = locked;
    }

    // An explicit null is meaningful, moving the vertex to the background layer, while an omitted
    // key stays notProvided; callers must check notProvided before treating an empty value as
    // background.
    @Schema(description = "Layer UUID; null means background layer.", format = "uuid", nullable = true)
    public InputField<UUID> getLayer() {
        return layer;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setLayer(InputField<UUID> layer) {
        this.layer = layer;
    }

    @Schema(description = "True if the vertex is a holder.", example = "false")
    public InputField<Boolean> getHolder() {
        return holder;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setHolder(InputField<Boolean> holder) {
        this.holder = holder;
    }

    @Schema(description = "True if the vertex owns the underlying symbol.", example = "true")
    public InputField<Boolean> getOwningDataObject() {
        return owningDataObject;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setOwningDataObject(InputField<Boolean> owningDataObject) {
        this.owningDataObject = owningDataObject;
    }

    // Three cases reach this field. An omitted key stays notProvided and leaves breakdowns
    // unchanged. An empty array removes all breakdowns. A list such as the two ids in the example
    // replaces the full set, so sending only one id drops the other.
    @Schema(description = """
            Model UUIDs the symbol of this vertex breaks down to.
            When provided on POST/PATCH, the list replaces all existing breakdowns; send all desired breakdowns.
            Use an empty array to remove all; omit the field to leave unchanged on PATCH (or no breakdowns on POST).
            """,
            example = "[\"cd0c6b2e-6c62-4c45-809c-d43cb4f2b151\", \"fdc105cf-ab42-49cf-9f48-0a7310a37a9f\"]")
    public InputField<List<String>> getBreakdowns() {
        return breakdowns;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setBreakdowns(InputField<List<String>> breakdowns) {
        this.breakdowns = breakdowns;
    }

    // The flag is stored as set and is not derived from objectType or hasDocument inside this
    // class; for example, a TEXT vertex with a document is still reported false under the stated
    // rule.
    @Schema(description = """
            True iff objectType is not TEXT and either:
            - at least one document is attached, or
            - at least one non-empty rich-text attribute exists.
            """, example = "false")
    public InputField<Boolean> getHasInformation() {
        return hasInformation;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setHasInformation(InputField<Boolean> hasInformation) {
        this.hasInformation = hasInformation;
    }

    @Schema(description = "True if the symbol has at least one document attached.", example = "false")
    public InputField<Boolean> getHasDocument() {
        return hasDocument;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setHasDocument(InputField<Boolean> hasDocument) {
        this.hasDocument = hasDocument;
    }

    // On POST a body without symbol leaves this as notProvided rather than null, so the
    // required-field check has to test for notProvided.
    @Schema(description = """
            Symbol UUID.
            POST /canvas/vertices: required.
            PATCH /canvas: read-only.
            """, format = "uuid")
    public InputField<UUID> getSymbol() {
        return symbol;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setSymbol(InputField<UUID> symbol) {
        this.symbol = symbol;
    }

    // Read-only on both endpoints per the schema, but it still deserializes through
    // InputFieldDeserializer like the writable fields.
    @Schema(description = "Symbol object type.")
    public InputField<ObjectType> getObjectType() {
        return objectType;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setObjectType(InputField<ObjectType> objectType) {
        this.objectType = objectType;
    }

    @Schema(description = "Optional title prefix; null means no prefix.", nullable = true)
    public InputField<String> getPrefix() {
        return prefix;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setPrefix(InputField<String> prefix) {
        this.prefix = prefix;
    }

    // Accepted by deserialization like every other field; rejecting it on write is left to the
    // code that consumes this DTO.
    @Schema(description = "Optional alternative symbol type (if supported by configuration).", nullable = true)
    public InputField<AlternativeObjectType> getAlternativeSymbol() {
        return alternativeSymbol;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setAlternativeSymbol(InputField<AlternativeObjectType> alternativeSymbol) {
        this.alternativeSymbol = alternativeSymbol;
    }

    // Declared static so Jackson can construct it on its own; a non-static inner class would need
    // an enclosing MtbVertexDto instance that Jackson cannot supply when it fills the descriptions
    // map.
    @Schema(description = "Per-language vertex description entry.")
    public static class MtbVertexDescriptionDto {
        private String description;

        /**
         * Used by Jackson when it deserializes each per-language map value.
         */
        public MtbVertexDescriptionDto() {}

        /**
         * Convenience constructor for building entries in code when producing responses.
         */
        public MtbVertexDescriptionDto(String description) {
            this.description = description;
        }

        @Schema(description = "Localized description text.", example = "My Description")
        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }

}
