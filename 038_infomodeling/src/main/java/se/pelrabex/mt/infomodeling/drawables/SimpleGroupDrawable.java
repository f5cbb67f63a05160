/*
 * Draws a group symbol as a black-outlined rectangle with a horizontal line across its vertical
 * middle and a vertical line from that line's midpoint down to the bottom edge, forming a T in the
 * lower half. There is no fill, every shape uses a 1-pixel black stroke, and no text is drawn.
 */
package se.pelrabex.mt.infomodeling.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTLanguage;

public class SimpleGroupDrawable extends AbstractDrawable {


    @Override
    public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds) {
        switch (paintMode) {
            case FILL:
                return null;
            case STROKE:
            case TEXT:
                return Color.BLACK;
            default:
                return null;
        }
    }

    @Override
    public boolean isPaintTransformable(Drawable.PaintMode paintMode, int index) {
        return false;
    }

    @Override
    public String getId() {
        return "group-simple-drawable";
    }

    @Override
    public Shape getShape(int index, Rectangle bounds) {
        if (index == 0) {
            return bounds;
        } else if (index == 1) {
            // The halving uses integer division before the offset is added. Example: bounds
            // (10,20,40,30) give a horizontal line from (10,35) to (50,35).
            return new Line2D.Double(
                    bounds.x, bounds.y + bounds.height / 2,
                    bounds.x + bounds.width, bounds.y + bounds.height / 2);
        } else {
            // With the same bounds (10,20,40,30), the vertical line runs from (30,35) down to
            // (30,50). Any index above 1 returns this line.
            return new Line2D.Double(
                    bounds.x + bounds.width / 2, bounds.y + bounds.height / 2,
                    bounds.x + bounds.width / 2, bounds.y + bounds.height);
        }

    }

    @Override
    public int getShapeCount(Rectangle bounds) {
        return 3;
    }

    @Override
    public Stroke getStroke(int index) {
        return new BasicStroke(1f);
    }

    @Override
    public String getText(int index, MTLanguage lang) {
        // No text is supplied; hasText returns false for every index, and the font is null as
        // well.
        return null;
    }

    @Override
    public Drawable.TextDirection getTextDirection(int index) {
        return Drawable.TextDirection.HORIZONTAL;
    }

    @Override
    public Font getTextFont(int index) {
        return null;
    }

    @Override
    public TextHorizontalAlign getTextHorizontalAlign(int index) {
        return TextHorizontalAlign.CENTER;
    }

    @Override
    public TextVerticalAlign getTextVerticalAlign(int index) {
        return TextVerticalAlign.MIDDLE;
    }

    @Override
    public boolean hasText(int index) {
        return false;
    }
}
