/*
 * Writes a report as raw Markdown: the profile's template is rendered through TemplateEngine and
 * the text goes to the stream as UTF-8 bytes, without styling or HTML conversion.
 */
package se.pelrabex.reportgenerator.markdown;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import se.pelrabex.reportgenerator.api.DocumentExporter;
import se.pelrabex.reportgenerator.api.ReportProfile;
import se.pelrabex.reportgenerator.api.data.ReportData;
import se.pelrabex.reportgenerator.exception.ReportGenerationException;

public class MarkdownDocumentExporter<T> implements DocumentExporter<T> {
    private final TemplateEngine templateEngine;
    private final ReportProfile<T> profile;

    /**
     * No style profile is taken, since the output carries no stylesheet.
     */
    public MarkdownDocumentExporter(ReportProfile<T> profile) {
        this.templateEngine = new TemplateEngine();
        this.profile = profile;
    }

    @Override
    public void export(ReportData<T> reportData, OutputStream outputStream) throws ReportGenerationException {
        // 1. Generate the Markdown string using our template engine
        String rawMarkdown = templateEngine.process(reportData, profile);

        // 2. Write the raw Markdown into the output stream
        try {
            // The stream is neither flushed nor closed; an IOException is rewrapped with the cause
            // kept.
            outputStream.write(rawMarkdown.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ReportGenerationException("Could not write Markdown report output", e);
        }
    }
}
