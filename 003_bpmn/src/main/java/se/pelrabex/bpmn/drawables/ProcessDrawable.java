/*
 * Draws a rounded rectangle with a 16x16 image marker centred along its bottom edge. Shape 0 is
 * the stroked, filled frame. Shape 1 is the marker's rectangle, which has no stroke or paint and
 * is shown through the fill image. The image is rendered once in the constructor and reused. Paint
 * transforms apply only to shape 0 and depend on the vertex's settings.
 */
package se.pelrabex.bpmn.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ProcessDrawable extends AbstractDrawable
{
    private final MTCompleteVertex vertex;
    private final BufferedImage image;

    public ProcessDrawable(MTCompleteVertex vertex)
    {
        this.vertex = vertex;
        // Rendered once here and then returned for every index and language.
        image = createImage("/icons/decorators/subprocess.png");
    }

    @Override
    public int getShapeCount(Rectangle bounds)
    {
        return 2;
    }

    @Override
    public Shape getShape(int index, Rectangle bounds)
    {
        if (index == 0) {
            // The corner arcs are 10 px wide and 10 px high whatever the vertex size.
            double corner = 10;
            return new RoundRectangle2D.Double(
                    bounds.x, bounds.y, bounds.width, bounds.height,
                    corner, corner);
        } else {
            return getBounds(bounds);
        }
    }

    @Override
    public Stroke getStroke(int index)
    {
        // Shape 1 gets a null stroke and no paint; only its fill image shows.
        return index == 0 ? new BasicStroke(1) : null;
    }

    @Override
    public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds)
    {
        if (index == 0) {
            switch (paintMode) {
            case STROKE:
                return Color.BLACK;

            case FILL:
                return Color.WHITE;

            default:
                // TEXT and other modes for the frame are left to AbstractDrawable.
                return super.getPaint(paintMode, index, bounds);
            }
        } else {
            return null;
        }
    }

    @Override
    public boolean isBorder(int index)
    {
        return index == 0;
    }

    @Override
    public boolean isPaintTransformable(PaintMode paintMode, int index)
    {
        if (index == 0) {
            if (vertex == null)
                return false;

            switch (paintMode) {
            case STROKE:
                return vertex.getBorderStroke() != null;
            case FILL:
                return vertex.getColorTransformer() != null;

            case TEXT:
                return vertex.isManualLabelColor();
            }

            return false;
        }

        return false;
    }

    @Override
    public boolean isFillImage(int index)
    {
        // Only shape 1 is filled with the image from getFillImage.
        return index == 1;
    }

    @Override
    public BufferedImage getFillImage(int index, MTLanguage lang)
    {
        return image;
    }

    private BufferedImage createImage(String path)
    {
        // A 16x16 ARGB canvas starts fully transparent. The icon is painted at the origin with no
        // component, and the graphics context is then disposed.
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Icon icon = new HiDpiIcon(getClass().getResource(path));
        Graphics2D g = img.createGraphics();

        icon.paintIcon(null, g, 0, 0);
        g.dispose();

        return img;
    }

    public Rectangle getBounds(Rectangle vertexBounds)
    {
        // Example: vertex bounds (10,20,100,60) give x = 10 + 84/2 = 52 and y = 20 + 60 - 20 = 60,
        // leaving a 4 px margin below the 16 px marker. Odd widths round down.
        int x = vertexBounds.x + (vertexBounds.width - 16) / 2;
        int y = vertexBounds.y + vertexBounds.height - 20;

        return new Rectangle(x, y, 16, 16);
    }
}
