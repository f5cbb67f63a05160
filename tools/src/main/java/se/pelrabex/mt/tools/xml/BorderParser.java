package se.pelrabex.mt.tools.xml;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.pelrabex.mt.tools.colors.Colors;

/**
 * Reads and writes the text form of a border or line style:
 * {@code <color>:<width>:<cap>:<join>:<miterlimit>:<dashphase>:<dashes>}. The colour is "null",
 * "rgb=&lt;argb int&gt;" or hex ("ff0000", also with "#" or "0x"); a width of "null" means no stroke
 * and ends the text. Dashes are comma-separated lengths, empty for a solid line. For example a
 * red two pixel line dashed 4-2: "ff0000:2.0:2:0:10.0:0.0:4.0,2.0".
 */
public class BorderParser {

    private final Color color;
    private final BasicStroke stroke;

    /**
     * @throws IllegalArgumentException when the text is not in the form above
     */
    public BorderParser(String text) {
        if (text == null) {
            throw new IllegalArgumentException("No border style");
        }
        String[] parts = text.split(":", -1);
        if (parts.length < 2) {
            throw new IllegalArgumentException("Border style needs at least <color>:<width>: " + text);
        }
        try {
            color = parseColor(parts[0].trim());
            stroke = parseStroke(parts);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Malformed border style: " + text, ex);
        }
    }

    /**
     * @return the colour, or null when the style has none
     */
    public Color getColor() {
        return color;
    }

    /**
     * @return the stroke, or null when the style has none
     */
    public BasicStroke getStroke() {
        return stroke;
    }

    /**
     * The text form of a stroke and colour; either may be null.
     */
    public static String toString(BasicStroke stroke, Color color) {
        StringBuilder sb = new StringBuilder();
        if (color == null) {
            sb.append("null");
        } else if (color.getAlpha() == 255) {
            sb.append(Colors.toHexString(color, false));
        } else {
            sb.append("rgb=").append(color.getRGB());
        }
        sb.append(':');
        if (stroke == null) {
            sb.append("null");
            return sb.toString();
        }
        sb.append(stroke.getLineWidth()).append(':');
        sb.append(stroke.getEndCap()).append(':');
        sb.append(stroke.getLineJoin()).append(':');
        sb.append(stroke.getMiterLimit()).append(':');
        sb.append(stroke.getDashPhase()).append(':');
        float[] dash = stroke.getDashArray();
        if (dash != null) {
            for (int i = 0; i < dash.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(dash[i]);
            }
        }
        return sb.toString();
    }

    private static Color parseColor(String value) {
        if (value.isEmpty() || "null".equals(value)) {
            return null;
        }
        if (value.toLowerCase(Locale.ROOT).startsWith("rgb=")) {
            return new Color(Integer.parseInt(value.substring(4).trim()), true);
        }
        return Colors.fromHexString(value);
    }

    private static BasicStroke parseStroke(String[] parts) {
        String width = parts[1].trim();
        if (width.isEmpty() || "null".equals(width)) {
            return null;
        }
        float lineWidth = Float.parseFloat(width);
        int cap = parts.length > 2 && !parts[2].isBlank() ? Integer.parseInt(parts[2].trim()) : BasicStroke.CAP_SQUARE;
        int join = parts.length > 3 && !parts[3].isBlank() ? Integer.parseInt(parts[3].trim()) : BasicStroke.JOIN_MITER;
        float miterLimit = parts.length > 4 && !parts[4].isBlank() ? Float.parseFloat(parts[4].trim()) : 10f;
        float phase = parts.length > 5 && !parts[5].isBlank() ? Float.parseFloat(parts[5].trim()) : 0f;
        float[] dash = null;
        if (parts.length > 6 && !parts[6].isBlank()) {
            List<Float> values = new ArrayList<>();
            for (String part : parts[6].split(",")) {
                if (!part.isBlank()) {
                    values.add(Float.parseFloat(part.trim()));
                }
            }
            if (!values.isEmpty() && values.stream().anyMatch(v -> v > 0)) {
                dash = new float[values.size()];
                for (int i = 0; i < dash.length; i++) {
                    dash[i] = values.get(i);
                }
            }
        }
        return new BasicStroke(lineWidth, cap, join, Math.max(1f, miterLimit), dash, phase);
    }
}
