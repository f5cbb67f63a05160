package se.pelrabex.mt.renderer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;

import se.pelrabex.extensions.store.MTColorTransformer;

/**
 * Colour helpers shared by the renderers.
 */
public class VectorHelper {

    private VectorHelper() {
    }

    /**
     * Passes every colour of the paint through the transformer. Solid colours and the gradient
     * paints keep their geometry; any other paint, and null, is returned unchanged.
     */
    public static Paint getRealPaint(MTColorTransformer transformer, Paint paint) {
        if (transformer == null || paint == null) {
            return paint;
        }
        if (paint instanceof Color) {
            return transformer.transformColor((Color) paint);
        } else if (paint instanceof GradientPaint) {
            GradientPaint gp = (GradientPaint) paint;
            return new GradientPaint(gp.getPoint1(), transformer.transformColor(gp.getColor1()),
                    gp.getPoint2(), transformer.transformColor(gp.getColor2()), gp.isCyclic());
        } else if (paint instanceof LinearGradientPaint) {
            LinearGradientPaint lgp = (LinearGradientPaint) paint;
            return new LinearGradientPaint(lgp.getStartPoint(), lgp.getEndPoint(),
                    lgp.getFractions(), transformColors(transformer, lgp.getColors()),
                    lgp.getCycleMethod(), lgp.getColorSpace(), lgp.getTransform());
        } else if (paint instanceof RadialGradientPaint) {
            RadialGradientPaint rgp = (RadialGradientPaint) paint;
            return new RadialGradientPaint(rgp.getCenterPoint(), rgp.getRadius(),
                    rgp.getFocusPoint(), rgp.getFractions(),
                    transformColors(transformer, rgp.getColors()),
                    rgp.getCycleMethod(), rgp.getColorSpace(), rgp.getTransform());
        }
        return paint;
    }

    private static Color[] transformColors(MTColorTransformer transformer, Color[] colors) {
        Color[] result = new Color[colors.length];
        for (int i = 0; i < colors.length; i++) {
            result[i] = transformer.transformColor(colors[i]);
        }
        return result;
    }

    /**
     * The colour as an SVG "#rrggbb" value. Alpha is left out; callers write it as an opacity.
     */
    public static String createSVGColor(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }
}
