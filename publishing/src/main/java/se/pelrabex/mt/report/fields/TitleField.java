package se.pelrabex.mt.report.fields;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.report.output.ReportHeading;
import se.pelrabex.extensions.report.output.ReportOutput;
import se.pelrabex.mt.report.ReportSettings;
import se.pelrabex.mt.rest.JsonData;

/**
 * The title of a model or object as a heading; models default to level 1 and objects to level 2.
 * With "showIcon" the heading carries the icon of the type.
 */
public class TitleField extends AbstractReportField {

    private final boolean showIcon;

    public TitleField(ReportSettings profile, JsonData settings) {
        super(profile, settings);
        showIcon = settings.getBoolean("showIcon", false);
    }

    @Override
    public String getId() {
        return "title";
    }

    @Override
    public List<ReportOutput> getOutput(RestData data) {
        if (data instanceof RestModel || data instanceof RestObject) {
            int level = getLevel(getFieldSettings(), data instanceof RestModel ? 1 : 2);
            Path icon = showIcon ? getIcon(data, level == 1 ? 24 : 16) : null;
            List<ReportOutput> output = super.getOutput(data);
            output.add(new ReportHeading(getTitle(data), level, icon));
            return output;
        }
        return Collections.emptyList();
    }
}
