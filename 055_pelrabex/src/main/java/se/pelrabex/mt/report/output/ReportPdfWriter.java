/*
 * Produces a PDF by writing the report into a temporary .docx file through a ReportDocXWriter and
 * converting that file when the writer is closed. Every write call and setDefaultLayout is
 * forwarded unchanged. close finishes the Word file and runs a local documents4j converter from MS
 * Word format to PDF at the target path, waiting up to one hour. The temporary .docx is deleted in
 * every outcome.
 */
package se.pelrabex.mt.report.output;

import com.documents4j.api.DocumentType;
import com.documents4j.api.IConverter;
import com.documents4j.job.LocalConverter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import se.pelrabex.extensions.report.output.ReportHeading;
import se.pelrabex.extensions.report.output.ReportHtml;
import se.pelrabex.extensions.report.output.ReportImage;
import se.pelrabex.extensions.report.output.ReportList;
import se.pelrabex.extensions.report.output.ReportOutputWriter;
import se.pelrabex.extensions.report.output.ReportPageBreak;
import se.pelrabex.extensions.report.output.ReportPageLayout;
import se.pelrabex.extensions.report.output.ReportParagraph;
import se.pelrabex.extensions.report.output.ReportTable;
import se.pelrabex.extensions.report.output.ReportTableOfContent;

public class ReportPdfWriter implements ReportOutputWriter {

    /**
     * This initializer runs before the constructor body, so the temporary file exists before
     * docWriter is created on it.
     */
    private final Path docPath = Files.createTempFile("report-", ".docx");
    private final Path pdfPath;
    private final ReportDocXWriter docWriter;

    public ReportPdfWriter(
            final Path path, final Map<String, Object> properties
    ) throws IOException {
        this.pdfPath = path;
        this.docWriter = new ReportDocXWriter(docPath, properties);
    }

    @Override
    public void close() throws IOException {
        // The Word writer must be closed first, because that is when the .docx is saved;
        // conversion needs the finished file.
        try {
            docWriter.close();
            final IConverter converter = LocalConverter.builder()
                    .processTimeout(1, TimeUnit.HOURS)
                    .build();
            // get blocks until the conversion ends, and the finally block shuts the converter down
            // even when the conversion fails.
            try {
                converter.convert(docPath.toFile())
                         .as(DocumentType.MS_WORD)
                         .to(pdfPath.toFile())
                         .as(DocumentType.PDF)
                         .schedule()
                         .get();
            }
            finally {
                converter.shutDown();
            }
        }
        catch (Exception ex) {
            throw new IOException(ex);
        }
        finally {
            Files.deleteIfExists(docPath);
        }
    }

    @Override
    public void setDefaultLayout(final ReportPageLayout layout) {
        docWriter.setDefaultLayout(layout);
    }

    public void write(final ReportHeading h) throws IOException {
        docWriter.write(h);
    }

    public void write(final ReportParagraph p) throws IOException {
        docWriter.write(p);
    }

    public void write(final ReportPageBreak p) throws IOException {
        docWriter.write(p);
    }

    public void write(final ReportHtml h) throws IOException {
        docWriter.write(h);
    }

    public void write(final ReportImage i) throws IOException {
        docWriter.write(i);
    }

    public void write(final ReportTable t) throws IOException {
        docWriter.write(t);
    }

    public void write(final ReportTableOfContent t) throws IOException {
        docWriter.write(t);
    }

    public void write(final ReportList l) throws IOException {
        docWriter.write(l);
    }

    public void write(final ReportPageLayout l) throws IOException {
        docWriter.write(l);
    }
}
