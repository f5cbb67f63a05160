/*
 * Signals that a report resource could not be found or read; the cause is optional.
 */
package se.pelrabex.reportgenerator.exception;

public final class ReportResourceException extends ReportGenerationException {

    public ReportResourceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReportResourceException(String message) {
        super(message);
    }
}
