/*
 * Renders result cells in two steps: the cell is first styled by what its table model offers, then
 * its text is replaced by getHighlightedText, which looks the cell up in the last results given to
 * setSearchResults. Those results stay stored until the next search, so every repaint keeps the
 * marks.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.Component;
import java.awt.Font;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import se.pelrabex.mt.queries.ui.models.QueryResultModel;
import se.pelrabex.mt.queries.ui.models.TranslationModel;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.mt.ui.search.table.SearchResults;
import se.pelrabex.mt.ui.search.table.UIDefaultTableSearchModel;
import se.pelrabex.mt.ui.search.table.UITableSearchRenderer;

/**
 * Renders the cells of query results with the icon and font the result model gives, marks the
 * text found by the table search, and shows untranslated cells of the translation view in
 * italics. The listener is told every new search result.
 */
public class QueryResultRenderer extends UITableCellRenderer implements UITableSearchRenderer {

    /**
     * Background colour of the span that wraps the found part of a cell.
     */
    private static final String HIGHLIGHT = "#ffd27f";

    private final Consumer<SearchResults<UIDefaultTableSearchModel.DefaultSearchResult>> searchListener;
    /**
     * Starts empty, so cells render unmarked before any search.
     */
    private SearchResults<?> results = new SearchResults<>("", List.of(), null);

    public QueryResultRenderer(Consumer<SearchResults<UIDefaultTableSearchModel.DefaultSearchResult>> searchListener) {
        this.searchListener = searchListener;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setSearchResults(SearchResults<?> results) {
        this.results = results;
        // The listener receives the same results object that was just stored for rendering.
        searchListener.accept((SearchResults<UIDefaultTableSearchModel.DefaultSearchResult>) results);
    }

    /**
     * @return the text with the found part marked, as HTML, when the cell is a search match;
     *         otherwise the text as it is
     */
    public String getHighlightedText(String text, int row, int column) {
        // Results are matched by the row and column the renderer was called with, which are view
        // indices; the first match with a usable range is the one marked.
        for (SearchResults.SearchResult result : results.getResults()) {
            if (result.getRow() == row && result.getColumn() == column
                    && result instanceof UIDefaultTableSearchModel.DefaultSearchResult) {
                UIDefaultTableSearchModel.DefaultSearchResult match = (UIDefaultTableSearchModel.DefaultSearchResult) result;
                int start = match.highlightStart();
                int end = match.highlightEnd();
                // A range outside the text, such as start 1 and end 5 on "abc", or an empty range,
                // leaves the cell unmarked rather than failing in substring.
                if (start >= 0 && end <= text.length() && start < end) {
                    // Each part is escaped so that angle brackets in cell text stay visible text,
                    // and nobr keeps the marked cell on one line.
                    return "<html><nobr>" + escape(text.substring(0, start))
                            + "<span style=\"background-color:" + HIGHLIGHT + ";\">" + escape(text.substring(start, end))
                            + "</span>" + escape(text.substring(end)) + "</nobr></html>";
                }
            }
        }
        return text;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        JLabel label = (JLabel) c;
        TableModel model = table.getModel();
        int modelRow = table.convertRowIndexToModel(row);
        int modelColumn = table.convertColumnIndexToModel(column);
        String text = Objects.toString(value, "");
        // Icon and font lookups use model indices; the row check skips rows the model no longer
        // has.
        if (model instanceof QueryResultModel && modelRow < model.getRowCount()) {
            QueryResultModel<?, ?> qm = (QueryResultModel<?, ?>) model;
            label.setIcon(qm.getIcon(modelRow, modelColumn));
            Font font = qm.getFont(label.getFont(), modelRow, modelColumn);
            // Without a font from the model, the label keeps the font set by the parent renderer.
            if (font != null) {
                label.setFont(font);
            }
        } else if (model instanceof TranslationModel && modelRow < model.getRowCount()) {
            TranslationModel<?, ?> tm = (TranslationModel<?, ?>) model;
            if (!tm.isTranslated(modelRow, modelColumn)) {
                label.setFont(label.getFont().deriveFont(Font.ITALIC));
                // Selected cells keep the selection foreground so they stay readable.
                if (!isSelected) {
                    label.setForeground(UIColorScheme.PELRABEX_GRAY_MEDIUM);
                }
            }
        }
        label.setText(getHighlightedText(text, row, column));
        return label;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
