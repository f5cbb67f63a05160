/*
 * Holds a fixed x and y pair and builds a new AWT Point2D.Double from it on each awt call.
 */
package se.pelrabex.fieldsdrawable.appearance;

import java.awt.geom.Point2D;

public class ImmutablePoint {

	public final double x;
	
	public final double y;

	public ImmutablePoint(double x, double y) {
		super();
		this.x = x;
		this.y = y;
	}
	
	public Point2D awt() {
		return new Point2D.Double(x, y);
	}
	
}
