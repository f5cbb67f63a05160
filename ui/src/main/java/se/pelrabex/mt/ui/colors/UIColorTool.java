package se.pelrabex.mt.ui.colors;

import java.awt.Color;

/**
 * Color arithmetic: perceived brightness, blend modes and hex codes.
 */
public class UIColorTool {

    private UIColorTool() {
    }

    /**
     * The perceived brightness, from 0 (black) to 1 (white), with the ITU-R BT.601 weights.
     */
    public static double brightness(Color c) {
        return (0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue()) / 255.0;
    }

    /**
     * The screen blend: lightens, white stays white and black leaves the other color unchanged.
     */
    public static Color screen(Color a, Color b) {
        return new Color(screen(a.getRed(), b.getRed()), screen(a.getGreen(), b.getGreen()),
                screen(a.getBlue(), b.getBlue()), a.getAlpha());
    }

    private static int screen(int a, int b) {
        return 255 - (255 - a) * (255 - b) / 255;
    }

    /**
     * The multiply blend: darkens, black stays black and white leaves the other color unchanged.
     */
    public static Color multiply(Color a, Color b) {
        return new Color(a.getRed() * b.getRed() / 255, a.getGreen() * b.getGreen() / 255,
                a.getBlue() * b.getBlue() / 255, a.getAlpha());
    }

    /**
     * @return the six lower-case hex digits of the color, without "#", e.g. "a0a0a0"
     */
    public static String hex(Color c) {
        return String.format("%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }
}
