/*
 * Holds a title, a content text and a translated flag as InputField wrappers, read through
 * InputFieldDeserializer and written without null properties under the inputFieldFilter filter.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbLanguageContentDto {

    private InputField<String> title;
    private InputField<String> content;
    private InputField<Boolean> translated;

    /**
     * Starts all three wrappers as notProvided(). Jackson calls setters only for properties
     * present in the JSON, so omitted ones stay in that state.
     */
    public MtbLanguageContentDto() {
        title = InputField.notProvided();
        content = InputField.notProvided();
        translated = InputField.notProvided();
    }

    public InputField<String> getTitle() { return title; }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setTitle(InputField<String> title) { this.title = title; }

    public InputField<String> getContent() { return content; }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setContent(InputField<String> content) { this.content = content; }

    public InputField<Boolean> getTranslated() { return translated; }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setTranslated(InputField<Boolean> translated) { this.translated = translated; }
}
