/*
 * Report generation failure for PDF output, built from a message and its cause.
 */
package se.pelrabex.reportgenerator.exception;

public final class PdfGenerationException extends ReportGenerationException {

    public PdfGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
