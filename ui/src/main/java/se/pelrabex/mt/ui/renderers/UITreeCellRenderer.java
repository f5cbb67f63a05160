package se.pelrabex.mt.ui.renderers;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * The default tree renderer of the look and feel: padded nodes, no focus frame and a highlight
 * on the row under the pointer (the "hoverRow" client property the tree UI keeps).
 */
public class UITreeCellRenderer extends DefaultTreeCellRenderer {

    public UITreeCellRenderer() {
        setBorderSelectionColor(null);
        setBackgroundSelectionColor(UIColorScheme.PELRABEX_SELECTION);
        setTextSelectionColor(UIColorScheme.PELRABEX_TEXT_COLOR);
        setTextNonSelectionColor(UIColorScheme.PELRABEX_TEXT_COLOR);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, false);
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 4));
        Object hoverRow = tree.getClientProperty("hoverRow");
        if (!selected && hoverRow instanceof Integer hover && hover == row) {
            setBackgroundNonSelectionColor(UIColorScheme.PELRABEX_ITEM_HOVER);
            setOpaque(true);
            setBackground(UIColorScheme.PELRABEX_ITEM_HOVER);
        } else {
            setBackgroundNonSelectionColor(null);
            setOpaque(false);
        }
        return this;
    }
}
