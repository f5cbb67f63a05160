package se.pelrabex.mt.ui.buttons;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

import se.pelrabex.mt.ui.internal.UIBabel;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A button that opens a menu of actions below itself. A special action can be added as the last
 * entry, set apart by a separator.
 */
public class UIDropDownButton extends JButton {

    private static final int ARROW_WIDTH = 7;
    private static final int ARROW_SPACE = 12;

    private final List<Action> actions = new ArrayList<>();
    private Action specialAction;

    public UIDropDownButton() {
        super();
        Insets m = getMargin();
        setMargin(new Insets(m.top, m.left, m.bottom, m.right + ARROW_SPACE));
        addActionListener(e -> showMenu());
    }

    /**
     * Adds an entry at the end of the menu.
     */
    public void addAction(Action action) {
        actions.add(action);
    }

    /**
     * Removes all entries but the special action.
     */
    public void clear() {
        actions.clear();
    }

    /**
     * @param action the last entry of the menu, or null for none
     */
    public void setSpecialAction(Action action) {
        this.specialAction = action;
    }

    private void showMenu() {
        if (actions.isEmpty() && specialAction == null) {
            return;
        }
        JPopupMenu menu = new JPopupMenu();
        actions.forEach(menu::add);
        if (specialAction != null) {
            if (!actions.isEmpty()) {
                menu.addSeparator();
            }
            // A special action without a name is listed with a generic text.
            if (specialAction.getValue(Action.NAME) == null) {
                menu.add(specialAction).setText(UIBabel.getInstance().getString("UIDropDownButton.more"));
            } else {
                menu.add(specialAction);
            }
        }
        menu.show(this, 0, getHeight());
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(isEnabled() ? UIColorScheme.PELRABEX_GRAY_DARK : UIColorScheme.PELRABEX_GRAY_MEDIUM);
            int x = getWidth() - ARROW_SPACE + (ARROW_SPACE - ARROW_WIDTH) / 2 - 2;
            int y = getHeight() / 2 - 2;
            g2.fillPolygon(new int[]{x, x + ARROW_WIDTH, x + ARROW_WIDTH / 2 + 1},
                    new int[]{y, y, y + 4}, 3);
        } finally {
            g2.dispose();
        }
    }
}
