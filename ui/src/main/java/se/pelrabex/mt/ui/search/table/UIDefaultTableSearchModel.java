package se.pelrabex.mt.ui.search.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A searchable table model that finds a text, ignoring case, in the cells of the searchable
 * column class. Each match records where in the cell text it was found.
 */
public abstract class UIDefaultTableSearchModel extends AbstractTableModel implements UITableSearchModel {

    /**
     * A match with the cell text and the range of the found text in it.
     */
    public static class DefaultSearchResult extends SearchResults.SearchResult {

        private final String value;
        private final int start;
        private final int end;

        public DefaultSearchResult(int row, int column, String value, int start, int end) {
            super(row, column);
            this.value = value;
            this.start = start;
            this.end = end;
        }

        /**
         * @return the whole text of the cell
         */
        public String getValue() {
            return value;
        }

        public int highlightStart() {
            return start;
        }

        public int highlightEnd() {
            return end;
        }
    }

    /**
     * The default searches cells of class String.
     */
    @Override
    public Class<?> getSearchableClass() {
        return String.class;
    }

    /**
     * @return the text of a cell that is searched; the default is the cell value as a string,
     *         null for an empty cell
     */
    public String getSearchableValue(int row, int column) {
        Object value = getValueAt(row, column);
        return value == null ? null : value.toString();
    }

    @Override
    public List<SearchResults.SearchResult> search(String text) {
        List<SearchResults.SearchResult> results = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return results;
        }
        for (int row = 0; row < getRowCount(); row++) {
            for (int column = 0; column < getColumnCount(); column++) {
                if (getColumnClass(column) != getSearchableClass()) {
                    continue;
                }
                String value = getSearchableValue(row, column);
                if (value == null) {
                    continue;
                }
                int index = indexOfIgnoreCase(value, text);
                if (index >= 0) {
                    results.add(new DefaultSearchResult(row, column, value, index, index + text.length()));
                }
            }
        }
        return results;
    }

    private static int indexOfIgnoreCase(String value, String text) {
        for (int i = 0; i + text.length() <= value.length(); i++) {
            if (value.regionMatches(true, i, text, 0, text.length())) {
                return i;
            }
        }
        return -1;
    }
}
