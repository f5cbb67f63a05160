package se.pelrabex.mt.ui.table;

/**
 * Names what a table header or cell shows, such as the kind of object in a header or the mark in a
 * cell. Equal IDs draw the same, so each is rendered once.
 */
public interface Classifier {

    String getID();
}
