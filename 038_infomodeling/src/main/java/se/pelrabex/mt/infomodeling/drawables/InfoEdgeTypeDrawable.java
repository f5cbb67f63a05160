/*
 * Draws a sample of an edge type inside any given rectangle: a horizontal line through its
 * vertical middle, plus a small open bracket at the left end when many at start and at the right
 * end when many at end. Only the two flags, the paint and the stroke are stored. Each shape is
 * rebuilt from the bounds on every getShape call, and getShapeCount together with getShapeType
 * decides which index holds which shape.
 */
package se.pelrabex.mt.infomodeling.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

import se.pelrabex.extensions.drawable.Drawable;

public class InfoEdgeTypeDrawable extends AbstractDrawable {

    /**
     * These are the three kinds of shape an index can stand for; getShapeType holds the mapping.
     */
    private static enum ShapeType {
        LINE,
        START_ARROW,
        END_ARROW;
    }

    /**
     * Each bracket is 4 units deep and spans 2 units above and below the line.
     */
    private static final int END_LENGTH = 4;
    private static final int END_WIDTH = 4;

    private Paint paint;
    private Stroke stroke;
    private boolean manyAtStart;
    private boolean manyAtEnd;


    public InfoEdgeTypeDrawable(boolean manyAtStart, boolean manyAtEnd) {
        paint = Color.BLACK;
        stroke = new BasicStroke(1f);
        this.manyAtStart = manyAtStart;
        this.manyAtEnd = manyAtEnd;
    }


    boolean isManyAtStart() {
        return manyAtStart;
    }


    boolean isManyAtEnd() {
        return manyAtEnd;
    }

    @Override
    public boolean isBorder(int index) {
        return index == 0;
    }

    @Override
    public boolean isPaintTransformable(Drawable.PaintMode paintMode, int index) {
        return true;
    }

    @Override
    public int getShapeCount(Rectangle bounds) {
        // The result ranges from 1 (line only) to 3 (line and both brackets).
        return 1
                + (isManyAtStart() ? 1 : 0)
                + (isManyAtEnd() ? 1 : 0);
    }

    @Override
    public Shape getShape(int index, Rectangle bounds) {
        ShapeType shape = getShapeType(index);
        if (shape == ShapeType.LINE) {
            return createLine(bounds);
        } else if (shape == ShapeType.START_ARROW) {
            return createStartShape(bounds);
        } else {
            return createEndShape(bounds);
        }
    }

    @Override
    public Paint getPaint(Drawable.PaintMode paintMode, int index, Rectangle bounds) {
        if (paintMode == Drawable.PaintMode.STROKE) {
            return paint;
        } else {
            return super.getPaint(paintMode, index, bounds);
        }
    }

    @Override
    public Stroke getStroke(int index) {
        return stroke;
    }


    /**
     * Index 1 is the start bracket only when many at start; otherwise it is the end bracket.
     * Example: manyAtStart false and manyAtEnd true give a count of 2, and index 1 maps to
     * END_ARROW. With both flags true, index 1 is START_ARROW and index 2 is END_ARROW.
     */
    private ShapeType getShapeType(int index) {
        if (index == 0) {
            return ShapeType.LINE;
        } else if (index == 1) {
            return isManyAtStart() ? ShapeType.START_ARROW : ShapeType.END_ARROW;
        } else {
            return ShapeType.END_ARROW;
        }
    }


    private Shape createLine(Rectangle bounds) {
        double x1 = bounds.x;
        // The middle uses integer division. Example: bounds (0,0,40,15) give y = 7 and a line from
        // (0,7) to (40,7).
        double y1 = bounds.y + bounds.height / 2;
        double x2 = bounds.x + bounds.width;
        double y2 = y1;
        return new Line2D.Double(x1, y1, x2, y2);
    }

    private Shape createStartShape(Rectangle bounds) {
        int x = bounds.x;
        int y = bounds.y + bounds.height / 2;
        GeneralPath path = new GeneralPath();
        // The closed side sits at x+4 and the open ends at the left edge. With bounds (0,0,40,15)
        // the bracket spans x 0..4 and y 5..9.
        path.moveTo(x, y - END_WIDTH / 2);
        path.lineTo(x + END_LENGTH, y - END_WIDTH / 2);
        path.lineTo(x + END_LENGTH, y + END_WIDTH / 2);
        path.lineTo(x, y + END_WIDTH / 2);
        return path;
    }

    private Shape createEndShape(Rectangle bounds) {
        // This mirrors createStartShape: the open ends are at the right edge and the closed side
        // sits 4 units inside it.
        int x = bounds.x + bounds.width;
        int y = bounds.y + bounds.height / 2;
        GeneralPath path = new GeneralPath();
        path.moveTo(x, y - END_WIDTH / 2);
        path.lineTo(x - END_LENGTH, y - END_WIDTH / 2);
        path.lineTo(x - END_LENGTH, y + END_WIDTH / 2);
        path.lineTo(x, y + END_WIDTH / 2);
        return path;
    }
}
