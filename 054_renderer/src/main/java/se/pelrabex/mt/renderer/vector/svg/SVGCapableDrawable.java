package se.pelrabex.mt.renderer.vector.svg;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * Optional interface for drawables when SVG code is available.
 */
public interface SVGCapableDrawable {
    
    /**
     * Returns the SVG content of this drawable.
     * 
     * @param maxWidth maximum allowed width.
     * @param language Used to lookup the correct string when drawing text elements.
     * @return Element that is embedded to the final SVG file.
     */
    public Element getSVGFillImage(int maxWidth, MTLanguage language);
}
