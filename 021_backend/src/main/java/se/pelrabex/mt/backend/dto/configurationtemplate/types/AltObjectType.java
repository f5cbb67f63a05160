/*
 * Fixed set of alternative-symbol kinds, each serialized as its lowercase text and parsed from
 * that text ignoring case.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum AltObjectType {
    OR("or"),
    AND("and"),
    MAN("man"),
    WOMAN("woman"),
    UNISEX("unisex"),
    FIGURE_FULL("figure_full"),
    FIGURE_TORSO("figure_torso");

    private final String value;

    AltObjectType(String value) {
        this.value = value;
    }

    @JsonValue
    public String toValue() {
        return value;
    }

    /**
     * Scans the constants in order; input is not trimmed, so " or" is rejected, and null matches
     * nothing and also throws.
     */
    @JsonCreator
    public static AltObjectType fromValue(String value) {
        for (AltObjectType t : AltObjectType.values()) {
            if (t.value.equalsIgnoreCase(value)) {
                return t;
            }
        }
        throw new IllegalArgumentException("Unknown AltObjectType: " + value);
    }
}
