package se.pelrabex.mt.ui.dnd;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.Timer;

/**
 * The geometry of the rows of a {@link RowContainer} along its layout axis, and the state of a
 * drag: which row is dragged and where it would drop. While a row is dragged the other rows slide
 * aside to open a gap where it would land.
 */
class RowInfo {

    /**
     * The result of a finished drag.
     */
    static class StopInfo {

        /**
         * Completes when the rows have slid to their final places.
         */
        final CompletableFuture<Void> animationTracker;
        final int dragIndex;
        final int dropIndex;

        StopInfo(CompletableFuture<Void> animationTracker, int dragIndex, int dropIndex) {
            this.animationTracker = animationTracker;
            this.dragIndex = dragIndex;
            this.dropIndex = dropIndex;
        }
    }

    private static final int SETTLE_DELAY = 120;

    private final int gap;
    private final boolean vertical;
    private final List<RowComponent> rows = new ArrayList<>();
    private final List<Rectangle> bounds = new ArrayList<>();

    private int dragIndex = -1;
    private int dropIndex = -1;
    private int dragStart;

    RowInfo(int gap, boolean vertical) {
        this.gap = gap;
        this.vertical = vertical;
    }

    /**
     * Records the rows and their bounds after a layout. A drag that runs keeps the bounds it
     * started with.
     */
    void setRows(List<RowComponent> rows) {
        if (dragIndex >= 0) {
            return;
        }
        this.rows.clear();
        this.bounds.clear();
        for (RowComponent row : rows) {
            this.rows.add(row);
            this.bounds.add(row.getBounds());
        }
    }

    private int start(Rectangle r) {
        return vertical ? r.y : r.x;
    }

    private int length(Rectangle r) {
        return vertical ? r.height : r.width;
    }

    private int axis(Point p) {
        return vertical ? p.y : p.x;
    }

    /**
     * @param value a position along the layout axis, in container coordinates
     * @return the row at that position, or null if there is none
     */
    RowComponent getComponentAt(int value) {
        for (int i = 0; i < bounds.size(); i++) {
            Rectangle r = bounds.get(i);
            if (value >= start(r) && value < start(r) + length(r)) {
                return rows.get(i);
            }
        }
        return null;
    }

    void startDrag(Point p) {
        int value = axis(p);
        dragIndex = -1;
        for (int i = 0; i < bounds.size(); i++) {
            Rectangle r = bounds.get(i);
            if (value >= start(r) && value < start(r) + length(r)) {
                dragIndex = i;
            }
        }
        dragStart = value;
        dropIndex = dragIndex;
    }

    /**
     * Finds where the dragged row would land and slides the rows in between aside.
     */
    void dragging(Point p) {
        if (dragIndex < 0) {
            return;
        }
        dropIndex = computeDropIndex(axis(p));
        int shift = length(bounds.get(dragIndex)) + gap;
        for (int j = 0; j < rows.size(); j++) {
            if (j == dragIndex) {
                continue;
            }
            // Index of the row without the dragged one, and where it shows with the gap.
            int k = j < dragIndex ? j : j - 1;
            int shown = k < dropIndex ? k : k + 1;
            int offset = shown > j ? shift : shown < j ? -shift : 0;
            Rectangle r = bounds.get(j);
            if (vertical) {
                rows.get(j).setLocation(r.x, r.y + offset);
            } else {
                rows.get(j).setLocation(r.x + offset, r.y);
            }
        }
    }

    /**
     * The dragged row has moved as far as the pointer; it lands before the first other row whose
     * middle lies after its own middle.
     */
    private int computeDropIndex(int value) {
        Rectangle dragged = bounds.get(dragIndex);
        int middle = start(dragged) + (value - dragStart) + length(dragged) / 2;
        int index = 0;
        for (int j = 0; j < bounds.size(); j++) {
            if (j != dragIndex) {
                Rectangle r = bounds.get(j);
                if (start(r) + length(r) / 2 < middle) {
                    index++;
                }
            }
        }
        return index;
    }

    /**
     * Ends the drag. The returned tracker completes after a short pause that lets the rows rest
     * in their new places.
     */
    StopInfo dragStopped(Point p) {
        int from = dragIndex;
        int to = from < 0 ? -1 : computeDropIndex(axis(p));
        if (from >= 0) {
            dragging(p);
        }
        dragIndex = -1;
        dropIndex = -1;
        CompletableFuture<Void> tracker = new CompletableFuture<>();
        Timer timer = new Timer(SETTLE_DELAY, e -> tracker.complete(null));
        timer.setRepeats(false);
        timer.start();
        // A press outside any row drops nothing: the row order stays.
        return new StopInfo(tracker, Math.max(from, 0), from < 0 ? 0 : to);
    }
}
