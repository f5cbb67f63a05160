/*
 * Maps each editor type to a fixed string that Jackson writes and reads, and resolves incoming
 * strings through a lookup table built once when the class loads.
 */
package se.pelrabex.mt.backend.ejb;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Represents the editor type of a description
 *
 */
public enum DescriptionInputType {
    RICH_TEXT("rich-text-editor"),
    OPTION("se.pelrabex.option.editor"),
    CHECKLIST("se.pelrabex.checklist.editor");

    private final String value;
    /**
     * Keys are the lowercased values, so fromValue matches " Rich-Text-Editor " after trimming;
     * two values equal ignoring case would make toMap throw during class initialisation.
     */
    private static final Map<String, DescriptionInputType> LOOKUP =
      Arrays.stream(values())
        .collect(Collectors.toMap(e -> e.value.toLowerCase(Locale.ROOT), e -> e));

    DescriptionInputType(String value) {
        this.value = value;
    }

    @JsonValue
    public String toValue() {
        return value;
    }

    @JsonCreator
    public static DescriptionInputType fromValue(final String value) {
        if (value == null) {
            throw new IllegalArgumentException("DescriptionInputType value must not be null");
        }
        var t = LOOKUP.get(value.trim().toLowerCase(Locale.ROOT));
        if (t != null) {
            return t;
        }
        throw new IllegalArgumentException("Unknown DescriptionInputType: " + value);
    }
}
