/*
 * Wraps a WebTableModel in a JTable. Table column 0 holds the row titles, and table columns 1 to n
 * map to model columns 0 to n-1. The row-title column, the column heads and the mark cells each
 * have their own renderer. All three get icons through iconOf, which caches each WebTableRenderer
 * result under its classifier ID. The title column width and the header height are measured once
 * in the constructor, from the titles set in bold.
 */
package se.pelrabex.mt.ui.table;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Shows a web table in the client: upright column titles, row titles to the left and the icons
 * of the marks in the cells. The names of a cell's marks show as its tool tip.
 */
public class UIWebTable extends JPanel {

    private final WebTableModel model;
    private final WebTableRenderer renderer;
    /**
     * Keyed by classifier ID and filled lazily by iconOf. HashMap.computeIfAbsent stores nothing
     * for a null result, so an ID whose render gives null is rendered again on each request.
     */
    private final Map<String, Icon> icons = new HashMap<>();
    private final JTable table;

    public UIWebTable(WebTableModel model, WebTableRenderer renderer) {
        super(new BorderLayout());
        this.model = model;
        this.renderer = renderer;

        table = new JTable(new AbstractTableModel() {
            @Override
            public int getRowCount() {
                return model.getRowCount();
            }

            @Override
            public int getColumnCount() {
                // The extra column is the row-title column at index 0.
                return model.getColumnCount() + 1;
            }

            @Override
            public Object getValueAt(int row, int column) {
                // Column 0 gives the title string. Every other column gives the model's
                // List<Classifier>, which MarkRenderer casts back.
                return column == 0 ? model.getRowTitle(row) : model.getCellClassifiers(row, column - 1);
            }

            @Override
            public String getColumnName(int column) {
                return column == 0 ? "" : model.getColumnTitle(column - 1);
            }
        }) {
            @Override
            public String getToolTipText(java.awt.event.MouseEvent event) {
                int row = rowAtPoint(event.getPoint());
                int column = columnAtPoint(event.getPoint());
                if (row >= 0 && column > 0) {
                    String text = model.getCellText(row, column - 1);
                    return text == null || text.isEmpty() ? null : text;
                }
                return super.getToolTipText(event);
            }
        };
        // With AUTO_RESIZE_OFF, the preferred widths set below are kept, and the scroll pane
        // scrolls sideways instead of squeezing the columns.
        table.setRowHeight(WebTableSVG.CELL_SIZE);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setCellSelectionEnabled(true);
        table.getTableHeader().setReorderingAllowed(false);

        // Column titles are drawn upright, so the widest one in bold pixels becomes the header
        // height. All titles are measured in bold, so group titles fit too.
        int headHeight = 0;
        JLabel measure = new JLabel();
        Font bold = measure.getFont().deriveFont(Font.BOLD);
        for (int c = 0; c < model.getColumnCount(); c++) {
            headHeight = Math.max(headHeight, measure.getFontMetrics(bold).stringWidth(model.getColumnTitle(c)));
        }
        int rowHeadWidth = 0;
        for (int r = 0; r < model.getRowCount(); r++) {
            rowHeadWidth = Math.max(rowHeadWidth, measure.getFontMetrics(bold).stringWidth(model.getRowTitle(r)));
        }

        TableColumn rowHeads = table.getColumnModel().getColumn(0);
        // The title column is wide enough for the longest row title, the icon and four paddings.
        rowHeads.setPreferredWidth(rowHeadWidth + WebTableSVG.ICON_SIZE + 4 * WebTableSVG.PADDING);
        rowHeads.setCellRenderer(new RowHeadRenderer());
        // The header height is the longest column title plus the icon and three paddings. For
        // example, a title 80 pixels wide, with ICON_SIZE 16 and PADDING 4, gives 80 + 16 + 12 =
        // 108.
        ColumnHeadRenderer columnHeadRenderer = new ColumnHeadRenderer(
                headHeight + WebTableSVG.ICON_SIZE + 3 * WebTableSVG.PADDING);
        // Starts at 1 to skip the title column. One header renderer is shared by all columns,
        // while each column gets its own MarkRenderer.
        for (int c = 1; c < table.getColumnCount(); c++) {
            TableColumn column = table.getColumnModel().getColumn(c);
            column.setPreferredWidth(WebTableSVG.CELL_SIZE);
            column.setHeaderRenderer(columnHeadRenderer);
            column.setCellRenderer(new MarkRenderer());
        }

        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    public JTable getTable() {
        return table;
    }

    private Icon iconOf(Classifier classifier) {
        if (classifier == null) {
            return null;
        }
        // The renderer is called only on the first request for an ID, so equal IDs share one Icon.
        return icons.computeIfAbsent(classifier.getID(), id -> renderer.render(classifier));
    }

    private class RowHeadRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
            label.setIcon(iconOf(model.getRowClassifier(row)));
            // Group rows are bold. A row color that is missing or cannot be decoded leaves the
            // header background, because decode's null empties the Optional. Selected rows keep
            // the selection color set by super.
            label.setFont(model.isRowGroup(row) ? label.getFont().deriveFont(Font.BOLD) : label.getFont());
            if (!isSelected) {
                label.setBackground(model.getRowColor(row).map(UIWebTable::decode)
                        .orElse(UIManager.getColor("TableHeader.background")));
            }
            return label;
        }
    }

    private class MarkRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            // Null is passed as the value, so no text from the list's toString appears and the
            // cell shows only the icon.
            JLabel label = (JLabel) super.getTableCellRendererComponent(t, null, isSelected, hasFocus, row, column);
            label.setHorizontalAlignment(SwingConstants.CENTER);
            @SuppressWarnings("unchecked")
            List<Classifier> marks = (List<Classifier>) value;
            // An empty list shows nothing. Marks whose icon is null still reach MarksIcon, which
            // skips them.
            label.setIcon(marks.isEmpty() ? null : new MarksIcon(marks.stream().map(UIWebTable.this::iconOf).toList()));
            return label;
        }
    }

    /**
     * Column head with the title written upwards under the icon.
     */
    private class ColumnHeadRenderer extends JComponent implements TableCellRenderer {

        private final int height;
        /**
         * Set by each getTableCellRendererComponent call and read by paintComponent. So the one
         * shared instance paints whichever column it was last asked for.
         */
        private int column;

        ColumnHeadRenderer(int height) {
            this.height = height;
            setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, UIManager.getColor("Table.gridColor")));
        }

        @Override
        public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            // The table column index is turned into a model column index.
            this.column = column - 1;
            setFont(t.getTableHeader().getFont());
            return this;
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(WebTableSVG.CELL_SIZE, height);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // Only a color that decodes fills the head. Otherwise the component's own background
            // shows through.
            model.getColumnColor(column).map(UIWebTable::decode).ifPresent(color -> {
                g2.setColor(color);
                g2.fillRect(0, 0, getWidth(), getHeight());
            });
            Icon icon = iconOf(model.getColumnClassifier(column));
            // The icon sits at the bottom of the head, one padding above the lower edge. The text
            // is placed above it.
            int iconTop = getHeight() - WebTableSVG.PADDING - WebTableSVG.ICON_SIZE;
            if (icon != null) {
                icon.paintIcon(this, g2, (getWidth() - icon.getIconWidth()) / 2, iconTop);
            }
            Font font = model.isColumnGroup(column) ? getFont().deriveFont(Font.BOLD) : getFont();
            g2.setFont(font);
            g2.setColor(UIManager.getColor("TableHeader.foreground"));
            // Before the rotation, x is chosen so the rotated text's ascent is centred across the
            // column, then shifted 2 pixels. For example, width 24 and ascent 12 give (24 + 12) /
            // 2 - 2 = 16.
            int baseline = (getWidth() + g2.getFontMetrics().getAscent()) / 2 - 2;
            g2.translate(baseline, iconTop - WebTableSVG.PADDING);
            // After turning by -90 degrees, the title runs upwards from one padding above the
            // icon.
            g2.rotate(-Math.PI / 2);
            g2.drawString(model.getColumnTitle(column), 0, 0);
            // Only the rotated copy is disposed. The border is drawn on the original Graphics, so
            // it is not rotated.
            g2.dispose();
            paintBorder(g);
        }
    }

    /**
     * The icons of a cell's marks side by side.
     */
    private static class MarksIcon implements Icon {

        private final List<Icon> icons;

        MarksIcon(List<Icon> icons) {
            this.icons = icons;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Icons are laid left to right from x. A null icon is skipped without taking up space.
            int offset = x;
            for (Icon icon : icons) {
                if (icon != null) {
                    icon.paintIcon(c, g, offset, y);
                    offset += icon.getIconWidth();
                }
            }
        }

        @Override
        public int getIconWidth() {
            // The width is the sum of the non-null widths, and the height is the tallest one. An
            // empty list gives 0 for both.
            return icons.stream().mapToInt(icon -> icon != null ? icon.getIconWidth() : 0).sum();
        }

        @Override
        public int getIconHeight() {
            return icons.stream().mapToInt(icon -> icon != null ? icon.getIconHeight() : 0).max().orElse(0);
        }
    }

    private static java.awt.Color decode(String color) {
        try {
            // Color.decode reads forms such as "#RRGGBB", "0x" hex and decimal. A string it cannot
            // parse gives null, which callers treat as no color.
            return java.awt.Color.decode(color);
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
