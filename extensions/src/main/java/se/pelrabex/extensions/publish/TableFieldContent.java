/*
 * Field content shown as a grid of texts, with column titles and cells looked up by index for each
 * language.
 */
package se.pelrabex.extensions.publish;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * Field content that is a table of texts.
 */
public abstract class TableFieldContent implements FieldContent {

    @Override
    public String getContentID() {
        // This fixed ID marks every table content, setting it apart from the "text" of text
        // content.
        return "table";
    }

    public abstract int getColumnCount();

    public abstract String getColumnTitle(MTLanguage language, int column);

    public abstract int getRowCount();

    public abstract String getValueAt(MTLanguage language, int row, int column);
}
