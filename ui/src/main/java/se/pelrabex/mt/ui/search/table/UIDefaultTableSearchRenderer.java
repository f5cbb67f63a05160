/*
 * Paints table cells by search state. The base renderer styles each cell first. The focused
 * result's cell then gets the stronger background, and any other cell in the current results gets
 * the lighter one. All other cells keep the base look. setSearchResults only swaps the results
 * that the next paint reads.
 */
package se.pelrabex.mt.ui.search.table;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

import javax.swing.JTable;

import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

/**
 * A table renderer that paints the cells matching a table search with a light background and
 * the focused match with a stronger one.
 */
public class UIDefaultTableSearchRenderer extends UITableCellRenderer implements UITableSearchRenderer {

    private static final Color MATCH_BACKGROUND = new Color(255, 236, 179);
    private static final Color FOCUS_BACKGROUND = new Color(255, 193, 129);

    /**
     * Starts with no results and no focus, so cells paint normally before any search runs.
     */
    private SearchResults<?> results = new SearchResults<>("", List.of(), null);

    @Override
    public void setSearchResults(SearchResults<?> results) {
        this.results = results;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        SearchResults.SearchResult focused = results.getFocused().orElse(null);
        if (focused != null && focused.getRow() == row && focused.getColumn() == column) {
            setBackground(FOCUS_BACKGROUND);
        } else if (isMatch(row, column)) {
            setBackground(MATCH_BACKGROUND);
        }
        return this;
    }

    /**
     * Scans every result for each painted cell, so painting cost grows with the number of matches.
     */
    private boolean isMatch(int row, int column) {
        for (SearchResults.SearchResult r : results.getResults()) {
            if (r.getRow() == row && r.getColumn() == column) {
                return true;
            }
        }
        return false;
    }
}
