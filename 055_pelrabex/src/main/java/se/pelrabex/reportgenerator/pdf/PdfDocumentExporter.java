/*
 * Produces a PDF report by first rendering it as HTML through an HtmlDocumentExporter into an
 * in-memory buffer, then adjusting that markup and passing it to the openhtmltopdf renderer, which
 * writes to the caller's stream. The HTML exporter is built once in the constructor and reused for
 * every export.
 */
package se.pelrabex.reportgenerator.pdf;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.openhtmltopdf.svgsupport.BatikSVGDrawer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import se.pelrabex.reportgenerator.api.DocumentExporter;
import se.pelrabex.reportgenerator.api.ReportProfile;
import se.pelrabex.reportgenerator.api.StyleProfile;
import se.pelrabex.reportgenerator.api.data.ReportData;
import se.pelrabex.reportgenerator.exception.PdfGenerationException;
import se.pelrabex.reportgenerator.exception.ReportGenerationException;
import se.pelrabex.reportgenerator.html.HtmlDocumentExporter;

public class PdfDocumentExporter<T> implements DocumentExporter<T> {
    private final HtmlDocumentExporter<T> htmlExporter;

    public PdfDocumentExporter(ReportProfile<T> profile, StyleProfile styleProfile) throws ReportGenerationException {
        this.htmlExporter = new HtmlDocumentExporter<>(profile, styleProfile);
    }

    @Override
    public void export(ReportData<T> data, OutputStream outputStream) throws ReportGenerationException {
        // The whole HTML is buffered before rendering, so nothing reaches outputStream if the HTML
        // export throws.
        ByteArrayOutputStream htmlBuffer = new ByteArrayOutputStream();
        htmlExporter.export(data, htmlBuffer);
        String sanitizedHtml = getString(htmlBuffer);

        try {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.useFastMode();
            builder.useSVGDrawer(new BatikSVGDrawer());
            // The "/" is the base URI against which relative resource references in the HTML are
            // resolved.
            builder.withHtmlContent(sanitizedHtml, "/");
            builder.toStream(outputStream);
            builder.run();
        } catch (IOException e) {
            throw new PdfGenerationException("Could not render the report as a PDF", e);
        } catch (RuntimeException e) {
            // Runtime errors from parsing or layout are wrapped too, keeping the original cause.
            throw new PdfGenerationException("PDF rendering failed due to invalid HTML or renderer configuration", e);
        }
    }

    /**
     * Removes XML declarations from the buffered HTML and makes the charset
     * meta tag self-closing so the report parses as XHTML.
     */
    private static String getString(ByteArrayOutputStream htmlBuffer) {
        String htmlContent = htmlBuffer.toString(StandardCharsets.UTF_8);
        // The meta match is exact, so a variant such as charset="utf-8" stays unchanged, while
        // every XML declaration is removed wherever it appears.
        return htmlContent
                .replace("<meta charset=\"UTF-8\">", "<meta charset=\"UTF-8\" />")
                .replaceAll("<\\?xml[^>]*\\?>", "");
    }
}
