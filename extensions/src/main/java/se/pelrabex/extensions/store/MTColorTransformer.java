package se.pelrabex.extensions.store;

import java.awt.Color;

public interface MTColorTransformer {
    Color getBaseColor();

    MTColorTransformer.Type getType();

    Color transformColor(Color color);

    public enum Type {
        SOLID_COLOR,
        HSB_TRANSFORMATION
    }
}
