/*
 * Carries the outcome of one check: success, or failure with a message for the client.
 */
package se.pelrabex.jpaqueryframework.ejb;

/**
 * Outcome of checking one part of a query against a resource.
 */
public final class QueryValidationResult {

    /**
     * One shared instance serves every success, since a success carries no message.
     */
    private static final QueryValidationResult SUCCESS = new QueryValidationResult(true, null);

    private final boolean success;
    private final String message;

    private QueryValidationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    static QueryValidationResult success() {
        return SUCCESS;
    }

    /**
     * Each failure gets its own instance to hold its message.
     */
    static QueryValidationResult failure(String message) {
        return new QueryValidationResult(false, message);
    }

    public boolean isSuccess() {
        return success;
    }

    String getMessage() {
        return message;
    }
}
