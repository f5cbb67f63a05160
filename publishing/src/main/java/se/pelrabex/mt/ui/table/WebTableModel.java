package se.pelrabex.mt.ui.table;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * A table with titled rows and columns whose cells hold marks, as shown in the client, in SVG,
 * and in a published site. Rows and columns may be group heads, which can carry a colour.
 */
public interface WebTableModel {

    int getRowCount();

    int getColumnCount();

    String getRowTitle(int row);

    String getColumnTitle(int column);

    /**
     * @return what kind of object the row is, for its icon
     */
    Classifier getRowClassifier(int row);

    Classifier getColumnClassifier(int column);

    boolean isRowGroup(int row);

    boolean isColumnGroup(int column);

    /**
     * @return the colour of the row's group as "#rrggbb", if it has one
     */
    Optional<String> getRowColor(int row);

    Optional<String> getColumnColor(int column);

    /**
     * @return the IDs of the contexts (such as models) the row belongs to, if the row is grouped
     */
    Optional<Collection<String>> getRowContext(int row);

    Optional<Collection<String>> getColumnContext(int column);

    /**
     * @return the marks of the cell, empty for an empty cell
     */
    List<Classifier> getCellClassifiers(int row, int column);

    /**
     * @return the names of the marks, for a tool tip
     */
    String getCellText(int row, int column);
}
