package se.pelrabex.mt.publish.custom.engine.steps.write;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Writes one XLSX file per language for a published list. It is driven by start/end events; every
 * event but the setters needs writeStartDocument first, unless disabled.
 */
public class XLSWriter {
    /** Logging facility for this class. */
    private static final Logger LOG = Logger.getLogger(XLSWriter.class.getName());

    //                                    lang-uuid
    private final Map<String, ActiveWorkbook> _workbooks = new HashMap<>();

    private boolean enabled;
    // Cached document root
    private Path indexRoot;
    // Cached list UUID
    private String listUUID;
    // Cached cells
    //                lang-uuid
    private final Map<String, List<List<String>>> cells = new HashMap<>();
    // True if writeStartDocument() has been invoked and writeEndDocument() has
    // not yet been invoked
    private boolean started = false;
    /**
     * Changes only how appendCell stores values; the row layout in writeEndRow follows from it.
     */
    private boolean expand;

    // ------------- Public entrypoints

    /**
     * Enabled XLSX list writing and processing.
     *
     * @param enabled 
     *          Enabled state
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @param expand When true, XLS files will expand multi valued matches over
     * multiple rows. When false, XLS files will combine multi valued
     * matches into a single cell value.
     */
    void setExpand(boolean expand) {
        this.expand = expand;
    }

    /**
     * Start of document event. This must be called before any of the other
     * write events.
     *
     * @param indexRoot
     *          Index root directory for this publication
     * @param languages 
     *          Languages to extract XLS items for
     * @param list 
     *          List that has just started. 
     */
    public void writeStartDocument(Path indexRoot, Collection<MTLanguage> languages,
            PublishListProvider.PublishedList list) {
        this.indexRoot = indexRoot;
        listUUID = list.getUUID();

        // Cleared even when disabled, so workbooks from an earlier document never carry over.
        _workbooks.clear();
        if (!enabled) {
            return;
        }

        // Since each workbook must be tied to a language, each workbook must be
        // matched to a language as well. To do this, we first create all workbooks
        // and place them into the _workbooks map. Next, we get them from the map
        // (workbook(uuid)), and set the sheet name to the list's language title.
        for (MTLanguage lang : languages) {
            // The map key is the language UUID. A repeated UUID replaces the earlier workbook.
            _workbooks.put(lang.getUUID(), new ActiveWorkbook());
        }

        for (MTLanguage language : languages) {
            workbook(language.getUUID()).setSheetName(list.getTitle(language));
        }

        // Must follow workbook creation: each language in _workbooks gets an empty cell list,
        // which appendCell relies on.
        clearCells();
        started = true;
    }

    /**
     * End of document event. All XLSX files that do not exist yet will be
     * written to disk. This must be called once after
     * {@code writeStartDocument()}.
     */
    public void writeEndDocument() {
        if (!enabled) {
            return;
        } else if (!started) {
            throw new IllegalStateException("writeStartDocument() must be called first");
        }

        // Files land at pages/list-xls/<language UUID>/<list UUID>.xlsx under the index root.
        Path parent = indexRoot.resolve("pages/list-xls");
        for (String languageUUID : languageUUIDs()) {
            ActiveWorkbook workbook = workbook(languageUUID);
            Path dir = parent.resolve(languageUUID);
            if (!Files.exists(dir)) {
                try {
                    Files.createDirectories(dir);
                } catch (Exception ex) {
                    // Failure is only logged; the write below then fails and is logged as well.
                    LOG.log(Level.SEVERE, "Failed to create directory", ex);
                }
            }
            Path target = dir.resolve(listUUID + ".xlsx");
            // An existing file is never overwritten, so the first document written for a list and
            // language is kept.
            if (!Files.exists(target)) {
                try (OutputStream out
                        = new BufferedOutputStream(Files.newOutputStream(target))) {
                    workbook.write(out);
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "Failed to create xls for list", ex);
                }
            }
        }
        started = false;
    }

    /**
     * Start of columns event. This starts the header row in every workbook.
     * Inside this sequence, you will get {@code writeColumn()} calls once per
     * header cell.
     */
    public void writeStartColumns(int columnCount) {
        if (!enabled) {
            return;
        } else if (!started) {
            throw new IllegalStateException("writeStartDocument() must be called first");
        }
        // The first nextRow creates row 0 as the header row. addCell needs a current row, so this
        // must come before any writeColumn.
        _workbooks.values().forEach(wb -> wb.nextRow());
    }

    /**
     * Column event. This is called once per column. You must honor whatever
     * language-specific column ordering that has been set up for this list.
     *
     * @param langUUID
     *           Language UUID to set title for
     * @param columnName
     *           Title to set for this header cell in this particular workbook
     */
    public void writeColumn(String langUUID, String columnName) {
        if (!enabled) {
            return;
        } else if (!started) {
            throw new IllegalStateException("writeStartDocument() must be called first");
        }
        workbook(langUUID).addCell(columnName);
    }

    /**
     * End of columns event. The header row is now complete, and the body rows
     * are built from the following calls to {@code appendCell()}.
     */
    public void writeEndColumns() {
        if (!enabled) {
            return;
        } else if (!started) {
            throw new IllegalStateException("writeStartDocument() must be called first");
        }
        // Opens row 1, which the first body row of writeEndRow fills.
        _workbooks.values().forEach(wb -> wb.nextRow());
    }

    /**
     * Start of row event. Only checks the writer state; the values of the row
     * are collected by {@code appendCell()} and written by
     * {@code writeEndRow()}.
     */
    public void writeStartRow() {
        if (!enabled) {
            return;
        } else if (!started) {
            throw new IllegalStateException("writeStartDocument() must be called first");
        }
    }

    /**
     * Append value to the current row. How values are added depends on the
     * configuration of the expand setting in {@code setExpand()} above.
     *
     * @param langUUID
     *           Language UUID to append cell to
     * @param value 
     *           Cell value for this language
     */
    public void appendCell(String langUUID, List<String> value) {
        if (!enabled) {
            return;
        } else if (!started) {
            throw new IllegalStateException("writeStartDocument() must be called first");
        } else if (value.isEmpty()) {
            throw new IllegalArgumentException("value is empty");
        }
        if (expand) {
            // langUUID must be one of the languages given to writeStartDocument, otherwise there
            // is no list to add to.
            cells.get(langUUID).add(value);
        } else {
            // Multiple values are joined into one cell, so each row yields exactly one spreadsheet
            // row. Example: ["a", "b"] becomes "a, b".
            cells.get(langUUID).add(Arrays.asList(value.stream()
                    .collect(Collectors.joining(", "))));
        }
    }

    /**
     * End of row event. The current row is complete for all languages. For
     * each of the language specific workbooks, we now make one row for each
     * possible combination of the accumulated cells.
     */
    public void writeEndRow() {
        if (!enabled) {
            return;
        } else if (!started) {
            throw new IllegalStateException("writeStartDocument() must be called first");
        }

        // A language with no appended cells yields no combinations, so no row is written for it.
        for (String langUUID : cells.keySet()) {
            ActiveWorkbook wb = workbook(langUUID);
            // Expands the row into its cross product. Example: [[A], [x, y], [1, 2]] gives 1×2×2 =
            // 4 rows: A x 1, A x 2, A y 1, A y 2.
            List<List<String>> rows = Combinations.combine(cells.get(langUUID));
            for (List<String> row : rows) {
                for (String cell : row) {
                    wb.addCell(cell);
                }
                // Leaves a fresh empty row open for the next body row.
                wb.nextRow();
            }
        }
        // Resets every language's cells so the next row starts empty.
        clearCells();
    }

    // ------------- Private helper methods

    private ActiveWorkbook workbook(String langUUID) {
        ActiveWorkbook wb = _workbooks.get(langUUID);
        // Fails fast on an unknown language and lists the known ones in the message.
        if (wb == null) {
            throw new RuntimeException("Trying to write to "
                    + "a workbook in language '"
                    + langUUID
                    + "' which does not exist. Existing are "
                    + languageUUIDs());
        }
        return wb;
    }

    private Set<String> languageUUIDs() {
        return _workbooks.keySet();
    }

    private void clearCells() {
        cells.clear();
        for (String langUUID : _workbooks.keySet()) {
            cells.put(langUUID, new ArrayList<>());
        }
    }

    // Represents an XLSX workbook processed within this XLSWriter instance.
    // As with the entire XLSWriter API, this is tied to a single StartDocument/EndDocument
    // pair, and is not reused after that.
    private static class ActiveWorkbook {
        private final Workbook wb;
        private final Sheet sheet;

        private Row row;
        private int nextRow = 0;
        private int nextColumn = 0;

        public ActiveWorkbook() {
            wb = new XSSFWorkbook();
            sheet = wb.createSheet();
        }

        public void setSheetName(String title) {
            // Index 0 is the only sheet the constructor creates.
            wb.setSheetName(0, WorkbookUtil.createSafeSheetName(title));
        }

        public void write(OutputStream out) throws IOException {
            wb.write(out);
        }

        public void nextRow() {
            // Post-increment: the first call creates row 0. row stays null until this has run
            // once.
            row = sheet.createRow(nextRow++);
            nextColumn = 0;
        }

        public void addCell(String value) {
            Cell cell = row.createCell(nextColumn++);
            // Null values become empty cells.
            cell.setCellValue(value != null ? value : "");
        }
    }

    /**
     * Combination logic to support turning rows with multiple values on multiple 
     * columns to multiple rows with one single value pr. column.
     */
    public static class Combinations {
        public static List<List<String>> combine(List<List<String>> source) {
            List<List<String>> result = new ArrayList<>();
            _combine(source, 0, new Stack<String>(), result);
            return result;
        }

        private static void _combine(List<List<String>> source,
                int index, Stack<String> row, List<List<String>> result) {
            // A row is kept only if it holds a value, so an all-empty source gives no rows instead
            // of one blank row.
            if (index >= source.size()) {
                if (!row.isEmpty()) {
                    // Copied because the stack is popped again after this returns.
                    result.add(new ArrayList<>(row));
                }
                return;
            }
            
            // An empty column pushes nothing, so later values move one column left in that row.
            if (!source.get(index).isEmpty()) {
                for (String value : source.get(index)) {
                    // Backtracking: push one value, recurse into the next column, then pop to try
                    // the next value.
                    row.push(value);
                    _combine(source, index + 1, row, result);
                    row.pop();
                }
            } else {
                _combine(source, index + 1, row, result);
            }
        }
    }
}
