/*
 * Builds a new exporter for the requested output format, filling in the default report profile and
 * the DEFAULT style when the caller leaves them out. The three shorter overloads all delegate to
 * the four-argument method, which chooses the exporter class by format; the Markdown exporter
 * receives no style profile. Each successful call constructs a fresh exporter, and construction
 * may fail, as when the HTML exporter cannot load its stylesheet.
 */
package se.pelrabex.reportgenerator.api;

import se.pelrabex.reportgenerator.api.data.payloads.DefaultPayload;
import se.pelrabex.reportgenerator.exception.ReportGenerationException;
import se.pelrabex.reportgenerator.html.HtmlDocumentExporter;
import se.pelrabex.reportgenerator.markdown.MarkdownDocumentExporter;
import se.pelrabex.reportgenerator.pdf.PdfDocumentExporter;

public final class DocumentExporterFactory {

    private DocumentExporterFactory() {
    }

    public static DocumentExporter<DefaultPayload> getExporter(ExportFormat format) throws ReportGenerationException {
        return getExporter(format, ReportProfiles.DEFAULT, StyleProfile.DEFAULT);
    }

    public static <T> DocumentExporter<T> getExporter(ExportFormat format, ReportProfile<T> profile) throws ReportGenerationException {
        return getExporter(format, profile, StyleProfile.DEFAULT);
    }

    public static DocumentExporter<DefaultPayload> getExporter(ExportFormat format, StyleProfile styleProfile) throws ReportGenerationException {
        return getExporter(format, ReportProfiles.DEFAULT, styleProfile);
    }

    @SuppressWarnings("unchecked")
    public static <T> DocumentExporter<T> getExporter(ExportFormat format, ReportProfile<T> profile, StyleProfile styleProfile) throws ReportGenerationException {
        // Checked before the switch, which would otherwise throw NullPointerException on a null
        // selector.
        if (format == null) {
            throw new IllegalArgumentException("Export format cannot be null");
        }
        return switch (format) {
            case PDF -> new PdfDocumentExporter<>(profile, styleProfile);
            case HTML -> new HtmlDocumentExporter<>(profile, styleProfile);
            case MARKDOWN -> new MarkdownDocumentExporter<>(profile);
            default -> throw new IllegalArgumentException("Unhandled export format: " + format);
        };
    }
}
