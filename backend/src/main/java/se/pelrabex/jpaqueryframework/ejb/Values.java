/*
 * Turns request text into a value of an attribute's Java type, boxing primitives first. It covers
 * strings, booleans, the numeric wrappers, BigDecimal, UUID, three java.time types and enums.
 * validate runs the same conversion but turns its failure into a validation result instead of an
 * exception. Every parse failure surfaces as IllegalArgumentException.
 */
package se.pelrabex.jpaqueryframework.ejb;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.UUID;

/**
 * Converts text from requests to the types of attributes.
 */
final class Values {

    private Values() {
    }

    /**
     * The converted value is discarded; only whether conversion throws matters. For example, "abc"
     * on an Integer attribute named "age" fails with "Invalid value 'abc' for 'age': expected a
     * value of type Integer".
     */
    static QueryValidationResult validate(ResourceSingleAttribute<?, ?> attribute, String value) {
        try {
            convert(value, attribute.getValueType());
            return QueryValidationResult.success();
        } catch (IllegalArgumentException e) {
            return QueryValidationResult.failure("Invalid value '%s' for '%s': %s"
                    .formatted(value, attribute.getName(), e.getMessage()));
        }
    }

    /**
     * The value as the given type. Numbers also accept "true" and "false" as 1 and 0, since flags
     * are stored as numbers and exposed as booleans.
     *
     * @throws IllegalArgumentException when the text does not fit the type
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(String value, Class<?> type) {
        // Boxing lets primitive and wrapper types share the checks below, so int and Integer
        // convert alike.
        Class<?> boxed = box(type);
        if (boxed == String.class || boxed == Object.class) {
            // Strings are returned untrimmed, and a null value is returned as null; for any other
            // type a null value fails at the trim below with NullPointerException.
            return value;
        }
        String text = value.trim();
        try {
            if (boxed == Boolean.class) {
                if (text.equalsIgnoreCase("true")) {
                    return Boolean.TRUE;
                }
                if (text.equalsIgnoreCase("false")) {
                    return Boolean.FALSE;
                }
                throw new IllegalArgumentException("expected true or false");
            }
            // A true or false flag is retried as "1" or "0" in the same type. For example, "TRUE"
            // for a Long becomes convert("1", Long), which gives 1L.
            if (Number.class.isAssignableFrom(boxed) && (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"))) {
                return convert(text.equalsIgnoreCase("true") ? "1" : "0", boxed);
            }
            if (boxed == Integer.class) {
                // Numbers must be whole and in range, so "1.5" or "3000000000" for an Integer
                // throws NumberFormatException, which the catch below rewraps.
                return Integer.valueOf(text);
            }
            if (boxed == Long.class) {
                return Long.valueOf(text);
            }
            if (boxed == Short.class) {
                return Short.valueOf(text);
            }
            if (boxed == Byte.class) {
                return Byte.valueOf(text);
            }
            if (boxed == Double.class) {
                return Double.valueOf(text);
            }
            if (boxed == Float.class) {
                return Float.valueOf(text);
            }
            if (boxed == BigDecimal.class) {
                return new BigDecimal(text);
            }
            if (boxed == UUID.class) {
                // UUID.fromString throws IllegalArgumentException itself, so that message passes
                // through unchanged rather than being rewrapped.
                return UUID.fromString(text);
            }
            if (boxed == Instant.class) {
                return Instant.parse(text);
            }
            if (boxed == LocalDate.class) {
                return LocalDate.parse(text);
            }
            if (boxed == LocalDateTime.class) {
                return LocalDateTime.parse(text);
            }
            if (boxed.isEnum()) {
                for (Object constant : boxed.getEnumConstants()) {
                    // Enum names match case-insensitively, and the first constant that matches is
                    // returned.
                    if (((Enum) constant).name().equalsIgnoreCase(text)) {
                        return constant;
                    }
                }
                throw new IllegalArgumentException("expected one of " + java.util.Arrays.toString(boxed.getEnumConstants()));
            }
        } catch (NumberFormatException | DateTimeParseException e) {
            // The cause is kept, and the message names the boxed type only.
            throw new IllegalArgumentException("expected a value of type " + boxed.getSimpleName(), e);
        }
        // Reached for every type not handled above, including Character and any entity type.
        throw new IllegalArgumentException("cannot restrict on values of type " + boxed.getSimpleName());
    }

    /**
     * A null type becomes Object, so convert hands the text back unchanged. Non-primitive types
     * are returned as they are.
     */
    static Class<?> box(Class<?> type) {
        if (type == null || !type.isPrimitive()) {
            return type == null ? Object.class : type;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        // Only char, and void, which the JDK also reports as primitive, reach this line.
        return Character.class;
    }
}
