package se.pelrabex.mt.ui.icons;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.Timer;

/**
 * Wraps a running icon so that every component it is painted on is repainted while the wrapped
 * icon runs. Icons painted by cell renderers repaint the list, table or tree that hosts the
 * renderer, so an animated icon also moves inside a cell.
 */
public class UIAnimatedIcon implements Icon {

    private static final int FRAME_DELAY = 40;

    private final UIRunnableIcon icon;
    private final Set<Component> targets = Collections.newSetFromMap(new WeakHashMap<>());
    private final Timer timer;

    public UIAnimatedIcon(UIRunnableIcon icon) {
        this.icon = icon;
        this.timer = new Timer(FRAME_DELAY, e -> tick());
    }

    private void tick() {
        Component[] components;
        synchronized (targets) {
            components = targets.toArray(new Component[0]);
            // Targets are collected again by the next paint; components that stopped painting
            // this icon drop out.
            targets.clear();
        }
        if (!icon.isRunning() || components.length == 0) {
            timer.stop();
        }
        for (Component c : components) {
            c.repaint();
        }
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        icon.paintIcon(c, g, x, y);
        Component target = c;
        // A renderer component is only stamped; its host is the component to repaint.
        if (target != null && target.getParent() instanceof CellRendererPane) {
            target = target.getParent().getParent();
        }
        if (target != null && icon.isRunning()) {
            synchronized (targets) {
                targets.add(target);
            }
            if (!timer.isRunning()) {
                timer.start();
            }
        }
    }

    @Override
    public int getIconWidth() {
        return icon.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return icon.getIconHeight();
    }
}
