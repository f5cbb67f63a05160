/*
 * Draws a horizontal line through the vertical middle of the bounds, with an optional arrowhead at
 * either end. Shape indices are packed: 0 is the line, then the start arrow if enabled, then the
 * end arrow. The line uses the given stroke; the arrows use EdgeArrow's shared stroke and are
 * filled with the line paint only when fillArrow is set. Arrow geometry comes from EdgeArrow, and
 * TEXT paint is left to AbstractDrawable.
 */
package se.pelrabex.bpmn.drawables;

import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.mt.tools.geom.ShapeTools;

public class LineDrawable extends AbstractDrawable
{
    private enum ShapeType {
        LINE,
        START_ARROW,
        END_ARROW
    }

    /**
     * Builds the arrowhead shapes for both ends.
     */
    private final EdgeArrow arrowUtil = new EdgeArrow();

    private final Paint paint;
    private final Stroke stroke;
    private final boolean arrowAtStart;
    private final boolean arrowAtEnd;
    /**
     * When true, arrows are filled and the line keeps its full length. When false, the line is
     * shortened under each arrow.
     */
    private final boolean fillArrow;

    public LineDrawable(
            Paint paint, Stroke stroke, boolean arrowAtStart, boolean arrowAtEnd,
            boolean fillArrow)
    {
        this.paint = paint;
        this.stroke = stroke;
        this.arrowAtStart = arrowAtStart;
        this.arrowAtEnd = arrowAtEnd;
        this.fillArrow = fillArrow;
    }

    @Override
    public boolean isPaintTransformable(PaintMode paintMode, int index)
    {
        return true;
    }

    @Override
    public boolean isBorder(int index)
    {
        return index == 0;
    }

    @Override
    public int getShapeCount(Rectangle bounds)
    {
        // Gives between one and three shapes. Example: an arrow at the end only gives 2, with
        // index 1 being the end arrow.
        return 1 + (arrowAtStart ? 1 : 0) + (arrowAtEnd ? 1 : 0);
    }

    @Override
    public Shape getShape(int index, Rectangle bounds)
    {
        ShapeType shape = getShapeType(index);

        if (shape == ShapeType.LINE)
            return createLine(bounds);
        else if (shape == ShapeType.START_ARROW)
            return createStartArrow(bounds);
        else
            return createEndArrow(bounds);
    }


    @Override
    public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds)
    {
        switch (paintMode) {
        case FILL:
            // The line at index 0 is never filled. Arrows are filled with the line paint only when
            // fillArrow is set.
            return index == 0 ? null : (fillArrow ? paint : null);

        case STROKE:
            return paint;

        case TEXT:
            return super.getPaint(paintMode, index, bounds);

        default:
            return null;
        }
    }

    @Override
    public Stroke getStroke(int index)
    {
        // Only the line uses the caller's stroke; every arrow index uses EdgeArrow.ARROW_STROKE.
        return index == 0 ? stroke : EdgeArrow.ARROW_STROKE;
    }

    private ShapeType getShapeType(int index)
    {
        if (index == 0)
            return ShapeType.LINE;

        // If there is no start arrow, index 1 can only be the end arrow.
        if (index == 1)
            return arrowAtStart ? ShapeType.START_ARROW : ShapeType.END_ARROW;

        // Index 2 is always the end arrow, and any larger index also maps here.
        return ShapeType.END_ARROW;
    }


    private Shape createLine(Rectangle bounds)
    {
        double x1 = bounds.x;
        // Integer division rounds down: height 5 puts the line at y + 2.
        double y1 = bounds.y + bounds.height / 2;
        double x2 = bounds.x + bounds.width;
        double y2 = y1;
        // With outline-only arrows, ShapeTools.shorten is given 8 for each end that has an arrow
        // and 0 for each end that has none.
        Shape line = new Line2D.Double(x1, y1, x2, y2);

        // shorten if arrow should be drawn over
        if ((arrowAtStart || arrowAtEnd) && !fillArrow)
            line = ShapeTools.shorten((Line2D)line, arrowAtStart ? 8 : 0, arrowAtEnd ? 8 : 0);

        return line;
    }

    private boolean isDoubleEnded()
    {
        // Used to choose the smallest arrow size when two arrows must share narrow bounds.
        return arrowAtStart && arrowAtEnd;
    }

    private Shape createStartArrow(Rectangle bounds)
    {
        // The start arrow's point sits at the left middle of the bounds and faces angle PI, which
        // is leftward.
        int x = bounds.x;
        int y = bounds.y + bounds.height / 2;

        // Above 16 px wide, EdgeArrow's default size is used. Narrower bounds pass explicit
        // smaller size arguments: 6,4 when both ends have arrows, otherwise 7,5.
        if (bounds.width > 16) {
            return arrowUtil.createArrow(new Point2D.Double(x, y), Math.PI);
        } else if (isDoubleEnded()) {
            return arrowUtil.createArrow(new Point2D.Double(x, y), Math.PI, 6, 4);
        } else {
            return arrowUtil.createArrow(new Point2D.Double(x, y), Math.PI, 7, 5);
        }
    }

    private Shape createEndArrow(Rectangle bounds)
    {
        // The end arrow's point sits at the right middle of the bounds and faces angle 0, which is
        // rightward.
        int x = bounds.x + bounds.width;
        int y = bounds.y + bounds.height / 2;

        if (bounds.width > 16) {
            return arrowUtil.createArrow(new Point2D.Double(x, y), 0);
        } else if (isDoubleEnded()) {
            return arrowUtil.createArrow(new Point2D.Double(x, y), 0, 6, 4);
        } else{
            return arrowUtil.createArrow(new Point2D.Double(x, y), 0, 7, 5);
        }
    }
}
