/*
 * Turns a popup menu with many entries into a scrolling window of 25 items, with an up arrow item
 * above the window and a down arrow item below it. Just before the popup shows, the listener saves
 * the menu's components and gives each one the largest preferred width and height found. If there
 * are more than 25, it replaces the contents with the up arrow, a 25-item slice starting at
 * firstIndex, and the down arrow. While an arrow item is armed, a 150 ms Swing timer shifts
 * firstIndex by one and rebuilds the slice. When the popup hides or is cancelled, the saved
 * components are put back.
 */
package se.pelrabex.mt.shell.widgets;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import se.pelrabex.mt.ui.colors.UIColorTool;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class MenuScroller {

    private final JPopupMenu menu;
    private Component[] menuItems;
    private final MenuScrollItem upButton;
    private final MenuScrollItem downButton;
    /**
     * Number of items shown at once, and also the size a menu must exceed before scrolling is
     * switched on.
     */
    private final int scrollCount = 25;
    /**
     * Index into menuItems of the first visible item; it is not reset between openings, only
     * clamped on each rebuild.
     */
    private int firstIndex = 0;
    private final int buttonHeight = 24;
    /**
     * These two values are only ever raised by Math.max, so they hold the largest preferred size
     * seen so far.
     */
    int largestWidth = 0;
    int largestHeight = 0;

    public MenuScroller(JPopupMenu menu) {
        MenuScrollListener menuListener = new MenuScrollListener();
        HiDpiIcon upIcon = createScrollingIcon("icon:t24/navigate_up.png");
        HiDpiIcon downIcon = createScrollingIcon("icon:t24/navigate_down.png");
        String color = UIColorTool.hex(UIColorScheme.PELRABEX_GRAY_MEDIUM_DARK);
        HiDpiIcon upDisabledIcon = createScrollingIcon("icon:t24/color1=" + color + "/navigate_up.png");
        HiDpiIcon downDisabledIcon = createScrollingIcon("icon:t24/color1=" + color + "/navigate_down.png");

        this.upButton = new MenuScrollItem(upIcon, -1, upDisabledIcon);
        this.downButton = new MenuScrollItem(downIcon, 1, downDisabledIcon);
        this.menu = menu;
        menu.addPopupMenuListener(menuListener);
    }

    public static void addMenuScroller(JPopupMenu menu) {
        // The instance stays reachable through the listener it registers on the menu, so the
        // caller need not keep it.
        new MenuScroller(menu);
    }

    private HiDpiIcon createScrollingIcon(String iconURL) {
        return new HiDpiIcon(iconURL) {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                // The passed x and y are ignored; the icon is centred on the whole component, so
                // the arrow stays in the middle however wide the item is.
                Dimension componentSize = c.getSize();
                int containerWidth = componentSize.width;
                int containerHeight = componentSize.height;
                super.paintIcon(c, g, containerWidth / 2 - getIconWidth() / 2, containerHeight / 2 - getIconHeight() / 2);
            }
        };
    }

    private void refreshMenu() {
        if (menuItems != null && menuItems.length > 0) {
            // Clamps firstIndex to 0..length-scrollCount. With 30 items the upper bound is 5, so a
            // timer step to 6 falls back to 5 and the slice 5..29 stays inside the array.
            firstIndex = Math.max(0, firstIndex);
            firstIndex = Math.min(menuItems.length - scrollCount, firstIndex);
            // An arrow is enabled only when items lie beyond that edge; otherwise it shows its
            // gray disabled icon.
            upButton.setEnabled(firstIndex > 0);
            downButton.setEnabled(firstIndex + scrollCount < menuItems.length);

            // The menu holds only the visible slice, so it is emptied and rebuilt in full on every
            // scroll step.
            menu.removeAll();
            menu.add(upButton);
            for (int i = firstIndex; i < scrollCount + firstIndex; i++) {
                menu.add(menuItems[i]);
            }
            menu.add(downButton);
            // Revalidate before repaint so the popup lays out its new children before drawing
            // them.
            menu.revalidate();
            menu.repaint();
        }
    }

    private void resizeMenuItems() {
        // Every item gets one shared size, so the popup keeps the same width as different slices
        // scroll in.
        for (Component menuItem : menuItems) {
            menuItem.setPreferredSize(new Dimension(largestWidth, largestHeight));
        }
    }

    private class MenuScrollListener implements PopupMenuListener {

        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            setMenuItems();
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            restoreMenuItems();
        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {
            restoreMenuItems();
        }

        private void setMenuItems() {
            // Taken before anything is removed, so it holds the full list that restoreMenuItems
            // later puts back.
            menuItems = menu.getComponents();
            for (Component menuItem : menuItems) {
                largestHeight = Math.max(largestHeight, menuItem.getPreferredSize().height);
                largestWidth = Math.max(largestWidth, menuItem.getPreferredSize().width);
            }
            resizeMenuItems();

            // Menus with 25 or fewer items are resized but left unscrolled.
            if (menuItems.length > scrollCount) {
                refreshMenu();
            }
        }

        private void restoreMenuItems() {
            // Re-adds every saved component in its original order, which also drops the two arrow
            // items.
            menu.removeAll();
            for (Component component : menuItems) {
                menu.add(component);
            }
        }
    }

    private class ScrollTimer extends Timer {

        public ScrollTimer(final int increment, int interval) {
            // Each tick moves the window by increment (-1 for up, +1 for down) and rebuilds; the
            // clamp in refreshMenu stops it at either end.
            super(interval, evt -> {
                firstIndex += increment;
                refreshMenu();
            });
        }
    }

    private class MenuScrollItem extends JMenuItem implements ChangeListener {

        private final ScrollTimer timer;
        private final int interval = 150;

        public MenuScrollItem(HiDpiIcon icon, int increment, HiDpiIcon disabledIcon) {
            setIcon(icon);
            setDisabledIcon(disabledIcon);
            timer = new ScrollTimer(increment, interval);
            addChangeListener(this);
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            // Hovering arms the item, so scrolling repeats every 150 ms while the pointer rests on
            // an arrow and stops once it is disarmed.
            if (isArmed() && !timer.isRunning()) {
                timer.start();
            }
            if (!isArmed() && timer.isRunning()) {
                timer.stop();
            }
        }

        @Override
        public Dimension getPreferredSize() {
            // Arrows match the widest item, but their height is fixed by buttonHeight rather than
            // taken from the icon.
            return new Dimension(largestWidth, buttonHeight);
        }
    }
}
