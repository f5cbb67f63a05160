package se.pelrabex.extensions.report.output;

/**
 * A part of a written report, such as a heading, a paragraph or a table. A report output writer
 * has a write method for each concrete kind.
 */
public interface ReportOutput {
}
