/*
 * Renders a report as one HTML page: the profile's template produces Markdown, MarkdownParser
 * turns it into an HTML fragment, and the fragment is wrapped in a page with the stylesheet
 * inlined. The stylesheet is read once in the constructor and reused by every export, so a missing
 * stylesheet fails when the exporter is built.
 */
package se.pelrabex.reportgenerator.html;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import se.pelrabex.reportgenerator.api.DocumentExporter;
import se.pelrabex.reportgenerator.api.ReportProfile;
import se.pelrabex.reportgenerator.api.StyleProfile;
import se.pelrabex.reportgenerator.api.data.ReportData;
import se.pelrabex.reportgenerator.exception.ReportGenerationException;
import se.pelrabex.reportgenerator.exception.ReportResourceException;
import se.pelrabex.reportgenerator.markdown.TemplateEngine;

public class HtmlDocumentExporter<T> implements DocumentExporter<T> {
    private final TemplateEngine templateEngine;
    private final MarkdownParser markdownParser;
    private final String cssContent;
    private final ReportProfile<T> profile;

    /**
     * styleProfile must be non-null, since loadCss calls getCssPath on it.
     */
    public HtmlDocumentExporter(ReportProfile<T> profile, StyleProfile styleProfile) throws ReportGenerationException {
        this.profile = profile;
        this.templateEngine = new TemplateEngine();
        this.markdownParser = new MarkdownParser();
        this.cssContent = loadCss(styleProfile);
    }

    /**
     * Each step consumes the previous one's result; CSS and body enter String.format as arguments,
     * so a percent sign inside either is copied as is.
     */
    @Override
    public void export(ReportData<T> reportData, OutputStream outputStream) throws ReportGenerationException {
        // 1. Generate raw Markdown from the FreeMarker template
        String rawMarkdown = templateEngine.process(reportData, profile);

        // 2. Parse Markdown to standard HTML
        String htmlBody = markdownParser.toHtml(rawMarkdown);

        // 3. Assemble into a clean web document wrapper
        String fullHtml = String.format("""
                <!DOCTYPE html>
                <html>
                <head>
                <meta charset="UTF-8">
                <style>
                %s
                </style>
                </head>
                <body>
                <div class="report-content">
                %s
                </div>
                </body>
                </html>""", cssContent, htmlBody);

        // UTF-8 bytes match the declared meta charset; the stream is neither flushed nor closed,
        // leaving that to the caller.
        try {
            outputStream.write(fullHtml.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ReportGenerationException("Could not write HTML report output", e);
        }
    }

    private String loadCss(StyleProfile styleProfile) throws ReportResourceException {
        String path = styleProfile.getCssPath();
        // The leading slash resolves from the classpath root, e.g. /style/default-style.css;
        // try-with-resources closes the stream after reading.
        try (InputStream input = getClass().getResourceAsStream(path)) {
            if (input == null) {
                throw new ReportResourceException("Stylesheet resource was not found: " + path);
            }
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new ReportResourceException("Could not read stylesheet resource: " + path, exception);
        }
    }
}
