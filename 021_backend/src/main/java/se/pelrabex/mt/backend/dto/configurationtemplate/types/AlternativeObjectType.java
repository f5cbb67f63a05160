/*
 * Alternative object kinds, written as their uppercase text and parsed from text
 * case-insensitively after trimming. Parsing goes through a lowercase-keyed map built once when
 * the enum loads.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public enum AlternativeObjectType {
    AND("AND"),
    OR("OR"),
    FIGURE_TORSO("FIGURE_TORSO"),
    FIGURE_FULL("FIGURE_FULL"),
    MAN("MAN"),
    WOMAN("WOMAN"),
    UNISEX("UNISEX"),
    GAUGE("GAUGE");

    private final String value;
    /**
     * Keys are each value lowercased with the root locale, so lookups don't depend on the default
     * locale; toMap would throw at class load if two values collided after lowercasing.
     */
    private static final Map<String, AlternativeObjectType> LOOKUP =
            Arrays.stream(values())
                    .collect(Collectors.toMap(e -> e.value.toLowerCase(Locale.ROOT), e -> e));

    AlternativeObjectType(String value) {
        this.value = value;
    }

    @JsonValue
    public String toValue() {
        return value;
    }

    @JsonCreator
    public static AlternativeObjectType fromValue(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Alternative ObjectType value must not be null");
        }
        // Example: " gauge " becomes "gauge", which finds GAUGE.
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        AlternativeObjectType match = LOOKUP.get(normalized);
        if (match != null) {
            return match;
        }
        throw new IllegalArgumentException("Unknown Alternative ObjectType: " + value);
    }
}
