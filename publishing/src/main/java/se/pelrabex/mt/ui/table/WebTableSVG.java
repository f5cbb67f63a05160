/*
 * Builds a standalone SVG string for a WebTableModel. A Layout measures the longest row and column
 * titles to size the head areas. toSVG then writes column heads, row heads and cells into a body
 * buffer, while an Icons cache turns each classifier into a PNG through the renderer. The image
 * definitions are only known once the body is written, so the body is built first and then
 * appended after the defs inside the root element. calculateDimensions builds the same Layout, so
 * its width and height match the root element toSVG writes for the same model.
 */
package se.pelrabex.mt.ui.table;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;
import javax.swing.Icon;

/**
 * Draws a web table as SVG: column titles turned upright above the table, row titles to the left
 * and the icons of the marks in the cells. Each icon is embedded once as a PNG and referenced from
 * every place it is shown.
 */
public class WebTableSVG {

    static final int CELL_SIZE = 24;
    static final int ICON_SIZE = 16;
    static final int PADDING = 4;
    static final int FONT_SIZE = 11;
    /**
     * Written into the SVG for the viewer to resolve; Layout measures titles with Java's logical
     * sans-serif font instead.
     */
    static final String FONT_FAMILY = "Arial, Helvetica, sans-serif";
    private static final String BORDER_COLOR = "#c0c0c0";
    private static final String GROUP_COLOR = "#e8e8e8";

    private WebTableSVG() {
    }

    /**
     * @return "width" and "height" of the SVG in pixels
     */
    public static Map<String, Integer> calculateDimensions(WebTableModel model, WebTableRenderer renderer) {
        // This is the same Layout that toSVG builds, so these numbers equal the width and height
        // on its root element.
        Layout layout = new Layout(model);
        Map<String, Integer> dims = new HashMap<>();
        dims.put("width", layout.width);
        dims.put("height", layout.height);
        return dims;
    }

    /**
     * The root element carries width and height in pixels as its first attributes.
     */
    public static String toSVG(WebTableModel model, WebTableRenderer renderer) {
        // A fresh Icons per call restarts the ids at icon0, so the defs hold only images this
        // table uses.
        Layout layout = new Layout(model);
        Icons icons = new Icons(renderer);
        StringBuilder body = new StringBuilder();

        // column heads, text upright from the bottom of the head area
        for (int c = 0; c < model.getColumnCount(); c++) {
            int x = layout.rowHeadWidth + c * CELL_SIZE;
            // The model's colour wins; otherwise group heads get the light grey and other heads
            // stay unfilled.
            String fill = model.getColumnColor(c).orElse(model.isColumnGroup(c) ? GROUP_COLOR : "none");
            rect(body, x, 0, CELL_SIZE, layout.columnHeadHeight, fill);
            // The text is rotated -90 degrees about its own anchor, so it reads upward and its
            // glyphs lie left of the baseline; textX = x + 12 + 5 - 1 = x + 16 puts that baseline
            // so the glyphs straddle the column centre x + 12.
            int textX = x + CELL_SIZE / 2 + FONT_SIZE / 2 - 1;
            // The anchor sits above the icon: from the head's bottom edge go up one padding, the
            // 16 px icon and another padding, so the upward text fits in the height Layout
            // measured.
            int textY = layout.columnHeadHeight - PADDING - ICON_SIZE - PADDING;
            Optional<String> iconId = icons.get(model.getColumnClassifier(c));
            // The icon is centred across the column at x + (24 - 16) / 2 = x + 4 and sits one
            // padding above the head's bottom edge.
            iconId.ifPresent(id -> use(body, id, x + (CELL_SIZE - ICON_SIZE) / 2,
                    layout.columnHeadHeight - PADDING - ICON_SIZE));
            body.append(String.format("<text x=\"%d\" y=\"%d\" transform=\"rotate(-90 %d %d)\"%s>%s</text>\n",
                    textX, textY, textX, textY, model.isColumnGroup(c) ? " font-weight=\"bold\"" : "",
                    escape(model.getColumnTitle(c))));
        }

        // row heads
        for (int r = 0; r < model.getRowCount(); r++) {
            int y = layout.columnHeadHeight + r * CELL_SIZE;
            String fill = model.getRowColor(r).orElse(model.isRowGroup(r) ? GROUP_COLOR : "none");
            rect(body, 0, y, layout.rowHeadWidth, CELL_SIZE, fill);
            Optional<String> iconId = icons.get(model.getRowClassifier(r));
            // The row icon has the same 4 px offset, vertically centred in the 24 px row.
            iconId.ifPresent(id -> use(body, id, PADDING, y + (CELL_SIZE - ICON_SIZE) / 2));
            // The text starts after padding, icon and padding at x = 24, and its baseline is at y
            // + 16, as for columns.
            body.append(String.format("<text x=\"%d\" y=\"%d\"%s>%s</text>\n",
                    PADDING + ICON_SIZE + PADDING, y + CELL_SIZE / 2 + FONT_SIZE / 2 - 1,
                    model.isRowGroup(r) ? " font-weight=\"bold\"" : "", escape(model.getRowTitle(r))));
        }

        // cells; several marks share the cell side by side
        for (int r = 0; r < model.getRowCount(); r++) {
            for (int c = 0; c < model.getColumnCount(); c++) {
                int x = layout.rowHeadWidth + c * CELL_SIZE;
                int y = layout.columnHeadHeight + r * CELL_SIZE;
                // Every cell gets a bordered square, even with no marks, so the grid is complete;
                // group colours appear only on the heads.
                rect(body, x, y, CELL_SIZE, CELL_SIZE, "none");
                List<Classifier> marks = model.getCellClassifiers(r, c);
                if (!marks.isEmpty()) {
                    // The marks shrink to share the 16 px icon width, with a floor of 4 px; for 3
                    // marks, size = max(4, 5) = 5 and offset = (24 - 15) / 2 = 4, giving marks at
                    // x + 4, x + 9 and x + 14, each at y + 9 and scaled by 5 / 16 = 0.3125.
                    int size = Math.max(4, ICON_SIZE / marks.size());
                    int offset = (CELL_SIZE - size * marks.size()) / 2;
                    for (int i = 0; i < marks.size(); i++) {
                        int markX = x + offset + i * size;
                        int markY = y + (CELL_SIZE - size) / 2;
                        // A mark whose classifier has no image leaves its slot blank, and the
                        // other marks keep their positions.
                        icons.get(marks.get(i)).ifPresent(id -> body.append(String.format(
                                "<use xlink:href=\"#%s\" transform=\"translate(%d %d) scale(%s)\"/>\n",
                                id, markX, markY, Double.toString((double) size / ICON_SIZE))));
                    }
                }
            }
        }

        StringBuilder svg = new StringBuilder();
        // The viewBox equals the pixel size, so one SVG user unit is one pixel and the layout
        // numbers apply unchanged.
        svg.append(String.format("<svg width=\"%dpx\" height=\"%dpx\" viewBox=\"0 0 %d %d\" version=\"1.1\" "
                + "xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n",
                layout.width, layout.height, layout.width, layout.height));
        svg.append("<defs>\n");
        // The LinkedHashMap yields the images in creation order, icon0, icon1, and so on.
        for (Map.Entry<String, String> icon : icons.data.entrySet()) {
            svg.append(String.format("<image id=\"%s\" width=\"%d\" height=\"%d\" xlink:href=\"data:image/png;base64,%s\"/>\n",
                    icon.getKey(), ICON_SIZE, ICON_SIZE, icon.getValue()));
        }
        svg.append("</defs>\n");
        svg.append(String.format("<g font-family=\"%s\" font-size=\"%d\" fill=\"black\">\n", FONT_FAMILY, FONT_SIZE));
        svg.append(body);
        svg.append("</g>\n</svg>\n");
        return svg.toString();
    }

    /**
     * The fill is escaped because it can come from the model's colour string.
     */
    private static void rect(StringBuilder body, int x, int y, int width, int height, String fill) {
        body.append(String.format("<rect x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" fill=\"%s\" stroke=\"%s\" stroke-width=\"1\"/>\n",
                x, y, width, height, escape(fill), BORDER_COLOR));
    }

    private static void use(StringBuilder body, String id, int x, int y) {
        body.append(String.format("<use xlink:href=\"#%s\" x=\"%d\" y=\"%d\"/>\n", id, x, y));
    }

    static String escape(String text) {
        if (text == null) {
            return "";
        }
        // "&" is replaced first, since doing it later would turn the "&" of "&lt;" and the others
        // into "&amp;". Null gives an empty string.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * @return the icon as a base64 PNG, or null when there is none
     */
    static String encodePNG(Icon icon) {
        // An icon with no area can't be scaled, so it is treated like a missing icon.
        if (icon == null || icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0) {
            return null;
        }
        BufferedImage image = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // Scales to fit 16x16 and keeps the aspect ratio; a 32x24 icon gets min(0.5, 0.667) = 0.5
        // and is drawn 16x12 at the top left.
        double scale = Math.min((double) ICON_SIZE / icon.getIconWidth(), (double) ICON_SIZE / icon.getIconHeight());
        g.scale(scale, scale);
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(image, "png", bytes);
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Sizes of the head areas, from the longest titles in the table's font.
     */
    private static class Layout {

        final int rowHeadWidth;
        final int columnHeadHeight;
        final int width;
        final int height;

        Layout(WebTableModel model) {
            // The 1x1 image only supplies a Graphics2D for font metrics; nothing is drawn on it.
            BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = scratch.createGraphics();
            // Every title is measured in bold, so bold group titles fit and plain ones get some
            // slack.
            FontMetrics bold = g.getFontMetrics(new Font(Font.SANS_SERIF, Font.BOLD, FONT_SIZE));
            int longestRow = 0;
            for (int r = 0; r < model.getRowCount(); r++) {
                longestRow = Math.max(longestRow, bold.stringWidth(nonNull(model.getRowTitle(r))));
            }
            int longestColumn = 0;
            for (int c = 0; c < model.getColumnCount(); c++) {
                longestColumn = Math.max(longestColumn, bold.stringWidth(nonNull(model.getColumnTitle(c))));
            }
            g.dispose();
            // The head holds padding, icon, padding, longest title and padding; a longest title of
            // 100 px gives 4 + 16 + 4 + 100 + 4 = 128.
            rowHeadWidth = PADDING + ICON_SIZE + PADDING + longestRow + PADDING;
            columnHeadHeight = PADDING + ICON_SIZE + PADDING + longestColumn + PADDING;
            // The extra pixel keeps the 1 px border stroke, which SVG centres on the outer edge,
            // from being cut off.
            width = rowHeadWidth + model.getColumnCount() * CELL_SIZE + 1;
            height = columnHeadHeight + model.getRowCount() * CELL_SIZE + 1;
        }

        private static String nonNull(String text) {
            return text != null ? text : "";
        }
    }

    /**
     * Renders each classifier once and names its image.
     */
    private static class Icons {

        /**
         * Maps each image id to its base64 PNG for the defs.
         */
        final Map<String, String> data = new LinkedHashMap<>();
        /**
         * Maps a classifier ID to its image id; empty results are cached too, so the renderer runs
         * at most once per ID.
         */
        final Map<String, Optional<String>> ids = new HashMap<>();
        final WebTableRenderer renderer;

        Icons(WebTableRenderer renderer) {
            this.renderer = renderer;
        }

        Optional<String> get(Classifier classifier) {
            if (classifier == null) {
                return Optional.empty();
            }
            // The cache is keyed by getID, so classifiers sharing an ID share the first image
            // rendered. The numbering uses data.size, which counts only successful images, so ids
            // have no gaps.
            return ids.computeIfAbsent(classifier.getID(), key -> {
                String png = encodePNG(renderer.render(classifier));
                if (png == null) {
                    return Optional.empty();
                }
                String id = "icon" + data.size();
                data.put(id, png);
                return Optional.of(id);
            });
        }
    }
}
