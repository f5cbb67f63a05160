package se.pelrabex.extensions.report.output;

/**
 * Starts a new page of a report.
 */
public class ReportPageBreak implements ReportOutput {
}
