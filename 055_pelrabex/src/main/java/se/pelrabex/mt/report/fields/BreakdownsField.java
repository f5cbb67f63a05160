/*
 * Lists an object's breakdown models as titles in a sorted list, under an optional translated
 * heading; for any other data, or an object with no breakdowns, it returns the shared immutable
 * empty list without a page break.
 */
package se.pelrabex.mt.report.fields;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.report.output.ReportHeading;
import se.pelrabex.extensions.report.output.ReportList;
import se.pelrabex.extensions.report.output.ReportOutput;
import se.pelrabex.mt.report.ReportSettings;
import se.pelrabex.mt.rest.JsonData;

public class BreakdownsField extends AbstractReportField {
    
    private final boolean showHeading;
    
    public BreakdownsField(ReportSettings profile, JsonData settings) {
        super(profile, settings);

        showHeading = settings.getBoolean("showHeading", true);
    }

    @Override
    public String getId() {
        // Class name without Field, lower-cased, gives breakdowns.
        return BreakdownsField.class.getSimpleName().replace("Field", "").toLowerCase();
    }

    @Override
    public List<ReportOutput> getOutput(RestData data) {
        if (data instanceof RestObject object) {
            // Sorted case-insensitively on the same title that is printed, so with showPrefix on
            // the prefix takes part in the order.
            List<RestModel> models = object.getBreakdowns().stream()
                    .sorted((a, b) -> getTitle(a).compareToIgnoreCase(getTitle(b)))
                    .collect(Collectors.toList());
            if (!models.isEmpty()) {
                List<ReportOutput> output = super.getOutput(data);
                if (showHeading) {
                    output.add(new ReportHeading(
                            context().getTranslation("report.breakdowns.title"),
                            getLevel(getFieldSettings(), 3)));
                }
                output.add(new ReportList(models.stream()
                        .map(this::getTitle).collect(Collectors.toList())));
                return output;
            }
        }
        return Collections.EMPTY_LIST;
    }
}
