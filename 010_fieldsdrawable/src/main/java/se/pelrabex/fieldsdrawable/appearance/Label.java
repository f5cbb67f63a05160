/*
 * Holds the text colour read from a label element's color attribute, or null when XMLHelper finds
 * none, which getColor reports as an empty Optional.
 */
package se.pelrabex.fieldsdrawable.appearance;

import java.awt.Color;
import java.util.Optional;

import org.jsoup.nodes.Element;

class Label {

	private final Color color;

	public Label(Color color) {
		super();
		this.color = color;
	}

	static Label from(Element elem) {
		return new Label(XMLHelper.color(elem.attr("color")).orElse(null));
	}

	public Optional<Color> getColor() {
		return color == null ? Optional.empty() : Optional.of(color);
	}

}
