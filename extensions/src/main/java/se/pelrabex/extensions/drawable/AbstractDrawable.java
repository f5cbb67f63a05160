package se.pelrabex.extensions.drawable;

import java.awt.Font;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Stroke;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * Base for drawables that only give shapes: no shadow, no border, no text, no fill image, and
 * paints that stay as the drawable gives them. Subclasses give the id, the shapes and the outline
 * and override what else they draw.
 */
public abstract class AbstractDrawable implements Drawable {

    @Override
    public boolean isPaintTransformable(PaintMode paintMode, int index) {
        return false;
    }

    @Override
    public boolean hasShadow() {
        return false;
    }

    @Override
    public boolean isBorder(int index) {
        return false;
    }

    @Override
    public boolean isFillImage(int index) {
        return false;
    }

    @Override
    public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds) {
        return null;
    }

    @Override
    public Stroke getStroke(int index) {
        return null;
    }

    @Override
    public Image getFillImage(int index, MTLanguage lang) {
        return null;
    }

    @Override
    public boolean hasText(int index) {
        return false;
    }

    @Override
    public String getText(int index, MTLanguage lang) {
        return null;
    }

    @Override
    public Font getTextFont(int index) {
        return null;
    }

    @Override
    public TextDirection getTextDirection(int index) {
        return TextDirection.HORIZONTAL;
    }

    @Override
    public TextHorizontalAlign getTextHorizontalAlign(int index) {
        return TextHorizontalAlign.CENTER;
    }

    @Override
    public TextVerticalAlign getTextVerticalAlign(int index) {
        return TextVerticalAlign.MIDDLE;
    }
}
