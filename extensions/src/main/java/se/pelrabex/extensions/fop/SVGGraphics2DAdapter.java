package se.pelrabex.extensions.fop;

import java.awt.Graphics2D;

import org.w3c.dom.Element;

/**
 * Graphics that draw into SVG elements of a DOM document.
 */
public abstract class SVGGraphics2DAdapter extends Graphics2D {

    /**
     * @return the group element that holds what has been drawn
     */
    public abstract Element getTopLevelGroup();
}
