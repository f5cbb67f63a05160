/*
 * Lists the titles of the documents attached to a model or an object, under an optional translated
 * heading, and returns the shared immutable empty list when there are none.
 */
package se.pelrabex.mt.report.fields;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.report.output.ReportHeading;
import se.pelrabex.extensions.report.output.ReportList;
import se.pelrabex.extensions.report.output.ReportOutput;
import se.pelrabex.mt.report.ReportSettings;
import se.pelrabex.mt.rest.JsonData;

public class DocumentsField extends AbstractReportField {

    private final boolean showHeading;

    public DocumentsField(ReportSettings profile, JsonData settings) {
        super(profile, settings);

        showHeading = settings.getBoolean("showHeading", true);
    }

    @Override
    public String getId() {
        return "documents";
    }

    @Override
    public List<ReportOutput> getOutput(RestData data) {
        // Starts as the shared immutable empty list, so data that is neither a model nor an object
        // produces no output at all.
        List<RestDocument> documents = Collections.EMPTY_LIST;
        if (data instanceof RestModel) {
            documents = ((RestModel) data).getDocuments();
        } else if (data instanceof RestObject) {
            documents = ((RestObject) data).getDocuments();
        }

        if (!documents.isEmpty()) {
            List<ReportOutput> output = super.getOutput(data);
            if (showHeading) {
                output.add(new ReportHeading(context().getTranslation("report.documents.title"),
                        getLevel(getFieldSettings(), 3)));
            }
            // Documents keep the order the model or object returns; each title gets its prefix
            // when showPrefix is on.
            output.add(new ReportList(documents.stream()
                    .map(this::getTitle).collect(Collectors.toList())));
            return output;
        }

        return Collections.EMPTY_LIST;
    }
}
