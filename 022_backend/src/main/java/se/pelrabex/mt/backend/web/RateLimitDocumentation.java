/*
 * Adds rate-limit documentation to a generated OpenAPI model. Every non-OPTIONS operation under
 * /api/v1/ gets a 429 response, and its inline 2xx responses get quota header references. Shared
 * schema and header components are registered once, but only when at least one such operation
 * exists. GET and HEAD receive the read retry guidance; all other methods receive the write
 * guidance.
 */
package se.pelrabex.mt.backend.web;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.headers.Header;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.IntegerSchema;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;

import java.math.BigDecimal;
import java.util.List;

import se.pelrabex.mt.backend.web.ratelimit.RateLimitErrorResponse;

final class RateLimitDocumentation {

    /**
     * Used both when registering the schema and in the 429 $ref, so both stay in step.
     */
    static final String SCHEMA_NAME = "RateLimitErrorResponse";
    /**
     * Order matters: register reads indexes 0 to 2 to attach each header's description.
     */
    static final List<String> QUOTA_HEADERS = List.of("X-RateLimit-Limit",
            "X-RateLimit-Remaining", "X-RateLimit-Reset");

    private static final String CONDITIONAL = "Present only when this "
            + "request is subject to rate limiting. ";
    private static final String RESPONSE_DESCRIPTION = "Too many requests "
            + "for the authenticated identity. Limits are installation-specific. "
            + "The global request filter skips OPTIONS, requests without a "
            + "principal, and API keys configured without rate limiting. A "
            + "named anonymous principal (for example, on /versions) is still "
            + "subject to the limiter. This backend rejection occurs before the "
            + "resource operation runs. Retry-After and retryAfterSeconds report "
            + "the same non-negative wait in seconds; the example quota is "
            + "illustrative. ";
    static final String READ_RETRIES = "For reads, wait at least Retry-After, "
            + "add small random jitter, and reduce concurrency. Bound both "
            + "retries and total elapsed time (for example, at most 3 retries "
            + "within 60 seconds as a client policy). Stop if the next wait "
            + "exceeds that budget; avoid an immediate retry loop even when "
            + "the reported wait is zero. Another retry may still receive 429.";
    static final String WRITE_RETRIES = "For writes, retry only after a "
            + "confirmed rejection when no earlier attempt has an uncertain "
            + "outcome, using the returned wait and a bounded retry budget. "
            + "Do not automatically repeat a write after a timeout, lost "
            + "connection or server error: it may already have taken effect. "
            + "Read back the resulting state and reconcile before resubmitting. "
            + "A later 429 does not resolve the outcome of an earlier attempt.";

    private RateLimitDocumentation() {}

    static void apply(OpenAPI openApi) {
        if (openApi.getPaths() == null) {
            return;
        }
        // Checked first, so a model without backend operations gets no components added.
        var hasBackendOperation = openApi.getPaths().entrySet().stream()
                .anyMatch(entry -> entry.getKey().startsWith("/api/v1/")
                        && entry.getValue().readOperationsMap().keySet().stream()
                                .anyMatch(method ->
                                        method != PathItem.HttpMethod.OPTIONS));
        if (!hasBackendOperation) {
            return;
        }
        register(openApi);

        openApi.getPaths().forEach((path, pathItem) -> {
            if (!path.startsWith("/api/v1/")) {
                return;
            }
            pathItem.readOperationsMap().forEach((method, operation) -> {
                if (method == PathItem.HttpMethod.OPTIONS) {
                    return;
                }
                if (operation.getResponses() == null) {
                    // Needed so that the 429 response below can be added.
                    operation.setResponses(new ApiResponses());
                }
                operation.getResponses().forEach((status, response) -> {
                    // Only inline 2xx responses are changed; responses that point to a component
                    // through $ref are skipped.
                    if (status.startsWith("2") && response.get$ref() == null) {
                        addQuotaHeaders(response);
                    }
                });
                var response = new ApiResponse()
                        .description(RESPONSE_DESCRIPTION
                                + (method == PathItem.HttpMethod.GET
                                        || method == PathItem.HttpMethod.HEAD
                                                ? READ_RETRIES
                                                : WRITE_RETRIES))
                        .content(new Content().addMediaType("application/json",
                                new MediaType()
                                        .schema(new Schema()
                                                .$ref("#/components/schemas/"
                                                        + SCHEMA_NAME))
                                        .example(new RateLimitErrorResponse(
                                                "Rate limit exceeded",
                                                "Maximum 60 requests", 12L))));
                addQuotaHeaders(response);
                response.addHeaderObject("Retry-After",
                        headerReference("Retry-After"));
                // putIfAbsent keeps any 429 that the operation already declares.
                operation.getResponses().putIfAbsent("429", response);
            });
        });
    }

    private static void register(OpenAPI openApi) {
        // Assumes the model already has a Components object.
        var components = openApi.getComponents();
        components.addSchemas(SCHEMA_NAME,
                new ObjectSchema()
                        .description("Body emitted by the backend rate-limit "
                                + "request filter, distinct from common API errors.")
                        .addProperty("error", new StringSchema()
                                .description("Rate-limit error label.")
                                ._enum(List.of("Rate limit exceeded")))
                        .addProperty("message", new StringSchema()
                                .description("Configured request limit, "
                                        + "formatted as Maximum N requests."))
                        .addProperty("retryAfterSeconds",
                                integer("int64")
                                        .description("Seconds to wait; matches "
                                                + "Retry-After."))
                        .required(List.of("error", "message",
                                "retryAfterSeconds")));
        components.addHeaders(QUOTA_HEADERS.get(0), new Header()
                .description(CONDITIONAL + "Maximum requests per configured "
                        + "period; no universal quota is published.")
                .schema(integer("int32")));
        components.addHeaders(QUOTA_HEADERS.get(1), new Header()
                .description(CONDITIONAL + "Reported requests remaining "
                        + "in the current period.")
                .schema(integer("int32")));
        components.addHeaders(QUOTA_HEADERS.get(2), new Header()
                .description(CONDITIONAL + "Reported reset time as Unix epoch "
                        + "seconds, not a duration.")
                .schema(integer("int64")));
        components.addHeaders("Retry-After", new Header()
                .description("On a backend 429, seconds to wait before retrying. "
                        + "Matches retryAfterSeconds in the body; this filter "
                        + "emits a duration, not an HTTP date.")
                .schema(integer("int64")));
    }

    private static IntegerSchema integer(String format) {
        // The cast is needed because format and minimum return the base Schema type; minimum zero
        // rules out negative values.
        return (IntegerSchema) new IntegerSchema()
                .format(format)
                .minimum(BigDecimal.ZERO);
    }

    private static Header headerReference(String name) {
        return new Header().$ref("#/components/headers/" + name);
    }

    private static void addQuotaHeaders(ApiResponse response) {
        for (var headerName : QUOTA_HEADERS) {
            // Adds only missing headers. For example, a response that already declares
            // X-RateLimit-Limit gains just the Remaining and Reset references.
            if (response.getHeaders() == null
                    || !response.getHeaders().containsKey(headerName)) {
                response.addHeaderObject(headerName,
                        headerReference(headerName));
            }
        }
    }
}
