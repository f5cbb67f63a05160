package se.pelrabex.mt.store;

import java.awt.Color;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTRgbColorTransformer;

/**
 * A transformer that replaces every colour with one solid colour.
 */
public class MTColorTransformerImpl
    implements MTXmlColorTransformer, MTRgbColorTransformer
{
    private Color color;

    /**
     * @param rgb the colour as Color.getRGB gives it; the alpha bits are ignored
     */
    public MTColorTransformerImpl(int rgb) {
        this(new Color(rgb));
    }

    public MTColorTransformerImpl(Color color) {
        this.color = color;
    }

    public MTColorTransformer.Type getType() {
        return MTColorTransformer.Type.SOLID_COLOR;
    }

    public Color getColor() {
        return color;
    }

    public Color getBaseColor() {
        return color;
    }

    /**
     * Any colour becomes the solid colour.
     */
    @Override
    public Color transformColor(Color c) {
        return color;
    }

    /**
     * Stores the colour as the signed decimal of Color.getRGB in a "color" child element.
     */
    public void write(Element element, Document doc) {
        element.setAttribute("type", "rgb");
        Element rgb = doc.createElement("color");
        rgb.setTextContent("" + color.getRGB());
        element.appendChild(rgb);
    }

    /**
     * Uses the first "color" element. A missing element or non-numeric text makes the read fail.
     */
    public void read(Element element) {
        Element rgb = (Element)element.getElementsByTagName("color").item(0);
        color = new Color(Integer.parseInt(rgb.getTextContent().trim()));
    }

    public static boolean canRead(Element element) {
        return "rgb".equals(element.getAttribute("type"));
    }

    public String toString() {
        return "rgb:" + color.getRed() + ";" + color.getGreen() + ";"
               + color.getBlue();
    }

    public boolean equals(Object obj) {
        if (obj instanceof MTColorTransformerImpl) {
            return color.getRGB() == ((MTColorTransformerImpl)obj).color.getRGB();
        }
        return false;
    }

    public int hashCode() {
        return color.getRGB();
    }
}
