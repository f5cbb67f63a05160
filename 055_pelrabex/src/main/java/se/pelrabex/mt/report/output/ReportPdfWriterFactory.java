/*
 * Supplies PDF output to the report framework: createWriter returns a ReportPdfWriter, which
 * builds a Word file and converts it on close, and getMimeType reports the PDF type.
 */
package se.pelrabex.mt.report.output;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import se.pelrabex.extensions.report.output.ReportOutputWriter;
import se.pelrabex.extensions.report.output.ReportOutputWriterFactory;

public class ReportPdfWriterFactory implements ReportOutputWriterFactory {

    @Override
    public ReportOutputWriter createWriter(
            final Path path, final Map<String, Object> properties
    ) throws IOException {
        return new ReportPdfWriter(path, properties);
    }

    @Override
    public String getMimeType() {
        return "application/pdf";
    }
}
