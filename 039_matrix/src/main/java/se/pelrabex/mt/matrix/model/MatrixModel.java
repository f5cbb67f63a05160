/*
 * Holds a built matrix: a column header, a row header, a flat row-major cell array and one color
 * pattern per axis for group shading. build runs the construction on a daemon thread inside a
 * cancellable future. The worker turns both axis queries into headers, rejects oversized matrices,
 * loads header content, creates a cell for every row and column pair, lets each relation of the
 * matrix fill those cells, and can drop empty rows and columns before completing. The getters then
 * pass index lookups on to the two headers.
 */
package se.pelrabex.mt.matrix.model;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.mt.matrix.storage.Matrix;
import se.pelrabex.mt.matrix.storage.relation.Relation;

public class MatrixModel {

    private final MatrixHeader columns;
    private final MatrixHeader rows;
    private final MatrixCell[] cells;
    private final List<String> xColors;
    private final List<String> yColors;

    /**
     * The worker is started before the future is returned, and cancelling the future interrupts
     * it. The future completes with null when either axis query is missing. It fails with
     * MatrixTooLargeException when columns times rows exceeds maxCellCount.
     */
    public static CompletableFuture<MatrixModel> build(Matrix matrix, MTLanguage lang, MatrixFilter filter, long maxCellCount) {
        BuildingModelFuture future = new BuildingModelFuture(matrix, lang, filter, maxCellCount);
        future.start();
        return future;
    }

    private MatrixModel(MatrixHeader columns, MatrixHeader rows, MatrixCell[] cells, List<String> xColors, List<String> yColors) {
        this.columns = columns;
        this.rows = rows;
        this.cells = cells;
        // Copies the color lists, so later changes to the matrix's patterns do not reach a built
        // model.
        this.xColors = new ArrayList<>(xColors);
        this.yColors = new ArrayList<>(yColors);
    }

    public int getRowCount() {
        return rows.getSize();
    }

    public int getColumnCount() {
        return columns.getSize();
    }

    public String getColumnTitle(int columnIndex, MTLanguage lang) {
        return columns.getTitle(columnIndex, lang);
    }

    public MatrixableObject getColumnContent(int columnIndex) {
        return columns.getContent(columnIndex);
    }

    public Icon getColumnIcon(int columnIndex, DrawableIconFactory icons) {
        return columns.getIcon(columnIndex, icons);
    }

    public String getRowTitle(int rowIndex, MTLanguage lang) {
        return rows.getTitle(rowIndex, lang);
    }

    public MatrixableObject getRowContent(int rowIndex) {
        return rows.getContent(rowIndex);
    }

    public Icon getRowIcon(int rowIndex, DrawableIconFactory icons) {
        return rows.getIcon(rowIndex, icons);
    }

    /**
     * Cells are stored row-major using this model's own header width, which is the reduced width
     * after empty axes are hidden. With 4 columns, the cell at row 2, column 1 sits at 1 + 2 * 4 =
     * 9.
     */
    public MatrixCell getValueAt(int y, int x) {
        return cells[x + y * columns.getSize()];
    }

    public String getRowClassifier(int i) {
        return rows.getClassifier(i);
    }

    public String getColumnClassifier(int i) {
        return columns.getClassifier(i);
    }

    public Optional<String> getRowGroupColor(int row) {
        return getGroupColor(row, true);
    }

    public boolean isRowGroup(int row) {
        return rows.isGroup(row);
    }

    public boolean isColumnGroup(int column) {
        return columns.isGroup(column);
    }

    public Optional<String> getColumnGroupColor(int column) {
        return getGroupColor(column, false);
    }

    /**
     * Cycles through the axis's color list by group index, so with three colors group 4 gets
     * colors[1]. Items outside any group get an empty Optional. An empty color list makes the
     * modulo throw ArithmeticException for grouped items.
     */
    private Optional<String> getGroupColor(int rowOrCol, boolean rowAxis) {
        List<String> colors = rowAxis ? yColors : xColors;
        Optional<Integer> groupIndex = rowAxis ? rows.getGroup(rowOrCol) : columns.getGroup(rowOrCol);

        return groupIndex.map(index -> colors.get(index % colors.size()));
    }

    /**
     * Writes each RGB component as two lowercase hex digits, padding with a leading zero where
     * needed, e.g. Color(10, 255, 0) gives "#0aff00".
     */
    private static String colorString(Color c) {
        String r = Integer.toString(c.getRed(), 16);
        String g = Integer.toString(c.getGreen(), 16);
        String b = Integer.toString(c.getBlue(), 16);
        return Stream.of(r, g, b)
                .map(colorComp -> colorComp.length() == 1 ? "0" + colorComp : colorComp)
                .collect(Collectors.joining("", "#", ""));
    }

    public Optional<Collection<String>> getRowContext(int row) {
        return rows.getContext(row);
    }

    public Optional<Collection<String>> getColumnContext(int column) {
        return columns.getContext(column);
    }

    public Optional<Collection<String>> getRowColumn(int col) {
        return columns.getContext(col);
    }

    private static class BuildingModelFuture extends CompletableFuture<MatrixModel> {

        private final Thread thread;

        public BuildingModelFuture(Matrix matrix, MTLanguage lang, MatrixFilter filter, long maxCellCount) {
            // Each Thread.interrupted() check clears the flag and aborts between expensive steps.
            // The InterruptedException lands in the final catch, and completing exceptionally
            // there has no effect once cancel has already completed the future.
            this.thread = new Thread(() -> {
                try {
                    Optional<MTNamedQuery> xQueryOp = matrix.getXQuery();
                    Optional<MTNamedQuery> yQueryOp = matrix.getYQuery();
                    if (!xQueryOp.isPresent() || !yQueryOp.isPresent()) {
                        // no queries is ok at this point..
                        complete(null);
                        return;
                    }

                    MTNamedQuery xQuery = xQueryOp.orElseThrow(() -> new IllegalArgumentException("matrix has no x-query"));
                    MTNamedQuery yQuery = yQueryOp.orElseThrow(() -> new IllegalArgumentException("matrix has no y-query"));
                    String xGrouping = matrix.getXQueryGrouping();
                    String yGrouping = matrix.getYQueryGrouping();
                    List<String> xColors = matrix.getXColorPattern();
                    List<String> yColors = matrix.getYColorPattern();

                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                    MatrixHeader allColumns = new MatrixHeader(xQuery, lang, filter, xGrouping);

                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                    MatrixHeader allRows = new MatrixHeader(yQuery, lang, filter, yGrouping);

                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                    // Multiplies in long so that large headers cannot wrap around int before the
                    // comparison. The check runs before loadContent, so an oversized matrix never
                    // loads its content.
                    if ((long) allColumns.getSize() * allRows.getSize() > maxCellCount) {
                        throw new MatrixTooLargeException();
                    }

                    allColumns.loadContent();

                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                    allRows.loadContent();

                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                    // Each cell's index uses the same x + y * width layout as getValueAt. Each
                    // cell also stores its row, its column and both header objects.
                    MatrixCell[] allCells = new MatrixCell[allColumns.getSize() * allRows.getSize()];
                    for (int x = 0; x < allColumns.getSize(); ++x) {
                        for (int y = 0; y < allRows.getSize(); ++y) {
                            int index = x + y * allColumns.getSize();
                            allCells[index] = new MatrixCell(index, y, x, allRows.getContent(y), allColumns.getContent(x));
                        }
                    }

                    // Arrays.asList is a fixed-size view over allCells, so the relations fill the
                    // same MatrixCell objects that the emptiness scan reads later.
                    List<MatrixCell> cellList = Arrays.asList(allCells);
                    for (Relation relation : matrix.getRelations()) {
                        if (Thread.interrupted()) {
                            throw new InterruptedException();
                        }
                        relation.addResult(cellList, xGrouping, yGrouping);
                    }

                    if (!matrix.isHideEmpty()) {
                        complete(new MatrixModel(allColumns, allRows, allCells, xColors, yColors));
                    } else {
                        int width = allColumns.getSize();
                        int height = allRows.getSize();
                        // Every index starts out empty and is removed as soon as one non-empty
                        // cell lies in its column or row.
                        Set<Integer> emptyColumns = IntStream.range(0, width).boxed().collect(Collectors.toSet());
                        Set<Integer> emptyRows = IntStream.range(0, height).boxed().collect(Collectors.toSet());

                        for (int x = 0; x < width; ++x) {
                            for (int y = 0; y < height; ++y) {
                                int cellIndex = x + y * width;
                                if (!allCells[cellIndex].isEmpty()) {
                                    emptyColumns.remove(x);
                                    emptyRows.remove(y);
                                }
                            }
                        }

                        // don't hide rows in groups that are not empty themself
                        List<Integer> rowGroupStarts = allRows.getGroupStarts();
                        for (Integer groupStart : rowGroupStarts) {
                            // Scans the members after a group head, up to the next head or the
                            // end. If any member survives, the head stays even when its own cells
                            // are empty. For example, with head row 0, members 1 and 2, and
                            // content only in row 2, rows 0 and 2 stay and row 1 is hidden.
                            for (int i = groupStart + 1; i < allRows.getSize() && !allRows.isGroup(i); ++i) {
                                if (!emptyRows.contains(i)) {
                                    emptyRows.remove(groupStart);
                                    break;
                                }
                            }
                        }

                        // same thing for columns
                        List<Integer> colGroupStarts = allColumns.getGroupStarts();
                        for (Integer groupStart : colGroupStarts) {
                            for (int i = groupStart + 1; i < allColumns.getSize() && !allColumns.isGroup(i); ++i) {
                                if (!emptyColumns.contains(i)) {
                                    emptyColumns.remove(groupStart);
                                    break;
                                }
                            }
                        }

                        if (emptyColumns.isEmpty() && emptyRows.isEmpty()) {
                            // all rows and all columns are used, just return
                            complete(new MatrixModel(allColumns, allRows, allCells, xColors, yColors));
                        } else {
                            // The new headers keep only indices outside the empty sets. The stream
                            // keeps allCells' row-major order while dropping whole rows and
                            // columns, so the surviving cells still line up with x + y * width for
                            // the reduced width.
                            MatrixHeader columns = new MatrixHeader(allColumns, col -> !emptyColumns.contains(col));
                            MatrixHeader rows = new MatrixHeader(allRows, row -> !emptyRows.contains(row));
                            MatrixCell[] cells = Arrays.stream(allCells)
                                    .filter(cell -> !emptyColumns.contains(cell.getColumnIndex()) && !emptyRows.contains(cell.getRowIndex()))
                                    .collect(Collectors.toList()).toArray(new MatrixCell[0]);

                            complete(new MatrixModel(columns, rows, cells, xColors, yColors));
                        }
                    }

                } catch (Exception ex) {
                    // Any failure, including MatrixTooLargeException and interruption, completes
                    // the future exceptionally and does not escape the thread.
                    completeExceptionally(ex);
                }
            });
            thread.setName("MatrixModel::BuildingModelFuture");
            // As a daemon, the worker does not keep the JVM alive if a build is still running at
            // exit.
            thread.setDaemon(true);
        }

        public void start() {
            thread.start();
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            thread.interrupt();
            return super.cancel(mayInterruptIfRunning);
        }
    }
}
