package se.pelrabex.extensions.report.output;

import java.util.List;

/**
 * A table of a report, given row by row.
 */
public class ReportTable implements ReportOutput {

    /**
     * A cell of a report table.
     */
    public static class ReportTableCell {

        private final ReportOutput cellContent;
        private final int width;

        /**
         * Makes a cell of the default width.
         *
         * @param cellContent a paragraph or HTML
         */
        public ReportTableCell(ReportOutput cellContent) {
            this(cellContent, 0);
        }

        /**
         * @param width the width in twentieths of a point, or 0 for the default
         */
        public ReportTableCell(ReportOutput cellContent, int width) {
            this.cellContent = cellContent;
            this.width = width;
        }

        public ReportOutput getCellContent() {
            return cellContent;
        }

        public int getWidth() {
            return width;
        }
    }

    private final List<List<ReportTableCell>> content;
    private final boolean simpleGrid;
    private final int width;

    /**
     * @param simpleGrid true for plain grid lines, false for the styled list look
     * @param width the width in twentieths of a point, or 0 for the default
     */
    public ReportTable(List<List<ReportTableCell>> content, boolean simpleGrid, int width) {
        this.content = content;
        this.simpleGrid = simpleGrid;
        this.width = width;
    }

    public List<List<ReportTableCell>> getContent() {
        return content;
    }

    public boolean isSimpleGrid() {
        return simpleGrid;
    }

    public int getWidth() {
        return width;
    }
}
