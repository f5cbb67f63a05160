/*
 * Draws a TriBoolean cell as a centred eye icon with no text, and any other value as
 * leading-aligned text with no icon. The same label is reused for every cell, so each branch
 * undoes the text, alignment and icon that the other branch sets.
 */
package galvovan.sidebars.layersidebar;

import java.awt.Component;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Renders the cells of a layer table: a {@link TriBoolean} as an eye that is open, faded or
 * closed, other values as text.
 */
public class LayerTableCellRenderer extends DefaultTableCellRenderer {

    /**
     * The three icons are loaded once for each renderer and then reused for every cell it paints.
     */
    private final Icon visibleIcon = new HiDpiIcon(URLS.createURL("icon:o16/eye.png"));
    private final Icon hiddenIcon = new HiDpiIcon(URLS.createURL("icon:o16/eye_delete.png"));
    private final Icon fadedIcon = new HiDpiIcon(URLS.createURL("icon:o16/eye_disabled.png"));

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        // hasFocus is passed on as false, so a focused cell is drawn without a focus border.
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
        if (value instanceof TriBoolean) {
            label.setText(null);
            label.setHorizontalAlignment(SwingConstants.CENTER);
            switch ((TriBoolean) value) {
                case TRUE:
                    label.setIcon(visibleIcon);
                    break;
                case TRULSE:
                    label.setIcon(fadedIcon);
                    break;
                // Only FALSE is left here, and it gets the closed eye.
                default:
                    label.setIcon(hiddenIcon);
                    break;
            }
        } else {
            // LEADING follows the table's component orientation, so it is left in a left-to-right
            // layout.
            label.setHorizontalAlignment(SwingConstants.LEADING);
            label.setIcon(null);
        }
        return label;
    }
}
