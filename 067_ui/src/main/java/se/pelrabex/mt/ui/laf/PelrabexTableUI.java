/*
 * Swing table UI delegate that adds hover tracking, a centered checkbox renderer for Boolean
 * cells, a fixed row height and a relabeled edit action. installUI stores the table in a field
 * shared by the two mouse listeners, which write "hoverRow" and "hoverColumn" client properties
 * and repaint. BooleanRenderer reads those properties to show rollover only on the cell under the
 * pointer. uninstallUI removes the listeners, and main shows a sample table after
 * UISwingUtils.initLAF.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

public class PelrabexTableUI extends BasicTableUI {

    /**
     * Loaded when the delegate is constructed, so a missing "LAFStrings" bundle makes getBundle
     * throw and createUI fail.
     */
    private final ResourceBundle langBundle = ResourceBundle.getBundle("LAFStrings", Locale.getDefault());
    /**
     * Assigned only in installUI; both listeners dereference it, so they depend on installUI
     * having run first, and each delegate serves one table because createUI returns a new instance
     * per component.
     */
    private JTable table;
    private final MouseMotionListener mml
            = new MouseMotionAdapter() {
        @Override
        public void mouseMoved(MouseEvent e) {
            // rowAtPoint and columnAtPoint return -1 outside any cell, so the hover clears over
            // empty viewport space; the whole table is repainted because the previously hovered
            // cell must also be redrawn.
            table.putClientProperty("hoverRow", table.rowAtPoint(e.getPoint()));
            table.putClientProperty("hoverColumn",
                    table.columnAtPoint(e.getPoint()));
            table.repaint();
        }
    };

    private final MouseListener ml = new MouseAdapter() {
        @Override
        public void mouseExited(MouseEvent e) {
            // -1 never matches a real row or column index, so no cell shows rollover once the
            // pointer leaves.
            table.putClientProperty("hoverRow", -1);
            table.putClientProperty("hoverColumn", -1);
            table.repaint();
        }
    };

    public static ComponentUI createUI(JComponent c) {
        return new PelrabexTableUI();
    }

    @Override
    public void update(Graphics g, JComponent c) {
        // A new Boolean renderer is installed on every paint, replacing any Boolean renderer set
        // on the table since the last paint.
        super.update(g, c);
        ((JTable) c).setDefaultRenderer(Boolean.class, new BooleanRenderer());
    }

    static class BooleanRenderer extends JCheckBox
            implements TableCellRenderer, UIResource {

        private static final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

        public BooleanRenderer() {
            super();
            setHorizontalAlignment(SwingConstants.CENTER);
            setBorderPainted(true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            Object r = table.getClientProperty("hoverRow");//NOI18N
            Object c = table.getClientProperty("hoverColumn");//NOI18N
            // Both indexes must match, so hovering row 2, column 1 lights only that cell; the
            // instanceof checks cover a null property before the first mouse move.
            if (r instanceof Integer
                    && ((Integer) r) == row && c instanceof Integer
                    && ((Integer) c) == column) {
                getModel().setRollover(true);
            } else {
                getModel().setRollover(false);
            }
            if (isSelected) {
                setForeground(table.getSelectionForeground());
                super.setBackground(table.getSelectionBackground());
            } else {
                setForeground(table.getForeground());
                setBackground(table.getBackground());
            }
            // A null value renders unchecked; any other value is cast to Boolean, so a non-Boolean
            // value throws ClassCastException.
            setSelected((value != null && ((Boolean) value).booleanValue()));

            if (hasFocus) {
                setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));//NOI18N
            } else {
                setBorder(noFocusBorder);
            }

            // The same component is returned for every cell, which is why each call resets
            // rollover, colors, selection and border.
            return this;
        }
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        table = (JTable) c;
        table.setRowHeight(25);
        table.setDefaultRenderer(Object.class, new UITableCellRenderer());
        table.addMouseMotionListener(mml);
        table.addMouseListener(ml);

        // The original action is captured before being replaced so the wrapper, which adds a
        // localized name and icon, can delegate with a new event whose source is the table; if no
        // "startEditing" action existed, invoking the wrapper fails on the null.
        Action f2Action = table.getActionMap().get("startEditing");
        table.getActionMap().put("startEditing", new AbstractAction(langBundle.getString("PelrabexTableUI.rename"), getRenameIcon()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                f2Action.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, null));
            }
        });

        // Makes the table stop editing when focus moves to another component.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }

    @Override
    public void uninstallUI(JComponent c) {
        super.uninstallUI(c);
        // Uses the field set in installUI, which refers to the same table as c.
        table.removeMouseMotionListener(mml);
        table.removeMouseListener(ml);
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

            DefaultTableModel model = new DefaultTableModel(
                    new Object[]{"Column A", "Column B", "Column C"}, 3);
            JTable table = new JTable(model);
            sp.setViewportView(table);
            frame.setSize(800, 600);
            frame.setVisible(true);
        });
    }

    private Icon getRenameIcon() {
        try {
            return new HiDpiIcon(new URL("icon:t24/font_edit.png"));
        } catch (MalformedURLException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
        }
        return null;
    }
}
