package se.pelrabex.extensions.report.output;

/**
 * Rich text of a report, given as HTML.
 */
public class ReportHtml implements ReportOutput {

    private final String html;

    public ReportHtml(String html) {
        this.html = html;
    }

    public String getHtml() {
        return html;
    }
}
