package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;

/**
 * What a tab drag carries: the dragged page and where the drag started, and, once a drop target
 * is known, the tab container it goes to.
 */
final class TabData {

    /**
     * The flavor of a tab dragged within this virtual machine.
     */
    static final DataFlavor TAB_FLAVOR = new DataFlavor(
            DataFlavor.javaJVMLocalObjectMimeType + ";class=" + TabData.class.getName(), "Tab");

    final NiceTabPage page;
    /**
     * The press in the coordinates of the source tab container.
     */
    final Point pressPoint;
    /**
     * The mouse when the drag left the strip, in the coordinates of the source tab container.
     */
    final Point relativeMousePoint;
    /**
     * The location of the tab in its container when the drag started.
     */
    final Point tabLocationOnDragStart;
    /**
     * The mouse when the drag left the strip, on the screen.
     */
    final Point absoluteMousePoint;
    /**
     * The container the tab goes to, or null while none is chosen.
     */
    final NiceTabContainer target;

    TabData(NiceTabPage page, Point pressPoint, Point relativeMousePoint, Point tabLocationOnDragStart,
            Point absoluteMousePoint) {
        this(page, pressPoint, relativeMousePoint, tabLocationOnDragStart, absoluteMousePoint, null);
    }

    private TabData(NiceTabPage page, Point pressPoint, Point relativeMousePoint, Point tabLocationOnDragStart,
            Point absoluteMousePoint, NiceTabContainer target) {
        this.page = page;
        this.pressPoint = new Point(pressPoint);
        this.relativeMousePoint = new Point(relativeMousePoint);
        this.tabLocationOnDragStart = new Point(tabLocationOnDragStart);
        this.absoluteMousePoint = new Point(absoluteMousePoint);
        this.target = target;
    }

    /**
     * @return the same drag data aimed at the given container
     */
    TabData targetContainer(NiceTabContainer container) {
        return new TabData(page, pressPoint, relativeMousePoint, tabLocationOnDragStart, absoluteMousePoint,
                container);
    }
}
