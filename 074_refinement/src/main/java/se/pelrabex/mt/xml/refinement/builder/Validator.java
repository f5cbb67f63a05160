package se.pelrabex.mt.xml.refinement.builder;

import java.util.Locale;

/**
 * Callback called when a value for an element in the table is changed 
 * (including adding new rows).
 */
public interface Validator
{
  /**
   * Validate the given row and column cell.
   *
   * @param row the row to check
   * @param column the column to check
   * @param value the new value
   * @param isNew is the given row a newly added row
   * @param valueLookup perform lookup for values for the current refinement element
   * @param locale the current locale, e.g. to localise refinement column names
   * when displaying errors
   * @return the error message(s) for the given row and column, not {@code null}
   */
 public String validate(int row, int column, String value, boolean isNew, ValueLookup valueLookup, Locale locale);

  /**
   * Callback to lookup values of the XML element that is currently handled.
   */
  public interface ValueLookup
  {
    /**
     * Perform a lookup of the given element and column.
     * @param row the row to look up in
     * @param column the column to look up in
     * @return the value for the row, column, the empty string if no value was
     * given, never {@code null}
     */
    public String lookup(int row, int column);

    /**
     * Get the number of rows.
     * 
     * @return gets the number of rows currently defined for the element the
     * refinement is attached to
     */
    int rowSize();

    /**
     * Get the number of columns.
     * 
     * @return gets the number of columns currently defined for the element the
     * refinement is attached to
     */
    int columnSize();
  }
}
