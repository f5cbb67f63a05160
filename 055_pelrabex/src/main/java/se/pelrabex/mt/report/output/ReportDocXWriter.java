/*
 * Writes report elements into a Word document through a DOCXWriter opened on a template that is
 * first copied into a new temporary directory. The constructor takes the template from the
 * "template" property bytes, or else from the bundled /template.dotx resource. It then starts the
 * document body, so write calls can follow at once. Each write overload maps one kind of report
 * element onto DOCXWriter calls; tables go through writeTableRow, which reuses the paragraph and
 * HTML overloads for cell content. close ends the body, updates fields, saves to the target path
 * and removes the temporary directory.
 */
package se.pelrabex.mt.report.output;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.docx4j.model.fields.FieldUpdater;

import se.pelrabex.extensions.report.output.ReportHeading;
import se.pelrabex.extensions.report.output.ReportHtml;
import se.pelrabex.extensions.report.output.ReportImage;
import se.pelrabex.extensions.report.output.ReportList;
import se.pelrabex.extensions.report.output.ReportOutput;
import se.pelrabex.extensions.report.output.ReportOutputWriter;
import se.pelrabex.extensions.report.output.ReportPageBreak;
import se.pelrabex.extensions.report.output.ReportPageLayout;
import se.pelrabex.extensions.report.output.ReportParagraph;
import se.pelrabex.extensions.report.output.ReportTable;
import se.pelrabex.extensions.report.output.ReportTableOfContent;
import se.pelrabex.extensions.report.output.ReportTextStyle;
import se.pelrabex.mt.tools.file.FileUtil;

public class ReportDocXWriter implements ReportOutputWriter {

    private final DOCXWriter writer;
    private final Path path;
    private final Path tempDir;

    public ReportDocXWriter(
            final Path path, final Map<String, Object> properties
    ) throws IOException {
        this.path = path;
        // The template copy lives here; deleteTemp removes the whole directory on a failed start
        // or at close.
        this.tempDir = Files.createTempDirectory("mt-report");
        final Path template = tempDir.resolve("template.dotx");

        // When present, the property value must be a byte array, because of the cast.
        final byte[] customTemplate = 
                (byte[])properties.get("template");
        if (customTemplate == null) {
            try (final InputStream customTemplateIS =
                    this.getClass().getResourceAsStream("/template.dotx")) {
                FileUtil.copy(customTemplateIS, template.toFile());
            }
        }
        else {
            FileUtil.copy(
                    new ByteArrayInputStream(customTemplate), 
                    template.toFile());
        }

        // If the template cannot be opened or the body cannot be started, the temporary directory
        // is removed before the error is rethrown, because no close can follow a writer that was
        // never built.
        try {
            this.writer = new DOCXWriter(template);
            writer.writeStartBody();
        }
        catch (Exception ex) {
            deleteTemp();
            throw new IOException(ex);
        }
    }

    public DOCXWriter getWriter() {
        return writer;
    }

    @Override
    public void setDefaultLayout(final ReportPageLayout layout) {
        writer.setDefaultPageLayout(layout);
    }

    /**
     * The heading level picks the heading style, and an absent icon is passed on as null.
     */
    public void write(final ReportHeading h) throws IOException {
        final DOCXStyle style = DOCXStyle.getHeading(h.getLevel());
        writer.writeParagraph(
                style, h.getText(), 
                h.getIcon().orElse(null));
    }

    /**
     * Bold or italic text takes the direct-formatting overload and ignores the text style, so a
     * bold TITLE paragraph is written bold in the default style. Only plain paragraphs are mapped
     * through getParagraphStyle.
     */
    public void write(final ReportParagraph p) throws IOException {
        if (p.isBold() || p.isItalic()) {
            writer.writeParagraph(p.getText(), p.isBold(), p.isItalic());
        }
        else {
            writer.writeParagraph(
                    getParagraphStyle(p.getStyle()), p.getText());
        }
    }

    public void write(final ReportPageBreak p) throws IOException {
        writer.writePageBreak();
    }

    public void write(final ReportHtml h) throws IOException {
        writer.writeHtml(h.getHtml());
    }

    public void write(final ReportImage i) throws IOException {
        try {
            writer.writeBlockImage(i.getPath());
        }
        catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    public void write(final ReportTable t) throws IOException {
        // Tables marked as a simple grid get TABLE_GRID; all others get MEDIUM_LIST_1_ACCENT_1.
        writer.writeStartTable(
                t.isSimpleGrid() ?
                        DOCXStyle.TABLE_GRID :
                        DOCXStyle.MEDIUM_LIST_1_ACCENT_1, 
                t.getWidth());
        for (final List<ReportTable.ReportTableCell> row : t.getContent()) {
            writeTableRow(row);
        }
        writer.writeEndTable();
        // An empty paragraph follows each table, so the next element is not written directly
        // against the table.
        writer.writeParagraph("");
    }

    public void write(final ReportTableOfContent t) throws IOException {
        writer.writeTableOfContents(t.getLevel());
    }

    public void write(final ReportList l) throws IOException {
        writer.writeList(l.getItems());
    }

    public void write(final ReportPageLayout l) throws IOException {
        writer.writePageLayout(l);
    }

    /**
     * The body must be ended before fields are updated, and fields are updated before saving, so
     * the saved file carries the refreshed field results. The temporary directory is removed in
     * every outcome, so the writer cannot be used after close.
     */
    @Override
    public void close() throws IOException {
        try {
            writer.writeEndBody();

            FieldUpdater updater = null;
            updater = new FieldUpdater(
                    writer.getWordMLPackage());
            updater.update(true);

            writer.save(path);
        }
        catch (Exception ex) {
            throw new IOException(ex);
        }
        finally {
            deleteTemp();
        }
    }

    /**
     * A failed delete is ignored so that it cannot replace the outcome of the constructor or of
     * close.
     */
    private void deleteTemp() {
        try {
            FileUtil.deltree(tempDir.toFile());
        }
        catch (IOException ex) {
            // best effort only
        }
    }

    /**
     * Only TITLE and SUBTITLE have styles of their own; every other text style is written as
     * NORMAL.
     */
    private DOCXStyle getParagraphStyle(final ReportTextStyle style) {
        switch (style) {
            case TITLE:
                return DOCXStyle.TITLE;
            case SUBTITLE:
                return DOCXStyle.SUBTITLE;
            default:
                return DOCXStyle.NORMAL;
        }
    }

    /**
     * Every cell is opened with its own width and always closed, which keeps the row balanced.
     * Only ReportParagraph and ReportHtml content is written, so a cell holding any other element
     * stays empty.
     */
    void writeTableRow(
            final List<ReportTable.ReportTableCell> values
    ) throws IOException {
        writer.writeStartTableRow();

        for (final ReportTable.ReportTableCell cell : values) {
            writer.writeStartTableCell(cell.getWidth());

            final ReportOutput content = cell.getCellContent();
            if (content instanceof ReportParagraph) {
                write((ReportParagraph)content);
            }
            else if (content instanceof ReportHtml) {
            	write((ReportHtml)content);
            }
            
            writer.writeEndTableCell();
        }
        writer.writeEndTableRow();
    }
}
