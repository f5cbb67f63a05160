/*
 * Turns Graphics2D calls into the body of a canvas drawing function, which getScript wraps with
 * code that loads the embedded images before drawing. Each instance keeps its own transform, clip,
 * paint, stroke, font, composite and hints, while a Script object holds the recorded text, the
 * image table and a measuring graphics, and is shared with every graphics made by create(). A
 * drawing call writes one block: begin emits save, the device-space clip, the full transform and
 * the composite, then the call emits its style and path through style and appendPath, and end
 * emits restore. Images are encoded once per object through imageIndex and referred to by position
 * as img[i].
 */
package se.pelrabex.mt.renderer.canvas;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A Graphics2D that records what is drawn on it as JavaScript for an HTML canvas 2D context.
 * Every drawing call becomes a block that sets the transform, clip, composite and paint it was
 * made with, so the calls do not depend on each other. Images are embedded as PNG data URLs and
 * the script draws once they have all loaded.
 */
public class CanvasGraphics2D extends Graphics2D {

    /**
     * State shared by a graphics and all graphics created from it.
     */
    private static class Script {
        /**
         * The body of draw() in the script, appended to in call order by every graphics sharing
         * this Script; lines are indented eight spaces to sit inside that function.
         */
        private final StringBuilder ops = new StringBuilder();
        /**
         * PNG data URLs; an entry's position is the index the script uses as img[i].
         */
        private final List<String> images = new ArrayList<>();
        /**
         * Keyed by object identity rather than equals, so each Image object is encoded once; two
         * equal but distinct images get two entries.
         */
        private final Map<Image, Integer> imageIndex = new IdentityHashMap<>();
        /**
         * A 1x1 offscreen graphics, used only to answer font metrics and device configuration,
         * since the canvas itself cannot be asked from Java.
         */
        private final Graphics2D measure =
                new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
    }

    /**
     * Pasted verbatim as the argument of the outer function call in getScript.
     */
    private final String context;
    /**
     * Shared with children from create(), so all their drawing lands in one output in call order.
     */
    private final Script script;

    /**
     * User space to device space; nothing is emitted when it changes, begin writes its whole value
     * with each drawing call.
     */
    private AffineTransform transform = new AffineTransform();
    /** In device space */
    private Area clip;
    /**
     * The setters ignore null, so this is never null.
     */
    private Paint paint = Color.BLACK;
    /**
     * May be set to null, in which case clearRect only clears.
     */
    private Color background = Color.WHITE;
    private Stroke stroke = new BasicStroke();
    private Font font = new Font(Font.DIALOG, Font.PLAIN, 12);
    private Composite composite = AlphaComposite.SrcOver;
    /**
     * When set, begin uses "xor" compositing whatever the composite is.
     */
    private boolean xorMode;
    /**
     * Stored and returned as given; only getFontRenderContext reads any of them.
     */
    private final RenderingHints hints = new RenderingHints(null);

    /**
     * @param context the JavaScript expression that gives the 2D context of the target canvas
     */
    public CanvasGraphics2D(String context) {
        this.context = context;
        // Each public construction starts an empty recording with no images.
        this.script = new Script();
    }

    /**
     * Transform and clip are copied, so later changes on the child do not alter the parent, while
     * paint, stroke, font and composite are shared references, and the Script is the same object.
     */
    private CanvasGraphics2D(CanvasGraphics2D parent) {
        this.context = parent.context;
        this.script = parent.script;
        this.transform = new AffineTransform(parent.transform);
        this.clip = parent.clip != null ? new Area(parent.clip) : null;
        this.paint = parent.paint;
        this.background = parent.background;
        this.stroke = parent.stroke;
        this.font = parent.font;
        this.composite = parent.composite;
        this.xorMode = parent.xorMode;
        this.hints.putAll(parent.hints);
    }

    /**
     * The script drawing everything recorded so far, as one statement that uses the context
     * expression given at construction.
     */
    public String getScript() {
        // Builds a fresh string on each call from everything recorded so far; nothing is cleared,
        // so a later call includes earlier drawing again.
        StringBuilder sb = new StringBuilder();
        sb.append("(function(ctx) {\n");
        // pending counts the images still to load; with two images it starts at 2 and draw runs
        // when the second loaded call takes it to 0.
        sb.append("    var img = [], pending = ").append(script.images.size()).append(";\n");
        sb.append("    function draw() {\n");
        sb.append(script.ops);
        sb.append("    }\n");
        if (script.images.isEmpty()) {
            // With no images there is nothing to wait for, so the drawing runs at once.
            sb.append("    draw();\n");
        } else {
            // Counts down on error too, so an image that fails to load still lets the rest of the
            // drawing run.
            sb.append("    function loaded() { if (--pending === 0) { draw(); } }\n");
            for (int i = 0; i < script.images.size(); i++) {
                sb.append("    img[").append(i).append("] = new Image();\n");
                sb.append("    img[").append(i).append("].onload = loaded;\n");
                sb.append("    img[").append(i).append("].onerror = loaded;\n");
                // The handlers are attached before src is set, so a load that completes right away
                // still reaches loaded.
                sb.append("    img[").append(i).append("].src = \"").append(script.images.get(i)).append("\";\n");
            }
        }
        // The context expression is evaluated once and passed in as ctx, which every recorded line
        // refers to.
        sb.append("})(").append(context).append(");\n");
        return sb.toString();
    }

    // ------------------------------------------------------------------ output

    private StringBuilder out() {
        return script.ops;
    }

    /**
     * Opens a block for one drawing call; every caller must close it with end so the save is
     * matched by a restore, which also resets fill style, line dash, alpha and composite for the
     * next block.
     */
    private void begin(AffineTransform at) {
        out().append("        ctx.save();\n");
        // The clip is rebuilt for each block because the previous restore dropped it; the Area is
        // iterated twice, once for segments and once for its winding rule.
        if (clip != null) {
            out().append("        ctx.beginPath();\n");
            appendPath(clip.getPathIterator(null));
            out().append("        ctx.clip(").append(windingRule(clip.getPathIterator(null))).append(");\n");
        }
        // setTransform replaces rather than multiplies, in canvas order m00, m10, m01, m11, m02,
        // m12; a graphics translated by (10, 5) emits setTransform(1, 0, 0, 1, 10, 5).
        out().append("        ctx.setTransform(")
                .append(num(at.getScaleX())).append(", ")
                .append(num(at.getShearY())).append(", ")
                .append(num(at.getShearX())).append(", ")
                .append(num(at.getScaleY())).append(", ")
                .append(num(at.getTranslateX())).append(", ")
                .append(num(at.getTranslateY())).append(");\n");
        String op = "source-over";
        float alpha = 1f;
        // XOR mode wins over the composite; a composite that is not an AlphaComposite falls back
        // to source-over at full alpha.
        if (xorMode) {
            op = "xor";
        } else if (composite instanceof AlphaComposite) {
            AlphaComposite ac = (AlphaComposite) composite;
            alpha = ac.getAlpha();
            op = compositeOperation(ac.getRule());
        }
        // Written only when they differ from the canvas defaults, which the save/restore pair
        // brings back after the block.
        if (alpha != 1f) {
            out().append("        ctx.globalAlpha = ").append(num(alpha)).append(";\n");
        }
        if (!"source-over".equals(op)) {
            out().append("        ctx.globalCompositeOperation = \"").append(op).append("\";\n");
        }
    }

    private void end() {
        out().append("        ctx.restore();\n");
    }

    /**
     * Maps Porter-Duff rules to canvas operation names; SRC becomes "copy", and CLEAR becomes
     * "destination-out", which erases the destination wherever the shape is drawn. SRC_OVER falls
     * to the default, and DST is caught earlier by drawsNothing.
     */
    private static String compositeOperation(int rule) {
        switch (rule) {
            case AlphaComposite.SRC_IN:
                return "source-in";
            case AlphaComposite.SRC_OUT:
                return "source-out";
            case AlphaComposite.SRC_ATOP:
                return "source-atop";
            case AlphaComposite.DST_OVER:
                return "destination-over";
            case AlphaComposite.DST_IN:
                return "destination-in";
            case AlphaComposite.DST_OUT:
                return "destination-out";
            case AlphaComposite.DST_ATOP:
                return "destination-atop";
            case AlphaComposite.XOR:
                return "xor";
            case AlphaComposite.SRC:
                return "copy";
            case AlphaComposite.CLEAR:
                return "destination-out";
            default:
                return "source-over";
        }
    }

    /**
     * These operations change canvas pixels outside the drawn shape, whereas Java compositing only
     * touches pixels the shape covers; fill uses this test to clip to the shape first.
     */
    private boolean unboundedComposite() {
        if (xorMode || !(composite instanceof AlphaComposite)) {
            return false;
        }
        String op = compositeOperation(((AlphaComposite) composite).getRule());
        return op.equals("copy") || op.equals("source-in") || op.equals("source-out")
                || op.equals("destination-in") || op.equals("destination-atop");
    }

    /**
     * The DST rule leaves the destination unchanged, so drawing calls return without writing
     * anything.
     */
    private boolean drawsNothing() {
        return composite instanceof AlphaComposite
                && ((AlphaComposite) composite).getRule() == AlphaComposite.DST;
    }

    /**
     * Callers pass iterators made with a null transform, so coordinates stay in user space, and
     * the emitted setTransform maps them; the six-element buffer is the size currentSegment needs
     * for a cubic segment.
     */
    private void appendPath(PathIterator it) {
        double[] c = new double[6];
        StringBuilder sb = out();
        while (!it.isDone()) {
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO:
                    sb.append("        ctx.moveTo(").append(num(c[0])).append(", ").append(num(c[1])).append(");\n");
                    break;
                case PathIterator.SEG_LINETO:
                    sb.append("        ctx.lineTo(").append(num(c[0])).append(", ").append(num(c[1])).append(");\n");
                    break;
                case PathIterator.SEG_QUADTO:
                    sb.append("        ctx.quadraticCurveTo(").append(num(c[0])).append(", ").append(num(c[1]))
                            .append(", ").append(num(c[2])).append(", ").append(num(c[3])).append(");\n");
                    break;
                case PathIterator.SEG_CUBICTO:
                    sb.append("        ctx.bezierCurveTo(").append(num(c[0])).append(", ").append(num(c[1]))
                            .append(", ").append(num(c[2])).append(", ").append(num(c[3]))
                            .append(", ").append(num(c[4])).append(", ").append(num(c[5])).append(");\n");
                    break;
                case PathIterator.SEG_CLOSE:
                    sb.append("        ctx.closePath();\n");
                    break;
            }
            it.next();
        }
    }

    /**
     * Returns a quoted JavaScript string literal, ready to paste as the argument of fill or clip.
     */
    private static String windingRule(PathIterator it) {
        return it.getWindingRule() == PathIterator.WIND_EVEN_ODD ? "\"evenodd\"" : "\"nonzero\"";
    }

    /**
     * A canvas style for the paint: a CSS colour, a gradient or an image pattern. Paints a canvas
     * cannot express give null.
     */
    private String style(Paint p) {
        if (p instanceof Color) {
            return "\"" + css((Color) p) + "\"";
        } else if (p instanceof GradientPaint) {
            GradientPaint gp = (GradientPaint) p;
            // The inline function adds the stops and returns the gradient, so the whole style is
            // one expression that can be assigned; it refers to ctx and so is only valid inside
            // the script's draw function.
            return "(function(g) { g.addColorStop(0, \"" + css(gp.getColor1()) + "\"); g.addColorStop(1, \""
                    + css(gp.getColor2()) + "\"); return g; })(ctx.createLinearGradient("
                    + num(gp.getPoint1().getX()) + ", " + num(gp.getPoint1().getY()) + ", "
                    + num(gp.getPoint2().getX()) + ", " + num(gp.getPoint2().getY()) + "))";
        } else if (p instanceof LinearGradientPaint) {
            LinearGradientPaint lgp = (LinearGradientPaint) p;
            return "(function(g) { " + stops(lgp.getFractions(), lgp.getColors())
                    + "return g; })(ctx.createLinearGradient("
                    + num(lgp.getStartPoint().getX()) + ", " + num(lgp.getStartPoint().getY()) + ", "
                    + num(lgp.getEndPoint().getX()) + ", " + num(lgp.getEndPoint().getY()) + "))";
        } else if (p instanceof RadialGradientPaint) {
            RadialGradientPaint rgp = (RadialGradientPaint) p;
            // The focus point is the inner circle of radius 0 and the centre with the radius is
            // the outer circle.
            return "(function(g) { " + stops(rgp.getFractions(), rgp.getColors())
                    + "return g; })(ctx.createRadialGradient("
                    + num(rgp.getFocusPoint().getX()) + ", " + num(rgp.getFocusPoint().getY()) + ", 0, "
                    + num(rgp.getCenterPoint().getX()) + ", " + num(rgp.getCenterPoint().getY()) + ", "
                    + num(rgp.getRadius()) + "))";
        } else if (p instanceof TexturePaint) {
            TexturePaint tp = (TexturePaint) p;
            BufferedImage tile = tp.getImage();
            // The tile becomes an embedded image; -1 means it could not be encoded, and the paint
            // is then treated as one the canvas cannot express.
            int index = imageIndex(tile);
            if (index < 0) {
                return null;
            }
            Rectangle2D anchor = tp.getAnchorRect();
            // Scales the tile to the anchor size and moves it to the anchor origin; a 10x10 tile
            // with anchor (3, 4, 20, 5) gives DOMMatrix([2, 0, 0, 0.5, 3, 4]). Where patterns have
            // no setTransform the tile repeats unscaled from the origin.
            return "(function(p) { if (p.setTransform) { p.setTransform(new DOMMatrix(["
                    + num(anchor.getWidth() / tile.getWidth()) + ", 0, 0, "
                    + num(anchor.getHeight() / tile.getHeight()) + ", "
                    + num(anchor.getX()) + ", " + num(anchor.getY()) + "])); } return p; })"
                    + "(ctx.createPattern(img[" + index + "], \"repeat\"))";
        }
        return null;
    }

    private static String stops(float[] fractions, Color[] colors) {
        StringBuilder sb = new StringBuilder();
        // Relies on fractions and colours having the same length, as the gradient paints return
        // them; the trailing space separates each stop from "return g;".
        for (int i = 0; i < fractions.length; i++) {
            sb.append("g.addColorStop(").append(num(fractions[i])).append(", \"")
                    .append(css(colors[i])).append("\"); ");
        }
        return sb.toString();
    }

    private static String css(Color c) {
        // Alpha is scaled from 0..255 to 0..1, so alpha 128 becomes "0.502".
        return "rgba(" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + ","
                + num(c.getAlpha() / 255d) + ")";
    }

    /**
     * Always three decimals with an English point, then trailing zeros and a bare point are
     * stripped: 2.5 gives "2.500" then "2.5", 100 gives "100.000" then "100", and -0.0004 gives
     * "-0.000" then "-0", which becomes "0".
     */
    private static String num(double d) {
        String s = String.format(Locale.ENGLISH, "%.3f", d);
        s = s.replaceAll("0+$", "");
        if (s.endsWith(".")) {
            s = s.substring(0, s.length() - 1);
        }
        return s.equals("-0") ? "0" : s;
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20 || ch == '<' || ch == '\u2028' || ch == '\u2029') {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }

    /**
     * Logical Java families map to CSS generic families, and any other family is quoted with
     * sans-serif as fallback; a bold italic 12-point Dialog font gives "italic bold 12px
     * sans-serif".
     */
    private String cssFont(Font f) {
        String family;
        switch (f.getFamily()) {
            case Font.DIALOG:
            case Font.SANS_SERIF:
                family = "sans-serif";
                break;
            case Font.SERIF:
                family = "serif";
                break;
            case Font.DIALOG_INPUT:
            case Font.MONOSPACED:
                family = "monospace";
                break;
            default:
                family = quote(f.getFamily()) + ", sans-serif";
        }
        return (f.isItalic() ? "italic " : "") + (f.isBold() ? "bold " : "")
                + num(f.getSize2D()) + "px " + family;
    }

    // ------------------------------------------------------------------ shapes

    @Override
    public void fill(Shape s) {
        if (drawsNothing()) {
            return;
        }
        // A paint the canvas cannot express makes the fill draw nothing, before any block is
        // opened.
        String style = style(paint);
        if (style == null) {
            return;
        }
        begin(transform);
        out().append("        ctx.fillStyle = ").append(style).append(";\n");
        out().append("        ctx.beginPath();\n");
        appendPath(s.getPathIterator(null));
        // ctx.clip keeps the current path, so the following fill still uses it, and the operation
        // then only reaches pixels inside the shape.
        if (unboundedComposite()) {
            out().append("        ctx.clip(").append(windingRule(s.getPathIterator(null))).append(");\n");
        }
        out().append("        ctx.fill(").append(windingRule(s.getPathIterator(null))).append(");\n");
        end();
    }

    @Override
    public void draw(Shape s) {
        if (drawsNothing()) {
            return;
        }
        // Other strokes are turned into their outline and filled, so they get fill's clipping and
        // composite handling.
        if (!(stroke instanceof BasicStroke)) {
            fill(stroke.createStrokedShape(s));
            return;
        }
        String style = style(paint);
        if (style == null) {
            return;
        }
        BasicStroke bs = (BasicStroke) stroke;
        begin(transform);
        out().append("        ctx.strokeStyle = ").append(style).append(";\n");
        // The width is in user units because the block's transform scales strokes as well, as a
        // Java stroke is scaled by the graphics transform.
        out().append("        ctx.lineWidth = ").append(num(bs.getLineWidth())).append(";\n");
        switch (bs.getEndCap()) {
            case BasicStroke.CAP_ROUND:
                out().append("        ctx.lineCap = \"round\";\n");
                break;
            case BasicStroke.CAP_SQUARE:
                out().append("        ctx.lineCap = \"square\";\n");
                break;
            default:
                out().append("        ctx.lineCap = \"butt\";\n");
        }
        switch (bs.getLineJoin()) {
            case BasicStroke.JOIN_ROUND:
                out().append("        ctx.lineJoin = \"round\";\n");
                break;
            case BasicStroke.JOIN_BEVEL:
                out().append("        ctx.lineJoin = \"bevel\";\n");
                break;
            default:
                out().append("        ctx.lineJoin = \"miter\";\n");
                // The miter limit only matters for miter joins, so it is only written there.
                out().append("        ctx.miterLimit = ").append(num(bs.getMiterLimit())).append(";\n");
        }
        // No reset is needed for undashed strokes, because the line dash is restored with the rest
        // of the state after each block.
        if (bs.getDashArray() != null) {
            out().append("        ctx.setLineDash([");
            float[] dash = bs.getDashArray();
            for (int i = 0; i < dash.length; i++) {
                out().append(i > 0 ? ", " : "").append(num(dash[i]));
            }
            out().append("]);\n");
            out().append("        ctx.lineDashOffset = ").append(num(bs.getDashPhase())).append(";\n");
        }
        out().append("        ctx.beginPath();\n");
        appendPath(s.getPathIterator(null));
        out().append("        ctx.stroke();\n");
        end();
    }

    /**
     * Computed in Java in device space: stroked if asked, transformed, cut to the device-space
     * clip, then tested against the device rectangle; nothing is emitted.
     */
    @Override
    public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
        if (onStroke) {
            s = stroke.createStrokedShape(s);
        }
        s = transform.createTransformedShape(s);
        if (clip != null) {
            Area a = new Area(s);
            a.intersect(clip);
            s = a;
        }
        return s.intersects(rect);
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        draw(new Line2D.Float(x1, y1, x2, y2));
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        fill(new Rectangle(x, y, width, height));
    }

    @Override
    public void clearRect(int x, int y, int width, int height) {
        Rectangle r = new Rectangle(x, y, width, height);
        // Compositing is forced to plain source-over around the block so begin writes no
        // composite, then the old settings are put back.
        Composite oldComposite = composite;
        boolean oldXor = xorMode;
        composite = AlphaComposite.SrcOver;
        xorMode = false;
        begin(transform);
        out().append("        ctx.clearRect(").append(x).append(", ").append(y).append(", ")
                .append(width).append(", ").append(height).append(");\n");
        // A null or fully transparent background leaves the rectangle cleared; style of a Color is
        // never null.
        if (background != null && background.getAlpha() > 0) {
            out().append("        ctx.fillStyle = ").append(style(background)).append(";\n");
            out().append("        ctx.fillRect(").append(r.x).append(", ").append(r.y).append(", ")
                    .append(r.width).append(", ").append(r.height).append(");\n");
        }
        end();
        composite = oldComposite;
        xorMode = oldXor;
    }

    @Override
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        draw(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
    }

    @Override
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        fill(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
    }

    @Override
    public void drawOval(int x, int y, int width, int height) {
        draw(new Ellipse2D.Float(x, y, width, height));
    }

    @Override
    public void fillOval(int x, int y, int width, int height) {
        fill(new Ellipse2D.Float(x, y, width, height));
    }

    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        // An open arc for drawing and a pie for filling, as the Graphics contract for these
        // methods expects.
        draw(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
    }

    @Override
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        fill(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
    }

    @Override
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        // Zero or negative counts draw nothing; a single point gives a path with only a move.
        if (nPoints < 1) {
            return;
        }
        Path2D.Float path = new Path2D.Float();
        path.moveTo(xPoints[0], yPoints[0]);
        for (int i = 1; i < nPoints; i++) {
            path.lineTo(xPoints[i], yPoints[i]);
        }
        draw(path);
    }

    @Override
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        draw(new java.awt.Polygon(xPoints, yPoints, nPoints));
    }

    @Override
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        fill(new java.awt.Polygon(xPoints, yPoints, nPoints));
    }

    @Override
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        // No block is opened because getImageData and putImageData ignore the canvas transform,
        // clip and compositing, so the area is mapped to device space here; with scale 2, rect (1,
        // 1, 2, 2) and dx 3, the source is (2, 2, 4, 4) and it is put at x 2 + 6 = 8.
        Rectangle src = transform.createTransformedShape(new Rectangle(x, y, width, height)).getBounds();
        Point2D d = transform.deltaTransform(new Point2D.Double(dx, dy), null);
        out().append("        ctx.putImageData(ctx.getImageData(").append(src.x).append(", ").append(src.y)
                .append(", ").append(src.width).append(", ").append(src.height).append("), ")
                .append(num(src.x + d.getX())).append(", ").append(num(src.y + d.getY())).append(");\n");
    }

    // ------------------------------------------------------------------ text

    @Override
    public void drawString(String str, int x, int y) {
        drawString(str, (float) x, (float) y);
    }

    @Override
    public void drawString(String str, float x, float y) {
        // Empty text or the DST composite emits nothing.
        if (str == null || str.isEmpty() || drawsNothing()) {
            return;
        }
        String style = style(paint);
        if (style == null) {
            return;
        }
        begin(transform);
        // The CSS font string is itself quoted because it is assigned as a JavaScript string.
        out().append("        ctx.font = ").append(quote(cssFont(font))).append(";\n");
        // An alphabetic baseline puts y on the text baseline, as Java's drawString does.
        out().append("        ctx.textBaseline = \"alphabetic\";\n");
        out().append("        ctx.fillStyle = ").append(style).append(";\n");
        out().append("        ctx.fillText(").append(quote(str)).append(", ").append(num(x)).append(", ")
                .append(num(y)).append(");\n");
        end();
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        drawString(iterator, (float) x, (float) y);
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        // Attributes of the iterator are dropped; only its characters are drawn, with the current
        // font.
        StringBuilder sb = new StringBuilder();
        for (char c = iterator.first(); c != AttributedCharacterIterator.DONE; c = iterator.next()) {
            sb.append(c);
        }
        drawString(sb.toString(), x, y);
    }

    @Override
    public void drawGlyphVector(GlyphVector g, float x, float y) {
        // Glyphs are filled as outlines, so they look as Java shaped them rather than as the
        // browser lays out text.
        fill(g.getOutline(x, y));
    }

    // ------------------------------------------------------------------ images

    private int imageIndex(Image img) {
        // A cached index is reused; on failure nothing is cached, so the same image is tried again
        // on its next use.
        Integer index = script.imageIndex.get(img);
        if (index != null) {
            return index;
        }
        BufferedImage bi = toBufferedImage(img);
        if (bi == null) {
            return -1;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(bi, "png", bytes);
            script.images.add("data:image/png;base64," + Base64.getEncoder().encodeToString(bytes.toByteArray()));
        } catch (IOException ex) {
            return -1;
        }
        // The new data URL was appended last, so its position is size - 1.
        index = script.images.size() - 1;
        script.imageIndex.put(img, index);
        return index;
    }

    private static BufferedImage toBufferedImage(Image img) {
        if (img instanceof BufferedImage) {
            return (BufferedImage) img;
        }
        int w = img.getWidth(null);
        int h = img.getHeight(null);
        // An image not yet loaded reports a size of -1 to a null observer and gives null here.
        if (w <= 0 || h <= 0) {
            return null;
        }
        // Other images are copied into a new ARGB image so ImageIO can encode them.
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = bi.createGraphics();
        g2.drawImage(img, 0, 0, null);
        g2.dispose();
        return bi;
    }

    /**
     * Draws the image in user space, scaled into the given rectangle when width and height are
     * not negative. An image that is not loaded yet is not drawn and gives false.
     */
    private boolean image(Image img, AffineTransform xform, int sx, int sy, int sw, int sh,
            double dx, double dy, double dw, double dh, Color bgcolor) {
        // A null image or the DST composite counts as done and returns true without drawing.
        if (img == null) {
            return true;
        }
        if (drawsNothing()) {
            return true;
        }
        int index = imageIndex(img);
        if (index < 0) {
            return false;
        }
        // The image's own transform is concatenated after the graphics transform, so it acts on
        // image coordinates first.
        AffineTransform at = new AffineTransform(transform);
        if (xform != null) {
            at.concatenate(xform);
        }
        begin(at);
        // The background colour fills the destination rectangle under the image in the same block.
        if (bgcolor != null) {
            out().append("        ctx.fillStyle = ").append(style(bgcolor)).append(";\n");
            out().append("        ctx.fillRect(").append(num(dx)).append(", ").append(num(dy)).append(", ")
                    .append(num(dw)).append(", ").append(num(dh)).append(");\n");
        }
        // The nine-argument drawImage form takes the source rectangle and then the destination
        // rectangle.
        out().append("        ctx.drawImage(img[").append(index).append("], ")
                .append(sx).append(", ").append(sy).append(", ").append(sw).append(", ").append(sh).append(", ")
                .append(num(dx)).append(", ").append(num(dy)).append(", ")
                .append(num(dw)).append(", ").append(num(dh)).append(");\n");
        end();
        return true;
    }

    private boolean image(Image img, AffineTransform xform, double dx, double dy, double dw, double dh,
            Color bgcolor) {
        if (img == null) {
            return true;
        }
        int w = img.getWidth(null);
        int h = img.getHeight(null);
        if (w <= 0 || h <= 0) {
            return false;
        }
        // A negative destination size means the image's own size; drawing a 40x30 image at (5, 5)
        // gives source (0, 0, 40, 30) and destination (5, 5, 40, 30).
        return image(img, xform, 0, 0, w, h, dx, dy, dw < 0 ? w : dw, dh < 0 ? h : dh, bgcolor);
    }

    @Override
    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
        return image(img, xform, 0, 0, -1, -1, null);
    }

    @Override
    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        // filter with a null destination returns a new image, so each call with an op adds another
        // encoded image.
        BufferedImage filtered = op != null ? op.filter(img, null) : img;
        image(filtered, null, x, y, -1, -1, null);
    }

    @Override
    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        BufferedImage bi;
        if (img instanceof BufferedImage) {
            bi = (BufferedImage) img;
        } else {
            // Other rendered images are copied into a raster of their own colour model and wrapped
            // as a BufferedImage.
            java.awt.image.ColorModel cm = img.getColorModel();
            java.awt.image.WritableRaster raster = cm.createCompatibleWritableRaster(img.getWidth(), img.getHeight());
            img.copyData(raster);
            bi = new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
        }
        image(bi, xform, 0, 0, -1, -1, null);
    }

    @Override
    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        // The renderable image is rendered at its default size before drawing.
        drawRenderedImage(img.createDefaultRendering(), xform);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        return image(img, null, x, y, -1, -1, null);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        return image(img, null, x, y, width, height, null);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        return image(img, null, x, y, -1, -1, bgcolor);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor,
            ImageObserver observer) {
        return image(img, null, x, y, width, height, bgcolor);
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2,
            int sy2, ImageObserver observer) {
        return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer);
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2,
            int sy2, Color bgcolor, ImageObserver observer) {
        if (img == null) {
            return true;
        }
        // Canvas takes a source rectangle with a positive size; a flip is made with a transform
        AffineTransform flip = new AffineTransform();
        // Opposite signs of the destination and source widths mean a horizontal mirror; with dx1 =
        // 10, dx2 = 0, sx1 = 0, sx2 = 20 the flip maps x to 10 - x, so the destination (0, 10) is
        // drawn from right to left.
        if ((dx2 - dx1) * (sx2 - sx1) < 0) {
            flip.translate(dx1 + dx2, 0);
            flip.scale(-1, 1);
        }
        if ((dy2 - dy1) * (sy2 - sy1) < 0) {
            flip.translate(0, dy1 + dy2);
            flip.scale(1, -1);
        }
        return image(img, flip.isIdentity() ? null : flip,
                Math.min(sx1, sx2), Math.min(sy1, sy2), Math.abs(sx2 - sx1), Math.abs(sy2 - sy1),
                Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1), Math.abs(dy2 - dy1), bgcolor);
    }

    // ------------------------------------------------------------------ state

    @Override
    public Graphics create() {
        // The child shares the recording but gets its own copy of the drawing state.
        return new CanvasGraphics2D(this);
    }

    /**
     * Nothing is held per graphics, and what it drew stays in the shared recording.
     */
    @Override
    public void dispose() {
    }

    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        return script.measure.getDeviceConfiguration();
    }

    @Override
    public void setComposite(Composite comp) {
        // Null is ignored, so the composite is never null.
        if (comp != null) {
            composite = comp;
        }
    }

    @Override
    public Composite getComposite() {
        return composite;
    }

    @Override
    public void setPaint(Paint paint) {
        if (paint != null) {
            this.paint = paint;
        }
    }

    @Override
    public Paint getPaint() {
        return paint;
    }

    @Override
    public Color getColor() {
        // Gives null while a gradient or texture paint is set.
        return paint instanceof Color ? (Color) paint : null;
    }

    @Override
    public void setColor(Color c) {
        if (c != null) {
            paint = c;
        }
    }

    @Override
    public void setPaintMode() {
        xorMode = false;
    }

    /**
     * A canvas has no XOR with a given colour; its "xor" compositing is used instead.
     */
    @Override
    public void setXORMode(Color c1) {
        // The colour argument is not used.
        xorMode = true;
    }

    @Override
    public void setStroke(Stroke s) {
        if (s != null) {
            stroke = s;
        }
    }

    @Override
    public Stroke getStroke() {
        return stroke;
    }

    @Override
    public void setBackground(Color color) {
        background = color;
    }

    @Override
    public Color getBackground() {
        return background;
    }

    @Override
    public Font getFont() {
        return font;
    }

    @Override
    public void setFont(Font font) {
        if (font != null) {
            this.font = font;
        }
    }

    @Override
    public FontMetrics getFontMetrics(Font f) {
        return script.measure.getFontMetrics(f);
    }

    @Override
    public FontRenderContext getFontRenderContext() {
        // The context uses an identity transform rather than the graphics transform, with the text
        // hints or their defaults.
        Object aa = hints.get(RenderingHints.KEY_TEXT_ANTIALIASING);
        Object fm = hints.get(RenderingHints.KEY_FRACTIONALMETRICS);
        return new FontRenderContext(new AffineTransform(),
                aa != null ? aa : RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT,
                fm != null ? fm : RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT);
    }

    @Override
    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        hints.put(hintKey, hintValue);
    }

    @Override
    public Object getRenderingHint(RenderingHints.Key hintKey) {
        return hints.get(hintKey);
    }

    @Override
    public void setRenderingHints(Map<?, ?> hints) {
        // Replaces every hint, unlike addRenderingHints, which merges.
        this.hints.clear();
        this.hints.putAll(hints);
    }

    @Override
    public void addRenderingHints(Map<?, ?> hints) {
        this.hints.putAll(hints);
    }

    @Override
    public RenderingHints getRenderingHints() {
        // A copy, so callers cannot change the stored hints.
        return (RenderingHints) hints.clone();
    }

    @Override
    public void translate(int x, int y) {
        transform.translate(x, y);
    }

    @Override
    public void translate(double tx, double ty) {
        transform.translate(tx, ty);
    }

    @Override
    public void rotate(double theta) {
        transform.rotate(theta);
    }

    @Override
    public void rotate(double theta, double x, double y) {
        transform.rotate(theta, x, y);
    }

    @Override
    public void scale(double sx, double sy) {
        transform.scale(sx, sy);
    }

    @Override
    public void shear(double shx, double shy) {
        transform.shear(shx, shy);
    }

    @Override
    public void transform(AffineTransform tx) {
        // Concatenation means tx is applied to coordinates before the existing transform.
        transform.concatenate(tx);
    }

    @Override
    public void setTransform(AffineTransform tx) {
        // Copied so later changes to the caller's object do not move this graphics.
        transform = new AffineTransform(tx);
    }

    @Override
    public AffineTransform getTransform() {
        return new AffineTransform(transform);
    }

    // ------------------------------------------------------------------ clip

    @Override
    public void clip(Shape s) {
        if (s == null) {
            clip = null;
            return;
        }
        // The shape is taken to device space with the current transform, so later transform
        // changes leave the clip where it is; a second clip intersects with the first.
        Area a = new Area(transform.createTransformedShape(s));
        if (clip == null) {
            clip = a;
        } else {
            clip.intersect(a);
        }
    }

    @Override
    public Rectangle getClipBounds() {
        // The bounds are of the user-space clip from getClip.
        Shape c = getClip();
        return c != null ? c.getBounds() : null;
    }

    @Override
    public void clipRect(int x, int y, int width, int height) {
        clip(new Rectangle(x, y, width, height));
    }

    @Override
    public void setClip(int x, int y, int width, int height) {
        setClip(new Rectangle(x, y, width, height));
    }

    @Override
    public Shape getClip() {
        if (clip == null) {
            return null;
        }
        try {
            // The device-space clip is mapped back through the inverse of the current transform; a
            // transform that cannot be inverted gives an empty rectangle.
            return transform.createInverse().createTransformedShape(clip);
        } catch (NoninvertibleTransformException ex) {
            return new Rectangle2D.Double();
        }
    }

    @Override
    public void setClip(Shape clip) {
        // Replaces the clip rather than intersecting with it, again taking the shape to device
        // space with the current transform.
        this.clip = clip != null ? new Area(transform.createTransformedShape(clip)) : null;
    }
}
