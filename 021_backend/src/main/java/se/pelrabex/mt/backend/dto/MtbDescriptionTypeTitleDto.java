/*
 * Adds a summary and a refinement to the title data inherited from a description type. The
 * refinement setter, which Jackson also calls while deserializing, accepts the refinement as JSON
 * or XML text, parses it into MtbRefinementDto and stores it back as JSON. As a result, every
 * refinement set through the setter ends up in one format. The two static mappers do this
 * conversion and are shared by all instances.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.util.Objects;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbDescriptionTypeTitleDto extends MtbTitleDto {
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    private static final XmlMapper XML_MAPPER = new XmlMapper();

    private InputField<String> summary = InputField.notProvided();
    private InputField<String> refinement = InputField.notProvided();

    public MtbDescriptionTypeTitleDto() {
    }

    /**
     * This constructor wraps summary and refinement with ofNullable and does not go through
     * setRefinement. A refinement passed here is stored as given, without the JSON or XML check.
     */
    public MtbDescriptionTypeTitleDto(String title, Boolean translated, String summary, String refinement) {
        super(title, translated);
        this.summary = InputField.ofNullable(summary);
        this.refinement = InputField.ofNullable(refinement);
    }

    public InputField<String> getSummary() {
        return summary;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setSummary(InputField<String> summary) {
        this.summary = summary;
    }

    public InputField<String> getRefinement() {
        return refinement;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setRefinement(InputField<String> refinement) {
        // A refinement that carries no value is stored unchanged and never parsed.
        if(!refinement.isValueProvided()) {
            this.refinement = refinement;
            return;
        }

        var valueStr = refinement.getValue();

        MtbRefinementDto refinementDto;
        // JSON is tried first, and any exception from that attempt falls through to XML. The input
        // is rejected only when XML parsing also throws a JsonProcessingException; the exception
        // is an IllegalArgumentException that keeps the XML error as its cause.
        try {
            refinementDto = JSON_MAPPER.readValue(valueStr, MtbRefinementDto.class);
        } catch (Exception ignored) {
            try {
                refinementDto = XML_MAPPER.readValue(valueStr, MtbRefinementDto.class);
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException("Refinement is not valid JSON or XML", e);
            }
        }

        try {
            // The stored text is the JSON form of the parsed object, not the original string, so a
            // refinement sent as XML is saved and later returned as JSON.
            this.refinement = InputField.provided(JSON_MAPPER.writeValueAsString(refinementDto));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Failed to convert refinement to JSON", e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;
        MtbDescriptionTypeTitleDto that = (MtbDescriptionTypeTitleDto) o;
        // Objects.equals compares without failing when a field has been set to null through a
        // setter.
        return Objects.equals(summary, that.summary) && Objects.equals(refinement, that.refinement);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + Objects.hashCode(summary);
        result = 31 * result + Objects.hashCode(refinement);
        return result;
    }
}
