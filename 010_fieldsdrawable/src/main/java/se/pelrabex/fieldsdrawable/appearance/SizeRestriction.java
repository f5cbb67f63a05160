/*
 * Limits a dimension per axis against a stored size. Each axis is either ABSOLUTE, using the
 * stored value directly, or SCALING, reading it as a percentage of a relative size. restrictMax
 * and restrictMin each build a new ImmutableDimension from independent width and height results.
 */
package se.pelrabex.fieldsdrawable.appearance;

import se.pelrabex.fieldsdrawable.appearance.Appearance.ResizeType;

public class SizeRestriction {

	private final ImmutableDimension size;
	
	private final ResizeType resizeTypeWidth;
	
	private final ResizeType resizeTypeHeight;

	public SizeRestriction(ImmutableDimension size, ResizeType resizeTypeWidth, ResizeType resizeTypeHeight) {
		super();
		this.size = size;
		this.resizeTypeWidth = resizeTypeWidth;
		this.resizeTypeHeight = resizeTypeHeight;
	}

	public ImmutableDimension restrictMax(ImmutableDimension toRestrict, ImmutableDimension relativeSize) {
		double w = restrictMax(toRestrict.width, relativeSize.width, resizeTypeWidth, size.width);
		double h = restrictMax(toRestrict.height, relativeSize.height, resizeTypeHeight, size.height);
		return new ImmutableDimension(w, h);
	}
	
	ImmutableDimension restrictMin(ImmutableDimension toRestrict, ImmutableDimension relativeSize) {
		double w = restrictMin(toRestrict.width, relativeSize.width, resizeTypeWidth, size.width);
		double h = restrictMin(toRestrict.height, relativeSize.height, resizeTypeHeight, size.height);
		return new ImmutableDimension(w, h);
	}
	
	@Override
	public String toString() {
		double w = size.width;
		double h = size.height;
		String width = "";
		String height = "";
		// Scaling axes print the capped percentage, so a stored 150 shows as 100.0%; absolute axes
		// print the raw value, giving for example [40.0 100.0%].
		if (resizeTypeWidth == ResizeType.SCALING) {
			width = cap(w) + "%";
		} else {
			width += w;
		}
		if (resizeTypeHeight == ResizeType.SCALING) {
			height  = cap(h) + "%";
		} else {
			height += h;
		}
		return  "[" + width  + " " + height + "]";  
	}
	
	private static double restrictMax(double toRestrict, double relativeSize, ResizeType type, double max) {
		// Under SCALING the comparison uses the percentage of the relative size. Over the limit, max 50 with
		// relative 200 gives 100, and percentages are capped to 0..100.
		double limit = (type == ResizeType.ABSOLUTE || max == Double.POSITIVE_INFINITY) ? max : (cap(max) / 100.0) * relativeSize;
		if (toRestrict > limit) {
			if (type == ResizeType.ABSOLUTE) {
				return max;
			} else {
				return (cap(max) / 100.0) * relativeSize;
			}
		} else {
			// An infinite maximum always yields infinity rather than the input, so toRestrict 30
			// with max infinity gives infinity.
			if (max != Double.POSITIVE_INFINITY) { 
				return toRestrict;
			} else {
				return Double.POSITIVE_INFINITY;
			}
		}
	}
	
	private static double restrictMin(double toRestrict, double relativeSize, ResizeType type, double min) {
		// ABSOLUTE min 10 raises 4 to 10. With SCALING, min 25 over relative 80 gives a limit of
		// 20, so 15 rises to 20 and 30 stays.
		double limit = (type == ResizeType.ABSOLUTE) ? min : (cap(min) / 100.0) * relativeSize;
		if (toRestrict < limit) {
			if (type == ResizeType.ABSOLUTE) {
				return min;
			} else {
				return (cap(min) / 100.0) * relativeSize;
			}
		} else {
			return toRestrict;
		}
	}
	
	private static double cap(double value) {
		// Clamps a percentage to 0..100, so -5 becomes 0 and 150 becomes 100.
		value = Math.min(value, 100);
		value = Math.max(value, 0);
		return value;
	}
	
}
