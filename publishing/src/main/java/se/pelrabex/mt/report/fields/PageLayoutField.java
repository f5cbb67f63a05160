/*
 * Emits a switch to one fixed page orientation after the base output. The switch is the same
 * whatever data, if any, is given.
 */
package se.pelrabex.mt.report.fields;

import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.report.output.ReportOutput;
import se.pelrabex.extensions.report.output.ReportPageLayout;
import se.pelrabex.mt.measurement.PaperOrientation;
import se.pelrabex.mt.report.ReportSettings;
import se.pelrabex.mt.rest.JsonData;

/**
 * Switches the page orientation from here on, by the "orientation" setting: "portrait" (the
 * default) or "landscape".
 */
public class PageLayoutField extends AbstractReportField {

    private final PaperOrientation orientation;

    public PageLayoutField(ReportSettings profile, JsonData settings) {
        super(profile, settings);
        // The setting is upper-cased with Locale.ROOT, so "landscape" becomes LANDSCAPE under any
        // default locale. A value that names no constant makes valueOf throw
        // IllegalArgumentException while the field is being built.
        orientation = PaperOrientation.valueOf(settings.getString("orientation", "portrait").toUpperCase(Locale.ROOT));
    }

    @Override
    public String getId() {
        return "pageLayout";
    }

    @Override
    public List<ReportOutput> getOutput() {
        List<ReportOutput> output = super.getOutput();
        output.add(new ReportPageLayout(orientation));
        return output;
    }

    /**
     * The data is ignored, so every model or object gets the same layout switch.
     */
    @Override
    public List<ReportOutput> getOutput(RestData data) {
        return getOutput();
    }
}
