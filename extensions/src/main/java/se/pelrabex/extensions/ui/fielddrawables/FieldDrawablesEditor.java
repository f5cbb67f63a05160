package se.pelrabex.extensions.ui.fielddrawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;

import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.type.SymbolType;

/**
 * Service with the panel in which the user sets how the symbols of a type look in a colour
 * profile, including the field decorators drawn on them.
 */
public interface FieldDrawablesEditor {

    /**
     * Loads the settings of the colour profile.
     */
    void init(String colorSchemeTitle);

    Component getUI();

    void setSymbolType(SymbolType symbolType);

    /**
     * @return whether a decorator is active for the symbol type shown
     */
    boolean isDecoratorActive();

    boolean isDecoratorsAvailableFor(SymbolType symbolType);

    /**
     * The runnable is run when the decorators change.
     */
    void setDecoratorChangeListener(Runnable onDecoratorChanged);

    void setFill(MTColorTransformer fill);

    MTColorTransformer getFill();

    void setStroke(BasicStroke stroke);

    BasicStroke getStroke();

    void setStrokeColor(Color color);

    Color getStrokeColor();

    void setLabelColor(Color color);

    MTColorTransformer getLabelColor();

    /**
     * Drops the changes not saved.
     */
    void reset();

    void save();

    void updateColorProfileTitle(String oldTitle, String newTitle);
}
