/*
 * Draws a combo box whose current value is highlighted while it has focus or, when enabled, while
 * the mouse is over it, and whose arrow button has a white border. A hierarchy listener watches
 * for the combo box being placed in a container. If the top-level ancestor's background is fully
 * transparent, it sets a flag and reinstalls the UI, so createPopup builds a popup that shows its
 * list in a separate heavyweight window through MyPopup. A main method opens a small demo frame
 * with three combo boxes.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.ListCellRenderer;
import javax.swing.Popup;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.PopupMenuUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.BasicPopupMenuUI;
import javax.swing.plaf.basic.ComboPopup;

public class PelrabexComboBoxUI extends BasicComboBoxUI {
    
    /**
     * Set only by the hierarchy listener and never cleared here. createPopup reads it, so it takes
     * effect only after the UI is reinstalled.
     */
    private boolean topLevelIsTranslucent = false;
    
    private final HierarchyListener hierarchyListener = new HierarchyListener() {
        @Override
        public void hierarchyChanged(HierarchyEvent e) {
            // Only parent changes matter; other hierarchy events such as showing changes pass
            // through.
            if ((e.getChangeFlags()&HierarchyEvent.PARENT_CHANGED)==HierarchyEvent.PARENT_CHANGED) {
                if (comboBox != null && comboBox.getTopLevelAncestor() != null && comboBox.getParent() != null) {
                    Container ancestor = comboBox.getTopLevelAncestor();
                    // getAlpha returns an int from 0 to 255, so this holds only for a fully
                    // transparent top-level background: alpha 0 passes, alpha 1 does not.
                    if (ancestor.getBackground() != null && ancestor.getBackground().getAlpha() < 1f) {
                        topLevelIsTranslucent = true;
                        // The local copy keeps the combo box across uninstallUI so installUI gets
                        // the same component. The reinstall removes and re-adds both listeners and
                        // rebuilds the popup with the flag now set.
                        JComboBox cb = comboBox;
                        uninstallUI(comboBox);
                        installUI(cb);
                    }
                }
            }
        }
    };
    
    public static ComponentUI createUI(JComponent c) {
        return new PelrabexComboBoxUI();
    }
    
    private boolean hovering = false;
    
    private MouseAdapter hoverListener;
    
    @Override
    public void paintCurrentValue(final Graphics g, final Rectangle bounds, final boolean hasFocus) {
        final ListCellRenderer<Object> renderer = comboBox.getRenderer();
        final Component c;

        // Highlighted when focused, or when hovered while enabled, but never while the list is
        // open. Index -1 tells the renderer it draws the field, not a list row.
        if ((hasFocus || (hovering && comboBox.isEnabled())) && !isPopupVisible(comboBox)) {
            c = renderer.getListCellRendererComponent(listBox, comboBox.getSelectedItem(), -1, true, false);
        } else {
            c = renderer.getListCellRendererComponent(listBox, comboBox.getSelectedItem(), -1, false, false);
            c.setBackground(UIManager.getColor("ComboBox.background"));
        }

        c.setFont(comboBox.getFont());

        // This test is the negation of the one above, so the colors always match the branch taken
        // there. For example, hovered, enabled, unfocused and popup hidden gives the list's
        // selection colors.
        if (!hasFocus && (!hovering || !comboBox.isEnabled()) || isPopupVisible(comboBox)) {
            if (comboBox.isEnabled()) {
                c.setForeground(comboBox.getForeground());
                c.setBackground(comboBox.getBackground());
            } else {
                c.setForeground(UIManager.getColor("ComboBox.disabledForeground"));
                c.setBackground(UIManager.getColor("ComboBox.disabledBackground"));
            }
        } else {
            c.setForeground(listBox.getSelectionForeground());
            c.setBackground(listBox.getSelectionBackground());
        }

        boolean shouldValidate = false;

        // Panel renderers may hold child components that need laying out before they are painted.
        if (c instanceof JPanel) {
            shouldValidate = true;
        }

        int x = bounds.x;
        int y = bounds.y;
        int w = bounds.width;
        int h = bounds.height;
        // Padding shrinks the paint area on each side: bounds 100 wide with left and right padding
        // of 2 gives x + 2 and width 96.
        if (padding != null) {
            x = bounds.x + padding.left;
            y = bounds.y + padding.top;
            w = bounds.width - (padding.left + padding.right);
            h = bounds.height - (padding.top + padding.bottom);
        }

        currentValuePane.paintComponent(g, c, comboBox, x, y, w, h, shouldValidate);
    }

    @Override
    public void installUI(final JComponent c) {
        // Listeners are added before super.installUI. A fresh hover listener is made on each
        // install, so uninstallUI removes the one this install added.
        c.addHierarchyListener(hierarchyListener);
        
        hoverListener = new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // hovering drives paintCurrentValue, and the repaint makes the highlight follow
                // the mouse at once.
                hovering = true;
                c.repaint();
            }
            
            @Override
            public void mouseExited(MouseEvent e) {
                hovering = false;
                c.repaint();
            }
        };
        c.addMouseListener(hoverListener);
        
        super.installUI(c);
    }
    
    @Override
    public void uninstallUI(JComponent c) {
        super.uninstallUI(c);
        
        // Both listeners added in installUI are removed here.
        c.removeHierarchyListener(hierarchyListener);
        c.removeMouseListener(hoverListener);
    }

    
    @Override
    public void configureArrowButton() {
        super.configureArrowButton();
        // arrowButton may be null, so the border is set only when a button exists.
        if (arrowButton != null) {
            arrowButton.setBorder(BorderFactory.createLineBorder(Color.WHITE));
        }
    }
    
    
    @Override
    protected ComboPopup createPopup() {
        // Only a combo box in a fully transparent top-level window gets this popup. Its UI hands
        // out MyPopup, which shows the list in its own heavyweight window instead of inside the
        // translucent one.
        if (topLevelIsTranslucent) {
            return new BasicComboPopup(comboBox) {
                @Override
                public PopupMenuUI getUI() {
                    return new BasicPopupMenuUI() {
                        public Popup getPopup(final JPopupMenu popup, final int x, final int y) {
                            return new MyPopup(popup.getInvoker(), popup, x, y);
                        }
                    };
                }
                
                // Left empty, so neither construction nor a look-and-feel change installs a popup
                // menu UI from the UIManager; popups come from the getUI override instead.
                @Override
                public void updateUI() {
                }
            };
        } else {
            return super.createPopup();
        }
    }
    
    
    /**
     * Popup that owns one heavyweight window: the constructor creates it and adds the contents,
     * show shows it, and hide empties and disposes it along with any DefaultFrame made as its
     * owner.
     */
    private static class MyPopup extends Popup {
        private Component component;
        
        protected MyPopup(final Component owner, final Component contents, final int x, final int y) {
            this();
            // Null contents are rejected before any window is created.
            if (contents == null) {
                throw new IllegalArgumentException("Contents must be non-null");
            }
            reset(owner, contents, x, y);
        }
        
        protected MyPopup() {
        }
        
        public void show() {
            final Component comp = getComponent();
            // In a headless environment no window exists, so showing does nothing.
            if (comp != null) {
                comp.show();
            }
        }
        @SuppressWarnings("javadoc")
        public void hide() {
            final Component comp = getComponent();
            // Emptying the content pane detaches the popup's contents from this window before it
            // is disposed.
            if (comp instanceof JWindow) {
                comp.hide();
                ((JWindow)comp).getContentPane().removeAll();
            }
            dispose();
        }
        @SuppressWarnings("javadoc")
        void dispose() {
            final Component comp = getComponent();
            // The window ancestor is the owner the heavyweight window was created with. A
            // DefaultFrame made by getParentWindow is disposed too, so it does not outlive the
            // popup.
            final Window window = SwingUtilities.getWindowAncestor(comp);
            if (comp instanceof JWindow) {
                ((Window)comp).dispose();
            }
            if (window instanceof DefaultFrame) {
                window.dispose();
            }
        }
        @SuppressWarnings("javadoc")
        final void reset(final Component owner, final Component contents,
                final int ownerX, final int ownerY) {
            // The window is created only on the first reset; later calls reuse it.
            if (getComponent() == null) {
                component = createComponent(owner);
            }
            final Component c = getComponent();
            // Headless creation leaves no window, and then contents and location are ignored.
            if (c instanceof JWindow) {
                final JWindow window = (JWindow)getComponent();
                window.setLocation(ownerX, ownerY);
                window.getContentPane().add(contents, BorderLayout.CENTER);
                window.invalidate();
                window.validate();
                // Only a window already showing is packed here; a hidden one is packed by
                // HeavyWeightWindow.show.
                if (window.isVisible()) {
                    // Only pack once the window is visible
                    pack();
                }
            }
        }
        private void pack() {
            final Component comp = getComponent();
            if (comp instanceof Window) {
                ((Window)comp).pack();
            }
        }
        @SuppressWarnings("javadoc")
        private Window getParentWindow(final Component owner) {
            Window window = null;
            if (owner instanceof Window) {
                window = (Window)owner;
            } else if (owner != null) {
                window = SwingUtilities.getWindowAncestor(owner);
            }
            // With no owner window found, a new DefaultFrame becomes the parent, and dispose later
            // closes it.
            if (window == null) {
                window = new DefaultFrame();
            }
            return window;
        }
        @SuppressWarnings("javadoc")
        private Component createComponent(final Component owner) {
            if (GraphicsEnvironment.isHeadless()) {
                return null;
            } else {
                return new HeavyWeightWindow(getParentWindow(owner));
            }
        }
        @SuppressWarnings("javadoc")
        private Component getComponent() {
            return component;
        }
        private static class HeavyWeightWindow extends JWindow {
            HeavyWeightWindow(final Window parent) {
                super(parent);
                // Excluded from modal blocking so the list still takes clicks while a modal dialog
                // is up, and not focusable so keyboard focus stays on the combo box.
                setModalExclusionType(Dialog.ModalExclusionType.TOOLKIT_EXCLUDE);
                setFocusableWindowState(false);
                setType(Window.Type.POPUP);
                setBackground(Color.WHITE);
                // Try to set always-on-top if possible
                try {
                    // Some environments refuse always-on-top with a SecurityException; the popup
                    // then shows without it.
                    setAlwaysOnTop(true);
                } catch (SecurityException e) {}
            }
            public void update(final Graphics g) {
                paint(g);
            }
            public void show() {
                pack();
                // Packing first sizes the window to its contents. A result with width or height 0
                // is never shown.
                if (getWidth() > 0 && getHeight() > 0) super.show();
            }
        }
        static class DefaultFrame extends Frame {
            // used if owner==null
        }
    }    
    
    /**
     * Demo that sets the system look and feel and then the Pelrabex one. It shows three combo
     * boxes to compare painting states: one disabled and re-enabled, one enabled, and one left
     * disabled.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                
                
                
                try {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    
                    UIManager.setLookAndFeel(new PelrabexLookAndFeel());
                } catch (Exception ex) {
                    // Look-and-feel failures end the demo as unchecked exceptions.
                    throw new RuntimeException(ex);
                }
                
                JFrame.setDefaultLookAndFeelDecorated(true);
                
                JFrame frame = new JFrame();
                frame.setTitle("2c8 Modeling Tool");
                frame.getContentPane().setLayout(new FlowLayout());
                JComboBox combo = new JComboBox(new Object[] {"Item A", "Item B", "Item C"});
                combo.setPreferredSize(new Dimension(100, 20));
                combo.setEnabled(false);
                combo.setEnabled(true);
                frame.getContentPane().add(combo);
                combo = new JComboBox(new Object[] {"Item A", "Item B", "Item C"});
                combo.setPreferredSize(new Dimension(100, 20));
                frame.getContentPane().add(combo);
                combo = new JComboBox(new Object[] {"Item A", "Item B", "Item C"});
                combo.setEnabled(false);
                combo.setPreferredSize(new Dimension(100, 20));
                frame.getContentPane().add(combo);
                
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setSize(300, 300);
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }
}
