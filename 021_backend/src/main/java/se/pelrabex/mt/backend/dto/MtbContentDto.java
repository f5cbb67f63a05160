/*
 * Carries one piece of text content and its translated flag on top of the title data inherited
 * from MtbTitleDto, and compares instances field by field including that inherited data. Both
 * fields start as notProvided, so a payload that omits them can be told apart from one that sends
 * them.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

@JsonFilter("inputFieldFilter")
public class MtbContentDto extends MtbTitleDto {
    private InputField<String> value = InputField.notProvided();
    private InputField<Boolean> translated = InputField.notProvided();

    public MtbContentDto() {
    }

    public MtbContentDto(String title) {
        super(title);
    }

    public InputField<String> getValue() {
        return value;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setValue(InputField<String> value) {
        this.value = value;
    }

    /**
     * Overrides the inherited accessor so reads and writes of translated go to this class's own
     * field.
     */
    @Override
    public InputField<Boolean> getTranslated() {
        return translated;
    }

    @Override
    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setTranslated(InputField<Boolean> translated) {
        this.translated = translated;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        MtbContentDto that = (MtbContentDto) o;

        // super.equals must also hold, so two contents with the same value but different inherited
        // title data are not equal.
        return value.equals(that.value) && translated.equals(that.translated);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + value.hashCode() + translated.hashCode();
        return result;
    }
}
