package se.pelrabex.extensions.report.output;

import se.pelrabex.mt.rest.JsonData;

/**
 * Adds a kind of field to reports.
 */
public interface ReportFieldProvider {

    /**
     * @return the ID that report profiles name the field kind by
     */
    String getId();

    boolean isCompatible(ReportContext context);

    ReportField createField(ReportContext context, JsonData settings);
}
