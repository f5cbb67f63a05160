/*
 * Checks NiceTabbedPaneUI on panes filled by plain addTab. Each tab gets a DefaultTabComponent
 * inside the UI's NiceTabContainer, removing a tab takes its component out of that container, and
 * a pane given another UI gets no tab components. Each test needs a display.
 */
package se.pelrabex.mt.ui.tabs.nicetabs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

import org.junit.jupiter.api.Test;

/**
 * The look and feel's tabbed pane UI, on a pane whose tabs are added with a plain addTab, as the
 * link chooser, the image chooser and the dialogs add theirs.
 */
class NiceTabbedPaneUITest {

    @Test
    void tabAddedAfterTheUiShowsItsTitleAndIsFoundUnderThePointer() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        JTabbedPane pane = new JTabbedPane();
        pane.setUI(new NiceTabbedPaneUI());
        pane.addTab("Models", new JLabel());
        pane.addTab("Objects", new JLabel());
        // Laying out the pane and then the strip gives the tab components real bounds to measure
        // and hit-test.
        pane.setSize(400, 200);
        pane.doLayout();
        NiceTabContainer strip = NiceTabbedPaneUI.getTabContainer(pane).orElseThrow();
        strip.doLayout();

        Component objects = assertInstanceOf(DefaultTabComponent.class, pane.getTabComponentAt(1));
        assertSame(strip, objects.getParent());
        FontMetrics fm = objects.getFontMetrics(objects.getFont());
        // The tab must be wider than its title and taller than one line of text; on failure the
        // message shows its bounds.
        assertTrue(objects.getWidth() > fm.stringWidth("Objects") && objects.getHeight() > fm.getHeight(),
                objects.getBounds().toString());
        // The bounds are in the strip's coordinates; converted to the pane's, their centre must
        // map to tab index 1.
        Rectangle bounds = SwingUtilities.convertRectangle(strip, objects.getBounds(), pane);
        assertEquals(1, pane.getUI().tabForCoordinate(pane, (int) bounds.getCenterX(), (int) bounds.getCenterY()));
    }

    /** 038's entity editor removes the tabs that have nothing to show. */
    @Test
    void removedTabLeavesTheStrip() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        JTabbedPane pane = new JTabbedPane();
        pane.setUI(new NiceTabbedPaneUI());
        pane.addTab("Properties", new JLabel());
        pane.addTab("Foreign keys", new JLabel());
        pane.addTab("Definition", new JLabel());
        Component foreignKeys = pane.getTabComponentAt(1);
        pane.remove(1);

        // After index 1 goes, the strip must hold just the two remaining tab components, in tab
        // order.
        assertEquals(List.of(pane.getTabComponentAt(0), pane.getTabComponentAt(1)),
                List.of(NiceTabbedPaneUI.getTabContainer(pane).orElseThrow().getComponents()));
        assertNull(foreignKeys.getParent());
    }

    /** 049's InfoPanelLayoutUI puts another UI on a pane that the look and feel made. */
    @Test
    void paneThatLeftTheUiGetsNoTabComponents() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        JTabbedPane pane = new JTabbedPane();
        pane.setUI(new NiceTabbedPaneUI());
        // Installing BasicTabbedPaneUI uninstalls NiceTabbedPaneUI, so the tab added next must get
        // no tab component.
        pane.setUI(new BasicTabbedPaneUI());
        pane.addTab("Info", new JLabel());

        assertNull(pane.getTabComponentAt(0));
    }
}
