/*
 * Looks up the type of a model or object through services() and writes its name, under an optional
 * translated heading. For any other data, for a type key that gives no type, or for a type whose
 * name is null, the result is empty. In those cases the base output is not added either.
 */
package se.pelrabex.mt.report.fields;

import java.util.Collections;
import java.util.List;

import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.report.output.ReportHeading;
import se.pelrabex.extensions.report.output.ReportOutput;
import se.pelrabex.extensions.report.output.ReportParagraph;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.report.ReportSettings;
import se.pelrabex.mt.rest.JsonData;

/**
 * The name of the type of a model or object. A type that no model extension declares gives no
 * output.
 */
public class TypeField extends AbstractReportField {

    private final boolean showHeading;

    public TypeField(ReportSettings profile, JsonData settings) {
        super(profile, settings);
        showHeading = settings.getBoolean("showHeading", true);
    }

    @Override
    public String getId() {
        return "type";
    }

    @Override
    public List<ReportOutput> getOutput(RestData data) {
        // Stays null for data that is neither a model nor an object.
        String name = null;
        if (data instanceof RestModel model) {
            ModelType type = services().getModelType(model.getModelType());
            name = type != null ? type.getName() : null;
        } else if (data instanceof RestObject object) {
            SymbolType type = services().getObjectType(object.getObjectType());
            name = type != null ? type.getName() : null;
        }
        // Checked before super.getOutput, so an unnamed type leaves no trace of this field in the
        // report.
        if (name == null) {
            return Collections.emptyList();
        }
        List<ReportOutput> output = super.getOutput(data);
        // Defaults to true. The heading text comes from the "report.type.title" translation, and
        // getLevel is given 3.
        if (showHeading) {
            output.add(new ReportHeading(context().getTranslation("report.type.title"), getLevel(getFieldSettings(), 3)));
        }
        output.add(new ReportParagraph(name));
        return output;
    }
}
