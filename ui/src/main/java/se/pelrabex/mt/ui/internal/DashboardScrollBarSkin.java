package se.pelrabex.mt.ui.internal;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Painter;

/**
 * A flat scroll bar skin for the dashboard lists: a slim thumb and an optional track, both drawn
 * by painters. A null painter leaves that part transparent.
 */
public class DashboardScrollBarSkin {

    private static final int THICKNESS = 12;
    private static final int MIN_THUMB_LENGTH = 24;

    private final Painter<JPanel> thumbPainter;
    private final Painter<JPanel> trackPainter;
    /**
     * Handed to the painters as the painted object; it carries no state of its own.
     */
    private final JPanel thumb = new JPanel();
    private final JPanel track = new JPanel();

    public DashboardScrollBarSkin(Painter<JPanel> thumbPainter, Painter<JPanel> trackPainter) {
        this.thumbPainter = thumbPainter;
        this.trackPainter = trackPainter;
    }

    /**
     * The width of a vertical bar, or the height of a horizontal one.
     */
    int getThickness() {
        return THICKNESS;
    }

    int getMinimumThumbLength() {
        return MIN_THUMB_LENGTH;
    }

    void paintTrack(Graphics2D g, Rectangle bounds) {
        if (trackPainter != null) {
            Graphics2D g2 = (Graphics2D) g.create(bounds.x, bounds.y, bounds.width, bounds.height);
            try {
                trackPainter.paint(g2, track, bounds.width, bounds.height);
            } finally {
                g2.dispose();
            }
        }
    }

    void paintThumb(Graphics2D g, Rectangle bounds) {
        if (thumbPainter != null && !bounds.isEmpty()) {
            Graphics2D g2 = (Graphics2D) g.create(bounds.x, bounds.y, bounds.width, bounds.height);
            try {
                thumbPainter.paint(g2, thumb, bounds.width, bounds.height);
            } finally {
                g2.dispose();
            }
        }
    }
}
