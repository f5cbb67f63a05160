package se.pelrabex.extensions.store;

import java.awt.Font;
import java.awt.Rectangle;
import java.util.Collection;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.type.SymbolType;

public interface MTVertexHeader {
    Rectangle getBounds();

    Drawable getDrawable();

    long getID();

    Collection<MTCompleteEdge> getInEdges();

    Rectangle getLabelBounds(MTLanguageHeader language);

    Font getLabelFont();

    MTCompleteLayer getLayer();

    MTCompleteModel getModel();

    MTSymbolHeader getSymbol();

    long getSymbolID();

    SymbolType getType();

    String getUUID();

    void setProperty(String provider, String name, String value);
}
