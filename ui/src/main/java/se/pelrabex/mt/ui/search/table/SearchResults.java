package se.pelrabex.mt.ui.search.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The matches of one table search, in table order, with one of them focused. Instances are
 * immutable: moving the focus gives new results.
 *
 * @param <T> the type of the matches
 */
public class SearchResults<T extends SearchResults.SearchResult> {

    /**
     * A matching cell, in view coordinates of the table.
     */
    public static class SearchResult {

        private final int row;
        private final int column;

        public SearchResult(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            SearchResult other = (SearchResult) o;
            return row == other.row && column == other.column;
        }

        @Override
        public int hashCode() {
            return Objects.hash(row, column);
        }
    }

    private final String searchString;
    private final List<T> results;
    private final int focusedIndex;

    /**
     * @param searchString the searched text
     * @param results the matches in table order
     * @param focused the match to keep the focus on, or null for no focus. If the cell is no
     *                longer a match, the focus goes to the next match after it.
     */
    @SuppressWarnings("unchecked")
    public SearchResults(String searchString, List<? extends SearchResult> results, SearchResult focused) {
        this.searchString = searchString;
        this.results = Collections.unmodifiableList(new ArrayList<>((List<T>) results));
        this.focusedIndex = indexFor(this.results, focused);
    }

    private SearchResults(String searchString, List<T> results, int focusedIndex) {
        this.searchString = searchString;
        this.results = results;
        this.focusedIndex = focusedIndex;
    }

    private static int indexFor(List<? extends SearchResult> results, SearchResult focused) {
        if (focused == null) {
            return -1;
        }
        for (int i = 0; i < results.size(); i++) {
            SearchResult r = results.get(i);
            if (r.getRow() == focused.getRow() && r.getColumn() == focused.getColumn()) {
                return i;
            }
        }
        for (int i = 0; i < results.size(); i++) {
            SearchResult r = results.get(i);
            if (r.getRow() > focused.getRow()
                    || (r.getRow() == focused.getRow() && r.getColumn() > focused.getColumn())) {
                return i;
            }
        }
        return -1;
    }

    public String getSearchString() {
        return searchString;
    }

    public List<T> getResults() {
        return results;
    }

    public int size() {
        return results.size();
    }

    /**
     * @return the index of the focused match, or -1 if none is focused
     */
    public int getFocusedIndex() {
        return focusedIndex;
    }

    public Optional<T> getFocused() {
        return focusedIndex < 0 ? Optional.empty() : Optional.of(results.get(focusedIndex));
    }

    /**
     * @return the results with the focus on the next match, wrapping from the last to the first
     */
    public SearchResults<T> nextFocused() {
        if (results.isEmpty()) {
            return this;
        }
        return new SearchResults<>(searchString, results, (focusedIndex + 1) % results.size());
    }

    /**
     * @return the results with the focus on the previous match, wrapping from the first to the
     *         last
     */
    public SearchResults<T> previousFocused() {
        if (results.isEmpty()) {
            return this;
        }
        int index = focusedIndex <= 0 ? results.size() - 1 : focusedIndex - 1;
        return new SearchResults<>(searchString, results, index);
    }
}
