/*
 * Holds an optional fill, stroke and label colour and converts them to and from an
 * "appearance-transform" XML element. The private constructor reads known child elements, and
 * asXML writes the parts that are set back as children in fill, stroke, label order, with colours
 * as "#RRGGBB" hex. Each part may be null, meaning it was absent or could not be parsed. Equality
 * and hashing compare all three parts, so two appearances read from equivalent XML are equal.
 */
package se.pelrabex.fieldsdrawable.ui.editor.model;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jsoup.nodes.Element;
import org.jsoup.parser.ParseSettings;
import org.jsoup.parser.Tag;

import se.pelrabex.fieldsdrawable.appearance.XMLHelper;

public final class Appearance {
    /**
     * Selects which fields of a Fill are meaningful: RGB uses the color, HSB uses h, s and b.
     */
    public enum FillType {
        RGB,
        HSB;
    }

    /**
     * A fill holds either a Color or three HSB floats, and the unused fields stay null, as the two
     * shorter constructors show.
     */
    public static record Fill(FillType type, Color color, Float h, Float s, Float b) {
        public Fill(FillType type, Color color) {
            this(type, color, null, null, null);
        }

        public Fill(FillType type, Float h, Float s, Float b) {
            this(type, null, h, s, b);
        }
    }

    /**
     * Pairs a colour with the line geometry; asXML writes the stroke only when both are non-null.
     */
    public static record Stroke(Color color, BasicStroke stroke) {
    }

    public static record Label(Color color) {
    }

    private Fill fill;
    private Stroke stroke;
    private Label label;

    /**
     * An element with no recognised children yields an appearance whose fill, stroke and label are
     * all null.
     */
    static Appearance fromXML(Element elem) {
        return new Appearance(elem);
    }

    /**
     * Parses a fresh childless element, so the result has no fill, stroke or label and equals any
     * other empty appearance.
     */
    public static Appearance empty() {
        return new Appearance(new Element(Tag
                .valueOf("appearance-transform", ParseSettings.preserveCase), ""));
    }

    public Fill getFill() {
        return fill;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public Label getLabel() {
        return label;
    }

    public void setFill(Fill fill) {
        this.fill = fill;
    }

    public void setFill(FillType type, Color color) {
        this.fill = new Fill(type, color, null, null, null);
    }

    public void setFill(FillType type, Float h, Float s, Float b) {
        this.fill = new Fill(type, null, h, s, b);
    }

    /**
     * Keeps the current stroke colour, or black when no stroke exists yet, so geometry and colour
     * can be set in either order.
     */
    public void setStroke(BasicStroke stroke) {
        this.stroke = new Stroke(this.stroke == null ? Color.BLACK : this.stroke.color(), stroke);
    }

    /**
     * Counterpart of setStroke: keeps the current geometry, or starts from a BasicStroke of width
     * 1.0 when no stroke exists yet.
     */
    public void setStrokeColor(Color color) {
        this.stroke = new Stroke(color, this.stroke == null ? new BasicStroke(1.0f) : this.stroke.stroke);
    }

    public void setLabel(Color color) {
        this.label = new Label(color);
    }

    /**
     * Walks direct children only. A later child of the same kind overwrites an earlier one, and a
     * child whose attributes are missing or fail to parse leaves the previous value in place. Tag
     * names are lower-cased before matching, while the type attribute is compared
     * case-insensitively.
     */
    private Appearance(Element element) {
        element.children().forEach(e -> {
            var name = e.nodeName().toLowerCase();
            if ("fill".equals(name) && e.hasAttr("type")) {
                var type = e.attr("type");
                if ("rgb".equalsIgnoreCase(type) && e.hasAttr("color")) {
                    XMLHelper.color(e.attr("color"))
                        .ifPresent(color -> this.fill = new Fill(FillType.RGB, color));
                }
                else if ("hsb".equalsIgnoreCase(type) && e.hasAttr("h") && e.hasAttr("s") && e.hasAttr("b")) {
                    // HSB needs all three components to parse; if any one fails, the fill is left
                    // unchanged.
                    var h = XMLHelper.aFloat(e.attr("h"));
                    var s = XMLHelper.aFloat(e.attr("s"));
                    var b = XMLHelper.aFloat(e.attr("b"));
                    if (h.isPresent() && s.isPresent() && b.isPresent()) {
                        this.fill = new Fill(FillType.HSB, h.get(), s.get(), b.get());
                    }
                }
            }
            // A stroke is kept only if both the line geometry from XMLHelper.stroke and the colour
            // parse; either one alone is discarded.
            if ("stroke".equals(name)) {
                var s = XMLHelper.stroke(e).orElse(null);
                var c = e.hasAttr("color") ? XMLHelper.color(e.attr("color")).orElse(null) : null;
                if (s != null && c != null) {
                    this.stroke = new Stroke(c, s);
                }
            }
            if ("label".equals(name) && e.hasAttr("color")) {
                XMLHelper.color(e.attr("color"))
                    .ifPresent(color -> this.label = new Label(color));
            }
        });
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Appearance) {
            var appearance = (Appearance) obj;
            return Objects.equals(appearance.fill, this.fill)
                && Objects.equals(appearance.stroke, this.stroke)
                && Objects.equals(appearance.label, this.label);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each part gets its own weight and a null part contributes 0, so this stays consistent
        // with equals, which treats null parts as equal.
        return 89 * (this.fill != null ? this.fill.hashCode() : 0)
            + 53 * (this.stroke != null ? this.stroke.hashCode() : 0)
            + 39 * (this.label != null ? this.label.hashCode() : 0);
    }

    /**
     * Builds a new element on each call and emits only the parts that are present, so an empty
     * appearance becomes a bare appearance-transform element.
     */
    public Element asXML() {
        var result = new Element(Tag.valueOf("appearance-transform", ParseSettings.preserveCase), "");
        if (this.fill != null) {
            var fill = new Element(Tag.valueOf("fill", ParseSettings.preserveCase), "");
            // The enum name is compared case-insensitively, so RGB writes type="rgb" and the
            // colour as hex, e.g. Color(255, 128, 0) becomes "#FF8000"; alpha is dropped.
            if ("rgb".equalsIgnoreCase(this.fill.type.name())) {
                fill.attr("type", "rgb");
                fill.attr("color", String.format("#%02X%02X%02X",
                    this.fill.color.getRed(), this.fill.color.getGreen(), this.fill.color.getBlue()));
            }
            else {
                if ("hsb".equalsIgnoreCase(this.fill.type.name())) {
                    fill.attr("type", "hsb");
                    // Float values are written with String.valueOf, so 0.5f becomes "0.5".
                    fill.attr("h", String.valueOf(this.fill.h));
                    fill.attr("s", String.valueOf(this.fill.s));
                    fill.attr("b", String.valueOf(this.fill.b));
                }
            }
            result.appendChild(fill);
        }
        if (this.stroke != null && this.stroke.color() != null && this.stroke.stroke() != null) {
            var stroke = new Element(Tag.valueOf("stroke", ParseSettings.preserveCase), "");
            stroke.attr("color", String.format("#%02X%02X%02X",
                this.stroke.color.getRed(), this.stroke.color.getGreen(), this.stroke.color.getBlue()));
            stroke.attr("line-width", String.valueOf(this.stroke.stroke.getLineWidth()));
            // Maps the BasicStroke cap constant to its name; any other value throws
            // IllegalStateException and aborts the whole serialisation.
            final var lineCap = switch (this.stroke.stroke.getEndCap()) {
                case BasicStroke.CAP_BUTT -> "BUTT";
                case BasicStroke.CAP_ROUND -> "ROUND";
                case BasicStroke.CAP_SQUARE -> "SQUARE";
                default -> throw new IllegalStateException("Unexpected value: " + this.stroke.stroke.getEndCap());
            };
            stroke.attr("line-cap", lineCap);
            final var lineJoin = switch (this.stroke.stroke.getLineJoin()) {
                case BasicStroke.JOIN_MITER -> "MITER";
                case BasicStroke.JOIN_ROUND -> "ROUND";
                case BasicStroke.JOIN_BEVEL -> "BEVEL";
                default -> throw new IllegalStateException("Unexpected value: " + this.stroke.stroke.getLineJoin());
            };
            stroke.attr("line-join", lineJoin);
            // The dash attribute is written only for dashed strokes, as a bracketed list, e.g.
            // {4f, 2f} gives "[4.0, 2.0]".
            Optional.ofNullable(this.stroke.stroke.getDashArray())
                .map(floats -> IntStream.range(0, floats.length)
                    .mapToObj(i -> String.valueOf(floats[i]))
                    .collect(Collectors.joining(", ", "[", "]")))
                .ifPresent(dash -> stroke.attr("line-dash", dash));
            stroke.attr("line-dashoffset", String.valueOf(this.stroke.stroke.getDashPhase()));
            stroke.attr("line-miterlimit", String.valueOf(this.stroke.stroke.getMiterLimit()));
            result.appendChild(stroke);
        }
        // The label is written only when it has a colour, in the same #RRGGBB form.
        if (this.label != null && this.label.color() != null) {
            var label = new Element(Tag.valueOf("label", ParseSettings.preserveCase), "");
            label.attr("color", String.format("#%02X%02X%02X",
                this.label.color.getRed(), this.label.color.getGreen(), this.label.color.getBlue()));
            result.appendChild(label);
        }
        return result;
    }
}
