/*
 * Gives the plug-in API two Batik services: drawing into an SVG DOM through an adapter of the
 * API's graphics type, and rendering an SVG stream to PNG. createSVGGraphics builds a Batik
 * SVGGraphics2D on the caller's document and wraps it in the private adapter. The adapter forwards
 * each call to that Batik object and adds no state of its own, so colour, clip, font and transform
 * live only in the Batik object. writePNG does not use the adapter: it reads the SVG, rasterises
 * it and writes PNG bytes to the caller's stream.
 */
package se.pelrabex.fop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.fop.SVGGraphics2DAdapter;
import se.pelrabex.extensions.fop.SVGTranscoder;

/**
 * SVG drawing and SVG to PNG conversion with Apache Batik.
 */
public class SVGTranscoderImpl implements SVGTranscoder {

    /**
     * Text is drawn as SVG text, not as glyph outlines, so it stays text in the document.
     */
    @Override
    public SVGGraphics2DAdapter createSVGGraphics(Document document) {
        // The default generator context is created for the given document, so the elements the
        // drawing produces are made by that document.
        SVGGeneratorContext context = SVGGeneratorContext.createDefault(document);
        // The returned adapter is the only handle on the Batik object, and callers read the
        // drawing back through its getTopLevelGroup.
        return new BatikSVGGraphics(new SVGGraphics2D(context, false));
    }

    /**
     * Width and height are PNG pixels, and each is passed to Batik only when it is positive, so 0
     * or a negative value leaves that side to Batik. With neither set, the image takes the SVG's
     * own size. With only one set, for example width 200 on a 100 by 50 SVG, Batik derives the
     * other side from the aspect ratio, giving 200 by 100. Neither stream is closed here; the
     * caller owns both.
     */
    @Override
    public void writePNG(InputStream svg, OutputStream png, float width, float height) throws IOException {
        PNGTranscoder transcoder = new PNGTranscoder();
        if (width > 0) {
            transcoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, width);
        }
        if (height > 0) {
            transcoder.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, height);
        }
        try {
            transcoder.transcode(new TranscoderInput(svg), new TranscoderOutput(png));
            // Flushing after transcoding pushes any buffered PNG bytes through to the caller's
            // stream before the method returns.
            png.flush();
        } catch (TranscoderException ex) {
            // Batik's checked TranscoderException becomes an IOException that keeps the cause, so
            // callers handle a failed conversion like any other write failure.
            throw new IOException("Failed to convert SVG to PNG", ex);
        }
    }

    /**
     * Batik's SVG graphics behind the adapter type of the plug-in API.
     */
    private static class BatikSVGGraphics extends SVGGraphics2DAdapter {

        /**
         * The wrapped Batik graphics is the adapter's only state, and each copy made by create
         * wraps its own Batik copy.
         */
        private final SVGGraphics2D delegate;

        BatikSVGGraphics(SVGGraphics2D delegate) {
            this.delegate = delegate;
        }

        @Override
        public Element getTopLevelGroup() {
            // Hands back the delegate's top-level group element, through which callers reach the
            // SVG drawn so far.
            return delegate.getTopLevelGroup();
        }

        @Override
        public void addRenderingHints(Map<?, ?> a0) {
            // Merges a0 into the current hints and keeps any keys it does not name;
            // setRenderingHints below replaces all hints instead.
            delegate.addRenderingHints(a0);
        }

        @Override
        public void clearRect(int a0, int a1, int a2, int a3) {
            // Fills the rectangle with the background colour set through setBackground, not with
            // the current paint.
            delegate.clearRect(a0, a1, a2, a3);
        }

        @Override
        public void clipRect(int a0, int a1, int a2, int a3) {
            // Narrows the clip to its intersection with the rectangle; setClip below replaces the
            // clip instead.
            delegate.clipRect(a0, a1, a2, a3);
        }

        @Override
        public void clip(Shape a0) {
            // Like clipRect, this narrows the clip to its intersection with a0.
            delegate.clip(a0);
        }

        @Override
        public void copyArea(int a0, int a1, int a2, int a3, int a4, int a5) {
            // Copies the a2 by a3 area at (a0, a1) and shifts it by a4 horizontally and a5
            // vertically.
            delegate.copyArea(a0, a1, a2, a3, a4, a5);
        }

        @Override
        public Graphics create() {
            // The delegate's copy is cast back to SVGGraphics2D and wrapped again, so the caller
            // keeps the adapter type. The copy starts with this object's state, but later changes
            // to either one do not reach the other.
            return new BatikSVGGraphics((SVGGraphics2D) delegate.create());
        }

        @Override
        public Graphics create(int a0, int a1, int a2, int a3) {
            // Works like create(), but the copy is translated to (a0, a1) and its clip is narrowed
            // to an a2 by a3 rectangle.
            return new BatikSVGGraphics((SVGGraphics2D) delegate.create(a0, a1, a2, a3));
        }

        @Override
        public void dispose() {
            delegate.dispose();
        }

        @Override
        public void draw3DRect(int a0, int a1, int a2, int a3, boolean a4) {
            // a4 chooses between a raised and a sunken look for the edges.
            delegate.draw3DRect(a0, a1, a2, a3, a4);
        }

        @Override
        public void drawArc(int a0, int a1, int a2, int a3, int a4, int a5) {
            // a4 is the start angle and a5 the extent, both in degrees, counted counter-clockwise
            // from the 3 o'clock direction.
            delegate.drawArc(a0, a1, a2, a3, a4, a5);
        }

        @Override
        public void drawBytes(byte[] a0, int a1, int a2, int a3, int a4) {
            // a1 is the offset and a2 the number of characters taken from the array; the text's
            // baseline starts at (a3, a4).
            delegate.drawBytes(a0, a1, a2, a3, a4);
        }

        @Override
        public void drawChars(char[] a0, int a1, int a2, int a3, int a4) {
            delegate.drawChars(a0, a1, a2, a3, a4);
        }

        @Override
        public void drawGlyphVector(GlyphVector a0, float a1, float a2) {
            delegate.drawGlyphVector(a0, a1, a2);
        }

        @Override
        public boolean drawImage(Image a0, AffineTransform a1, ImageObserver a2) {
            // Each drawImage overload returns the delegate's result, which is false while the
            // image is not yet fully loaded.
            return delegate.drawImage(a0, a1, a2);
        }

        @Override
        public boolean drawImage(Image a0, int a1, int a2, Color a3, ImageObserver a4) {
            // The colour a3 shows through the transparent pixels of the image.
            return delegate.drawImage(a0, a1, a2, a3, a4);
        }

        @Override
        public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, Color a5, ImageObserver a6) {
            return delegate.drawImage(a0, a1, a2, a3, a4, a5, a6);
        }

        @Override
        public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, Color a9, ImageObserver a10) {
            // The source rectangle with corners (a5, a6) and (a7, a8) is scaled into the
            // destination rectangle with corners (a1, a2) and (a3, a4).
            return delegate.drawImage(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10);
        }

        @Override
        public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, ImageObserver a9) {
            return delegate.drawImage(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9);
        }

        @Override
        public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, ImageObserver a5) {
            return delegate.drawImage(a0, a1, a2, a3, a4, a5);
        }

        @Override
        public boolean drawImage(Image a0, int a1, int a2, ImageObserver a3) {
            return delegate.drawImage(a0, a1, a2, a3);
        }

        @Override
        public void drawImage(BufferedImage a0, BufferedImageOp a1, int a2, int a3) {
            // The image a0 is first filtered through a1 and then drawn at (a2, a3).
            delegate.drawImage(a0, a1, a2, a3);
        }

        @Override
        public void drawLine(int a0, int a1, int a2, int a3) {
            delegate.drawLine(a0, a1, a2, a3);
        }

        @Override
        public void drawOval(int a0, int a1, int a2, int a3) {
            delegate.drawOval(a0, a1, a2, a3);
        }

        @Override
        public void drawPolygon(int[] a0, int[] a1, int a2) {
            // Only the first a2 points of the arrays are used, and the outline is closed back to
            // the first point; drawPolyline leaves it open.
            delegate.drawPolygon(a0, a1, a2);
        }

        @Override
        public void drawPolygon(Polygon a0) {
            delegate.drawPolygon(a0);
        }

        @Override
        public void drawPolyline(int[] a0, int[] a1, int a2) {
            delegate.drawPolyline(a0, a1, a2);
        }

        @Override
        public void drawRect(int a0, int a1, int a2, int a3) {
            delegate.drawRect(a0, a1, a2, a3);
        }

        @Override
        public void drawRenderableImage(RenderableImage a0, AffineTransform a1) {
            // a1 is applied on top of the current transform, as in drawRenderedImage below.
            delegate.drawRenderableImage(a0, a1);
        }

        @Override
        public void drawRenderedImage(RenderedImage a0, AffineTransform a1) {
            delegate.drawRenderedImage(a0, a1);
        }

        @Override
        public void drawRoundRect(int a0, int a1, int a2, int a3, int a4, int a5) {
            // a4 and a5 are the width and height of the corner arcs.
            delegate.drawRoundRect(a0, a1, a2, a3, a4, a5);
        }

        @Override
        public void drawString(String a0, float a1, float a2) {
            // The point given is the start of the text's baseline; the float overloads keep
            // fractional positions.
            delegate.drawString(a0, a1, a2);
        }

        @Override
        public void drawString(String a0, int a1, int a2) {
            delegate.drawString(a0, a1, a2);
        }

        @Override
        public void drawString(AttributedCharacterIterator a0, float a1, float a2) {
            // The iterator carries attributes per character, such as font, in place of the current
            // font.
            delegate.drawString(a0, a1, a2);
        }

        @Override
        public void drawString(AttributedCharacterIterator a0, int a1, int a2) {
            delegate.drawString(a0, a1, a2);
        }

        @Override
        public void draw(Shape a0) {
            delegate.draw(a0);
        }

        @Override
        public void fill3DRect(int a0, int a1, int a2, int a3, boolean a4) {
            // Same raised or sunken choice as draw3DRect, filled with the current colour.
            delegate.fill3DRect(a0, a1, a2, a3, a4);
        }

        @Override
        public void fillArc(int a0, int a1, int a2, int a3, int a4, int a5) {
            delegate.fillArc(a0, a1, a2, a3, a4, a5);
        }

        @Override
        public void fillOval(int a0, int a1, int a2, int a3) {
            delegate.fillOval(a0, a1, a2, a3);
        }

        @Override
        public void fillPolygon(int[] a0, int[] a1, int a2) {
            delegate.fillPolygon(a0, a1, a2);
        }

        @Override
        public void fillPolygon(Polygon a0) {
            delegate.fillPolygon(a0);
        }

        @Override
        public void fillRect(int a0, int a1, int a2, int a3) {
            delegate.fillRect(a0, a1, a2, a3);
        }

        @Override
        public void fillRoundRect(int a0, int a1, int a2, int a3, int a4, int a5) {
            delegate.fillRoundRect(a0, a1, a2, a3, a4, a5);
        }

        @Override
        public void fill(Shape a0) {
            delegate.fill(a0);
        }

        @Override
        public Color getBackground() {
            return delegate.getBackground();
        }

        @Override
        public Rectangle getClipBounds() {
            return delegate.getClipBounds();
        }

        @Override
        public Rectangle getClipBounds(Rectangle a0) {
            // Writes the clip bounds into a0 and returns a0 instead of a new rectangle.
            return delegate.getClipBounds(a0);
        }

        @Override
        public Shape getClip() {
            return delegate.getClip();
        }

        @Override
        public Color getColor() {
            return delegate.getColor();
        }

        @Override
        public Composite getComposite() {
            return delegate.getComposite();
        }

        @Override
        public GraphicsConfiguration getDeviceConfiguration() {
            return delegate.getDeviceConfiguration();
        }

        @Override
        public FontMetrics getFontMetrics() {
            return delegate.getFontMetrics();
        }

        @Override
        public FontMetrics getFontMetrics(Font a0) {
            return delegate.getFontMetrics(a0);
        }

        @Override
        public FontRenderContext getFontRenderContext() {
            return delegate.getFontRenderContext();
        }

        @Override
        public Font getFont() {
            return delegate.getFont();
        }

        @Override
        public Paint getPaint() {
            return delegate.getPaint();
        }

        @Override
        public Object getRenderingHint(RenderingHints.Key a0) {
            return delegate.getRenderingHint(a0);
        }

        @Override
        public RenderingHints getRenderingHints() {
            return delegate.getRenderingHints();
        }

        @Override
        public Stroke getStroke() {
            return delegate.getStroke();
        }

        @Override
        public AffineTransform getTransform() {
            return delegate.getTransform();
        }

        @Override
        public boolean hitClip(int a0, int a1, int a2, int a3) {
            // True when the rectangle intersects the current clip.
            return delegate.hitClip(a0, a1, a2, a3);
        }

        @Override
        public boolean hit(Rectangle a0, Shape a1, boolean a2) {
            // True when the shape a1 intersects the device rectangle a0; the stroke outline is
            // tested when a2 is true, and the filled area when it is false.
            return delegate.hit(a0, a1, a2);
        }

        @Override
        public void rotate(double a0, double a1, double a2) {
            // Rotates by a0 radians about the point (a1, a2) instead of the origin.
            delegate.rotate(a0, a1, a2);
        }

        @Override
        public void rotate(double a0) {
            delegate.rotate(a0);
        }

        @Override
        public void scale(double a0, double a1) {
            delegate.scale(a0, a1);
        }

        @Override
        public void setBackground(Color a0) {
            delegate.setBackground(a0);
        }

        @Override
        public void setClip(int a0, int a1, int a2, int a3) {
            delegate.setClip(a0, a1, a2, a3);
        }

        @Override
        public void setClip(Shape a0) {
            delegate.setClip(a0);
        }

        @Override
        public void setColor(Color a0) {
            delegate.setColor(a0);
        }

        @Override
        public void setComposite(Composite a0) {
            delegate.setComposite(a0);
        }

        @Override
        public void setFont(Font a0) {
            delegate.setFont(a0);
        }

        @Override
        public void setPaintMode() {
            // Ends XOR mode so that drawing overwrites what lies below it.
            delegate.setPaintMode();
        }

        @Override
        public void setPaint(Paint a0) {
            delegate.setPaint(a0);
        }

        @Override
        public void setRenderingHint(RenderingHints.Key a0, Object a1) {
            delegate.setRenderingHint(a0, a1);
        }

        @Override
        public void setRenderingHints(Map<?, ?> a0) {
            delegate.setRenderingHints(a0);
        }

        @Override
        public void setStroke(Stroke a0) {
            delegate.setStroke(a0);
        }

        @Override
        public void setTransform(AffineTransform a0) {
            // Replaces the whole transform, whereas rotate, scale, shear, transform and translate
            // compose with the current one.
            delegate.setTransform(a0);
        }

        @Override
        public void setXORMode(Color a0) {
            delegate.setXORMode(a0);
        }

        @Override
        public void shear(double a0, double a1) {
            delegate.shear(a0, a1);
        }

        @Override
        public void transform(AffineTransform a0) {
            delegate.transform(a0);
        }

        @Override
        public void translate(double a0, double a1) {
            delegate.translate(a0, a1);
        }

        @Override
        public void translate(int a0, int a1) {
            delegate.translate(a0, a1);
        }
    }
}
