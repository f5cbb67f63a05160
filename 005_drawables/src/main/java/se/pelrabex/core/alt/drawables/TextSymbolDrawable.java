/*
 * Describes one invisible shape covering the whole bounds: it is filled with fully transparent
 * black, has no stroke and returns no text paint, while every index reports as a border.
 */
package se.pelrabex.core.alt.drawables;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;

public class TextSymbolDrawable extends AbstractDrawable {


    public boolean isPaintTransformable(PaintMode paintMode, int index) {
        return true;
    }
    
    public String getId() {
        return "text-drawable";
    }

    public boolean hasShadow() {
        return false;
    }

    public Shape getShape(int index, Rectangle bounds) {
        return bounds;
    }

    public Stroke getStroke(int index) {
        return null;
    }

    public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds) {
        switch (paintMode) {
            case FILL:
                // Alpha 0 makes the fill invisible. A Color object is still returned for FILL
                // rather than null.
                return new Color(0, 0, 0, 0); // transparent 
            case STROKE:
                return null;
            case TEXT:
                return null;
        }
        return null;
    }

    public int getShapeCount(Rectangle bounds) {
        return 1;
    }
    

 	/**
 	 * Returns true for every index, including ones beyond the single shape.
 	 */
 	public boolean isBorder(int index) {    
    	return true;
	}    
}
