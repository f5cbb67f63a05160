package se.pelrabex.mt.drawable.svg;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import se.pelrabex.extensions.drawable.Drawable;

public class SVGDrawableFactory {

	private List<DrawablePart> parts;

	private double originalScale;

	private DrawablePart outline;

	private SVGDrawable icon;

	/**
	 * Copies the list so removing outline parts leaves the caller's list intact.
	 */
	public SVGDrawableFactory(final List<DrawablePart> initialParts) {
		// Copy the parts
		parts = new ArrayList<DrawablePart>(initialParts);

		// This may happen
		if (parts.isEmpty()) {
			// With no parts, outline stays null and originalScale stays 0.
			return;
		}

		// Find bounding rectangle
		double minx = Double.MAX_VALUE;
		double miny = Double.MAX_VALUE;
		double maxx = -Double.MAX_VALUE;
		double maxy = -Double.MAX_VALUE;

		for (DrawablePart part : parts) {
			Rectangle2D rect = part.getBounds();

			minx = Math.min(minx, rect.getX());
			miny = Math.min(miny, rect.getY());

			maxx = Math.max(maxx, rect.getX() + rect.getWidth());
			maxy = Math.max(maxy, rect.getY() + rect.getHeight());
		}

		// Calculate offset and scale factor
		double w = maxx - minx;
		double h = maxy - miny;
		double tx = (-minx - (w / 2.0));
		double ty = (-miny - (h / 2.0));
		double sx = (1D / w);
		double sy = (1D / h);

		originalScale = w / h;

		// The steps are concatenated, so points receive the last translate first.
		AffineTransform transf = new AffineTransform();

		// Transform from center of bounds to center of unit square
		transf.translate(0.5, 0.5);

		// Scale to fit in unit square
		transf.scale(sx, sy);
		// Translate origo to center of bounds
		transf.translate(tx, ty);

		// Normalize origo of all parts and the outline. Move to right
		// coordinates.
		for (DrawablePart part : parts) {
			part.adjustOrigin(transf);
		}

		// Find possible outline
		for (ListIterator<DrawablePart> it = parts.listIterator(); it.hasNext();) {
			DrawablePart part = it.next();

			// Every outline part is removed; the last one found becomes the outline.
			if (part.isOutline()) {
				it.remove();
				// Do not break because there may be more objects only used as
				// outlines
				outline = part;
			}
		}

		// If no outline has been defined we failed to manage. We will have to
		// use something instead. Create a shape that honors all parts of the
		// icon.
		if (outline == null) {
			// Create a shape to be the outline
			Area area = new Area();

			// Create an outline shape
			for (DrawablePart part : parts) {
				// Parts are already in unit-square coordinates, so the generated outline uses an
				// identity transform.
				Area a = new Area(part.getShape());
				area.add(a);
			}

			// Create a part for outline. No paints required.
			outline = new DrawablePart(area, null, null, null, true, false,
					true, new AffineTransform());
		}
	}

	/**
	 * Create a drawable from all available parts.
	 *
	 * @return The created drawable for all assets.
	 */
	public Drawable createDrawable() {
		// Built once; later calls return the same instance over the same list.
		if (icon == null) {
			icon = new SVGDrawable(parts, outline, originalScale);
		}
		return icon;
	}
}
