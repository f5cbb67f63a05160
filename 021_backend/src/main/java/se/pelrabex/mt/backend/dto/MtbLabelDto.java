/*
 * Describes one label: a rendered and a raw title, a box given by x, y, width and height, and a
 * translated flag. Every property is wrapped in InputField, and each setter is read through
 * InputFieldDeserializer. The Swagger annotations document the schema for the API description. The
 * class sets no NON_NULL inclusion rule, so how null properties are written depends on the
 * mapper's own setting.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.swagger.v3.oas.annotations.media.Schema;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

@Schema(description = "A localized label entry (text + placement).")
@JsonFilter("inputFieldFilter")
public class MtbLabelDto {

    /**
     * These fields have no initializers, so each constructor must fill them.
     */
    private InputField<String> title;
    private InputField<String> rawTitle;
    private InputField<Integer> x;
    private InputField<Integer> y;
    private InputField<Integer> width;
    private InputField<Integer> height;
    private InputField<Boolean> translated;

    /**
     * Jackson uses this constructor. It starts every field as notProvided(), so properties missing
     * from the incoming JSON keep that value after binding.
     */
    public MtbLabelDto() {
        title = InputField.notProvided();
        rawTitle = InputField.notProvided();
        x = InputField.notProvided();
        y = InputField.notProvided();
        width = InputField.notProvided();
        height = InputField.notProvided();
        translated = InputField.notProvided();
    }

    /**
     * Stores the given wrappers as they are, with no null check. A null argument leaves that field
     * null rather than notProvided().
     */
    public MtbLabelDto(
            InputField<String> title,
            InputField<String> rawTitle,
            InputField<Integer> x,
            InputField<Integer> y,
            InputField<Integer> width,
            InputField<Integer> height,
            InputField<Boolean> translated) {
        this.title = title;
        this.rawTitle = rawTitle;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.translated = translated;
    }

    @Schema(description = "Rendered title (may contain soft hyphenations).", example = "Need to be creative")
    public InputField<String> getTitle() {
        return title;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setTitle(InputField<String> title) {
        this.title = title;
    }

    @Schema(
            description = "Raw title (original text). Will be null if the title has no soft hyphenations.\n",
            example = "Need to be creative",
            nullable = true
    )
    public InputField<String> getRawTitle() {
        return rawTitle;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setRawTitle(InputField<String> rawTitle) {
        this.rawTitle = rawTitle;
    }

    /**
     * x, y, width and height are plain integers inside their wrappers; nothing here checks that
     * width or height is positive or that the box fits a canvas.
     */
    @Schema(description = "Label x coordinate in canvas coordinates.", example = "191")
    public InputField<Integer> getX() {
        return x;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setX(InputField<Integer> x) {
        this.x = x;
    }

    @Schema(description = "Label y coordinate in canvas coordinates.", example = "317")
    public InputField<Integer> getY() {
        return y;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setY(InputField<Integer> y) {
        this.y = y;
    }

    @Schema(description = "Label width.", example = "54")
    public InputField<Integer> getWidth() {
        return width;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setWidth(InputField<Integer> width) {
        this.width = width;
    }

    @Schema(description = "Label height.", example = "28")
    public InputField<Integer> getHeight() {
        return height;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setHeight(InputField<Integer> height) {
        this.height = height;
    }

    /**
     * According to the schema text, an entry without this property is the default language. After
     * binding, such an entry keeps the notProvided() value set in the no-argument constructor.
     */
    @Schema(
            description = "Translation flag.\nThe language entry without 'translated' is the default language.\n",
            example = "false"
    )
    public InputField<Boolean> getTranslated() {
        return translated;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setTranslated(InputField<Boolean> translated) {
        this.translated = translated;
    }
}
