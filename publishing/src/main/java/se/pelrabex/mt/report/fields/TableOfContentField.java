/*
 * Writes a table of contents that does not depend on any data. An optional translated heading
 * comes first, then one table-of-contents entry limited to the configured depth.
 */
package se.pelrabex.mt.report.fields;

import java.util.List;

import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.report.output.ReportHeading;
import se.pelrabex.extensions.report.output.ReportOutput;
import se.pelrabex.extensions.report.output.ReportTableOfContent;
import se.pelrabex.mt.report.ReportSettings;
import se.pelrabex.mt.rest.JsonData;

/**
 * A table of contents of the headings down to the "depth" setting (3 by default), with an
 * optional heading of its own.
 */
public class TableOfContentField extends AbstractReportField {

    private final boolean showHeading;
    private final int depth;

    public TableOfContentField(ReportSettings profile, JsonData settings) {
        super(profile, settings);
        showHeading = settings.getBoolean("showHeading", true);
        // getInteger gives null when "depth" is absent, and then 3 is used. So a missing setting
        // means headings down to depth 3.
        Integer configured = settings.getInteger("depth");
        depth = configured != null ? configured : 3;
    }

    @Override
    public String getId() {
        return "tableOfContent";
    }

    @Override
    public List<ReportOutput> getOutput() {
        List<ReportOutput> output = super.getOutput();
        // "showHeading" defaults to true. The title text comes from the
        // "report.tableOfContent.title" translation, and getLevel is given 1.
        if (showHeading) {
            output.add(new ReportHeading(context().getTranslation("report.tableOfContent.title"), getLevel(getFieldSettings(), 1)));
        }
        output.add(new ReportTableOfContent(depth));
        return output;
    }

    /**
     * The data is ignored, so the output is the same for every call.
     */
    @Override
    public List<ReportOutput> getOutput(RestData data) {
        return getOutput();
    }
}
