/*
 * Draws a note marker made of a "[" bracket at index 0 and a label rectangle at index 1. With no
 * vertex, the drawable reports two shapes: a 1-pixel bracket inset 4 pixels and a centered black
 * "T". With a vertex, it reports only one shape: a 1.5-pixel bracket at the left edge. The text
 * methods still return the vertex's label color, its symbol title and left alignment.
 */
package se.pelrabex.core.alt.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;

public class NoteDrawable extends AbstractDrawable {

    /**
     * Width of the bracket's top and bottom arms, and how far the label rectangle is shifted
     * right. It is 5 with a vertex and 3 without.
     */
    private int textOffset = 5;
    
	private final Font iconFont = new Font("Arial", Font.BOLD, 11);
    private final MTCompleteVertex vertex;
    
    public NoteDrawable(MTCompleteVertex vertex) {
        this.vertex = vertex;
        if (vertex == null) {
            textOffset = 3;
        }
    }    
    
    public String getId() {
        return "note-drawable";
    }

    public int getShapeCount(Rectangle bounds) {
        return vertex == null ? 2 : 1;
    }

    /**
     * Index 0 traces a bracket from the top arm's tip, down the left side, to the bottom arm's
     * tip. For example, with no vertex and bounds.x=10, the arm tips sit at x=17 and the spine at
     * x=14. With a vertex they sit at x=15 and x=10.
     */
    public Shape getShape(int index, Rectangle bounds) {
        if (index == 0) {
            // Without a vertex the bracket is pushed 4 pixels right. Index 1 is not inset by this
            // amount.
            int offset = vertex == null ? 4 : 0;
	        GeneralPath path = new GeneralPath();
	        path.moveTo(bounds.x + offset + textOffset, bounds.y);
	        path.lineTo(bounds.x + offset, bounds.y);
	        path.lineTo(bounds.x + offset, bounds.y + bounds.height);
	        path.lineTo(bounds.x + offset + textOffset, 
	                bounds.y + bounds.height);
	        return path;
        } else {
            // Works on a copy so the caller's Rectangle is not modified. For example, width 50
            // with textOffset 3 becomes x+3 and width 47.
            bounds = new Rectangle(bounds);
            bounds.x += textOffset;
            bounds.width -= textOffset;
            return bounds;
        }
    }

    /**
     * Only the bracket gets a stroke. The label rectangle gets null.
     */
    public Stroke getStroke(int index) {
        if (index == 0) {
            return vertex == null 
                ? new BasicStroke(1.0f)
                : new BasicStroke(1.5f);
        } else {
            return null;
        }
    }

    /**
     * Black is returned for the bracket's stroke and the label color for index 1's text. Every
     * other index and mode combination returns null.
     */
    public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds) {
        if (index == 0 && paintMode == PaintMode.STROKE) {
            return Color.BLACK;
        } else if (index == 1 && paintMode == PaintMode.TEXT) {
            return vertex == null ? Color.BLACK : vertex.getLabelColor();
        } else {
            return null;
        }
    }

    public boolean isPaintTransformable(PaintMode paintMode, int index) {
        return false;
    }
    
    public boolean hasShadow() {
        return false;
    }
    
    public boolean hasText(int index) {
        return index == 1;
    }
    
    /**
     * The index is not checked. Without a vertex the fixed letter "T" is returned, otherwise the
     * vertex symbol's title.
     */
    public String getText(int index, MTLanguage lang) {
        if (vertex == null) {
            return "T";
        } else {
            return vertex.getSymbol().getTitle();
        }
    }
    
    public Font getTextFont(int index) {
        return iconFont;
    }
    
    /** index is ignored */
    public TextDirection getTextDirection(int index) {
        return TextDirection.HORIZONTAL;
    }

    /**
     * The lone "T" is centered in its rectangle, while a vertex title starts at the left edge next
     * to the bracket.
     */
    public TextHorizontalAlign getTextHorizontalAlign(int index) {
        return vertex == null 
            ? TextHorizontalAlign.CENTER : TextHorizontalAlign.LEFT;
    }

    public TextVerticalAlign getTextVerticalAlign(int index) {
        return TextVerticalAlign.MIDDLE;
    }
    
    
}
