/*
 * Represents a parsed fill setting that either replaces a paint with a fixed RGB colour or shifts
 * the hue, saturation and brightness of its colours by fixed offsets. from reads the type, color,
 * h, s and b attributes of an element through XMLHelper. transform applies the setting to a Paint
 * for drawing, and toMTColorTransformer exposes the same setting through the MTColorTransformer
 * interfaces.
 */
package se.pelrabex.fieldsdrawable.appearance;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.util.Optional;

import org.jsoup.nodes.Element;

import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTHsbColorTransformer;
import se.pelrabex.extensions.store.MTRgbColorTransformer;

class Fill {

	public enum FillType {
		RGB,
		HSB;
	}

	private final FillType type;
	
	/**
	 * Set only for RGB fills; h, s and b are set only for HSB fills.
	 */
	private final Color color;
	
	private final Float h, s, b;

	private Fill(FillType type, Color color, Float h, Float s, Float b) {
		super();
		this.type = type;
		this.color = color;
		this.h = h;
		this.s = s;
		this.b = b;
	}
	
	private Fill(FillType type, Color color) {
		this(type, color, null, null, null);
	}

	private Fill(FillType type, Float h, Float s, Float b) {
		this(type, null,  h,  s, b);
	}
	
	static Optional<Fill> from(Element elem) {
		// The type is matched case-insensitively. A missing or unknown type, an unparseable
		// colour, or any missing HSB offset gives an empty result.
		String type = elem.hasAttr("type") ? elem.attr("type") : "";

		if (FillType.RGB.name().equalsIgnoreCase(type)) {
			return XMLHelper.color(elem.attr("color")).map(c -> new Fill(Fill.FillType.RGB, c));
		} else if (FillType.HSB.name().equalsIgnoreCase(type)) {
			Optional<Float> h = XMLHelper.aFloat(elem.attr("h"));
			Optional<Float> s = XMLHelper.aFloat(elem.attr("s"));
			Optional<Float> b = XMLHelper.aFloat(elem.attr("b"));
			if (h.isPresent()
				&& s.isPresent()
				&& b.isPresent()) {
				return Optional.of(new Fill(FillType.HSB, h.get(), s.get(), b.get()));
			}
		}
		return Optional.empty();
	}

	public FillType getType() {
		return type;
	}

	public Paint transform(Paint paint) {
		// An RGB fill ignores the incoming paint, whatever its kind, and returns its colour.
		if (FillType.RGB.equals(type)) {
			return color;
		} else if (paint instanceof Color) {
			Color c = (Color) paint;
			return transformHSB(c);
		} else if (paint instanceof LinearGradientPaint) {
			// Each gradient stop colour is shifted, while points, fractions, cycle method, colour
			// space and transform are copied unchanged.
			LinearGradientPaint linearGradientPaint = (LinearGradientPaint) paint;
			Color[] colors = linearGradientPaint.getColors();
			Color[] transformed = new Color[colors.length];
			for (int i = 0; i < colors.length; i++) {
				transformed[i] = transformHSB(colors[i]);
			}
			return new LinearGradientPaint(linearGradientPaint.getStartPoint(), linearGradientPaint.getEndPoint(),
											linearGradientPaint.getFractions(),
											transformed,
											linearGradientPaint.getCycleMethod(),
											linearGradientPaint.getColorSpace(),
											linearGradientPaint.getTransform());
		} else {
			// Other paints, such as images or radial gradients, pass through unchanged.
			return paint;
		}
	}

	public MTColorTransformer toMTColorTransformer() {
		if (type == FillType.RGB) {
			return new MTRgbColorTransformer() {
				
				@Override
				public Color getColor() {
					return Fill.this.color;
				}
				
				public Type getType() {
					return MTColorTransformer.Type.SOLID_COLOR;
				}
				
				public Color getBaseColor() {
					return Color.BLACK;
				}
				
				public Color transformColor(Color color) {
					return color;
				}
			};
		} else {
			return new MTHsbColorTransformer() {
				
				@Override
				public float getHue() {
					return Fill.this.h;
				}
				
				@Override
				public float getSaturation() {
					return Fill.this.s;
				}
				
				public float getBrightness() {
					return Fill.this.b;
				}
				
				public Type getType() {
					return MTColorTransformer.Type.HSB_TRANSFORMATION;
				}
				
				public Color getBaseColor() {
					return Color.BLACK;
				}
				
				public Color transformColor(Color color) {
					// Applies the same shift as transformHSB: hue wraps once around 0..1, while
					// saturation and brightness are clamped. For example, hue 0.1 with offset -0.3
					// gives -0.2, which wraps to 0.8.
					float[] hsb = Color.RGBtoHSB(color.getRed(), 
												 color.getGreen(), 
												 color.getBlue(),
												 null);
					hsb[0] += Fill.this.h;
					if (hsb[0] < 0) {
						hsb[0] = 1 + hsb[0];
					}
					if (hsb[0] > 1) {
						hsb[0] = hsb[0] - 1;
					}
					hsb[1] += Fill.this.s;
					if (hsb[1] < 0) {
						hsb[1] = 0;
					}
					if (hsb[1] > 1) {
						hsb[1] = 1;
					}
					hsb[2] += Fill.this.b;
					if (hsb[2] < 0) {
						hsb[2] = 0;
					}
					if (hsb[2] > 1) {
						hsb[2] = 1;
					}
					return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
				}
			};
		}
	}
	
	private Color transformHSB(Color c) {
		// Alpha is not read, and getHSBColor yields an opaque colour. For example, hue 0.9 plus
		// 0.2 gives 1.1, which wraps to 0.1, and saturation 0.8 plus 0.5 gives 1.3, which is
		// clamped to 1.
		float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
		hsb[0] += h;
		hsb[1] += s;
		hsb[2] += b;
		if (hsb[0] > 1) {
			hsb[0] = hsb[0] - 1 ;
		}
		if (hsb[0] < 0) {
			hsb[0] += 1;
		}
		if (hsb[1] > 1) {
			hsb[1] = 1;
		}
		if (hsb[1] < 0) {
			hsb[1] = 0;
		}
		if (hsb[2] > 1) {
			hsb[2] = 1;
		}
		if (hsb[2] < 0) {
			hsb[2] = 0;
		}
		return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
	}
	
}
