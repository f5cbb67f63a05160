/*
 * Describes a color in one of two modes chosen by the space string: absolute SRGB channels with an
 * optional hex form, or HSB transforms relative to an object type's default color. Every value
 * except space is an InputField that starts at notProvided, so the fields of the unused mode stay
 * notProvided unless a request or constructor sets them. Unknown JSON properties are ignored on
 * input, and output passes through the filter registered as inputFieldFilter.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.swagger.v3.oas.annotations.media.Schema;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

@Schema(
		description = "Color definition.\n\n" +
				"Two modes are supported:\n" +
				"1) SRGB: absolute color using red/green/blue (0-255) and optional hexRepresentation.\n" +
				"   - Use when space = \"SRGB\".\n" +
				"   - For strokes/borders, color space is always SRGB.\n\n" +
				"2) HSB: relative transform applied to the default color(s) of the object type.\n" +
				"   - Use when space = \"HSB\".\n" +
				"   - transformHue/transformSaturation/transformBrightness are in range [-1.0, 1.0].\n\n" +
				"Fields not applicable for the selected space may be omitted or null.\n",
		example = """
				{
				  "space": "SRGB",
				  "red": 251,
				  "green": 144,
				  "blue": 10,
				  "hexRepresentation": "#FB900A"
				}
				"""
)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonFilter("inputFieldFilter")
public class MtbColorDto {
	/**
	 * This is a plain String, not an InputField, so an absent space and an explicit null cannot be
	 * told apart; the schema lists SRGB and HSB as its values.
	 */
	private String space;
	private InputField<Integer> red = InputField.notProvided();
	private InputField<Integer> green = InputField.notProvided();
	private InputField<Integer> blue = InputField.notProvided();
	private InputField<String> hexRepresentation = InputField.notProvided();
	private InputField<Float> transformHue = InputField.notProvided();
	private InputField<Float> transformSaturation = InputField.notProvided();
	private InputField<Float> transformBrightness = InputField.notProvided();

	/**
	 * Jackson needs this to create the object before applying the setters, because declaring the
	 * other constructors removes Java's implicit no-argument one.
	 */
	public MtbColorDto() {
	}

	/**
	 * This is the SRGB form: it sets the three channels and the hex form and leaves the three
	 * transforms notProvided; space is stored as passed, so the caller supplies SRGB.
	 */
	public MtbColorDto(String space, InputField<Integer> red, InputField<Integer> green, InputField<Integer> blue, InputField<String> hexRepresentation) {
		this.space = space;
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.hexRepresentation = hexRepresentation;
	}

	/**
	 * This is the HSB form, told apart from the SRGB constructor by taking four parameters instead
	 * of five; red, green, blue and hexRepresentation stay notProvided.
	 */
	public MtbColorDto(String space, InputField<Float> transformHue, InputField<Float> transformSaturation, InputField<Float> transformBrightness) {
		this.space = space;
		this.transformHue = transformHue;
		this.transformSaturation = transformSaturation;
		this.transformBrightness = transformBrightness;
	}

	@Schema(
			description = "Color space. SRGB represents absolute colors and HSB represents relative transforms.",
			allowableValues = {"SRGB", "HSB"},
			example = "SRGB",
			requiredMode = Schema.RequiredMode.REQUIRED
	)
	public String getSpace() {
		return space;
	}

	public void setSpace(String space) {
		this.space = space;
	}

	/**
	 * The 0-255 bounds here and the [-1.0, 1.0] bounds on the transforms are schema metadata for
	 * the API docs; these accessors store and return the deserialized value without range checks.
	 */
	@Schema(
			description = "SRGB red channel (0-255). Present when space = SRGB.",
			minimum = "0",
			maximum = "255",
			example = "251"
	)
	public InputField<Integer> getRed() {
		return red;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setRed(InputField<Integer> red) {
		this.red = red;
	}

	@Schema(
			description = "SRGB green channel (0-255). Present when space = SRGB.",
			minimum = "0",
			maximum = "255",
			example = "144"
	)
	public InputField<Integer> getGreen() {
		return green;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setGreen(InputField<Integer> green) {
		this.green = green;
	}

	@Schema(
			description = "SRGB blue channel (0-255). Present when space = SRGB.",
			minimum = "0",
			maximum = "255",
			example = "10"
	)
	public InputField<Integer> getBlue() {
		return blue;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setBlue(InputField<Integer> blue) {
		this.blue = blue;
	}

	/**
	 * In the example, 251, 144 and 10 are FB, 90 and 0A in hexadecimal, which gives #FB900A; that
	 * is how the hex form relates to the three channels.
	 */
	@Schema(
			description = "Hex color representation (#RRGGBB). Present when space = SRGB.",
			example = "#FB900A"
	)
	public InputField<String> getHexRepresentation() {
		return hexRepresentation;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setHexRepresentation(InputField<String> hexRepresentation) {
		this.hexRepresentation = hexRepresentation;
	}

	@Schema(
			description = "HSB hue transform in range [-1.0, 1.0]. Present when space = HSB.",
			minimum = "-1.0",
			maximum = "1.0",
			example = "0.34"
	)
	public InputField<Float> getTransformHue() {
		return transformHue;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setTransformHue(InputField<Float> transformHue) {
		this.transformHue = transformHue;
	}

	@Schema(
			description = "HSB saturation transform in range [-1.0, 1.0]. Present when space = HSB.",
			minimum = "-1.0",
			maximum = "1.0",
			example = "-0.07"
	)
	public InputField<Float> getTransformSaturation() {
		return transformSaturation;
	}

	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setTransformSaturation(InputField<Float> transformSaturation) {
		this.transformSaturation = transformSaturation;
	}

	@Schema(
			description = "HSB brightness transform in range [-1.0, 1.0]. Present when space = HSB.",
			minimum = "-1.0",
			maximum = "1.0",
			example = "0.0"
	)
	public InputField<Float> getTransformBrightness() {
		return transformBrightness;
	}

	/**
	 * Like the other InputField setters, this runs through InputFieldDeserializer and is called
	 * only when the property appears in the body, so an omitted property keeps its notProvided
	 * default.
	 */
	@JsonDeserialize(using = InputFieldDeserializer.class)
	public void setTransformBrightness(InputField<Float> transformBrightness) {
		this.transformBrightness = transformBrightness;
	}
}
