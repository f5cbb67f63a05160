/*
 * Static parsers turn attribute strings from jsoup elements into AWT values: numbers, colors,
 * gradient paints, strokes, points and size restrictions. Unparseable text yields an empty
 * Optional, an empty array, zero or a caller-given fallback rather than a NumberFormatException,
 * with the gradient path also logging a warning when the paint itself is rejected. The parsers
 * build on one another: the paint parser cuts a gradient string into pieces and hands them to
 * point, floats and colors, and colors calls color for each entry. stroke reads its several
 * attributes through aFloat, floats and the cap and join name lookups.
 */
package se.pelrabex.fieldsdrawable.appearance;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jsoup.nodes.Element;

/**
 * <p>This class aids with parsing the XML file to get the various elements out.</p>
 */

public class XMLHelper {
    /**
     * <p>Returns an Integer if the provided attribute value contains an integer.
     * In case of NumberFormatException it returns empty.</p>
     * @param s attribute value
     * @return an Optional with the Integer or empty
     */
    public static Optional<Integer> anInt(String s) {
        try {
            // Integer.parseInt accepts an optional sign but no surrounding whitespace, so " 5"
            // yields empty, whereas Float.parseFloat in aFloat trims whitespace first.
            return Optional.of(Integer.parseInt(s));
        } catch (NumberFormatException ex) {
            return Optional.empty();
        }
    }

    /**
     * <p>Returns a Float if the provided attribute value contains a float.
     * In case of NumberFormatException it returns empty.</p>
     * @param s attribute value
     * @return an Optional with the Float or empty
     */
    public static Optional<Float> aFloat(String s) {
        try {
            // Float.parseFloat also accepts "NaN", "Infinity" and a trailing f or d suffix, so
            // those yield present values.
            return Optional.of(Float.parseFloat(s));
        } catch (NumberFormatException ex) {
            return Optional.empty();
        }
    }

    /**
     * <p>Returns a float array from the provided attribute value.</p>
     * @param intList attribute value
     * @return a float array from the input
     */
    static float[] floats(String intList) {
        // Only bracketed lists are read; anything else, such as a bare "4 2", gives an empty
        // array, which stroke treats as no dash.
        if (intList.startsWith("[")) {
            intList = intList.replace("[", "").replace("]", "");
            // Splitting on runs of commas and spaces turns "[4, 2, x]" into tokens 4, 2 and x; x
            // becomes NaN and is dropped, giving {4.0, 2.0}. A literal NaN token is dropped the
            // same way, and "[]" leaves one empty token, hence an empty array.
            List<Float> floats = Stream.of(intList.split("[, ]+"))
                    .map(s -> {
                        try {
                            return Float.parseFloat(s);
                        } catch (NumberFormatException ex) {
                            return Float.NaN;
                        }
                    }).filter(f -> !Float.isNaN(f)).toList();
            // Unboxed by hand because a List of Float has no direct float[] conversion.
            float[] result = new float[floats.size()];
            for (int i = 0; i < floats.size(); i++) {
                result[i] = floats.get(i);
            }
            return result;
        }
        return new float[0];
    }

    /**
     * <p>Returns a list of Color from the provided attribute value.
     * This is used in the linear gradient.
     * </p>
     * @param colorList attribute value
     * @return list of Color
     */
    private static List<Color> colors(String colorList) {
        // Brackets are optional here, unlike in floats.
        if (colorList.startsWith("[")) {
            colorList = colorList.replace("[", "").replace("]", "");
        }
        // The zero-width split before each "rgb" or "#" keeps every entry's own prefix: "#ff0000,
        // rgb(0,0,255)" becomes "#ff0000, " and "rgb(0,0,255)", and the trailing comma on the
        // first piece is removed by the trim inside color. Entries that fail to parse are skipped,
        // so the list can hold fewer colors than the text names.
        return Stream.of(colorList.split("(?=rgb)|(?=#)"))
                .map(s -> color(s.trim()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * <p>Returns an Optional Color from the provided attribute value.
     * <p>The following can be used ('color' is six hexadecimal digits):</p>
     * <ul>
     *     <li>rgb([0-255] , [0-255], [0-255][,[0-255]?)?)</li>
     *     <li>#[color]([0-9A-F][0-9A-F])</li>
     * </ul>
     * @param colorString attribute value
     * @return an Optional Color
     */
    public static Optional<Color> color(String colorString) {
        // Strips commas as well as whitespace and control characters from both ends, so pieces
        // handed over by colors with a trailing separator still parse.
        colorString = trim(colorString, new char[]{','});
        int[] numbers;
        if (colorString.startsWith("rgb(") && colorString.endsWith(")")) {
            // Removes every "rgb", '(' and ')', leaving e.g. "300, -5, 10"; each number is
            // clamped, giving 255, 0 and 10, while a non-number becomes -1 and rejects the whole
            // color below.
            colorString = colorString.replaceAll("rgb", "").replaceAll("\\(", "").replaceAll("\\)", "");
            numbers = Stream.of(colorString.split("[, ]+"))
                    .mapToInt(num -> {
                        try {
                            return cap(Integer.parseInt(num));
                        } catch (NumberFormatException ex) {
                            return -1;
                        }
                    }).toArray();
        } else if (colorString.startsWith("#")) {
            // The \G lookbehind splits after every second character: "#ff000080" gives ff, 00, 00
            // and 80, i.e. red with alpha 128. An odd digit count leaves a one-character last
            // piece, so "#fff" gives two numbers and is rejected by the count check.
            numbers = Stream.of(colorString.replaceAll("#", "").split("(?<=\\G..)"))
                    .mapToInt(s -> {
                        try {
                            return cap(Integer.parseInt(s, 16));
                        } catch (NumberFormatException ex) {
                            return -1;
                        }
                    }).toArray();
        } else {
            numbers = new int[0];
        }
        // Exactly three components (opaque) or four (with alpha) are accepted; -1 can only come
        // from a failed parse, since clamped values lie in 0 to 255.
        if (numbers.length != 3 && numbers.length != 4) {
            return Optional.empty();
        } else {
            for (int n : numbers) {
                if (n == -1) return Optional.empty();
            }
        }
        if (numbers.length == 3) {
            return Optional.of(new Color(numbers[0], numbers[1], numbers[2]));
        }
        return Optional.of(new Color(numbers[0], numbers[1], numbers[2], numbers[3]));
    }

    /**
     * Chooses the paint kind by prefix: a solid color for "rgb(" or "#", a LinearGradientPaint for
     * "linear:", and orElse for any other text or any failure along the way.
     */
    static Paint color(String paintString, Paint orElse) {
        if (paintString.startsWith("rgb(") || paintString.startsWith("#")) {
            return color(paintString).map(col -> (Paint) col).orElse(orElse);
        }
        if (paintString.startsWith("linear:")) {
            // Splitting after each ']' cuts "linear:[0,0] [100,0] [0,1] [#ff0000,#0000ff] reflect"
            // into start point, end point, fractions, colors and an optional cycle word; parts
            // after the fifth are ignored.
            String[] parts = paintString.replace("linear:", "").split("(?<=\\])");
            ImmutablePoint start = null;
            ImmutablePoint end = null;
            float[] fractions = null;
            Color[] colors = null;
            MultipleGradientPaint.CycleMethod cycle = null;
            for (int i = 0; i < parts.length; i++) {
                parts[i] = parts[i].trim();
                switch (i) {
                case 0 -> {
                    start = point(parts[0]);
                }
                case 1 -> {
                    end = point(parts[1]);
                }
                case 2 -> {
                    fractions = floats(parts[2]);
                }
                case 3 -> {
                    colors = colors(parts[3]).toArray(new Color[0]);
                }
                case 4 -> {
                    // The cycle word is matched ignoring case; an unknown word leaves cycle null,
                    // and the four-argument constructor below then applies NO_CYCLE.
                    if (parts[4].equalsIgnoreCase(MultipleGradientPaint.CycleMethod.NO_CYCLE.name())) {
                        cycle = MultipleGradientPaint.CycleMethod.NO_CYCLE;
                    } else if (parts[4].equalsIgnoreCase(MultipleGradientPaint.CycleMethod.REFLECT.name())) {
                        cycle = MultipleGradientPaint.CycleMethod.REFLECT;
                    } else if (parts[4].equalsIgnoreCase(MultipleGradientPaint.CycleMethod.REPEAT.name())) {
                        cycle = MultipleGradientPaint.CycleMethod.REPEAT;
                    }
                }
                }
            }
            // point, floats and colors never return null, so this check in effect requires at
            // least four parts.
            if (start == null || end == null || fractions == null || colors == null) {
                return orElse;
            }
            // Both arrays are cut to the shorter length, e.g. three fractions with two colors keep
            // only the first two fractions.
            if (colors.length < fractions.length) {
                fractions = Arrays.copyOf(fractions, colors.length);
            } else if (fractions.length < colors.length) {
                colors = Arrays.copyOf(colors, fractions.length);
            }
            // LinearGradientPaint rejects, among other things, equal start and end points, fewer
            // than two colors and fractions outside 0 to 1 or not strictly increasing; such input
            // ends in a logged warning and orElse.
            try {
                if (cycle != null) {
                    return new LinearGradientPaint(start.awt(), end.awt(), fractions, colors, cycle);
                } else {
                    return new LinearGradientPaint(start.awt(), end.awt(), fractions, colors);
                }
            } catch (IllegalArgumentException ex) {
                Logger.getLogger(XMLHelper.class.getName()).log(
                        Level.WARNING, "Bad input to linear gradient", ex);
                return orElse;
            }
        }
        //Insert more types of paint
        return orElse;
    }

    /**
     * Reads "[x, y]" as a point, and a single number fills both coordinates, so "[5]" gives (5,
     * 5). A parse failure keeps whatever was set before it: "[3, z]" gives (3, 0) and empty text
     * gives (0, 0).
     */
    static ImmutablePoint point(String attr) {
        attr = attr.replace("[", "").replace("]", "");
        String[] foo = attr.split("[, ]+");
        double x = 0;
        double y = 0;
        try {
            if (foo.length >= 2) {
                x = Double.parseDouble(foo[0]);
                y = Double.parseDouble(foo[1]);
            } else if (foo.length == 1) {
                x = Double.parseDouble(foo[0]);
                y = Double.parseDouble(foo[0]);
            }
        } catch (NumberFormatException ignored) {
            //ignored
        }
        return new ImmutablePoint(x, y);
    }

    /**
     * <p>Returns an Optional Stroke from the provided element.
     * <p>The following can be used (lineJoin can be represented by its own
     * String equivalent, eg. 'ROUND'):</p>
     * <ul>
     *      <li>line-width: float</li>
     *      <li>line-cap: BUTT | ROUND | SQUARE</li>
     *      <li>line-join: MITER | ROUND | BEVEL</li>
     *      <li>line-dash: [] float[] '[float1, float2, ...]', default is no dash</li>
     *      <li>line-dashoffset: float, default is 0</li>
     *      <li>line-miterlimit: float</li>
     * </ul>
     * @param elem element to parse
     * @return an Optional Stroke
     */
    public static Optional<BasicStroke> stroke(Element elem) {
        if (elem != null) {
            // jsoup returns an empty string for a missing attribute, which fails to parse and
            // takes the default; the defaults are width 1, BUTT cap, ROUND join, miter limit 1 and
            // dash offset 0.
            float width = aFloat(elem.attr("line-width")).orElse(1f);
            int cap = cap(elem.attr("line-cap")).orElse(BasicStroke.CAP_BUTT);
            int join = join(elem.attr("line-join")).orElse(BasicStroke.JOIN_ROUND);
            // A line-dash that is absent, unbracketed or "[]" ends with no dash pattern and
            // selects the four-argument constructor below.
            float[] dash = elem.hasAttr("line-dash") ?
                    floats(elem.attr("line-dash")) : null;
            float dashOffset = aFloat(elem.attr("line-dashoffset")).orElse(0f);
            float miterLimit = aFloat(elem.attr("line-miterlimit")).orElse(1f);
            if (dash == null || dash.length == 0) {
                return Optional.of(new BasicStroke(width, cap, join, miterLimit));
            } else {
                return Optional.of(new BasicStroke(width, cap, join, miterLimit, dash, dashOffset));
            }
        }
        return Optional.empty();
    }

    /**
     * A missing or "none" max-size means unbounded, through positive infinity as the default.
     */
    static SizeRestriction maxSizeRestriction(Element elem) {
        String max = elem.attr("max-size");
        return sizeRestriction(max, Double.POSITIVE_INFINITY);
    }

    /**
     * A missing or "none" min-size falls back to 0.
     */
    static SizeRestriction minSizeRestriction(Element elem) {
        String min = elem.attr("min-size");
        return sizeRestriction(min, 0);
    }

    /**
     * Each value may end in % to mark that axis SCALING instead of ABSOLUTE; the % is stripped
     * before the "none" test, so "none%" gives the default with SCALING.
     */
    private static SizeRestriction sizeRestriction(String attr, double defaultVal) {
        attr = attr.replace("[", "").replace("]", "");
        String[] foo = attr.split("[, ]+");
        double width = 0;
        double height = 0;
        Appearance.ResizeType resizeTypeWidth = Appearance.ResizeType.ABSOLUTE;
        Appearance.ResizeType resizeTypeHeight = Appearance.ResizeType.ABSOLUTE;
        // A number that fails to parse aborts the rest, leaving sizes not yet set at 0 rather than
        // defaultVal, while any SCALING type already chosen stays.
        try {
            // Two values set the axes separately: "[50%, 100]" gives width 50 SCALING and height
            // 100 ABSOLUTE.
            if (foo.length >= 2) {
                if (foo[0].endsWith("%")) {
                    resizeTypeWidth = Appearance.ResizeType.SCALING;
                    foo[0] = foo[0].replaceAll("%", "");
                }
                if (foo[1].endsWith("%")) {
                    resizeTypeHeight = Appearance.ResizeType.SCALING;
                    foo[1] = foo[1].replaceAll("%", "");
                }
                if (foo[0].equalsIgnoreCase("none")) {
                    width = defaultVal;
                } else {
                    width = Double.parseDouble(foo[0]);
                }
                if (foo[1].equalsIgnoreCase("none")) {
                    height = defaultVal;
                } else {
                    height = Double.parseDouble(foo[1]);
                }
            } else if (foo.length == 1 && !foo[0].trim().isEmpty()) {
                if (foo[0].endsWith("%")) {
                    resizeTypeWidth = Appearance.ResizeType.SCALING;
                    resizeTypeHeight = Appearance.ResizeType.SCALING;
                    foo[0] = foo[0].replaceAll("%", "");
                }
                if (foo[0].equalsIgnoreCase("none")) {
                    height = defaultVal;
                    width = defaultVal;
                } else {
                    width = Double.parseDouble(foo[0]);
                    height = Double.parseDouble(foo[0]);
                }
            } else {
                width = defaultVal;
                height = defaultVal;
            }
        } catch (NumberFormatException ignored) {
            //ignore
        }
        return new SizeRestriction(new ImmutableDimension(width, height), resizeTypeWidth, resizeTypeHeight);
    }

    /**
     * Maps a line-cap name, ignoring case, to its BasicStroke constant; any other text, including
     * the empty string of a missing attribute, gives empty.
     */
    private static Optional<Integer> cap(String attr) {
        if ("BUTT".equalsIgnoreCase(attr)) {
            return Optional.of(BasicStroke.CAP_BUTT);
        } else if ("ROUND".equalsIgnoreCase(attr)) {
            return Optional.of(BasicStroke.CAP_ROUND);
        } else if ("SQUARE".equalsIgnoreCase(attr)) {
            return Optional.of(BasicStroke.CAP_SQUARE);
        }
        return Optional.empty();
    }

    /**
     * The same lookup for line-join names.
     */
    private static Optional<Integer> join(String attr) {
        if ("BEVEL".equalsIgnoreCase(attr)) {
            return Optional.of(BasicStroke.JOIN_BEVEL);
        } else if ("ROUND".equalsIgnoreCase(attr)) {
            return Optional.of(BasicStroke.JOIN_ROUND);
        } else if ("MITER".equalsIgnoreCase(attr)) {
            return Optional.of(BasicStroke.JOIN_MITER);
        }
        return Optional.empty();
    }

    /**
     * Clamps a color component into 0 to 255, so 300 becomes 255 and -5 becomes 0.
     */
    private static int cap(int i) {
        if (i < 0 || i > 255) {
            if (i < 0) {
                return 0;
            }
            return 255;
        }
        return i;
    }

    private static boolean contains(char[] c, char q) {
        for (char c1 : c) {
            if (c1 == q) return true;
        }
        return false;
    }

    /**
     * <p>Trims off the characters in 'trim' from the left and right end of the string.
     * @param tis the string to trim.
     * @param trim UTF-16 characters to remove from the string.
     * @return string without start/end of 'trim' characters
     */
    private static String trim(String tis, char[] trim) {
        int st = 0;
        char[] val = tis.toCharArray();
        int len = val.length;

        // Besides the given characters, anything at or below the space character counts as
        // trimmable, as in String.trim.
        while ((st < len) && (contains(trim, val[st]) ||
                val[st] <= ' ')) {
            st++;
        }
        while ((st < len) && (val[len - 1] <= ' ' ||
                contains(trim, val[len - 1]))) {
            len--;
        }
        // The same instance is returned when nothing was removed.
        return ((st > 0) || (len < val.length)) ? tis.substring(st, len) : tis;
    }
}
