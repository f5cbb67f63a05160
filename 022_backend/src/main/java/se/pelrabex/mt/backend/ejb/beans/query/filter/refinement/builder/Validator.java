package se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.builder;

import java.util.Locale;

/**
 * Interface to implement when checking whether a value in a
 * {@link RefinementTemplateElement} column is valid.
 *
 */
public interface Validator {

    /**
     * Check if a value of a refinement element is valid. This can for example be
     * that a number is greater than a specified number.
     *
     * @param row the row number being checked
     * @param column the column number being checked
     * @param value the string value of the column to be checked
     * @param isNew {@code true} if the value being checked is newly added
     * @param valueLookup interface to look up values for checking dependencies
     * @param locale the locale to use when producing {@code String} errors
     * @return an empty {@code String} if the value is valid, an error message
     * otherwise, or, if the value not only fails validation but should be
     * prohibited, a {@code null} value
     */
    String validate(int row, int column, String value, boolean isNew, ValueLookup valueLookup, Locale locale);

    /**
     * Interface to look up values in refinement element columns
     */
    public interface ValueLookup {

        /**
         * Look up a value in a column
         *
         * @param row the row number
         * @param column the column number
         * @return the value in the column or {@code null} if no such column
         */
        String lookup(int row, int column);

        /**
         * Get the number of rows in the element this lookup refers to
         *
         * @return the number of rows
         */
        int rowSize();

        /**
         * Get the number of columns in the element this lookup refers to
         *
         * @return the number of columns
         */
        int columnSize();
    }

}
