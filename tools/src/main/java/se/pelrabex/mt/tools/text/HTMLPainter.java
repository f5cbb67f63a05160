package se.pelrabex.mt.tools.text;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Paints HTML (rich text descriptions) into a box with Swing's HTML renderer, and finds where its
 * links end up. The graphics' font and colour are the defaults for text without own styles.
 */
public class HTMLPainter {

    /**
     * Paints the HTML laid out to the width of the bounds, clipped to the bounds.
     */
    public void drawHTML(Graphics2D g2, Rectangle bounds, String html) {
        if (html == null || html.isEmpty()) {
            return;
        }
        JEditorPane pane = createPane(html, bounds, g2);
        Graphics2D g = (Graphics2D) g2.create(bounds.x, bounds.y, bounds.width, bounds.height);
        try {
            pane.paint(g);
        } finally {
            g.dispose();
        }
    }

    /**
     * The areas of the links ({@code <a href="...">}) in the HTML laid out in the bounds, one
     * rectangle for each line a link covers, mapped to the link target. The rectangles are in the
     * coordinates of the bounds' parent.
     */
    public Map<Rectangle, String> getAnchorPositions(String html, Rectangle bounds) {
        Map<Rectangle, String> result = new LinkedHashMap<>();
        if (html == null || html.isEmpty()) {
            return result;
        }
        // Laid out with the font of a new graphics, the one that the callers paint the HTML with
        Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        JEditorPane pane = createPane(html, bounds, measure);
        measure.dispose();
        HTMLDocument doc = (HTMLDocument) pane.getDocument();
        ElementIterator it = new ElementIterator(doc);
        Element element;
        while ((element = it.next()) != null) {
            if (!element.isLeaf()) {
                continue;
            }
            Object anchor = element.getAttributes().getAttribute(HTML.Tag.A);
            if (!(anchor instanceof AttributeSet)) {
                continue;
            }
            Object href = ((AttributeSet) anchor).getAttribute(HTML.Attribute.HREF);
            if (href == null) {
                continue;
            }
            try {
                addLineRectangles(pane, element.getStartOffset(), element.getEndOffset(), href.toString(),
                        bounds, result);
            } catch (BadLocationException ex) {
                // an element outside the document has no area
            }
        }
        return result;
    }

    private void addLineRectangles(JEditorPane pane, int start, int end, String href, Rectangle bounds,
            Map<Rectangle, String> result) throws BadLocationException {
        Rectangle current = null;
        for (int offset = start; offset < end; offset++) {
            Rectangle2D from = pane.modelToView2D(offset);
            Rectangle2D to = pane.modelToView2D(offset + 1);
            if (from == null || to == null) {
                continue;
            }
            Rectangle character;
            if (Math.abs(from.getY() - to.getY()) < 1) {
                character = new Rectangle((int) from.getX(), (int) from.getY(),
                        (int) Math.max(1, to.getX() - from.getX()), (int) from.getHeight());
            } else {
                character = new Rectangle((int) from.getX(), (int) from.getY(), 1, (int) from.getHeight());
            }
            if (current != null && Math.abs(current.y - character.y) < 1) {
                current.add(character);
            } else {
                if (current != null) {
                    put(current, bounds, href, result);
                }
                current = character;
            }
        }
        if (current != null) {
            put(current, bounds, href, result);
        }
    }

    private static void put(Rectangle area, Rectangle bounds, String href, Map<Rectangle, String> result) {
        area.translate(bounds.x, bounds.y);
        result.put(area, href);
    }

    private static JEditorPane createPane(String html, Rectangle bounds, Graphics2D g2) {
        JEditorPane pane = new JEditorPane();
        pane.setEditorKit(new HTMLEditorKit());
        pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        pane.setEditable(false);
        pane.setOpaque(false);
        pane.setBorder(null);
        pane.setMargin(new Insets(0, 0, 0, 0));
        if (g2 != null) {
            pane.setFont(g2.getFont());
            if (g2.getColor() != null) {
                pane.setForeground(g2.getColor());
            }
        }
        pane.setText(html);
        pane.setSize(Math.max(1, bounds.width), Math.max(1, bounds.height));
        View root = pane.getUI().getRootView(pane);
        root.setSize(Math.max(1, bounds.width), Math.max(1, bounds.height));
        pane.doLayout();
        return pane;
    }
}
