package se.pelrabex.mt.queries.lists;

import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Menu of the columns a list result can show. Ticking a column keeps the menu open, so several
 * columns can be chosen at once.
 */
public class DataObjectColumnMenu extends JPopupMenu {

    /**
     * @param action the action that shows or hides a column; its SELECTED_KEY value tells whether
     *               the column is shown
     */
    public void addColumnAction(AbstractAction action) {
        JMenuItem item = new JCheckBoxMenuItem(action) {
            @Override
            protected void processMouseEvent(MouseEvent e) {
                // A release on the item toggles it without closing the menu.
                if (e.getID() == MouseEvent.MOUSE_RELEASED && contains(e.getPoint())) {
                    doClick(0);
                    setArmed(true);
                } else {
                    super.processMouseEvent(e);
                }
            }
        };
        add(item);
    }
}
