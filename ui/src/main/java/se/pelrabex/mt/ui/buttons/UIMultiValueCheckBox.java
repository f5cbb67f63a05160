package se.pelrabex.mt.ui.buttons;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A check box for a value that several items may or may not have: besides checked and unchecked
 * it can show that the items differ. A click goes from differing to checked to unchecked, and
 * back to differing only if the box started that way.
 */
public class UIMultiValueCheckBox extends JCheckBox {

    public enum State {
        SELECTED, UNSELECTED, INDEFINITE
    }

    private State state = State.UNSELECTED;
    private boolean indefiniteAllowed;

    public UIMultiValueCheckBox(String text) {
        super(text);
        setIcon(new StateIcon());
        // The toggle of the check box has already happened when this runs; the state follows
        // the cycle instead.
        addActionListener(e -> setState(next(state)));
    }

    private State next(State current) {
        return switch (current) {
            case INDEFINITE -> State.SELECTED;
            case SELECTED -> State.UNSELECTED;
            case UNSELECTED -> indefiniteAllowed ? State.INDEFINITE : State.SELECTED;
        };
    }

    public State getState() {
        return state;
    }

    /**
     * Setting INDEFINITE lets clicks come back to it later.
     */
    public void setState(State state) {
        if (state == State.INDEFINITE) {
            indefiniteAllowed = true;
        }
        this.state = state;
        setSelected(state == State.SELECTED);
        repaint();
    }

    /**
     * The check box of the look and feel, with a dash over it while the state is indefinite.
     */
    private class StateIcon implements Icon {

        private Icon delegate() {
            return UIManager.getIcon("CheckBox.icon");
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Icon d = delegate();
            if (d != null) {
                d.paintIcon(c, g, x, y);
            }
            if (state == State.INDEFINITE) {
                int w = getIconWidth();
                int h = getIconHeight();
                g.setColor(isEnabled() ? UIColorScheme.PELRABEX_GRAY_DARK : UIColorScheme.PELRABEX_GRAY_MEDIUM);
                g.fillRect(x + w / 4, y + h / 2 - 1, w / 2 + 1, 2);
            }
        }

        @Override
        public int getIconWidth() {
            Icon d = delegate();
            return d == null ? 13 : d.getIconWidth();
        }

        @Override
        public int getIconHeight() {
            Icon d = delegate();
            return d == null ? 13 : d.getIconHeight();
        }
    }
}
