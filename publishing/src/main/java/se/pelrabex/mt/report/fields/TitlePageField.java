/*
 * Writes a title page from fixed settings after the base output: a title paragraph, an optional
 * subtitle, an optional date and, last, a page break. Nothing depends on the data passed in.
 */
package se.pelrabex.mt.report.fields;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.report.output.ReportOutput;
import se.pelrabex.extensions.report.output.ReportPageBreak;
import se.pelrabex.extensions.report.output.ReportParagraph;
import se.pelrabex.extensions.report.output.ReportTextStyle;
import se.pelrabex.mt.report.ReportSettings;
import se.pelrabex.mt.rest.JsonData;

/**
 * A title page: the "title" setting as the title, the "subtitle" setting under it, the date of
 * writing when "showDate" is set, and a page break after.
 */
public class TitlePageField extends AbstractReportField {

    private final String title;
    private final String subtitle;
    private final boolean showDate;

    public TitlePageField(ReportSettings profile, JsonData settings) {
        super(profile, settings);
        title = settings.getString("title", "");
        subtitle = settings.getString("subtitle", "");
        // Unlike the text settings, the date is shown unless "showDate" is set to false.
        showDate = settings.getBoolean("showDate", true);
    }

    @Override
    public String getId() {
        return "titlePage";
    }

    @Override
    public List<ReportOutput> getOutput() {
        List<ReportOutput> output = super.getOutput();
        // The title paragraph is always added, even when the "title" setting is empty.
        output.add(new ReportParagraph(title, ReportTextStyle.TITLE));
        if (!subtitle.isEmpty()) {
            output.add(new ReportParagraph(subtitle, ReportTextStyle.SUBTITLE));
        }
        if (showDate) {
            // The date is read on each call, so it is the day the report is written, not the day
            // the field was made. It is formatted in the LONG localized style, with the month
            // spelled out. The Locale is built from the context's locale string, which is taken as
            // a language code.
            output.add(new ReportParagraph(LocalDate.now().format(DateTimeFormatter
                    .ofLocalizedDate(FormatStyle.LONG).withLocale(new Locale(context().getLocale())))));
        }
        // The break is always last, so whatever follows starts on a new page.
        output.add(new ReportPageBreak());
        return output;
    }

    @Override
    public List<ReportOutput> getOutput(RestData data) {
        return getOutput();
    }
}
