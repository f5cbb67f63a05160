package se.pelrabex.extensions.report.output;

import se.pelrabex.mt.measurement.PaperOrientation;

/**
 * Starts a new section of a report with the given page layout.
 */
public class ReportPageLayout implements ReportOutput {

    private final PaperOrientation orientation;

    public ReportPageLayout(PaperOrientation orientation) {
        this.orientation = orientation;
    }

    public PaperOrientation getOrientation() {
        return orientation;
    }
}
