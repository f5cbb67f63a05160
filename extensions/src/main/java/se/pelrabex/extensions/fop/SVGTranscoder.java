package se.pelrabex.extensions.fop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;

/**
 * Draws SVG and converts SVG to bitmaps.
 */
public interface SVGTranscoder {

    /**
     * @return graphics that draw into elements of the given document
     */
    SVGGraphics2DAdapter createSVGGraphics(Document document);

    /**
     * Renders the SVG read from the input as a PNG image of the given size in pixels.
     */
    void writePNG(InputStream svg, OutputStream png, float width, float height) throws IOException;
}
