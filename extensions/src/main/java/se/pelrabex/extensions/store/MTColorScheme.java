/*
 * Editable color scheme that sets colors, strokes and color transformers for each symbol variant
 * and for each relation type. Symbol variants have a fill transformer, border color, border
 * stroke, label color and label transformer. Relation types have a stroke, stroke color, label
 * color and label transformer. Each setter keyed by variant or type has a matching remove method.
 * save and remove declare MTAccessException.
 */
package se.pelrabex.extensions.store;

import java.awt.BasicStroke;
import java.awt.Color;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * The colors and strokes of symbol variants and relation types in a repository.
 */
public interface MTColorScheme extends MTColorSchemeHeader {

    Color getBorderColor(SymbolVariant variant);

    BasicStroke getBorderStroke(SymbolVariant variant);

    String getColorSchemeData();

    Color getLabelColor(EdgeType edgeType);

    Color getLabelColor(SymbolVariant variant);

    MTColorTransformer getLabelTransformer(EdgeType edgeType);

    MTColorTransformer getLabelTransformer(SymbolVariant variant);

    BasicStroke getStroke(EdgeType edgeType);

    Color getStrokeColor(EdgeType edgeType);

    MTColorTransformer getTransformer(SymbolVariant variant);

    boolean isDefaultColorScheme();

    /**
     * Label transformers can only be read and checked against the default through this interface,
     * since it declares no setter or remove method for them.
     */
    boolean isDefaultLabelTransformer(EdgeType edgeType);

    boolean isDefaultLabelTransformer(SymbolVariant variant);

    boolean isDefaultTransformer(SymbolVariant variant);

    boolean isTitleAvailable();

    void remove() throws MTAccessException;

    void removeBorderColor(SymbolVariant variant);

    void removeBorderStroke(SymbolVariant variant);

    void removeLabelColor(EdgeType edgeType);

    void removeLabelColor(SymbolVariant variant);

    void removeStroke(EdgeType edgeType);

    void removeStrokeColor(EdgeType edgeType);

    void removeTransformer(SymbolVariant variant);

    void resetToDefaults();

    void save() throws MTAccessException;

    void setBorderColor(SymbolVariant variant, Color color);

    void setBorderStroke(SymbolVariant variant, BasicStroke stroke);

    void setColorSchemeData(String data);

    void setDefaultColorScheme(boolean defaultColorScheme);

    void setLabelColor(EdgeType edgeType, Color aColor);

    void setLabelColor(SymbolVariant variant, Color aColor);

    void setStroke(EdgeType edgeType, BasicStroke stroke);

    void setStrokeColor(EdgeType edgeType, Color color);

    void setTitle(String title);

    void setTransformer(SymbolVariant variant, MTColorTransformer aTransformer);
}
