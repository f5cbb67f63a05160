/*
 * Draws a general swimlane as indexed shapes: a dashed outer border, a header band along the top
 * or left edge, a thumbnail of the vertex's own symbol inside the header, and a title box. The
 * constructor renders the vertex's original drawable through the supplied renderer into an
 * off-screen image once, using the colour scheme's transformer for the symbol variant and rotating
 * the result for horizontal lanes. The later queries answer per index from the same orientation
 * and alignment. getShapeCount trims the shapes to the border alone when the label is hidden, or
 * drops the title when getTitleBounds leaves it no room.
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

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.swimlane.ui.SwimlaneOrientation;
import se.pelrabex.swimlane.ui.SwimlaneTextAlignment;

public class SwimlaneDrawable implements Drawable{

    /**
     * The indices run border, header, thumbnail, title, so a count of 1 keeps only the border and
     * a count of 3 drops only the title.
     */
    private static final int SHAPE_COUNT = 4;
    private static final int SHAPE_COUNT_NO_TITLE = 3;
    private static final int SHAPE_COUNT_BORDER_ONLY = 1;
    private static final int SHAPE_DASHED_BORDER = 0;
    private static final int SHAPE_HEADER = 1;
    private static final int SHAPE_VERTEX_IMAGE = 2;
    private static final int SHAPE_TITLE = 3;

    /**
     * One-pixel stroke dashed 2 units on and 2 units off, used only for the outer border.
     */
    private static final Stroke DASHED_STROKE = new BasicStroke(1f,
       BasicStroke.CAP_SQUARE,
       BasicStroke.JOIN_BEVEL, 1f,
       new float[]{2f}, 0f);
    private static final Stroke SIMPLE_STROKE = new BasicStroke(1f);
    private static final Color DASHED_BORDER_COLOR = Color.GRAY;
    private static final Color BORDER_COLOR = new Color(0x9a9a98);
    

    private static final int HEADER_SIZE = 32;
    /**
     * Padding in pixels added to both the width and the height of the thumbnail bounds.
     */
    private static final int VERTEX_SHADOW_SIZE = 4;
    /**
     * Gap in pixels between the header edges, the thumbnail and the title.
     */
    private static final int TEXT_INSET = 2;

    private final MTCompleteVertex vertex;
    private final SwimlaneOrientation orientation;
    private final SwimlaneTextAlignment textAlignment;
    private final MTColorScheme colorScheme;
    /**
     * Passed to the renderer when the thumbnail is drawn; null when there is no colour scheme.
     */
    private final MTColorTransformer vertexTransformer;
    private final Color headerFillColor;
    private final Color border;
    /**
     * Built once in the constructor from the vertex bounds at that moment.
     */
    private final BufferedImage vertexImage;

    public SwimlaneDrawable(DrawableRenderer<Graphics2D> renderer, MTCompleteVertex completeVertex,
        Drawable vertexDrawable, MTColorScheme colorScheme, SwimlaneOrientation orientation,
        SwimlaneTextAlignment textAlignment) {
        this.colorScheme = colorScheme;
        this.orientation = orientation;
        this.textAlignment = textAlignment;
        this.vertex = completeVertex;
        if (colorScheme != null) {
            vertexTransformer = colorScheme.getTransformer(vertex.getSymbol().getVariant());
        }
        else {
            vertexTransformer = null;
        }
        this.headerFillColor = new Color(0xF5F4F2);
        this.border = BORDER_COLOR;
        // size is the nominal symbol size, while bounds adds VERTEX_SHADOW_SIZE, so the buffer is
        // larger than the area the symbol is drawn into.
        Dimension size = getVertexImageSize();
        Rectangle bounds = getVertexImageBounds(vertex.getBounds());
        this.vertexImage = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = vertexImage.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // A horizontal lane gets a quarter turn counterclockwise about the buffer centre, so the
        // symbol lies along the vertical header strip. Example: a 26x16 symbol gives a 20x30
        // buffer, and the transform maps a 30x20 drawing frame onto it.
        if (isHorizontal(vertex.getBounds())) {
            AffineTransform at = new AffineTransform();
            at.translate(bounds.width/2, bounds.height/2);
            at.rotate(-Math.PI/2);
            at.translate(-bounds.height/2, -bounds.width/2);
            g2.setTransform(at);
        }
        // No language is passed and the remaining renderer arguments are null; the symbol is drawn
        // at (1,1) with its nominal size.
        MTLanguage language = null;
        renderer.render(g2, null, vertexDrawable, new Rectangle(1, 1, size.width, size.height), 
            language, vertexTransformer, null, null, null);
        g2.dispose();
    }

    @Override
    public boolean isPaintTransformable(PaintMode paintMode, int index) {
       return index == SHAPE_HEADER || SHAPE_DASHED_BORDER == index;
    }

    @Override
    public BufferedImage getFillImage(int index, MTLanguage lang) {
        return vertexImage;
    }

    @Override
    public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds) {
       switch(paintMode) {
          case FILL:
            if( index == SHAPE_HEADER ) {
               return headerFillColor;
            } else {
               return null;
            }
          case STROKE:
            if(index == SHAPE_DASHED_BORDER) {
               return DASHED_BORDER_COLOR;
            } else if(index == SHAPE_HEADER) {
               return border;
            } else {
               return null;
            }
          case TEXT:
            // The colour scheme's label colour for the variant is used unless there is none or the
            // vertex has a manual label colour.
            Color color = colorScheme==null ? null : colorScheme.getLabelColor(vertex.getSymbol().getVariant());
            if( color==null || vertex.isManualLabelColor() ){
               color = vertex.getLabelColor();
               // A white fallback colour on a vertex without its own colour transformer is
               // replaced by dark grey, so the title stays readable on the light header fill.
               if( color.equals(Color.WHITE) && vertex.getColorTransformer()==null ){
                  color = new Color( 0x323333 );
               }
            }
            return color;
          default:
            return null;
       }
    }

    @Override
    public String getId() {
        return "vertex_" + vertex.getUUID();
    }

    @Override
    public Shape getOutline(Rectangle bounds) {
        return bounds;
    }

    @Override
    public Shape getShape(int index, Rectangle bounds) {
        if(index == SHAPE_DASHED_BORDER)
            return bounds;
        else if(index == SHAPE_HEADER)
            return getHeaderBounds(bounds);
        else if(index == SHAPE_VERTEX_IMAGE)
            return getVertexImageBounds(bounds);
        else if(index == SHAPE_TITLE)
            return getTitleBounds(bounds);
        else
            return null;
    }

    @Override
    public int getShapeCount(Rectangle bounds) {
        Rectangle titleBounds = getTitleBounds(bounds);

        if( !vertex.isShowLabel() )
           return SHAPE_COUNT_BORDER_ONLY;
        else if (titleBounds.width == 0 || titleBounds.height == 0)
           return SHAPE_COUNT_NO_TITLE;
        else
           return SHAPE_COUNT;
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
    public String getText(int index, MTLanguage lang) {
        return vertex.getSymbol().getRawTitle(lang);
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

    @Override
    public boolean hasShadow() {
        return false;
    }

    @Override
    public boolean hasText(int index) {
        return index == SHAPE_TITLE;
    }

    @Override
    public boolean isBorder(int index) {
        return index == SHAPE_DASHED_BORDER;
    }

    @Override
    public boolean isFillImage(int index) {
        return index == SHAPE_VERTEX_IMAGE;
    }

    private boolean isHorizontal(Rectangle bounds) {
        // AUTO is horizontal only when strictly wider than tall; LEFT forces horizontal and any
        // other value is vertical.
        switch (orientation) {
            case AUTO:
                return bounds.width > bounds.height;
            case LEFT:
                return true;
            default:
                return false;
        }
    }

    private Rectangle getHeaderBounds(Rectangle bounds) {
        if (isHorizontal(bounds))
            return new Rectangle(bounds.x, bounds.y, HEADER_SIZE, bounds.height);
        else
            return new Rectangle(bounds.x, bounds.y, bounds.width, HEADER_SIZE);
    }

    /**
     * Example with a 26x16 symbol: bounds (0,0,300,400) are vertical, so x = 2+4-1 = 5, y =
     * (32-16)/2 = 8, giving (5,8,30,20); bounds (0,0,400,200) are horizontal, so x = 8, y =
     * 200-26-4-5 = 165, giving (8,165,20,30) with width and height swapped.
     */
    private Rectangle getVertexImageBounds(Rectangle bounds) {
        Dimension size = getVertexImageSize();
        if (isHorizontal(bounds)) {
            int x = bounds.x + (HEADER_SIZE - size.height) / 2;
            int y = bounds.y + bounds.height - size.width - VERTEX_SHADOW_SIZE - 5;
            return new Rectangle(x, y, size.height + VERTEX_SHADOW_SIZE,
                size.width + VERTEX_SHADOW_SIZE);
        }
        else {
            int x = bounds.x + TEXT_INSET + VERTEX_SHADOW_SIZE -1;
            int y = bounds.y + (HEADER_SIZE - size.height) / 2;
            return new Rectangle(x, y, size.width + VERTEX_SHADOW_SIZE,
                size.height + VERTEX_SHADOW_SIZE);
        }
    }

    /**
     * Height is fixed at 16 and width follows the variant's default aspect ratio, truncated: a
     * 100x60 default gives 16 * 1.667 = 26.67, so 26.
     */
    private Dimension getVertexImageSize() {
        Dimension defaultSize = vertex.getSymbol().getVariant().getDefaultSize();
        double ratio = (double) defaultSize.width / defaultSize.height;
        int height = 16;
        int width = (int) (height * ratio);
        return new Dimension(width, height);
    }

    /**
     * Left alignment fits the title in the header after the thumbnail; other alignments use the
     * whole header. For bounds (0,0,300,400) with the thumbnail at (5,8,30,20): x = 37, y = 2,
     * width = 300-37-4 = 259, height = 32-4 = 28.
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
