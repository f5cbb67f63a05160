package se.pelrabex.mt.tools.graphics;

import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.util.Map;

/**
 * Rendering hints for drawing text like the desktop does.
 */
public final class MTRenderingHints {

    private MTRenderingHints() {
    }

    /**
     * The desktop's font smoothing hints ("awt.font.desktophints") when the desktop gives them;
     * otherwise (headless, or no desktop settings) grey-scale text antialiasing with fractional
     * metrics.
     */
    public static Map<?, ?> getDesktopRenderingHints() {
        if (!GraphicsEnvironment.isHeadless()) {
            Object hints = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
            if (hints instanceof Map) {
                return new RenderingHints((Map<RenderingHints.Key, ?>) hints);
            }
        }
        RenderingHints hints = new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        return hints;
    }
}
