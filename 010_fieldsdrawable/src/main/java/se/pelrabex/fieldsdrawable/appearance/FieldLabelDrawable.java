/*
 * Decorates another Drawable so that a Label's colour replaces the text paint, forwarding every
 * other query to the wrapped Drawable, including the stroke and the fill and stroke paints.
 */
package se.pelrabex.fieldsdrawable.appearance;

import java.awt.Font;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTLanguage;

public class FieldLabelDrawable implements Drawable {

	private final Drawable wrapped;
	/**
	 * Null when the appearance has no label child, in which case text paint is passed through.
	 */
	private final Label label;
	
	public FieldLabelDrawable(Drawable wrapped, Label label) {
		super();
		this.wrapped = wrapped;
		this.label = label;
	}

	public String getId() {
		return "field-drawable-label";
	}

	@Override
	public boolean isPaintTransformable(PaintMode paintMode, int index) {
		return wrapped.isPaintTransformable(paintMode, index);
	}

	@Override
	public boolean hasShadow() {
		return wrapped.hasShadow();
	}

	@Override
	public int getShapeCount(Rectangle bounds) {
		return wrapped.getShapeCount(bounds);
	}

	@Override
	public Shape getOutline(Rectangle bounds) {
		return wrapped.getOutline(bounds);
	}

	@Override
	public Shape getShape(int index, Rectangle bounds) {
		return wrapped.getShape(index, bounds);
	}

	@Override
	public boolean isBorder(int index) {
		return wrapped.isBorder(index);
	}

	@Override
	public boolean isFillImage(int index) {
		return wrapped.isFillImage(index);
	}

	@Override
	public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds) {
		Paint result;
		// The override applies only to TEXT paint that the wrapped Drawable marks transformable; a
		// null Label, or one without a colour, keeps the wrapped paint.
		if (paintMode == PaintMode.TEXT
			&& wrapped.isPaintTransformable(paintMode, index)) {
			if (label != null && label.getColor().isPresent()) {
				result = (Paint) label.getColor().get();
			} else {
				result = wrapped.getPaint(paintMode, index, bounds);
			}
		} else {
			// FILL and STROKE paints are never altered here, even when transformable.
			result = wrapped.getPaint(paintMode, index, bounds);
		}

		return result;
	}

	@Override
	public java.awt.Stroke getStroke(int index) {
		// A label has no effect on stroke shapes.
		return wrapped.getStroke(index);
	}

	@Override
	public Image getFillImage(int index, MTLanguage mtLanguage) {
		return wrapped.getFillImage(index, mtLanguage);
	}

	@Override
	public boolean hasText(int index) {
		return wrapped.hasText(index);
	}

	@Override
	public String getText(int index, MTLanguage mtLanguage) {
		return wrapped.getText(index, mtLanguage);
	}

	@Override
	public Font getTextFont(int index) {
		return wrapped.getTextFont(index);
	}

	@Override
	public TextDirection getTextDirection(int index) {
		return wrapped.getTextDirection(index);
	}

	@Override
	public TextHorizontalAlign getTextHorizontalAlign(int index) {
		return wrapped.getTextHorizontalAlign(index);
	}

	@Override
	public TextVerticalAlign getTextVerticalAlign(int index) {
		return wrapped.getTextVerticalAlign(index);
	}
	
}
