/*
 * Kinds of model, each with two textual forms: the constant name, which Jackson writes for the
 * API, and a lowercase model value. Jackson reading goes through ModelTypeDeserializer, which
 * picks fromXmlValue for XML input and fromValue otherwise.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

@JsonDeserialize(using = ModelTypeDeserializer.class)
public enum ModelType {
    GENERAL_MODEL("generalmodel"),
    INTERESTED_PARTY_MODEL("interestedpartymodel"),
    REQUIREMENT_MODEL("requirementmodel"),
    PROCESS_MODEL("processmodel"),
    PRODUCT_MODEL("productmodel"),
    PROJECT_MODEL("projectmodel"),
    ORGANISATION_MODEL("organizationmodel"),
    SWIMLANE_MODEL("swimlanemodel"),
    INFORMATION_MODEL("informationmodel"),
    CONCEPT_MODEL("conceptmodel"),
    BPMN_MODEL("bpmnmodel"),
    APPLICATION_MODEL("applicationmodel"),
    CAPABILITY_MODEL("capabilitymodel");

    private final String value;
    /**
     * Keyed by lowercase model value, for example "processmodel" to PROCESS_MODEL; it is built
     * after the constants exist, and toMap would fail at class load if two values were equal.
     */
    private static final Map<String, ModelType> LOOKUP =
            Arrays.stream(values())
                    .collect(Collectors.toMap(e -> e.value.toLowerCase(Locale.ROOT), e -> e));

    ModelType(String value) {
        this.value = value;
    }

    public String toValue() {
        return value;
    }

    /**
     * Jackson writes the constant name, for example PROCESS_MODEL, not the lowercase value
     * returned by toValue.
     */
    @JsonValue
    public String toApiValue() {
        return name();
    }

    @JsonIgnore
    public static ModelType fromValue(String value) {
        if (value == null) {
            throw new IllegalArgumentException("ModelType value must not be null");
        }
        // Matches constant names only, ignoring case after trimming: " process_model " gives
        // PROCESS_MODEL, while the model value "processmodel" is rejected.
        String normalized = value.trim();
        try {
            return ModelType.valueOf(normalized.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("Unknown ModelType: " + value);
        }
    }

    @JsonIgnore
    public static ModelType fromXmlValue(String value) {
        if (value == null) {
            throw new IllegalArgumentException("ModelType value must not be null");
        }
        String normalized = value.trim();
        // Tries the model value first, then the constant name, so both "organizationmodel" and
        // "ORGANISATION_MODEL" yield ORGANISATION_MODEL.
        ModelType byValue = LOOKUP.get(normalized.toLowerCase(Locale.ROOT));
        if (byValue != null) {
            return byValue;
        }
        try {
            return ModelType.valueOf(normalized.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("Unknown ModelType: " + value);
        }
    }
}
