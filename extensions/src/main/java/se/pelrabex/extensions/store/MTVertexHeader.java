/*
 * Gives the summary of a vertex: ID, UUID, bounds, label bounds per language, font, layer, z-order
 * and type, and its symbol as a header or as an ID.
 */
package se.pelrabex.extensions.store;

import java.awt.Font;
import java.awt.Rectangle;

import se.pelrabex.extensions.type.SymbolType;

/**
 * The summary of a vertex.
 */
public interface MTVertexHeader {

    Rectangle getBounds();

    long getID();

    Rectangle getLabelBounds(MTLanguageHeader language);

    Font getLabelFont();

    MTLayerHeader getLayer();

    MTSymbolHeader getSymbol();

    long getSymbolID();

    SymbolType getType();

    String getUUID();

    int getZOrder();

    void setProperty(String provider, String name, String value);
}
