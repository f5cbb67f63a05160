package se.pelrabex.extensions.report.output;

/**
 * The table of contents of a report, listing the headings down to a level.
 */
public class ReportTableOfContent implements ReportOutput {

    private final int level;

    /**
     * @param level the deepest heading level listed
     */
    public ReportTableOfContent(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
