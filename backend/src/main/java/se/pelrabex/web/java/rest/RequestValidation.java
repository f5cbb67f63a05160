package se.pelrabex.web.java.rest;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.function.Function;

/**
 * Result of validating a request: either ok, optionally carrying an entity found on the way, or
 * failed with a status and a message. Validations chain with {@link #and(Function)}, which stops at
 * the first failure.
 */
public final class RequestValidation {

    private static final RequestValidation OK = new RequestValidation(null, 0, null);

    private final Object entity;
    private final int status;
    private final String message;

    private RequestValidation(Object entity, int status, String message) {
        this.entity = entity;
        this.status = status;
        this.message = message;
    }

    public static RequestValidation ok() {
        return OK;
    }

    /**
     * A passed validation that hands the entity it found on to the next step.
     */
    public static RequestValidation ok(Object entity) {
        return new RequestValidation(entity, 0, null);
    }

    public static RequestValidation failed(int status, String message) {
        return new RequestValidation(null, status, message);
    }

    /**
     * Fails with the reason phrase of the status as message.
     */
    public static RequestValidation failed(Response.StatusType status) {
        return failed(status.getStatusCode(), status.getReasonPhrase());
    }

    public static RequestValidation failed(Response.StatusType status, String message) {
        return failed(status.getStatusCode(), message);
    }

    /**
     * The offending value is appended to the message, as in "Invalid UUID: abc".
     */
    public static RequestValidation failed(Response.StatusType status, String message, Object value) {
        return failed(status.getStatusCode(), message + ": " + value);
    }

    /**
     * Runs the next validation only if this one passed. It gets this result, so it can read the
     * entity found so far. A passed next step without an entity of its own keeps this entity.
     */
    public RequestValidation and(Function<RequestValidation, RequestValidation> next) {
        if (failed()) {
            return this;
        }
        RequestValidation result = next.apply(this);
        if (result == null) {
            return this;
        }
        if (!result.failed() && result.entity == null && entity != null) {
            return ok(entity);
        }
        return result;
    }

    public boolean failed() {
        return status != 0;
    }

    /**
     * The error response of a failed validation; 200 without body for a passed one.
     */
    public Response response() {
        if (!failed()) {
            return Response.ok().build();
        }
        return ApiErrorResponse.create(message, Response.Status.fromStatusCode(status) != null
                ? Response.Status.fromStatusCode(status)
                : new CustomStatus(status)).build();
    }

    /**
     * Returns this validation if it passed, otherwise throws its error response.
     */
    public RequestValidation orThrow() {
        if (failed()) {
            throw new WebApplicationException(message, response());
        }
        return this;
    }

    /**
     * The entity carried by this validation, cast to the given type; null if there is none.
     */
    public <T> T entity(Class<T> type) {
        return entity == null ? null : type.cast(entity);
    }

    private record CustomStatus(int code) implements Response.StatusType {

        @Override
        public int getStatusCode() {
            return code;
        }

        @Override
        public Response.Status.Family getFamily() {
            return Response.Status.Family.familyOf(code);
        }

        @Override
        public String getReasonPhrase() {
            return "";
        }
    }
}
