/*
 * Models one Raphael paper call and turns it into JavaScript text. The factories build either an
 * image or a path, whose geometry is converted from a Java2D PathIterator into SVG path syntax.
 * Paint, stroke and annotation are then set on the op. toJs joins the subclass's createCall with
 * the attribute map from createAttributes, which maps AWT colours, gradients and BasicStroke
 * settings onto Raphael attribute values. The package-visible helpers number and quote produce the
 * JavaScript literals.
 */
package se.pelrabex.mt.renderer.vector.javascript.raphael;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One Raphael drawing call: a path or an image, with its paint, stroke and an optional
 * annotation. toJs writes the call as JavaScript statements that create the element on a paper
 * and leave it in a variable.
 */
public abstract class RaphaelOp {

    /**
     * Each of these left null leaves its attributes out of the attr statement. The stroke counts
     * only when a border paint is also set.
     */
    private Paint fillPaint;
    private Paint borderPaint;
    private BasicStroke stroke;
    private String annotation;

    public static RaphaelOp image(String src, int x, int y, int width, int height) {
        return new ImageOp(src, x, y, width, height);
    }

    public static RaphaelOp path(PathIterator it) {
        return new PathOp(toPathString(it));
    }

    public void setFillPaint(Paint fillPaint) {
        this.fillPaint = fillPaint;
    }

    public void setBorderPaint(Paint borderPaint) {
        this.borderPaint = borderPaint;
    }

    public void setStroke(BasicStroke stroke) {
        this.stroke = stroke;
    }

    /**
     * Stored on the element as its "annotation" data, e.g. "decorator" or "shadow".
     */
    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    /**
     * @param paper name of the paper variable
     * @param element name of the variable that receives the created element
     * @param indent indentation depth, four spaces a level
     */
    public String toJs(String paper, String element, int indent) {
        // Example: paper "p", element "e", indent 1 and a path op with only an opaque red fill
        // give four spaces and e = p.path("M0,0L10,0"); then, on the next line, e.attr({"fill":
        // "#ff0000"});.
        StringBuilder pad = new StringBuilder();
        for (int i = 0; i < indent; i++) {
            pad.append("    ");
        }
        StringBuilder js = new StringBuilder();
        js.append(pad).append(element).append(" = ").append(paper).append('.')
                .append(createCall()).append(";\n");
        Map<String, String> attrs = createAttributes();
        // An op with no paint and no stroke gets no attr statement at all.
        if (!attrs.isEmpty()) {
            js.append(pad).append(element).append(".attr({");
            boolean first = true;
            for (Map.Entry<String, String> attr : attrs.entrySet()) {
                if (!first) {
                    js.append(", ");
                }
                first = false;
                // Values come from createAttributes already as JavaScript literals, so only the
                // keys are quoted here.
                js.append(quote(attr.getKey())).append(": ").append(attr.getValue());
            }
            js.append("});\n");
        }
        if (annotation != null) {
            js.append(pad).append(element).append(".data(\"annotation\", ")
                    .append(quote(annotation)).append(");\n");
        }
        return js.toString();
    }

    /**
     * The paper method call that creates the element, without the paper itself.
     */
    protected abstract String createCall();

    /**
     * Attribute names mapped to JavaScript values.
     */
    protected Map<String, String> createAttributes() {
        // Insertion order fixes the output order: fill, fill-opacity, stroke, stroke-opacity, then
        // the stroke details.
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        if (fillPaint != null) {
            putPaint(attrs, "fill", fillPaint);
        }
        if (borderPaint != null) {
            putPaint(attrs, "stroke", borderPaint);
            // Map values are already quoted literals, hence the comparison with the quoted "none".
            // A transparent or unsupported border paint gets no width, caps, joins or dashes.
            if (stroke != null && !"\"none\"".equals(attrs.get("stroke"))) {
                attrs.put("stroke-width", number(stroke.getLineWidth()));
                switch (stroke.getEndCap()) {
                    case BasicStroke.CAP_ROUND:
                        attrs.put("stroke-linecap", quote("round"));
                        break;
                    case BasicStroke.CAP_SQUARE:
                        attrs.put("stroke-linecap", quote("square"));
                        break;
                    default:
                        attrs.put("stroke-linecap", quote("butt"));
                        break;
                }
                switch (stroke.getLineJoin()) {
                    case BasicStroke.JOIN_ROUND:
                        attrs.put("stroke-linejoin", quote("round"));
                        break;
                    case BasicStroke.JOIN_BEVEL:
                        attrs.put("stroke-linejoin", quote("bevel"));
                        break;
                    default:
                        attrs.put("stroke-linejoin", quote("miter"));
                        // The miter limit only has an effect with miter joins, so it is written
                        // only in this branch.
                        attrs.put("stroke-miterlimit", number(stroke.getMiterLimit()));
                        break;
                }
                if (stroke.getDashArray() != null) {
                    attrs.put("stroke-dasharray", quote(dashPattern(stroke)));
                }
            }
        }
        return attrs;
    }

    /**
     * Colours become a hex value with a separate opacity, fully transparent colours "none".
     * Two-colour and linear gradients become Raphael's "angle-colour-colour:offset-colour" form,
     * laid over the element's bounding box. Other paints become "none".
     */
    private static void putPaint(Map<String, String> attrs, String name, Paint paint) {
        // Example: a colour with alpha 128 gives its hex value plus an opacity of 128/255 ≈
        // 0.50196, written as 0.502. Alpha 255 writes no opacity entry.
        if (paint instanceof Color) {
            Color c = (Color) paint;
            if (c.getAlpha() == 0) {
                attrs.put(name, quote("none"));
            } else {
                attrs.put(name, quote(hex(c)));
                if (c.getAlpha() != 255) {
                    attrs.put(name + "-opacity", number(c.getAlpha() / 255f));
                }
            }
        } else if (paint instanceof GradientPaint && "fill".equals(name)) {
            GradientPaint gp = (GradientPaint) paint;
            attrs.put(name, quote(angle(gp.getPoint1(), gp.getPoint2()) + "-" + hex(gp.getColor1())
                    + "-" + hex(gp.getColor2())));
        } else if (paint instanceof LinearGradientPaint && "fill".equals(name)) {
            LinearGradientPaint lgp = (LinearGradientPaint) paint;
            float[] fractions = lgp.getFractions();
            Color[] colors = lgp.getColors();
            StringBuilder sb = new StringBuilder();
            sb.append(angle(lgp.getStartPoint(), lgp.getEndPoint()));
            // Example: fractions 0, 0.5 and 1 with red, green and blue, from (0,0) to (100,0),
            // give "0-#ff0000-#00ff00:50-#0000ff".
            for (int i = 0; i < colors.length; i++) {
                sb.append('-').append(hex(colors[i]));
                // Raphael takes offsets only on the stops between the first and the last
                if (i > 0 && i < colors.length - 1) {
                    sb.append(':').append(Math.round(fractions[i] * 100));
                }
            }
            attrs.put(name, quote(sb.toString()));
        } else {
            attrs.put(name, quote("none"));
        }
    }

    /**
     * Raphael measures gradient angles counter-clockwise from the x axis, with y pointing up.
     */
    private static long angle(Point2D from, Point2D to) {
        // The y difference is from minus to because screen y grows downwards. Example: from (0,0)
        // to (0,10) gives atan2(-10, 0) = -90, which is shifted into 0..359 as 270.
        double degrees = Math.toDegrees(Math.atan2(from.getY() - to.getY(), to.getX() - from.getX()));
        long angle = Math.round(degrees);
        return angle < 0 ? angle + 360 : angle;
    }

    /**
     * Raphael knows only a fixed set of dash patterns; the nearest is chosen from the first dash
     * and gap, measured in line widths.
     */
    private static String dashPattern(BasicStroke stroke) {
        float[] dash = stroke.getDashArray();
        // Widths below 1 count as 1, so hairlines do not inflate the ratios. A one-entry dash
        // array uses the dash as the gap too. Example: width 2 and dash {4, 4} give on 2 and off
        // 2, so the result is "-".
        float width = Math.max(stroke.getLineWidth(), 1f);
        float on = dash[0] / width;
        float off = (dash.length > 1 ? dash[1] : dash[0]) / width;
        if (on <= 1.5f) {
            return off > 2f ? ". " : ".";
        } else if (on <= 5f) {
            return off > 2f ? "- " : "-";
        } else {
            return off > 4f ? "-- " : "--";
        }
    }

    private static String toPathString(PathIterator it) {
        StringBuilder sb = new StringBuilder();
        // Six slots hold the most coordinates any segment returns, the three points of a cubic.
        // Output uses absolute commands, e.g. a 10×5 rectangle at the origin gives
        // "M0,0L10,0L10,5L0,5Z".
        double[] c = new double[6];
        while (!it.isDone()) {
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO:
                    sb.append('M').append(number(c[0])).append(',').append(number(c[1]));
                    break;
                case PathIterator.SEG_LINETO:
                    sb.append('L').append(number(c[0])).append(',').append(number(c[1]));
                    break;
                case PathIterator.SEG_QUADTO:
                    sb.append('Q').append(number(c[0])).append(',').append(number(c[1]))
                            .append(',').append(number(c[2])).append(',').append(number(c[3]));
                    break;
                case PathIterator.SEG_CUBICTO:
                    sb.append('C').append(number(c[0])).append(',').append(number(c[1]))
                            .append(',').append(number(c[2])).append(',').append(number(c[3]))
                            .append(',').append(number(c[4])).append(',').append(number(c[5]));
                    break;
                case PathIterator.SEG_CLOSE:
                    sb.append('Z');
                    break;
            }
            // The iterator is consumed, and its winding rule is not carried into the path string.
            it.next();
        }
        return sb.toString();
    }

    private static String hex(Color c) {
        // Alpha is not part of this value; putPaint writes it as a separate opacity where needed.
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    /**
     * At most three decimals, without trailing zeros, with a decimal point in every locale.
     */
    static String number(double d) {
        // Locale.ENGLISH keeps a decimal point where the default locale might use a comma.
        // Examples: 2.0 gives "2.000" and then "2"; 1.25 gives "1.25"; -0.0001 rounds to "-0.000",
        // trims to "-0" and returns "0".
        String s = String.format(Locale.ENGLISH, "%.3f", d);
        // Non-finite values such as NaN format without a point and pass through unchanged.
        if (s.indexOf('.') >= 0) {
            s = s.replaceAll("0+$", "");
            if (s.endsWith(".")) {
                s = s.substring(0, s.length() - 1);
            }
        }
        return s.equals("-0") ? "0" : s;
    }

    /**
     * A JavaScript string literal, safe to embed in an HTML script element.
     */
    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '<':
                    // Escaping < keeps a string containing "</script>" from ending the surrounding
                    // script element.
                    sb.append("\\u003c");
                    break;
                default:
                    if (ch < 0x20 || ch == '\u2028' || ch == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) ch));
                    } else {
                        sb.append(ch);
                    }
            }
        }
        return sb.append('"').toString();
    }

    private static class PathOp extends RaphaelOp {

        private final String path;

        PathOp(String path) {
            this.path = path;
        }

        @Override
        protected String createCall() {
            return "path(" + quote(path) + ")";
        }
    }

    private static class ImageOp extends RaphaelOp {

        private final String src;
        private final int x;
        private final int y;
        private final int width;
        private final int height;

        ImageOp(String src, int x, int y, int width, int height) {
            this.src = src;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        @Override
        protected String createCall() {
            // Position and size are integers written as plain decimals; only the source is quoted.
            return "image(" + quote(src) + ", " + x + ", " + y + ", " + width + ", " + height + ")";
        }
    }
}
