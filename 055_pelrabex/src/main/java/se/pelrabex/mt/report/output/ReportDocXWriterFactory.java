/*
 * Supplies Word output to the report framework: createWriter opens a ReportDocXWriter on the given
 * path and properties, and getMimeType names the word-processing document type that this writer
 * produces.
 */
package se.pelrabex.mt.report.output;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import se.pelrabex.extensions.report.output.ReportOutputWriter;
import se.pelrabex.extensions.report.output.ReportOutputWriterFactory;

public class ReportDocXWriterFactory implements ReportOutputWriterFactory {

    @Override
    public ReportOutputWriter createWriter(
            final Path path, final Map<String, Object> properties
    ) throws IOException {
        return new ReportDocXWriter(path, properties);
    }

    @Override
    public String getMimeType() {
        return "application/vnd.openxmlformats-officedocument." +
               "wordprocessingml.document";
    }
}
