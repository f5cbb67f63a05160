/*
 * Drags tabs out of a NiceTabContainer as a move, through a Swing TransferHandler. When a drag
 * starts, createTransferable opens a new window holding an empty tabbed pane, placed so the
 * dragged tab stays under the mouse. It returns a Transferable whose data is the exported TabData
 * retargeted at that new pane's container. While the drag hovers, canImport selects the tab under
 * the mouse and accepts only the tab flavor. importData reads the data but always returns false,
 * and exportDone disposes the window only when nothing was transferred.
 */
package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

class NiceTabTransferhandler extends TransferHandler {

    /**
     * Window made by the latest createTransferable; exportDone reads it to decide what to dispose
     * and then clears it.
     */
    private JFrame dragFrame;

    private TabData getData(Transferable t) {
        try {
            return (TabData) t.getTransferData(TabData.TAB_FLAVOR);
        } catch (UnsupportedFlavorException | IOException ex) {
            // Checked failures are rethrown unchecked, so callers of getData handle no checked
            // exceptions.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean importData(TransferHandler.TransferSupport support) {
        Optional<DataFlavor> dataFlavor = Stream.of(support.getDataFlavors()).
                filter(df -> df.match(TabData.TAB_FLAVOR)).findAny();

        System.out.println(support.getDropLocation().getDropPoint());

        if (dataFlavor.isPresent()) {
            getData(support.getTransferable());
        }

        System.out.println("Importing data");

        // Every drop is reported as not imported, whether or not the tab flavor was offered.
        return false;
    }

    @Override
    public boolean canImport(TransferHandler.TransferSupport support) {
        // Runs before the flavor check, so hovering over a tab selects it even when the drag will
        // be rejected.
        updateActiveTab(support);

        Optional<DataFlavor> dataFlavor = Stream.of(support.getDataFlavors()).
                filter(df -> df.match(TabData.TAB_FLAVOR)).findAny();

        if (dataFlavor.isPresent()) {
            return true;
        }

        return false;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        TabData exportData = ((NiceTabContainer) c).getExportedTabData();

        JFrame f = new JFrame();
        dragFrame = f;
        f.setLayout(new BorderLayout());
        NiceTabbedPaneUI newUI = new NiceTabbedPaneUI();
        JTabbedPane newTabbedPane = new JTabbedPane();
        newTabbedPane.setName("Child");

        newTabbedPane.setUI(newUI);

        f.add(newTabbedPane);

        f.setSize(800, 640);
        // The window must be showing before getLocationOnScreen is called on its pane below, or
        // Swing throws.
        f.setVisible(true);

        // For example, a press at x 100 with the mouse now at relative x 60 gives 40; a tab that
        // started at x 300 gives newX 260.
        int totalMovementX = exportData.pressPoint.x - exportData.relativeMousePoint.x;
        int newX = exportData.tabLocationOnDragStart.x - totalMovementX;
        int pressY = exportData.pressPoint.y;

        Point evtOnScreen = exportData.absoluteMousePoint;

        // Converted into frame coordinates, this is the pane's offset inside the window (title bar
        // and insets), which is subtracted from y.
        Point peerLocation = newTabbedPane.getLocationOnScreen();
        SwingUtilities.convertPointFromScreen(peerLocation, f);

        // Place the new window so the dragged tab stays under the mouse
        f.setLocation(evtOnScreen.x - (exportData.relativeMousePoint.x - newX),
                evtOnScreen.y - peerLocation.y - pressY);

        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{
                            TabData.TAB_FLAVOR
                        };
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return flavor.match(TabData.TAB_FLAVOR);
            }

            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                if (flavor.match(TabData.TAB_FLAVOR)) {
                    // The target is resolved each time the data is requested, using the container
                    // installed on the new pane.
                    return exportData.targetContainer(NiceTabbedPaneUI.getTabContainer(newTabbedPane).get());
                } else {
                    throw new UnsupportedFlavorException(flavor);
                }
            }
        };
    }

    @Override
    public int getSourceActions(JComponent c) {
        return MOVE;
    }

    @Override
    protected void exportDone(JComponent source, Transferable data, int action) {
        // NONE means the drag ended without a transfer, so the extra window is closed; after a
        // MOVE it stays open.
        if (action == NONE && dragFrame != null) {
            dragFrame.dispose();
        }
        dragFrame = null;
    }

    private void updateActiveTab(TransferHandler.TransferSupport support) {
        Component source = support.getComponent();

        if (source instanceof NiceTabContainer) {
            Point p = getMousePosition(source);

            if (p != null) {
                JTabbedPane tabPane = ((NiceTabContainer) source).getTabPane();
                NiceTabbedPaneUI ui = (NiceTabbedPaneUI) tabPane.getUI();

                // If no page lies under the point, the selection is left unchanged.
                ui.pageForCoordinate(tabPane, p.x, p.y).
                        ifPresent(pageUnderMouse -> tabPane.setSelectedIndex(pageUnderMouse.tabPaneIndex()));
            }
        }
    }

    /**
     * Retrieval of mouse position that logs and swallows a NullPointerException.
     *
     * @param c the component
     * @return the mouse position, or null if the mouse is not present
     */
    private Point getMousePosition(Component c) {
        try {
            // This is null when the pointer is not over the component.
            return c.getMousePosition();
        } catch (NullPointerException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
        }

        return null;
    }
}
