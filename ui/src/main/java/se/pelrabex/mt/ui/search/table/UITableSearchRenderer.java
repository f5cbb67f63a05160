package se.pelrabex.mt.ui.search.table;

import javax.swing.table.TableCellRenderer;

/**
 * A table renderer that highlights the matches of a table search.
 */
public interface UITableSearchRenderer extends TableCellRenderer {

    /**
     * @param results the current matches and focus
     */
    void setSearchResults(SearchResults<?> results);
}
