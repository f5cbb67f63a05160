/*
 * Holds a fixed width and height. The constructor rejects negative values but accepts zero and
 * positive infinity, which SizeRestriction treats as an unbounded maximum.
 */
package se.pelrabex.fieldsdrawable.appearance;

public class ImmutableDimension {

	public final double width;
	
	public final double height;

	public ImmutableDimension(double width, double height) {
		super();
		if (width < 0 || height < 0) {
			throw  new IllegalArgumentException("Negative dimensions are not allowed.");
		}
		this.width = width;
		this.height = height;
	}
	
	@Override
	public String toString() {
		return "[" + width + ", " + height + "]";
	}
	
}
