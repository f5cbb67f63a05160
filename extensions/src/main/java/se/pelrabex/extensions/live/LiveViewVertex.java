package se.pelrabex.extensions.live;

import java.util.Map;
import java.util.UUID;

/**
 * A vertex of a Live publication as decorator providers see it.
 *
 * @param variant the ID of the symbol variant
 * @param properties the properties of the vertex, by provider
 */
public record LiveViewVertex(Long vertexId, Long symbolId, UUID symbolUuid, String objectType, String variant,
        Map<String, Map<String, String>> properties) {
}
