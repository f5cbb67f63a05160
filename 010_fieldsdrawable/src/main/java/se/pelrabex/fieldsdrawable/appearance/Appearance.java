/*
 * Builds and holds a jsoup element tree rooted at an appearance-transform tag, whose fill, stroke
 * and label children are parsed into Fill, Stroke and Label values and applied by wrapping a
 * Drawable in FieldDrawable or FieldLabelDrawable. The root is never changed in place: from and
 * root hand out clones, and fill returns a new Appearance over a cloned root with the new child
 * appended, so one instance can be shared.
 */
package se.pelrabex.fieldsdrawable.appearance;

import java.awt.Color;
import java.awt.Paint;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jsoup.nodes.Element;
import org.jsoup.parser.ParseSettings;
import org.jsoup.parser.Tag;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;

public class Appearance {
		
	public enum ResizeType {
		SCALING,
		ABSOLUTE;
	}

	public enum Fill {
		LINEAR_GRADIENT,
		COLOR,
		INDEX;
		
		/**
		 * Gives the attribute name for a constant, so LINEAR_GRADIENT becomes linear-gradient and
		 * COLOR becomes color.
		 */
		public String attr() {
			return Appearance.attr(name());
		}
	}
	
	private final Element root;
	
	public Drawable drawable(Drawable drawable) {
		// Only direct fill children count, and findAny picks one that parses. When none parses,
		// null is passed on, which FieldDrawable treats as no fill.
		se.pelrabex.fieldsdrawable.appearance.Fill fill = root.select("> fill").stream()
						.map(elem -> se.pelrabex.fieldsdrawable.appearance.Fill.from(elem))
						.filter(opt -> opt.isPresent())
						.findAny()
						.orElse(Optional.empty())
						.orElse(null);
		Stroke stroke = root.select("> stroke").stream()
						.map(elem -> Stroke.from(elem))
						.filter(opt -> opt.isPresent())
						.findAny()
						.orElse(Optional.empty())
						.orElse(null);
		return new FieldDrawable(drawable, fill, stroke);
	}
	
	public Drawable labelDrawable(Drawable drawable) {
		// The first direct label child is used even if its colour does not parse; the Label then
		// holds no colour when XMLHelper.color yields none.
		Label label = root.select("> label").stream()
						.findFirst()
						.map(elem -> Label.from(elem))
						.orElse(null);
		return new FieldLabelDrawable(drawable, label);
	}
	
	public static Appearance create(Collection<ModelingLookAndFeel> lafs) {
		return new Appearance(lafs);
	}
	
	public static Appearance from(Element elem) {
		if (!elem.tagName().equals("appearance-transform")) {
			throw new IllegalArgumentException("Not a valid appearance element.");
		}
		return new Appearance(elem.clone());
	}
	
	public Appearance fill(Paint p, int... indices) {
		// Indices 1 and 3 give [1 3]; no indices give [].
		String indicesValue = IntStream.of(indices).mapToObj(Integer::toString).collect(Collectors.joining(" ", "[", "]"));
		// Only a Color adds a fill child; any other Paint returns this Appearance unchanged.
		if (p instanceof Color) {
			Color color = (Color) p;
			Element fillElement = createElement("fill");
			fillElement.attr(Fill.COLOR.attr(), rgb(color));
			fillElement.attr(Fill.INDEX.attr(), indicesValue);
			return addToRoot(fillElement, this);
		} else {
			return this;
		}
	}
	
	public static Element root(Appearance appearance) {
		return appearance.root.clone();
	}
	
	private Appearance(Collection<ModelingLookAndFeel> lafs) {
		root = createElement("appearance-transform");
	}
	
	private Appearance(Element root) {
		super();
		this.root = root;
	}
	
	private static String attr(String enumName) {
		return enumName.toLowerCase().replaceAll("_", "-");
	}
	
	private static Element createElement(String tagName) {
		return new Element(Tag.valueOf(tagName, ParseSettings.preserveCase), "");
	}
	
	private static String rgb(Color color) {
		// Writes all four channels, so opaque red gives rgb(255,0,0,255).
		return "rgb("
				+ color.getRed() + ","
				+ color.getGreen() + ","
				+ color.getBlue() + ","
				+ color.getAlpha() + ")";
	}
	
	private static Appearance addToRoot(Element elem, Appearance appearance) {
		Element newRoot =  appearance.root.clone();
		newRoot.appendChild(elem);
		return new Appearance(newRoot);
	}
	
}
