package se.pelrabex.mt.tools.text;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;

import se.pelrabex.mt.tools.hyphenation.HyphenationTree;

/**
 * Breaks text into lines that fit a width and draws the lines aligned in a box.
 * <p>
 * Lines break at spaces and explicit line breaks. A word that does not fit is broken at a soft
 * hyphen (U+00AD) in it, then, when hyphenation is on and a tree is given, at a hyphenation point,
 * and as a last resort between two characters. A line broken inside a word ends with "-". Soft
 * hyphens never show otherwise. The height of the box is only used to align the lines; text that
 * needs more room than the box overflows it.
 */
public final class TextPainter {

    private static final char SOFT_HYPHEN = '\u00ad';
    private static final FontRenderContext DEFAULT_FRC = new FontRenderContext(null, true, true);

    /**
     * Receives each placed line instead of it being drawn on the layout graphics.
     */
    public interface DeferredPainter {

        /**
         * @param line   the text of the line
         * @param x      the x of the line start
         * @param y      the baseline
         * @param bounds the box the text is laid out in
         * @param lm     the metrics of the line
         * @param rect   the bounds of the line text
         */
        void drawString(String line, int x, int y, Rectangle bounds, LineMetrics lm, Rectangle2D rect);
    }

    private TextPainter() {
    }

    /**
     * Breaks the text into lines that fit the width of the bounds, measured with the graphics'
     * font.
     */
    public static List<String> layoutText(Graphics2D g2, Rectangle bounds, String text, HyphenationTree hyph,
            boolean hyphenate) {
        Font font = g2.getFont();
        FontRenderContext frc = g2.getFontRenderContext();
        return layout(text, bounds.width, s -> font.getStringBounds(s, frc).getWidth(), hyph, hyphenate);
    }

    /**
     * The size the text needs when broken to the width of the bounds: the widest line by the
     * height of all lines. It may be larger than the bounds.
     */
    public static Dimension calculateDimension(String text, Rectangle bounds, Font font, HyphenationTree hyph,
            boolean hyphenate) {
        List<String> lines = layout(text, bounds.width, s -> font.getStringBounds(s, DEFAULT_FRC).getWidth(), hyph,
                hyphenate);
        return measure(lines, font, DEFAULT_FRC);
    }

    /**
     * New bounds for a label whose text changed. The label keeps its x and width and gets the
     * height the text needs (at least one line). A label above the shape keeps its bottom edge, a
     * label whose centre lies in the shape keeps its centre, any other keeps its top edge.
     */
    public static Rectangle calculateNewLabelBounds(String text, Font font, Rectangle labelBounds,
            Rectangle shapeBounds) {
        Rectangle result = new Rectangle(labelBounds);
        String value = text == null ? "" : text;
        Dimension dim = calculateDimension(value, labelBounds, font, null, false);
        int lineHeight = (int) Math.ceil(font.getLineMetrics("Xg", DEFAULT_FRC).getHeight());
        int height = Math.max(dim.height, lineHeight);
        if (shapeBounds != null && labelBounds.getMaxY() <= shapeBounds.getY()) {
            result.y = labelBounds.y + labelBounds.height - height;
        } else if (shapeBounds != null && shapeBounds.contains(labelBounds.getCenterX(), labelBounds.getCenterY())) {
            result.y = (int) Math.round(labelBounds.getCenterY() - height / 2.0);
        }
        result.height = height;
        return result;
    }

    /**
     * Draws lines already broken, with the graphics' font, aligned in the bounds.
     */
    public static void drawText(Graphics2D g2, Rectangle bounds, List<String> lines, HorizontalAlign horizontal,
            VerticalAlign vertical) {
        draw(g2, null, bounds, lines, horizontal, vertical);
    }

    /**
     * Breaks the text to the width of the bounds without hyphenation and draws it.
     */
    public static void drawText(Graphics2D g2, Rectangle bounds, String text, HyphenationTree hyph,
            HorizontalAlign horizontal, VerticalAlign vertical) {
        drawText(g2, bounds, text, hyph, horizontal, vertical, false);
    }

    /**
     * Breaks the text to the width of the bounds and draws it.
     */
    public static void drawText(Graphics2D g2, Rectangle bounds, String text, HyphenationTree hyph,
            HorizontalAlign horizontal, VerticalAlign vertical, boolean hyphenate) {
        draw(g2, null, bounds, layoutText(g2, bounds, text, hyph, hyphenate), horizontal, vertical);
    }

    /**
     * Lays the text out with the graphics, as {@link #drawText(Graphics2D, Rectangle, String,
     * HyphenationTree, HorizontalAlign, VerticalAlign, boolean)} would, but hands each line to the
     * painter instead of drawing it.
     */
    public static void drawText(Graphics2D g2, DeferredPainter painter, Rectangle bounds, String text,
            HyphenationTree hyph, HorizontalAlign horizontal, VerticalAlign vertical, boolean hyphenate) {
        draw(g2, painter, bounds, layoutText(g2, bounds, text, hyph, hyphenate), horizontal, vertical);
    }

    private static void draw(Graphics2D g2, DeferredPainter painter, Rectangle bounds, List<String> lines,
            HorizontalAlign horizontal, VerticalAlign vertical) {
        if (lines == null || lines.isEmpty()) {
            return;
        }
        Font font = g2.getFont();
        FontRenderContext frc = g2.getFontRenderContext();
        Dimension total = measure(lines, font, frc);
        double y;
        switch (vertical == null ? VerticalAlign.TOP : vertical) {
            case MIDDLE:
                y = bounds.y + (bounds.height - total.height) / 2.0;
                break;
            case BOTTOM:
                y = bounds.y + bounds.height - total.height;
                break;
            default:
                y = bounds.y;
                break;
        }
        for (String line : lines) {
            String text = line.isEmpty() ? " " : line;
            LineMetrics lm = font.getLineMetrics(text, frc);
            double width = font.getStringBounds(line, frc).getWidth();
            double x;
            switch (horizontal == null ? HorizontalAlign.LEFT : horizontal) {
                case CENTER:
                    x = bounds.x + (bounds.width - width) / 2.0;
                    break;
                case RIGHT:
                    x = bounds.x + bounds.width - width;
                    break;
                default:
                    x = bounds.x;
                    break;
            }
            int baseline = (int) Math.round(y + lm.getAscent());
            int left = (int) Math.round(x);
            if (!line.isEmpty()) {
                if (painter != null) {
                    Rectangle2D rect = new Rectangle2D.Double(left, baseline - lm.getAscent(), width,
                            lm.getAscent() + lm.getDescent());
                    painter.drawString(line, left, baseline, bounds, lm, rect);
                } else {
                    g2.drawString(line, left, baseline);
                }
            }
            y += lm.getAscent() + lm.getDescent() + lm.getLeading();
        }
    }

    private static Dimension measure(List<String> lines, Font font, FontRenderContext frc) {
        double width = 0;
        double height = 0;
        for (String line : lines) {
            String text = line.isEmpty() ? " " : line;
            width = Math.max(width, font.getStringBounds(line, frc).getWidth());
            LineMetrics lm = font.getLineMetrics(text, frc);
            height += lm.getAscent() + lm.getDescent() + lm.getLeading();
        }
        return new Dimension((int) Math.ceil(width), (int) Math.ceil(height));
    }

    /**
     * Breaks the text into lines no wider than maxWidth where possible.
     */
    private static List<String> layout(String text, int maxWidth, ToDoubleFunction<String> width,
            HyphenationTree hyph, boolean hyphenate) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return lines;
        }
        String[] paragraphs = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        for (String paragraph : paragraphs) {
            layoutParagraph(paragraph, maxWidth, width, hyphenate ? hyph : null, lines);
        }
        return lines;
    }

    private static void layoutParagraph(String paragraph, int maxWidth, ToDoubleFunction<String> width,
            HyphenationTree hyph, List<String> lines) {
        String[] words = paragraph.trim().split("[ \\t]+");
        StringBuilder line = new StringBuilder();
        for (int w = 0; w < words.length; w++) {
            String word = words[w];
            if (word.isEmpty()) {
                continue;
            }
            while (word != null) {
                String candidate = line.length() == 0 ? visible(word) : line + " " + visible(word);
                if (width.applyAsDouble(candidate) <= maxWidth || maxWidth <= 0) {
                    if (line.length() > 0) {
                        line.append(' ');
                    }
                    line.append(visible(word));
                    word = null;
                    continue;
                }
                // The word does not fit on this line: try to put a first part of it here.
                String prefix = line.length() == 0 ? "" : line + " ";
                int split = breakWord(word, prefix, maxWidth, width, hyph, line.length() == 0);
                if (split > 0) {
                    line.setLength(0);
                    line.append(prefix).append(visible(word.substring(0, split)));
                    if (needsHyphen(word, split)) {
                        line.append('-');
                    }
                    lines.add(line.toString());
                    line.setLength(0);
                    word = word.substring(split);
                } else if (line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                } else {
                    // Not even one character fits: the word gets a line of its own.
                    line.append(visible(word));
                    word = null;
                }
            }
        }
        lines.add(line.toString());
    }

    /**
     * The longest first part of the word that fits after the prefix, broken at a soft hyphen or a
     * hyphenation point, or, when the word starts the line, anywhere.
     *
     * @return the number of chars of the word to keep on the line, 0 for none
     */
    private static int breakWord(String word, String prefix, int maxWidth, ToDoubleFunction<String> width,
            HyphenationTree hyph, boolean lineStart) {
        List<Integer> points = new ArrayList<>();
        for (int i = 1; i < word.length(); i++) {
            char previous = word.charAt(i - 1);
            if (previous == SOFT_HYPHEN || previous == '-' || previous == '/') {
                points.add(i);
            }
        }
        if (hyph != null) {
            String plain = visible(word);
            for (int point : hyph.hyphenate(plain)) {
                int index = indexInWord(word, point);
                if (!points.contains(index)) {
                    points.add(index);
                }
            }
        }
        points.sort(null);
        for (int p = points.size() - 1; p >= 0; p--) {
            int split = points.get(p);
            String part = visible(word.substring(0, split)) + (needsHyphen(word, split) ? "-" : "");
            if (width.applyAsDouble(prefix + part) <= maxWidth) {
                return split;
            }
        }
        if (!lineStart) {
            return 0;
        }
        int split = 0;
        for (int i = 1; i < word.length(); i++) {
            if (width.applyAsDouble(visible(word.substring(0, i)) + "-") <= maxWidth) {
                split = i;
            } else {
                break;
            }
        }
        return split;
    }

    /**
     * Whether a line broken before index needs a hyphen added: not after an existing "-" or "/".
     */
    private static boolean needsHyphen(String word, int index) {
        char previous = word.charAt(index - 1);
        return previous != '-' && previous != '/';
    }

    /**
     * Maps a position in the word without soft hyphens to the position in the word.
     */
    private static int indexInWord(String word, int visibleIndex) {
        int count = 0;
        for (int i = 0; i < word.length(); i++) {
            if (count == visibleIndex) {
                return i;
            }
            if (word.charAt(i) != SOFT_HYPHEN) {
                count++;
            }
        }
        return word.length();
    }

    private static String visible(String text) {
        return text.indexOf(SOFT_HYPHEN) < 0 ? text : text.replace(String.valueOf(SOFT_HYPHEN), "");
    }
}
