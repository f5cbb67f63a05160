/*
 * Integer width and height of a symbol, plus whether the size may be edited.
 */
package se.pelrabex.config.repository;

public interface ISymbolSize {

    String getSymbol();

    int getHeight();

    int getWidth();

    boolean isEditable();
}
