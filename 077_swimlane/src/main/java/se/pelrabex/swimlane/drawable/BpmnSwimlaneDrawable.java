/*
 * Draws a BPMN swimlane as a set of indexed shapes that a renderer walks: a light header band
 * along the left or top edge, a small symbol icon inside that band, a dashed outer border and,
 * when there is room, a title box. The constructor settles the orientation from the vertex bounds
 * and paints the symbol icon once into an off-screen image, rotated for horizontal lanes. The
 * shape, paint, stroke and text queries then answer per index from the same orientation and
 * alignment settings. getShapeCount and getShape both use getTitleBounds, so a title squeezed to
 * zero size is left out of the count.
 */
package se.pelrabex.swimlane.drawable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.swimlane.ui.SwimlaneOrientation;
import se.pelrabex.swimlane.ui.SwimlaneTextAlignment;

public class BpmnSwimlaneDrawable implements Drawable{

    /**
     * Thickness in pixels of the header band: its width when the lane is horizontal, its height
     * otherwise.
     */
    private static final int HEADER_SIZE = 30;
    private static final Color DASHED_BORDER_COLOR = Color.GRAY;
    private static final Color BORDER_COLOR = Color.GRAY;
    private static final Color HEADER_COLOR = new Color(245, 245, 245);
    /**
     * Gap in pixels kept between the header edges, the icon and the title box.
     */
    private static final int TEXT_INSET = 4;
    /**
     * One-pixel stroke dashed 2 units on and 2 units off, used only for the outer border.
     */
    private static final Stroke DASHED_STROKE = new BasicStroke(1f,
        BasicStroke.CAP_SQUARE,
        BasicStroke.JOIN_BEVEL, 1f,
        new float[]{2f}, 0f);
    private static final Stroke SIMPLE_STROKE = new BasicStroke(1f);

    /**
     * The indices run header, icon, border, title, so the title is last and a count of
     * SHAPE_COUNT_NO_TITLE leaves out exactly the title.
     */
    private static final int SHAPE_COUNT = 4;
    private static final int SHAPE_COUNT_NO_TITLE = 3;
    private static final int SHAPE_HEADER = 0;
    private static final int SHAPE_VERTEX_IMAGE = 1;
    private static final int SHAPE_DASHED_BORDER = 2;
    private static final int SHAPE_TITLE = 3;

    private final MTCompleteVertex vertex;
    private final SwimlaneOrientation orientation;
    private final SwimlaneTextAlignment textAlignment;
    /**
     * Built once in the constructor from the vertex bounds at that moment; the field is final, so
     * it keeps the orientation the vertex had then.
     */
    private final BufferedImage vertexImage;
    private final MTColorScheme colorScheme;

    public BpmnSwimlaneDrawable(MTCompleteVertex vertex, MTColorScheme colorScheme, 
            SwimlaneOrientation orientation, 
            SwimlaneTextAlignment textAlignment) {
        // orientation must be assigned before getVertexImageBounds and isHorizontal run below,
        // since both switch on it; a null orientation would make that switch throw
        // NullPointerException.
        this.vertex = vertex;
        this.colorScheme = colorScheme;
        this.orientation = orientation;
        this.textAlignment = textAlignment;
        Rectangle imageBounds = getVertexImageBounds(vertex.getBounds());
        // Always 15 by 15, because getVertexImageSize is fixed and the horizontal case only swaps
        // width and height.
        vertexImage = new BufferedImage(imageBounds.width, imageBounds.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = vertexImage.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // A horizontal lane has a vertical header strip, so the icon is turned a quarter turn
        // counterclockwise about the buffer centre (-PI/2 in Java2D's y-down space) to line up
        // with the VERTICAL_UP title.
        if (isHorizontal(vertex.getBounds())) {
            AffineTransform at = new AffineTransform();
            at.translate(imageBounds.width/2, imageBounds.height/2);
            at.rotate(-Math.PI/2);
            at.translate(-imageBounds.height/2, -imageBounds.width/2);
            g2.setTransform(at);
        }
        // Loads the 16-pixel symbol icon for the vertex's variant by its ID and paints it at the
        // buffer origin.
        Icon icon = new HiDpiIcon(URLS.createURL("icon:symbol/16/" + vertex.getVariant().getID()));
        icon.paintIcon(null, g2, 0, 0);
        g2.dispose();
    }
    
    @Override
    public String getId() {
        return "bpmn-swimlane-drawable";
    }

    /**
     * Only the header fill and the dashed border stroke are reported as transformable; every other
     * mode and index answers false.
     */
    @Override
    public boolean isPaintTransformable(PaintMode paintMode, int index) {
        switch(paintMode){
            case FILL:
                return index == SHAPE_HEADER;
            case STROKE:
                return index == SHAPE_DASHED_BORDER;
            default:
                return false;
        }
    }

    @Override
    public boolean hasShadow() {
        return false;
    }

    /**
     * Example: a vertical lane 30 pixels wide with left alignment gets a title width of 30 - 32 =
     * -2, clamped to 0, so only three shapes are drawn.
     */
    @Override
    public int getShapeCount(Rectangle bounds) {
        Rectangle titleBounds = getTitleBounds(bounds);
        if (titleBounds.width == 0 || titleBounds.height == 0)
            return SHAPE_COUNT_NO_TITLE;
        else
            return SHAPE_COUNT;
    }

    @Override
    public Shape getOutline(Rectangle bounds) {
        return bounds;
    }

    /**
     * Indices outside 0 to 3 return null.
     */
    @Override
    public Shape getShape(int index, Rectangle bounds) {
        if (index == SHAPE_DASHED_BORDER)
            return bounds;
        else if (index == SHAPE_HEADER)
            return getHeaderBounds(bounds);
        else if (index == SHAPE_VERTEX_IMAGE)
            return getVertexImageBounds(bounds);
        else if (index == SHAPE_TITLE)
            return getTitleBounds(bounds);
        else
            return null;
    }

    @Override
    public boolean isBorder(int index) {
        return index == SHAPE_DASHED_BORDER;
    }

    @Override
    public boolean isFillImage(int index) {
        return index == SHAPE_VERTEX_IMAGE;
    }

    @Override
    public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds) {
       switch(paintMode) {
           case FILL:
               if(index == SHAPE_HEADER)
                   return HEADER_COLOR;
               else
                   return null;
           case STROKE:
                if(index == SHAPE_DASHED_BORDER)
                   return DASHED_BORDER_COLOR;
                else if(index == SHAPE_HEADER)
                    return BORDER_COLOR;
                else
                    return null;
           case TEXT: {
               // The colour scheme's label colour for the symbol variant wins unless there is no
               // scheme, the scheme has none, or the vertex has a manual label colour; then the
               // vertex's own label colour is used.
               Color color = colorScheme == null ? null : colorScheme.getLabelColor(vertex.getSymbol().getVariant());
               if (color == null || vertex.isManualLabelColor()) {
                   color = vertex.getLabelColor();
               }
               return color;
           }
           default:
               return null;
       }
    }

    @Override
    public Stroke getStroke(int index) {
        if(index == SHAPE_DASHED_BORDER)
            return DASHED_STROKE;
        else if(index == SHAPE_HEADER)
            return SIMPLE_STROKE;
        else
            return SIMPLE_STROKE;
    }

    @Override
    public BufferedImage getFillImage(int index, MTLanguage lang) {
        return vertexImage;
    }

    @Override
    public boolean hasText(int index) {
        return index == SHAPE_TITLE;
    }

    @Override
    public String getText(int index, MTLanguage lang) {
        return vertex.getSymbol().getTitle(lang);
    }

    @Override
    public Font getTextFont(int index) {
        return vertex.getLabelFont();
    }

    @Override
    public TextDirection getTextDirection(int index) {
        if (isHorizontal(vertex.getBounds()))
            return TextDirection.VERTICAL_UP;
        else
            return TextDirection.HORIZONTAL;
    }

    @Override
    public TextHorizontalAlign getTextHorizontalAlign(int index) {
        switch(textAlignment) {
            case CENTER:
                return TextHorizontalAlign.CENTER;
            case RIGHT:
                return TextHorizontalAlign.RIGHT;
            default:
                return TextHorizontalAlign.LEFT;
        }
    }

    @Override
    public TextVerticalAlign getTextVerticalAlign(int index) {
        return TextVerticalAlign.MIDDLE;
    }

    /**
     * Centres the icon across the header band: near the bottom of the left strip for a horizontal
     * lane, at the left of the top strip otherwise. With bounds (0,0,400,200) and AUTO the lane is
     * horizontal, x = (30-15)/2 = 7 and y = 200-15-4-1 = 180, giving (7,180,15,15); bounds
     * (0,0,200,400) give (5,7,15,15).
     */
    private Rectangle getVertexImageBounds(Rectangle bounds) {
        Dimension size = getVertexImageSize();
        if (isHorizontal(bounds)) {
            int x = bounds.x + (HEADER_SIZE - size.height) / 2;
            int y = bounds.y + bounds.height - size.width - TEXT_INSET - 1;
            // Width and height are swapped to fit the rotated icon.
            return new Rectangle(x, y, size.height, size.width);
        }
        else {
            int x = bounds.x + TEXT_INSET + 1;
            int y = bounds.y + (HEADER_SIZE - size.height) / 2;
            return new Rectangle(x, y, size.width, size.height);
        }
    }

      private Dimension getVertexImageSize() {
        return new Dimension(15, 15);
    }


    
    /**
     * AUTO is horizontal only when the lane is strictly wider than tall, so a square lane is
     * vertical; LEFT forces horizontal and any other value is vertical.
     */
    private boolean isHorizontal(Rectangle bounds) {
        switch (orientation) {
            case AUTO:
                return bounds.width > bounds.height;
            case LEFT:
                return true;
            default:
                return false;
        }
    }

    /**
     * The header runs the full length of the lane along its leading edge.
     */
    private Rectangle getHeaderBounds(Rectangle bounds) {
        if (isHorizontal(bounds)) {
            return new Rectangle(bounds.x, bounds.y, HEADER_SIZE, bounds.height);
        }
        else {
            return new Rectangle(bounds.x, bounds.y, bounds.width, HEADER_SIZE);
        }
    }

    /**
     * Left alignment fits the title inside the header between its edge and the icon; other
     * alignments give the title the whole header. With horizontal bounds (0,0,400,200): x = 4, y =
     * 4, width = 30-8 = 22, height = 180-4-4 = 172.
     */
    private Rectangle getTitleBounds(Rectangle bounds) {
        if (textAlignment == SwimlaneTextAlignment.LEFT) {
            Rectangle imageBounds = getVertexImageBounds(bounds);
            int x, y, width, height;
            if (isHorizontal(bounds)) {
                x = bounds.x + TEXT_INSET;
                y = bounds.y + TEXT_INSET;
                width = HEADER_SIZE - TEXT_INSET * 2;
                height = imageBounds.y - y - TEXT_INSET;
            }
            else {
                x = imageBounds.x + imageBounds.width + TEXT_INSET;
                y = bounds.y + TEXT_INSET;
                width = bounds.x + bounds.width - x - TEXT_INSET * 2;
                height = HEADER_SIZE - TEXT_INSET * 2;
            }
            // Negative sizes are clamped to 0, which getShapeCount reads as no room for a title.
            return new Rectangle(x, y, Math.max(0, width), Math.max(0, height));
        }
        else
            return getHeaderBounds(bounds);
    }
    
}
