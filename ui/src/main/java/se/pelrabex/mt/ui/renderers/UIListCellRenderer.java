package se.pelrabex.mt.ui.renderers;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.Border;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * The default list renderer of the look and feel: padded cells and a highlight on the row under
 * the pointer (the "hoverRow" client property the list UI keeps). Subclasses set text and icon in
 * {@link #updateRendererComponent(JLabel, Object)}.
 */
public class UIListCellRenderer extends DefaultListCellRenderer {

    private static final Border PADDING = BorderFactory.createEmptyBorder(2, 4, 2, 4);

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setBorder(PADDING);
        Object hoverRow = list.getClientProperty("hoverRow");
        if (!isSelected && index >= 0 && hoverRow instanceof Integer hover && hover == index) {
            setBackground(UIColorScheme.PELRABEX_ITEM_HOVER);
        }
        updateRendererComponent(this, value);
        return this;
    }

    /**
     * Called for every rendered cell after the default text, icon and colors are set. The default
     * keeps the text of {@code value.toString()}.
     *
     * @param label the renderer component
     * @param value the value of the cell
     */
    public void updateRendererComponent(JLabel label, Object value) {
        // default text only
    }
}
