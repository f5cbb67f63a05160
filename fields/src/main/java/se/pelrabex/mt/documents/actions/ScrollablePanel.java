package se.pelrabex.mt.documents.actions;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * A panel for a scroll pane that can follow the width or height of the viewport, so that its
 * rows wrap to the visible width instead of scrolling sideways.
 */
public class ScrollablePanel extends JPanel implements Scrollable {

    /**
     * How the panel's size in one direction relates to the viewport's.
     */
    public enum ScrollableSizeHint {
        /**
         * The panel keeps its preferred size and scrolls.
         */
        NONE,
        /**
         * The panel is always as large as the viewport.
         */
        FIT,
        /**
         * The panel grows to the viewport when the viewport is larger, and scrolls when it is
         * smaller.
         */
        STRETCH
    }

    private ScrollableSizeHint scrollableWidth = ScrollableSizeHint.NONE;
    private ScrollableSizeHint scrollableHeight = ScrollableSizeHint.NONE;

    public ScrollablePanel() {
        super();
    }

    public ScrollablePanel(LayoutManager layout) {
        super(layout);
    }

    public void setScrollableWidth(ScrollableSizeHint scrollableWidth) {
        this.scrollableWidth = scrollableWidth;
        revalidate();
    }

    public void setScrollableHeight(ScrollableSizeHint scrollableHeight) {
        this.scrollableHeight = scrollableHeight;
        revalidate();
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 20;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return orientation == SwingConstants.HORIZONTAL ? visibleRect.width : visibleRect.height;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return tracks(scrollableWidth, true);
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return tracks(scrollableHeight, false);
    }

    private boolean tracks(ScrollableSizeHint hint, boolean width) {
        switch (hint) {
            case FIT:
                return true;
            case STRETCH:
                Container parent = getParent();
                if (parent instanceof JViewport) {
                    return width ? parent.getWidth() > getPreferredSize().width
                            : parent.getHeight() > getPreferredSize().height;
                }
                return false;
            default:
                return false;
        }
    }
}
