package se.pelrabex.mt.tools.colors;

import java.awt.Color;
import java.util.Locale;

/**
 * Colours as hex text: "rrggbb", or "aarrggbb" for a colour that is not opaque.
 */
public final class Colors {

    private Colors() {
    }

    /**
     * Lower-case hex without prefix, such as "f3f3f3". A colour that is not opaque gets its alpha
     * in front ("80f3f3f3"). Null gives null.
     */
    public static String toHexString(Color color) {
        return toHexString(color, true);
    }

    /**
     * @param alpha whether a colour that is not opaque is written with its alpha; when false the
     *              result is always "rrggbb"
     */
    public static String toHexString(Color color, boolean alpha) {
        if (color == null) {
            return null;
        }
        if (alpha && color.getAlpha() != 255) {
            return String.format(Locale.ROOT, "%08x", color.getRGB());
        }
        return String.format(Locale.ROOT, "%06x", color.getRGB() & 0xffffff);
    }

    /**
     * Reads "rrggbb" or "aarrggbb", with or without a "#" or "0x" prefix; a short "#rgb" is
     * expanded. Null or blank gives null.
     *
     * @throws NumberFormatException when the text is not hex
     */
    public static Color fromHexString(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String hex = text.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        } else if (hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        }
        if (hex.length() == 3) {
            StringBuilder sb = new StringBuilder();
            for (char c : hex.toCharArray()) {
                sb.append(c).append(c);
            }
            hex = sb.toString();
        }
        long value = Long.parseLong(hex, 16);
        if (hex.length() > 6) {
            return new Color((int) value, true);
        }
        return new Color((int) value);
    }
}
