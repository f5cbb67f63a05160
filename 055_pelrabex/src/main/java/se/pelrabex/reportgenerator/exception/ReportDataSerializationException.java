/*
 * Signals that report data could not be converted for template rendering, keeping the cause.
 */
package se.pelrabex.reportgenerator.exception;

public final class ReportDataSerializationException extends ReportGenerationException {

    public ReportDataSerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
