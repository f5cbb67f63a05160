/*
 * Describes a stroke style with an optional dash pattern, a width and a color, and documents them
 * for the OpenAPI schema. Only dashPattern is wrapped in InputField and routed through
 * InputFieldDeserializer. Width and color are plain nullable values set by ordinary Jackson
 * binding, and unknown JSON properties are skipped instead of causing a failure.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.swagger.v3.oas.annotations.media.Schema;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

@Schema(description = "Stroke style definition used for borders and edges.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class MtbStrokeDto
{
    private InputField<Float[]> dashPattern = InputField.notProvided();
    private Float width;
    private MtbColorDto color;

    public MtbStrokeDto() {
    }

    public MtbStrokeDto(InputField<Float[]> dashPattern, Float width, MtbColorDto color)
    {
        // The all-args constructor stores dashPattern as passed, so a null argument leaves the
        // field null instead of notProvided.
        this.dashPattern = dashPattern;
        this.width = width;
        this.color = color;
    }

    @Schema(description = "Dash pattern array. Null means solid line.",
            example = "[1.0,2.0]",
            nullable = true)
    public InputField<Float[]> getDashPattern()
    {
        return dashPattern;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setDashPattern(InputField<Float[]> dashPattern)
    {
        this.dashPattern = dashPattern;
    }

    @Schema(description = "Line width.", example = "1.75")
    public Float getWidth()
    {
        return width;
    }

    public void setWidth(Float width)
    {
        this.width = width;
    }

    @Schema(description = "Stroke color.")
    public MtbColorDto getColor()
    {
        return color;
    }

    public void setColor(MtbColorDto color)
    {
        this.color = color;
    }
}
