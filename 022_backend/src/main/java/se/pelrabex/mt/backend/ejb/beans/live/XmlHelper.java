/*
 * Reads stroke styling from the line-width, line-dash and color attributes of an XML element into
 * an MtbLiveStrokeDto. The parsing helpers are lenient and turn malformed text into empty results
 * or defaults rather than exceptions. Colours are accepted as "rgb(...)" or "#" hex, with
 * components clamped to 0..255.
 */
package se.pelrabex.mt.backend.ejb.beans.live;

import java.awt.Color;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.w3c.dom.Element;

import se.pelrabex.mt.backend.dto.live.MtbLiveStrokeDto;

public class XmlHelper {
    /**
     * Yields empty for text Float.parseFloat rejects, including the empty string that
     * Element.getAttribute returns for a missing attribute.
     */
    public static Optional<Float> aFloat(String f) {
        try {
            return Optional.of(Float.parseFloat(f));
        } catch (NumberFormatException ex) {
            return Optional.empty();
        }
    }

    /**
     * Only a bracketed list is read. Example: "[4, 2,x]" gives [4.0, 2.0], because unparsable
     * tokens become NaN and are filtered out, as are empty tokens from a leading separator. Text
     * without "[" gives an empty array.
     */
    static float[] floats(String intList) {
        if (intList.startsWith("[")) {
            intList = intList.replace("[", "").replace("]", "");
            List<Float> floats = Stream.of(intList.split("[, ]+"))
                    .map(i -> {
                        try {
                            return Float.parseFloat(i);
                        } catch (NumberFormatException ex) {
                            return Float.NaN;
                        }
                    })
                    .filter(f -> !Float.isNaN(f))
                    .toList();
            float[] result = new float[floats.size()];
            for (int i = 0; i < floats.size(); i++)
                result[i] = floats.get(i);
            return result;
        } else {
            return new float[0];
        }
    }

    public static Optional<Color> color(String colorString) {
        // Removes commas and whitespace at both ends before the prefix tests, so " rgb(1,2,3), "
        // is accepted.
        colorString = trim(colorString, new char[]{','});
        int[] numbers;
        if (colorString.startsWith("rgb(") && colorString.endsWith(")")) {
            colorString = colorString
                    .replaceAll("rgb", "")
                    .replaceAll("\\(", "")
                    .replaceAll("\\)", "");
            // Example: "rgb(300, 0, -5)" gives 255, 0, 0, since values are clamped.
            numbers = Stream.of(colorString.split("[, ]+"))
                    .mapToInt(num -> {
                        try {
                            return cap(Integer.parseInt(num));
                        } catch (NumberFormatException ex) {
                            return -1;
                        }
                    })
                    .toArray();
        } else if (colorString.startsWith("#")) {
            // The \G lookbehind splits the hex digits into pairs. "#ff8800" gives ff, 88, 00.
            // "#ff880080" gives four values, the last one alpha. "#fff" gives only two values and
            // is rejected.
            numbers = Stream.of(colorString.replaceAll("#", "").split("(?<=\\G..)"))
                    .mapToInt(hex -> {
                        try {
                            return cap(Integer.parseInt(hex, 16));
                        } catch (NumberFormatException ex) {
                            return -1;
                        }
                    })
                    .toArray();
        } else {
            numbers = new int[0];
        }
        // Only three components (RGB) or four (RGBA) are accepted.
        if (numbers.length != 3 && numbers.length != 4) {
            return Optional.empty();
        }
        // -1 marks a component that could not be parsed
        for (int number : numbers) {
            if (number == -1) {
                return Optional.empty();
            }
        }
        if (numbers.length == 3) {
            return Optional.of(new Color(numbers[0], numbers[1], numbers[2]));
        } else {
            return Optional.of(new Color(numbers[0], numbers[1], numbers[2], numbers[3]));
        }
    }

    /**
     * Empty only for a null element; otherwise a stroke is always returned. Width defaults to 1.0
     * when absent or unparsable. Dashes are null when the attribute is absent or yields no
     * numbers. Colour is null when absent or invalid.
     */
    public static Optional<MtbLiveStrokeDto> stroke(Element elem) {
        if (elem != null) {
            float width = aFloat(elem.getAttribute("line-width")).orElse(1.0f);
            float[] dash = elem.hasAttribute("line-dash") ? floats(elem.getAttribute("line-dash")) : null;
            Color c = elem.hasAttribute("color") ? color(elem.getAttribute("color")).orElse(null) : null;
            if (dash != null && dash.length != 0) {
                Float[] dashes = new Float[dash.length];
                for (int i = 0; i < dash.length; i++)
                    dashes[i] = dash[i];
                return Optional.of(new MtbLiveStrokeDto(c, width, dashes));
            } else {
                return Optional.of(new MtbLiveStrokeDto(c, width, null));
            }

        } else {
            return Optional.empty();
        }
    }

    /**
     * Clamps into 0..255, for example 300 to 255 and -5 to 0. Because it never returns -1, -1 in
     * color() marks only parse failures.
     */
    private static int cap(int i) {
        if (i >= 0 && i <= 255) {
            return i;
        } else {
            return i < 0 ? 0 : 255;
        }
    }

    private static boolean contains(char[] c, char q) {
        for (char value : c) {
            if (value == q) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like String.trim, but also strips the given characters at both ends. The same string
     * instance comes back when nothing is removed.
     */
    private static String trim(String tis, char[] trim) {
        int st = 0;
        char[] val = tis.toCharArray();
        int len = val.length;
        while (st < len && (contains(trim, val[st]) || val[st] <= ' ')) {
            st++;
        }
        while (st < len && (val[len - 1] <= ' ' || contains(trim, val[len - 1]))) {
            len--;
        }
        return st <= 0 && len >= val.length ? tis : tis.substring(st, len);
    }
}
