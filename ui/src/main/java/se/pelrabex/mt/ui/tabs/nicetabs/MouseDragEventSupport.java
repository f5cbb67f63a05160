package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.event.MouseEvent;

/**
 * A copy of a mouse drag event that carries the tab page being dragged, so the drag can go on
 * in another tab container after the tab was handed over.
 */
class MouseDragEventSupport extends MouseEvent {

    private final transient NiceTabPage page;

    MouseDragEventSupport(MouseEvent e, NiceTabPage page) {
        super(e.getComponent(), e.getID(), e.getWhen(), e.getModifiersEx(), e.getX(), e.getY(),
                e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(), e.isPopupTrigger(), e.getButton());
        this.page = page;
    }

    NiceTabPage getNiceTabPage() {
        return page;
    }
}
