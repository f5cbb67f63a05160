package se.pelrabex.db;

import java.util.List;

/**
 * A database table as read from the connection's metadata.
 */
public interface Table {

    String getName();

    /**
     * @return the column names, in table order
     */
    List<String> getColumns();

    /**
     * @return the primary key columns, empty when the table has no primary key
     */
    List<String> getPrimaryKey();

    /**
     * @return the single-column foreign keys of the table
     */
    List<ForeignKey> getForeignKeys();

    /**
     * @return whether the column accepts null
     */
    boolean isNullable(String column);

    /**
     * @return whether the database fills in the column (auto increment / identity)
     */
    boolean isAutoIncrement(String column);

    /**
     * A foreign key from one column of a table to one column of another (or the same) table.
     */
    record ForeignKey(String name, String column, String referencedTable, String referencedColumn) {
    }
}
