/*
 * A checked exception for a failed report generation, carrying a message and, optionally, the
 * underlying cause.
 */
package se.pelrabex.reportgenerator.exception;

/**
 * A report could not be generated.
 */
public class ReportGenerationException extends Exception {

    public ReportGenerationException(String message) {
        super(message);
    }

    public ReportGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
