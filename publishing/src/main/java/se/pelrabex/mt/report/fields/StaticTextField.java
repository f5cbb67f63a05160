/*
 * Writes fixed text that does not depend on any data: an optional heading, then one paragraph for
 * each line of the "text" setting. Both settings default to empty strings.
 */
package se.pelrabex.mt.report.fields;

import java.util.List;

import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.report.output.ReportHeading;
import se.pelrabex.extensions.report.output.ReportOutput;
import se.pelrabex.extensions.report.output.ReportParagraph;
import se.pelrabex.mt.report.ReportSettings;
import se.pelrabex.mt.rest.JsonData;

/**
 * Fixed text from the "text" setting, under the "heading" setting when that is set. Each line of
 * the text is its own paragraph.
 */
public class StaticTextField extends AbstractReportField {

    private final String heading;
    private final String text;

    public StaticTextField(ReportSettings profile, JsonData settings) {
        super(profile, settings);
        heading = settings.getString("heading", "");
        text = settings.getString("text", "");
    }

    @Override
    public String getId() {
        return "staticText";
    }

    @Override
    public List<ReportOutput> getOutput() {
        List<ReportOutput> output = super.getOutput();
        // An empty heading setting gives no heading. Its level comes from getLevel, which is given
        // 3 along with the field settings.
        if (!heading.isEmpty()) {
            output.add(new ReportHeading(heading, getLevel(getFieldSettings(), 3)));
        }
        // \R matches any line break, and \r\n counts as one. So "A\r\nB" gives two paragraphs.
        // Trailing empty lines are dropped by split, so "A\n\n" gives only "A". An empty text
        // still gives one empty paragraph.
        for (String line : text.split("\\R")) {
            output.add(new ReportParagraph(line));
        }
        return output;
    }

    @Override
    public List<ReportOutput> getOutput(RestData data) {
        return getOutput();
    }
}
