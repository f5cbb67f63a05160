/*
 * Extends the basic list UI with hover tracking and a default cell renderer. installUI keeps a
 * renderer the application set on the list, or installs a UIListCellRenderer otherwise. It then
 * attaches two listeners that write the hovered row into the list's client properties and repaint;
 * uninstallUI removes them. A main method shows a three-item demo list.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicListUI;

import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public class PelrabexListUI extends BasicListUI {

    /**
     * The list this UI was installed on, set in installUI and read by both listeners, so they
     * expect installUI to have run.
     */
    private JList list;
    private final MouseMotionListener mml = new MouseMotionAdapter() {
        @Override
        public void mouseMoved(MouseEvent e) {
            // Both properties receive the same row index, or -1 when the pointer is outside every
            // cell.
            list.putClientProperty("hoverRow", rowAtPoint(e.getPoint()));
            list.putClientProperty("hoverColumn", rowAtPoint(e.getPoint()));
            list.repaint();
        }
    };
    private final MouseListener ml = new MouseAdapter() {
        @Override
        public void mouseExited(MouseEvent e) {
            // Leaving the list resets both properties to -1, so no row stays marked as hovered.
            list.putClientProperty("hoverRow", -1);
            list.putClientProperty("hoverColumn", -1);
            list.repaint();
        }
    };

    public static ComponentUI createUI(JComponent c) {
        return new PelrabexListUI();
    }

    @Override
    public void installUI(JComponent c) {
        list = (JList) c;
        // Read before super.installUI, which can swap in the look and feel's default renderer. A
        // non-null renderer that is not a UIResource came from application code and is put back.
        ListCellRenderer originalRenderer = list.getCellRenderer();
        super.installUI(c);
        if (originalRenderer != null && !(originalRenderer instanceof UIResource)) {
            list.setCellRenderer(originalRenderer);
        } else {
            list.setCellRenderer(new UIListCellRenderer());
        }
        list.addMouseMotionListener(mml);
        list.addMouseListener(ml);
    }

    @Override
    public void uninstallUI(JComponent c) {
        super.uninstallUI(c);
        list.removeMouseMotionListener(mml);
        list.removeMouseListener(ml);
    }

    private int rowAtPoint(Point p) {
        int row = list.locationToIndex(p);
        // locationToIndex returns the nearest cell even for points below the last one, so the
        // bounds check is needed. With three 20-pixel rows, y = 75 maps to index 2, whose bounds
        // from 40 to 60 miss the point, giving -1. An empty list gives -1 and skips the check.
        if (row >= 0 && !list.getCellBounds(row, row).contains(p)) {
            return -1;
        }
        return row;
    }

    public static void main(String[] args) {
        UISwingUtils.initLAF(false);
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.getContentPane().setLayout(new BorderLayout());
            JScrollPane sp = new JScrollPane();
            sp.setBorder(null);
            frame.getContentPane().add(sp);
            DefaultListModel model = new DefaultListModel();
            model.addElement("Item 0");
            model.addElement("Item 1");
            model.addElement("Item 2");
            JList list = new JList(model);
            sp.setViewportView(list);
            frame.setSize(800, 600);
            frame.setVisible(true);
        });
    }
}
