package se.pelrabex.mt.ui.dnd;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.function.BiConsumer;

import javax.swing.JComponent;
import javax.swing.JLabel;

import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * A small icon button shown next to the grip of a row while the row is hovered.
 */
public class RowAction {

    private final URL icon;
    private final BiConsumer<Point, JComponent> action;
    private final String toolTip;

    private RowAction(URL icon, BiConsumer<Point, JComponent> action, String toolTip) {
        this.icon = icon;
        this.action = action;
        this.toolTip = toolTip;
    }

    /**
     * @param icon the icon of the button
     * @param action run when the button is clicked
     */
    public static RowAction createRowAction(URL icon, Runnable action) {
        return new RowAction(icon, (p, c) -> action.run(), null);
    }

    /**
     * @param icon the icon of the button
     * @param action gets the click point and the button, for example to open a popup there
     * @param toolTip the tooltip of the button
     */
    public static RowAction createRowAction(URL icon, BiConsumer<Point, JComponent> action, String toolTip) {
        return new RowAction(icon, action, toolTip);
    }

    /**
     * Creates the button of this action.
     */
    JComponent createComponent() {
        JLabel button = new JLabel(new HiDpiIcon(icon));
        button.setToolTipText(toolTip);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    action.accept(e.getPoint(), button);
                }
            }
        });
        return button;
    }
}
