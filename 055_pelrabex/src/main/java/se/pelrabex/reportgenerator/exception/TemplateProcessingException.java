/*
 * Signals that a template could not be loaded or rendered, keeping the cause.
 */
package se.pelrabex.reportgenerator.exception;

public final class TemplateProcessingException extends ReportGenerationException {

    public TemplateProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
