package se.pelrabex.extensions.report;

import java.util.List;

import se.pelrabex.extensions.content.RestData;
import se.pelrabex.mt.rest.JsonData;

/**
 * Gives a report the items it is written about.
 */
public interface ReportDataSource {

    /**
     * @param settings the data source part of the report profile
     * @return the items in the order the report shows them
     */
    List<? extends RestData> generateContent(JsonData settings);
}
