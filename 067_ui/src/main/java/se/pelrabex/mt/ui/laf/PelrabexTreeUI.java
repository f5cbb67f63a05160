/*
 * Extends the basic tree UI with hover tracking and a default cell renderer, in the same way as
 * the list UI. installUI unwraps a SwingX delegating renderer, then keeps a renderer set by the
 * application or installs a UITreeCellRenderer. It also attaches listeners that store the hovered
 * row in the tree's hoverRow client property and repaint; uninstallUI removes them. A main method
 * shows a demo tree with two children.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTree;

import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.renderers.UITreeCellRenderer;

public class PelrabexTreeUI extends BasicTreeUI {

    /**
     * The tree this UI was installed on; the listeners read it, so they rely on installUI having
     * run.
     */
    private JTree tree;
    private final MouseMotionListener mml = new MouseMotionAdapter() {
        @Override
        public void mouseMoved(MouseEvent e) {
            // Stores the hovered row number, or -1 when the pointer is not over a node.
            tree.putClientProperty("hoverRow", rowAtPoint(e.getPoint()));
            tree.repaint();
        }
    };
    private final MouseListener ml = new MouseAdapter() {
        @Override
        public void mouseExited(MouseEvent e) {
            // Leaving the tree resets the property to -1, so no row stays marked as hovered.
            tree.putClientProperty("hoverRow", -1);
            tree.repaint();
        }
    };

    public static ComponentUI createUI(JComponent c) {
        return new PelrabexTreeUI();
    }

    @Override
    public void installUI(JComponent c) {
        tree = (JTree) c;
        TreeCellRenderer originalRenderer = tree.getCellRenderer();
        // A JXTree wraps its renderer in a DelegatingRenderer; unwrapping it lets the UIResource
        // check below judge the renderer actually supplied.
        if (originalRenderer instanceof JXTree.DelegatingRenderer) {
            originalRenderer = ((JXTree.DelegatingRenderer) originalRenderer).getDelegateRenderer();
        }
        // The renderer is read first because super.installUI may replace it with the look and
        // feel's default.
        super.installUI(c);
        if (originalRenderer != null && !(originalRenderer instanceof UIResource)) {
            tree.setCellRenderer(originalRenderer);
        } else {
            tree.setCellRenderer(new UITreeCellRenderer());
        }
        tree.addMouseMotionListener(mml);
        tree.addMouseListener(ml);
    }

    @Override
    public void uninstallUI(JComponent c) {
        // The listeners are removed from the stored tree, the same one installUI attached them to.
        super.uninstallUI(c);
        tree.removeMouseMotionListener(mml);
        tree.removeMouseListener(ml);
    }

    private int rowAtPoint(Point p) {
        TreePath path = tree.getPathForLocation(p.x, p.y);
        // A row is reported only when the point lies within the node's bounds. A point in empty
        // space, such as to the right of a short label or below the last row, gives -1.
        if (path != null && tree.getPathBounds(path).contains(p)) {
            return tree.getRowForPath(path);
        } else {
            return -1;
        }
    }

    public static void main(String[] args) {
        // Demo entry point: after UISwingUtils.initLAF(false), it shows a root with two children
        // in a borderless scroll pane.
        UISwingUtils.initLAF(false);
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.getContentPane().setLayout(new BorderLayout());
            JScrollPane sp = new JScrollPane();
            sp.setBorder(null);
            frame.getContentPane().add(sp);
            DefaultMutableTreeNode root = new DefaultMutableTreeNode("Root");
            root.add(new DefaultMutableTreeNode("Child 1"));
            root.add(new DefaultMutableTreeNode("Child 2"));
            DefaultTreeModel model = new DefaultTreeModel(root);
            JTree tree = new JTree(model);
            sp.setViewportView(tree);
            frame.setSize(800, 600);
            frame.setVisible(true);
        });
    }
}
