package se.pelrabex.mt.ui.search.table;

import java.util.List;

import javax.swing.table.TableModel;

/**
 * A table model that can be searched by a {@link UITableSearch}.
 */
public interface UITableSearchModel extends TableModel {

    /**
     * @return the column class whose cells are searched; the table's renderer for this class
     *         shows the matches
     */
    Class<?> getSearchableClass();

    /**
     * @param text the text to find
     * @return the matching cells in table order, empty for an empty text
     */
    List<SearchResults.SearchResult> search(String text);
}
