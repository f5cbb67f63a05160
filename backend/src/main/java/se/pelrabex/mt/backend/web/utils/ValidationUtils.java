package se.pelrabex.mt.backend.web.utils;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * Small checks and conversions for request handling.
 */
public final class ValidationUtils {

    private ValidationUtils() {
    }

    public static boolean nullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean nullOrEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * The property of the object, or null when the object is null.
     */
    public static <T, R> R nullOrProperty(T object, Function<T, R> property) {
        return object == null ? null : property.apply(object);
    }

    /**
     * The UUIDs of repeated query values, each of which may hold several separated by commas; an
     * empty list for none.
     *
     * @throws BadRequestException when a value is not a UUID
     */
    public static List<UUID> parseUuidQueryValues(List<String> values) {
        List<UUID> uuids = new ArrayList<>();
        if (values == null) {
            return uuids;
        }
        for (String value : values) {
            for (String part : value.split(",")) {
                if (part.isBlank()) {
                    continue;
                }
                try {
                    uuids.add(UUID.fromString(part.trim()));
                } catch (IllegalArgumentException e) {
                    throw new BadRequestException("Invalid UUID: " + part.trim());
                }
            }
        }
        return uuids;
    }
}
