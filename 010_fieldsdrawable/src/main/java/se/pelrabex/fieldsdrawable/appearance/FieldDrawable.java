/*
 * Decorates another Drawable so that parsed Fill and Stroke settings override its fill paint,
 * stroke paint, stroke shape and colour transformer, while every other query is forwarded
 * unchanged. Either setting may be null, and then the wrapped Drawable's own answer is returned
 * for that part. Paint overrides apply only where the wrapped Drawable reports the paint as
 * transformable for the given mode and index.
 */
package se.pelrabex.fieldsdrawable.appearance;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Optional;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTLanguage;

class FieldDrawable implements Drawable {

	private final Drawable wrapped;
	private final Fill fill;
	private final Stroke stroke;

	FieldDrawable(Drawable wrapped, Fill fill, Stroke stroke) {
		super();
		this.wrapped = wrapped;
		this.fill = fill;
		this.stroke = stroke;
	}
	
	public String getId() {
		return "field-drawable";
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
		// A fill is applied only when the wrapped paint exists and is marked transformable. The
		// wrapped paint is fetched again inside the lambdas, so getPaint on it may run up to three
		// times per call.
		if (paintMode == PaintMode.FILL
			&& wrapped.getPaint(paintMode, index, bounds) != null
			&& wrapped.isPaintTransformable(paintMode, index)) { 
			result = Optional.ofNullable(fill)
						.map(fill -> fill.transform(wrapped.getPaint(paintMode, index, bounds)))
						.orElseGet(() -> wrapped.getPaint(paintMode, index, bounds));
		} else if (paintMode == PaintMode.STROKE
			&& wrapped.isPaintTransformable(paintMode, index)) {
			// A stroke colour replaces the wrapped paint outright; with no Stroke, or one without
			// a colour, the wrapped paint stays. Modes other than FILL and STROKE always fall
			// through to the wrapped paint.
			result = Optional.ofNullable(stroke)
						.flatMap(stroke -> stroke.getColor())
						.map(color -> (Paint) color)
						.orElseGet(() -> wrapped.getPaint(paintMode, index, bounds));
		} else {
			result = wrapped.getPaint(paintMode, index, bounds);
		}

		return result;
	}

	@Override
	public java.awt.Stroke getStroke(int index) {
		Optional<Stroke> stroke = Optional.ofNullable(this.stroke);
		java.awt.Stroke result;
		if (stroke.isPresent()) {
			Stroke s = stroke.get();
			// A fully transparent stroke colour (alpha 0) makes this return null instead of a
			// stroke shape. Because Stroke.from requires both parts, a present Stroke otherwise
			// supplies its own shape here.
			if (s.getColor().isPresent() && isTransparent(s.getColor().get())) {
				result = null;
			} else {
				result = s.getStroke()
							.orElseGet(() -> wrapped.getStroke(index));
			}
		} else {
			result = wrapped.getStroke(index);
		}

		return result;
	}

	@Override
	public Image getFillImage(int index, MTLanguage lang) {
		return wrapped.getFillImage(index, lang);
	}

	@Override
	public boolean hasText(int index) {
		return wrapped.hasText(index);
	}

	@Override
	public String getText(int index, MTLanguage lang) {
		return wrapped.getText(index, lang);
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

	@Override
	public MTColorTransformer getColorTransformer() {
		// With a fill present, its own transformer replaces the wrapped one: a solid colour for
		// RGB fills and a hue, saturation and brightness shift for HSB fills.
		return fill == null ? wrapped.getColorTransformer() : fill.toMTColorTransformer();
	}
	
	private boolean isTransparent(Paint paint) {
		// Only a Color can count as transparent; gradients and other paints never do.
		if (paint instanceof Color) {
			return (((Color) paint).getAlpha() == 0);
		} else {
			return false;
		}
	}
	
}
