package se.pelrabex.web.java.rest;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * Error responses with an {@link ApiErrorDto} JSON body.
 */
public final class ApiErrorResponse {

    private ApiErrorResponse() {
    }

    /**
     * A response builder with the given status and an error body holding the message.
     */
    public static Response.ResponseBuilder create(String message, Response.StatusType status) {
        return Response.status(status)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new ApiErrorDto(message, Instant.now().truncatedTo(ChronoUnit.SECONDS)));
    }

    public static Response badRequest(String message) {
        return create(message, Response.Status.BAD_REQUEST).build();
    }

    public static Response unauthorized() {
        return create("Authentication is missing or invalid.", Response.Status.UNAUTHORIZED).build();
    }

    public static Response forbidden() {
        return create("You are not allowed to access this resource.", Response.Status.FORBIDDEN).build();
    }

    /**
     * The argument names what was not found, usually the request URI.
     */
    public static Response notFound(String resource) {
        return create("Resource not found: " + resource, Response.Status.NOT_FOUND).build();
    }

    public static Response internalServerError() {
        return create("An internal server error occurred.", Response.Status.INTERNAL_SERVER_ERROR).build();
    }
}
