package se.pelrabex.mt.report.fields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.report.output.ReportField;
import se.pelrabex.extensions.report.output.ReportOutput;
import se.pelrabex.mt.report.ReportSettings;
import se.pelrabex.mt.rest.JsonData;

/**
 * The layout of each model of the report: the fields of its "content" setting, written in order
 * for the model.
 */
public class ModelField extends AbstractReportField {

    private final List<ReportField> content = new ArrayList<>();

    public ModelField(ReportSettings profile, JsonData settings) {
        super(profile, settings);
        List<JsonData> fields = settings.getList("content");
        if (fields != null) {
            for (JsonData fieldSettings : fields) {
                ReportField field = profile.createField(fieldSettings);
                if (field != null) {
                    content.add(field);
                }
            }
        }
    }

    @Override
    public String getId() {
        return "model";
    }

    /**
     * The content fields are returned as they are, so each is expanded for the same model.
     */
    @Override
    public List<ReportOutput> getOutput(RestData data) {
        if (data instanceof RestModel) {
            List<ReportOutput> output = super.getOutput(data);
            output.addAll(content);
            return output;
        }
        return Collections.emptyList();
    }
}
