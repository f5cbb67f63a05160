/*
 * Holds hue, saturation and brightness offsets that shift any colour in HSB space, and saves them
 * to or loads them from an XML element typed "hsb". canRead tells whether an element has that type
 * before read parses its three child elements.
 */
package se.pelrabex.mt.store;

import java.awt.Color;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTHsbColorTransformer;

public class MTHsbColorTransformerImpl
    implements MTXmlColorTransformer, MTHsbColorTransformer
{
    private float h;
    private float s;
    private float b;

    public MTHsbColorTransformerImpl(float h, float s, float b) {
        this.h = h;
        this.s = s;
        this.b = b;
    }

    public MTColorTransformer.Type getType() {
        return MTColorTransformer.Type.HSB_TRANSFORMATION;
    }

    public void setValues(float h, float s, float b) {
        this.h = h;
        this.s = s;
        this.b = b;
    }

    public float getHue() {
        return h;
    }

    public float getSaturation() {
        return s;
    }

    public float getBrightness() {
        return b;
    }

    /**
     * Each offset goes into its own child element as decimal text, in the form read expects.
     */
    public void write(Element element, Document doc) {
        element.setAttribute("type", "hsb");

        Element hue = doc.createElement("hueDiff");
        Element sat = doc.createElement("saturationDiff");
        Element br = doc.createElement("brightnessDiff");

        hue.setTextContent("" + h);
        sat.setTextContent("" + s);
        br.setTextContent("" + b);

        element.appendChild(hue);
        element.appendChild(sat);
        element.appendChild(br);
    }

    /**
     * Takes the first element of each tag name and overwrites all three offsets; no defaults apply
     * if a tag is absent.
     */
    public void read(Element element) {
        Element hue =
                (Element)element.getElementsByTagName("hueDiff").item(0);
        Element sat =
                (Element)element.getElementsByTagName("saturationDiff").item(0);
        Element br =
                (Element)element.getElementsByTagName("brightnessDiff").item(0);

        h = Float.parseFloat(hue.getTextContent());
        s = Float.parseFloat(sat.getTextContent());
        b = Float.parseFloat(br.getTextContent());
    }

    public static boolean canRead(Element element) {
        return "hsb".equals(element.getAttribute("type"));
    }

    /**
     * The base colour is always black.
     */
    public Color getBaseColor() {
        return Color.BLACK;
    }

    @Override
    public Color transformColor(Color color) {
        float[] hsb = Color.RGBtoHSB(
                color.getRed(), color.getGreen(), color.getBlue(), null);
        // Hue wraps around once by one unit: 0.9 plus an offset of 0.2 gives 1.1, which becomes
        // 0.1, and -0.3 becomes 0.7.
        hsb[0] += h;
        if (hsb[0] < 0) hsb[0] = 1 + hsb[0];
        if (hsb[0] > 1) hsb[0] -= 1;
        // Saturation and brightness are clamped to 0 to 1 instead of wrapped: 0.8 plus 0.5 stays
        // at 1.
        hsb[1] += s;
        if (hsb[1] < 0) hsb[1] = 0;
        if (hsb[1] > 1) hsb[1] = 1;
        hsb[2] += b;
        if (hsb[2] < 0) hsb[2] = 0;
        if (hsb[2] > 1) hsb[2] = 1;
        return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
    }

    public String toString() {
        return "hsb:" + getHue() + ";" + getSaturation() + ";"
               + getBrightness();
    }

    public boolean equals(Object obj) {
        if (obj instanceof MTHsbColorTransformerImpl) {
            MTHsbColorTransformerImpl other = ((MTHsbColorTransformerImpl)obj);
            return equals(h, other.h) && equals(s, other.s) &&
                   equals(b, other.b);
        }
        return false;
    }

    public int hashCode() {
        // equals uses a tolerance, so only a constant hash agrees with it.
        return 0;
    }

    /**
     * Values within 0.01 count as equal, so 0.500 and 0.505 match.
     */
    private boolean equals(float v1, float v2) {
        return Math.abs(v1 - v2) < 0.01;
    }
}
