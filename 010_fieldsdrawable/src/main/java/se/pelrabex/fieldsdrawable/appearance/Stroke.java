/*
 * Pairs a colour with a BasicStroke, both read from an element through XMLHelper. from is the only
 * way to build one and needs both parts to parse, so neither getter returns empty for a built
 * instance.
 */
package se.pelrabex.fieldsdrawable.appearance;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.Optional;

import org.jsoup.nodes.Element;

class Stroke {
	
	private final Color color;
	
	private final BasicStroke stroke;

	private Stroke(Color color, BasicStroke stroke) {
		super();
		this.color = color;
		this.stroke = stroke;
	}

	static Optional<Stroke> from(Element elem) {
		java.util.Optional<BasicStroke> stroke = XMLHelper.stroke(elem);
		java.util.Optional<Color> color = XMLHelper.color(elem.attr("color"));
		if (stroke.isPresent() && color.isPresent()) {
			return Optional.of(new Stroke(color.get(), stroke.get()));
		} else {
			return Optional.empty();
		}
	}

	Optional<Color> getColor() {
		return Optional.ofNullable(color);
	}

	Optional<java.awt.Stroke> getStroke() {
		return Optional.ofNullable(stroke);
	}
	
}
