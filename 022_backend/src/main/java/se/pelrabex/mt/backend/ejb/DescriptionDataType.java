package se.pelrabex.mt.backend.ejb;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Represents the data type of a description
 *
 */
public enum DescriptionDataType {
    RICH_TEXT("se.pelrabex.rich.text"),
    OPTION("se.pelrabex.option.attribute"),
    CHECKLIST("se.pelrabex.checklist.attribute");

    private final String value;
    /**
     * Keys are the lowercased values, so fromValue matches "SE.Pelrabex.Rich.Text " after
     * trimming. Two values equal ignoring case would make toMap fail class initialisation.
     */
    private static final Map<String, DescriptionDataType> LOOKUP =
      Arrays.stream(values())
        .collect(Collectors.toMap(e -> e.value.toLowerCase(Locale.ROOT), e -> e));

    DescriptionDataType(String value) {
        this.value = value;
    }

    /**
     * JSON carries the dotted value, not the constant name.
     */
    @JsonValue
    public String toValue() {
        return value;
    }

    /**
     * Only values are keys, so "RICH_TEXT" throws IllegalArgumentException.
     */
    @JsonCreator
    public static DescriptionDataType fromValue(final String value) {
        if (value == null) {
            throw new IllegalArgumentException("DescriptionDataType value must not be null");
        }
        var t = LOOKUP.get(value.trim().toLowerCase(Locale.ROOT));
        if (t != null) {
            return t;
        }
        throw new IllegalArgumentException("Unknown DescriptionDataType: " + value);
    }
}
