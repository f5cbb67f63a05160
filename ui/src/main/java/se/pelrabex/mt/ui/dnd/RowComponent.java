package se.pelrabex.mt.ui.dnd;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A row of a {@link RowContainer}: the wrapped component with a grip to drag it by and the
 * actions of the row on its left. Grip and actions show while the row is hovered.
 */
public class RowComponent extends JPanel {

    private final Component wrapped;
    private final RowMoveArea moveArea = new RowMoveArea();
    private final JPanel handle = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
    private final List<JComponent> actionComponents = new ArrayList<>();
    private boolean initialized;
    private boolean hovering;
    private boolean onlyWrappedVisible;

    private RowComponent(Component wrapped, List<RowAction> actions) {
        super(new BorderLayout(4, 0));
        this.wrapped = wrapped;
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        handle.setOpaque(false);
        handle.add(moveArea);
        for (RowAction action : actions) {
            JComponent c = action.createComponent();
            actionComponents.add(c);
            handle.add(c);
        }
        add(handle, BorderLayout.WEST);
        add(wrapped, BorderLayout.CENTER);
    }

    /**
     * Wraps a component in a row without actions.
     */
    public static RowComponent wrap(Component component) {
        return wrap(component, List.of());
    }

    /**
     * Wraps a component in a row with actions, shown in list order after the grip.
     */
    public static RowComponent wrap(Component component, List<RowAction> actions) {
        return new RowComponent(component, actions);
    }

    /**
     * @return the grip that starts a drag
     */
    public RowMoveArea getRowMoveArea() {
        return moveArea;
    }

    boolean isInitialized() {
        return initialized;
    }

    /**
     * Marks the row as set up by a container, so it gets its drag listeners only once.
     */
    void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Shows or hides the grip and actions and the hover background.
     */
    public void setHovering(boolean hovering) {
        this.hovering = hovering;
        repaint();
    }

    /**
     * While true, only the wrapped component is painted, for example for a drag image.
     */
    void setOnlyWrappedVisible(boolean onlyWrappedVisible) {
        this.onlyWrappedVisible = onlyWrappedVisible;
    }

    /**
     * Shows or hides the action buttons; the grip stays.
     */
    void setActionsVisible(boolean visible) {
        actionComponents.forEach(c -> c.setVisible(visible));
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (isOpaque()) {
            g.setColor(hovering ? UIColorScheme.PELRABEX_ITEM_HOVER : getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * The grip and actions keep their room while they are not painted, so the row does not jump
     * on hover.
     */
    @Override
    protected void paintChildren(Graphics g) {
        if (hovering && !onlyWrappedVisible) {
            super.paintChildren(g);
        } else {
            Graphics cg = g.create(wrapped.getX(), wrapped.getY(), wrapped.getWidth(), wrapped.getHeight());
            try {
                wrapped.paint(cg);
            } finally {
                cg.dispose();
            }
        }
    }
}
