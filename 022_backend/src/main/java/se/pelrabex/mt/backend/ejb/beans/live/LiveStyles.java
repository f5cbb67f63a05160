/*
 * Converts a colon-separated stroke definition string into an MtbLiveStrokeDto with a "#rrggbb"
 * colour, a width and a dash pattern; colours are parsed with colorFromHexString and written back
 * with colorToHexString.
 */
package se.pelrabex.mt.backend.ejb.beans.live;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.mt.backend.dto.live.MtbLiveStrokeDto;

public class LiveStyles {
    /**
     * Fields are colour ("null", "rgb=<int>" or hex), width ("null" or a float), four skipped
     * fields, then comma-separated dashes. Example: "ff0000:2.5:a:b:c:d:4,2" gives "#ff0000", 2.5
     * and [4.0, 2.0]. A null width forces null dashes. A definition without the seventh field
     * keeps an empty dash array.
     */
    public static MtbLiveStrokeDto parseStroke(String s) {
        Float[] dashes = new Float[0];

        if (s == null)
            throw new IllegalArgumentException("string can not be null");

        String[] parts = s.split(":");
        if (parts.length < 2)
            throw new IllegalArgumentException(
                    "stroke definition must contain at lease <color>:<width>, value is: " + s);

        Color c;
        int idx = 0;
        Float width;

        String colorString = parts[idx++];

        if (colorString.equals("null"))
            c = null;
        else if (colorString.startsWith("rgb="))
            c = new Color(Integer.parseInt(colorString.substring("rgb=".length())));
        else
            c = colorFromHexString(colorString);

        String next = parts[idx++];

        if (next.equals("null")) {
            width = null;
            dashes = null;
        } else {
            width = Float.parseFloat(next);
            idx += 4; // skip the four fields that precede the dash pattern

            // dashes
            if (idx < parts.length) {
                List<Float> dashList = new ArrayList<>();
                String[] dashParts = parts[idx].split(",");
                for (int i = 0; i < dashParts.length; i++) {
                    if (!dashParts[i].isEmpty())
                        dashList.add(Float.parseFloat(dashParts[i]));
                }

                dashes = new Float[dashList.size()];
                for (int i = 0; i < dashList.size(); i++) {
                    dashes[i] = dashList.get(i);
                }
            }
        }

        return new MtbLiveStrokeDto(colorToHexString(c), width, dashes);
    }

    /**
     * Adds "#" when neither "#" nor "0x" is present, so Color.decode reads hex. For example,
     * "00ff00" becomes "#00ff00". A parse failure is rethrown as RuntimeException with the value
     * in the message.
     */
    public static Color colorFromHexString(String hex) {
        if (!hex.startsWith("#") && !hex.startsWith("0x"))
            hex = "#" + hex;

        try {
            return Color.decode(hex);
        } catch (NumberFormatException e) {
            throw new RuntimeException("Invalid hex color: " + hex, e);
        }
    }

    /**
     * Writes red, green and blue as two lowercase hex digits each, dropping alpha; a null colour
     * gives null.
     */
    public static String colorToHexString(Color color) {
        return color == null ? null :
                String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }
}
