package se.pelrabex.web.java.rest;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Result of validating a request: either ok, optionally carrying the entities found on the way, or
 * failed with a status and a message. Validations chain with {@link #and(Function)}, which stops at
 * the first failure and hands the entities found so far on to the next step. An entity is stored
 * under a name, by default the name of its class.
 */
public final class RequestValidation {

    private static final RequestValidation OK = new RequestValidation(Map.of(), 0, null);

    private final Map<String, Object> entities;
    private final int status;
    private final String message;

    private RequestValidation(Map<String, Object> entities, int status, String message) {
        this.entities = entities;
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
        return OK.storeEntity(entity);
    }

    /**
     * A passed validation that hands the value on under the name; the value may be null.
     */
    public static RequestValidation ok(String name, Object entity) {
        return OK.storeEntity(name, entity);
    }

    public static RequestValidation failed(int status, String message) {
        return new RequestValidation(Map.of(), status, message);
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
     * A copy of this validation that also carries the entity, under the name of its class. A null
     * entity is not stored.
     */
    public RequestValidation storeEntity(Object entity) {
        if (entity == null) {
            return this;
        }
        return storeEntity(entity.getClass().getName(), entity);
    }

    /**
     * A copy of this validation that also carries the value under the name.
     */
    public RequestValidation storeEntity(String name, Object entity) {
        Map<String, Object> copy = new HashMap<>(entities);
        copy.put(name, entity);
        return new RequestValidation(copy, status, message);
    }

    /**
     * Runs the next validation only if this one passed. It gets this result, so it can read the
     * entities found so far; the passed result carries those too, unless it stores its own under
     * the same name.
     */
    public RequestValidation and(Function<RequestValidation, RequestValidation> next) {
        if (failed()) {
            return this;
        }
        RequestValidation result = next.apply(this);
        if (result == null) {
            return this;
        }
        if (result.failed() || entities.isEmpty()) {
            return result;
        }
        Map<String, Object> merged = new HashMap<>(entities);
        merged.putAll(result.entities);
        return new RequestValidation(merged, 0, null);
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
     * The entity of the given type carried by this validation: the one stored under the name of the
     * type, or else one that is an instance of it; null if there is none.
     */
    public <T> T entity(Class<T> type) {
        Object entity = entities.get(type.getName());
        if (entity == null) {
            entity = entities.values().stream().filter(type::isInstance).findFirst().orElse(null);
        }
        return type.cast(entity);
    }

    /**
     * The value stored under the name, cast to the given type; null if there is none.
     */
    public <T> T entity(String name, Class<T> type) {
        return type.cast(entities.get(name));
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
