package se.pelrabex.mt.datasources.rest;

/**
 * A REST request answered with an unexpected HTTP status. Callers branch on the status code, for
 * example on 404.
 */
public class RestException extends RuntimeException {

    private final int code;

    /**
     * @param code the HTTP status code
     * @param message the status message of the response
     */
    public RestException(int code, String message) {
        super("Rest request failed with error code " + code + " ('" + message + "')");
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
