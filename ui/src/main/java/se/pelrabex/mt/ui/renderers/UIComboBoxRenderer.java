package se.pelrabex.mt.ui.renderers;

import java.awt.Component;

import javax.swing.JList;

/**
 * Renderer for combo boxes. The value shown in the closed box (index -1) is drawn unselected,
 * so it looks like a field and not like a selected list row.
 */
public class UIComboBoxRenderer extends UIListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, index >= 0 && isSelected,
                index >= 0 && cellHasFocus);
        setOpaque(index >= 0);
        return this;
    }
}
