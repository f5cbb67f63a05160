/*
 * Parses optional numeric query-parameter strings into ints, returning the caller's default when
 * the value is absent and turning bad input into a JAX-RS 400 Bad Request.
 */
package se.pelrabex.mt.backend.utils;

import jakarta.ws.rs.BadRequestException;

public class NumberUtils {

    private NumberUtils() {

    }

    /**
     * Null or blank input gives defaultValue unchecked. "0" is accepted, while "-1" fails with a
     * message naming paramName. Text, or a value beyond int range such as "3000000000", fails as
     * not an integer.
     */
    public static int parseNonNegativeInt(String value, int defaultValue, String paramName) {
        if (value == null || value.isBlank()) {
            return defaultValue;
        }

        try {
            int parsed = Integer.parseInt(value);
            if (parsed < 0) {
                throw new BadRequestException("%s must be a non-negative integer.".formatted(paramName));
            }
            return parsed;
        } catch (NumberFormatException e) {
            throw new BadRequestException("%s must be an integer.".formatted(paramName));
        }
    }

    /**
     * Follows the same steps but also rejects zero, and its messages always name maxResults rather
     * than taking a parameter name.
     */
    public static int parseMaxResults(String value, int defaultValue) {
        if (value == null || value.isBlank()) {
            return defaultValue;
        }

        try {
            int parsed = Integer.parseInt(value);
            if (parsed <= 0) {
                throw new BadRequestException("MaxResults query parameter must contain a positive integer value");
            }
            return parsed;
        } catch (NumberFormatException e) {
            throw new BadRequestException("maxResults must be an integer.");
        }
    }
}
