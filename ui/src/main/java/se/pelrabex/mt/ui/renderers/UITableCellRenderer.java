package se.pelrabex.mt.ui.renderers;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * The default table renderer of the look and feel: striped rows, padded cells and a highlight on
 * the row under the pointer (the "hoverRow" client property the table UI keeps).
 * <p>
 * The cell is drawn by a label, which getTableCellRendererComponent returns. The renderer itself
 * is a panel that holds the label, so a subclass can also return {@code this}; text, icon and
 * font set on the renderer go to the label. Subclasses set text and icon in
 * {@link #updateRendererComponent(JLabel, Object)} or override getTableCellRendererComponent.
 */
public class UITableCellRenderer extends JPanel implements TableCellRenderer {

    private static final Border PADDING = BorderFactory.createEmptyBorder(0, 4, 0, 4);

    private final DefaultTableCellRenderer label = new DefaultTableCellRenderer();

    public UITableCellRenderer() {
        super(new BorderLayout());
        add(label, BorderLayout.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        label.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        label.setIcon(null);
        label.setBorder(PADDING);
        label.setFont(table.getFont());
        Color background;
        if (isSelected) {
            background = table.getSelectionBackground();
            label.setForeground(table.getSelectionForeground());
        } else {
            Object hoverRow = table.getClientProperty("hoverRow");
            if (hoverRow instanceof Integer hover && hover == row) {
                background = UIColorScheme.PELRABEX_ITEM_HOVER;
            } else {
                background = row % 2 == 0 ? UIColorScheme.TABLE_EVEN_BACKGROUND
                        : UIColorScheme.TABLE_ODD_BACKGROUND;
            }
            label.setForeground(UIColorScheme.TABLE_FOREGROUND);
        }
        setBackground(background);
        setBorder(null);
        super.setFont(table.getFont());
        updateRendererComponent(label, value);
        return label;
    }

    /**
     * Called for every rendered cell after the default text and colors are set. The default keeps
     * the text of {@code value.toString()}.
     *
     * @param label the label that draws the cell
     * @param value the value of the cell
     */
    public void updateRendererComponent(JLabel label, Object value) {
        // default text only
    }

    public void setText(String text) {
        label.setText(text);
    }

    public String getText() {
        return label.getText();
    }

    public void setIcon(Icon icon) {
        label.setIcon(icon);
    }

    /**
     * The background is shared by the panel and the label.
     */
    @Override
    public void setBackground(Color bg) {
        super.setBackground(bg);
        // Called by the JPanel constructor before the label exists.
        if (label != null) {
            label.setBackground(bg);
        }
    }

    @Override
    public void setForeground(Color fg) {
        super.setForeground(fg);
        if (label != null) {
            label.setForeground(fg);
        }
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        if (label != null) {
            label.setFont(font);
        }
    }

    @Override
    public void setToolTipText(String text) {
        super.setToolTipText(text);
        if (label != null) {
            label.setToolTipText(text);
        }
    }
}
