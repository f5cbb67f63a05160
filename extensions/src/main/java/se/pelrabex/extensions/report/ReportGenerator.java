package se.pelrabex.extensions.report;

import java.io.IOException;

import se.pelrabex.extensions.report.output.ReportOutputWriter;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.mt.rest.JsonData;

/**
 * Writes reports as described by report profiles.
 */
public interface ReportGenerator {

    /**
     * Writes the report and closes the writer.
     *
     * @param profileData the report profile
     */
    void execute(ReportDataSource dataSource, JsonData profileData, ReportOutputWriter writer, ProgressCallback progress)
            throws IOException;
}
