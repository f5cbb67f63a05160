/*
 * Unchecked exception whose four constructors pass an optional message and cause straight through
 * to RuntimeException.
 */
package se.pelrabex.mt.server;

public class ServiceConnectException extends RuntimeException {

    public ServiceConnectException() {
    }

    public ServiceConnectException(String msg) {
        super(msg);
    }

    public ServiceConnectException(Throwable th) {
        super(th);
    }

    public ServiceConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
