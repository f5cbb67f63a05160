package se.pelrabex.extensions.report.output;

/**
 * The style of a report paragraph.
 */
public enum ReportTextStyle {
    NORMAL,
    TITLE,
    SUBTITLE
}
