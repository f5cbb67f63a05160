/*
 * Unchecked exception for an unexpected HTTP status, holding the code, reason phrase, method and
 * URL. getMessage builds its text from these fields on each call.
 */
package se.pelrabex.mt.rest.impl.endpoint.http;

public class RestException extends RuntimeException {

    private final int code;
    private final String url;
    private final String method;
    private final String errorMessage;

    public RestException(int code, String errorMessage, String url, String method) {
        this.code = code;
        this.url = url;
        this.method = method;
        this.errorMessage = errorMessage;
    }

    public int getCode() {
        return this.code;
    }

    @Override
    public String getMessage() {
        // Code 500, 'Server Error', GET and url u give "Rest request failed with error code 500
        // ('Server Error'): GET u".
        return String.format("Rest request failed with error code %s ('%s'): %s %s",
                this.code, this.errorMessage, this.method, this.url);
    }

}
