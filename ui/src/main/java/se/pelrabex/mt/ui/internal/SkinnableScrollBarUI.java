/*
 * Draws and drives scroll bars that have no arrow buttons. Sizes and painting come from a skin,
 * which the factory makes once per orientation and which every bar of that orientation on this
 * instance shares. installUI attaches a Handler to each bar and stores it as a client property, so
 * uninstallUI can find it and remove it. The Handler repaints on model changes and turns presses
 * and drags into value changes. Painting and dragging both use getThumbBounds, so the thumb that
 * is drawn is the thumb that is hit.
 */
package se.pelrabex.mt.ui.internal;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ScrollBarUI;

/**
 * A scroll bar UI without arrow buttons whose look comes from a skin, chosen per orientation. One
 * instance can be installed on several scroll bars: all state of a bar is kept on that bar.
 */
public class SkinnableScrollBarUI extends ScrollBarUI {

    private static final String HANDLER_KEY = SkinnableScrollBarUI.class.getName() + ".handler";

    private final Function<ScrollBarOrientation, DashboardScrollBarSkin> skinFactory;
    /**
     * Filled lazily. One skin serves every bar of its orientation that uses this instance.
     */
    private final Map<ScrollBarOrientation, DashboardScrollBarSkin> skins =
            new EnumMap<>(ScrollBarOrientation.class);

    public SkinnableScrollBarUI(Function<ScrollBarOrientation, DashboardScrollBarSkin> skinFactory) {
        this.skinFactory = skinFactory;
    }

    private static ScrollBarOrientation orientation(JScrollBar bar) {
        return bar.getOrientation() == JScrollBar.HORIZONTAL
                ? ScrollBarOrientation.HORIZONTAL : ScrollBarOrientation.VERTICAL;
    }

    private DashboardScrollBarSkin getSkin(JScrollBar bar) {
        return skins.computeIfAbsent(orientation(bar), skinFactory);
    }

    @Override
    public void installUI(JComponent c) {
        JScrollBar bar = (JScrollBar) c;
        // Not opaque, so a skin without a track painter leaves the parent visible behind the bar.
        bar.setOpaque(false);
        bar.setBorder(null);
        Handler handler = new Handler(bar);
        bar.addMouseListener(handler);
        bar.addMouseMotionListener(handler);
        bar.getModel().addChangeListener(handler);
        // The model listener alone would be lost when the bar gets a new model; this property
        // listener moves it to the new one.
        bar.addPropertyChangeListener("model", handler);
        bar.putClientProperty(HANDLER_KEY, handler);
    }

    @Override
    public void uninstallUI(JComponent c) {
        Object handler = c.getClientProperty(HANDLER_KEY);
        if (handler instanceof Handler h) {
            c.removeMouseListener(h);
            c.removeMouseMotionListener(h);
            ((JScrollBar) c).getModel().removeChangeListener(h);
            c.removePropertyChangeListener("model", h);
        }
        c.putClientProperty(HANDLER_KEY, null);
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        JScrollBar bar = (JScrollBar) c;
        int thickness = getSkin(bar).getThickness();
        // Leaves room for two minimum thumbs. With a thickness of 12 and a minimum of 24, a
        // vertical bar prefers 12 by 48.
        int length = getSkin(bar).getMinimumThumbLength() * 2;
        return bar.getOrientation() == JScrollBar.HORIZONTAL
                ? new Dimension(length, thickness) : new Dimension(thickness, length);
    }

    @Override
    public Dimension getMinimumSize(JComponent c) {
        return getPreferredSize(c);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        JScrollBar bar = (JScrollBar) c;
        DashboardScrollBarSkin skin = getSkin(bar);
        Graphics2D g2 = (Graphics2D) g;
        // Paints the track over the whole bar first, then the thumb on top of it. The skin skips
        // an empty thumb.
        skin.paintTrack(g2, new Rectangle(0, 0, bar.getWidth(), bar.getHeight()));
        skin.paintThumb(g2, getThumbBounds(bar));
    }

    /**
     * The thumb covers the visible share of the range. For a 200 px bar showing 100 of 400 units
     * at value 100, the thumb is 50 px long and starts at 50.
     */
    private Rectangle getThumbBounds(JScrollBar bar) {
        BoundedRangeModel model = bar.getModel();
        int range = model.getMaximum() - model.getMinimum();
        boolean horizontal = bar.getOrientation() == JScrollBar.HORIZONTAL;
        int trackLength = horizontal ? bar.getWidth() : bar.getHeight();
        int thickness = horizontal ? bar.getHeight() : bar.getWidth();
        // When there is nothing to scroll, the thumb is empty, which also turns off paging in
        // mousePressed.
        if (range <= 0 || model.getExtent() >= range) {
            return new Rectangle();
        }
        // The minimum is capped by the track length, so the thumb never runs past a bar shorter
        // than that minimum.
        int minLength = Math.min(getSkin(bar).getMinimumThumbLength(), trackLength);
        // Long arithmetic keeps the product from overflowing. A 60 px track showing 10 of 400
        // units would give a 1 px thumb, which is raised to 24.
        int length = Math.max(minLength, (int) ((long) trackLength * model.getExtent() / range));
        int scrollable = range - model.getExtent();
        // Shares out the free track in proportion to how far the value is into the scrollable
        // range, so the largest value puts the thumb at the end.
        int pos = (int) ((long) (trackLength - length) * (model.getValue() - model.getMinimum()) / scrollable);
        return horizontal ? new Rectangle(pos, 0, length, thickness) : new Rectangle(0, pos, thickness, length);
    }

    /**
     * Drags the thumb, and pages towards a press on the track.
     */
    private class Handler extends MouseAdapter implements ChangeListener, PropertyChangeListener {

        private final JScrollBar bar;
        private Point dragStart;
        private int valueAtDragStart;

        Handler(JScrollBar bar) {
            this.bar = bar;
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            bar.repaint();
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // The listener follows the bar to a replaced model.
            if (evt.getOldValue() instanceof BoundedRangeModel old) {
                old.removeChangeListener(this);
            }
            if (evt.getNewValue() instanceof BoundedRangeModel model) {
                model.addChangeListener(this);
            }
            bar.repaint();
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (!bar.isEnabled()) {
                return;
            }
            Rectangle thumb = getThumbBounds(bar);
            if (thumb.contains(e.getPoint())) {
                dragStart = e.getPoint();
                // Drags are measured from where they started, so rounding in each step does not
                // add up.
                valueAtDragStart = bar.getValue();
                // Marks the model as adjusting until the release, so listeners can tell drag steps
                // from the final value.
                bar.setValueIsAdjusting(true);
            } else if (!thumb.isEmpty()) {
                boolean before = bar.getOrientation() == JScrollBar.HORIZONTAL
                        ? e.getX() < thumb.x : e.getY() < thumb.y;
                // A press before the thumb pages back by the bar's block increment for that
                // direction; a press after it pages forward.
                int block = bar.getBlockIncrement(before ? -1 : 1);
                bar.setValue(bar.getValue() + (before ? -block : block));
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (dragStart == null) {
                return;
            }
            BoundedRangeModel model = bar.getModel();
            Rectangle thumb = getThumbBounds(bar);
            boolean horizontal = bar.getOrientation() == JScrollBar.HORIZONTAL;
            int trackLength = horizontal ? bar.getWidth() : bar.getHeight();
            int thumbLength = horizontal ? thumb.width : thumb.height;
            int free = trackLength - thumbLength;
            // With no free track the thumb cannot move, and returning here also avoids dividing by
            // zero below.
            if (free <= 0) {
                return;
            }
            int delta = horizontal ? e.getX() - dragStart.x : e.getY() - dragStart.y;
            int scrollable = model.getMaximum() - model.getMinimum() - model.getExtent();
            // Pixels become units at scrollable / free. With 150 px free and 300 units scrollable,
            // a 30 px drag moves the value by 60.
            bar.setValue(valueAtDragStart + (int) ((long) delta * scrollable / free));
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (dragStart != null) {
                dragStart = null;
                // Only a release that ends a drag clears the adjusting flag; a release after
                // paging leaves it alone.
                bar.setValueIsAdjusting(false);
            }
        }
    }
}
