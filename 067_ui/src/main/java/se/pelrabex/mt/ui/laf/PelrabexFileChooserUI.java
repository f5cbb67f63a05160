/*
 * Provides a file chooser UI that takes all its behavior from the installed Windows look and
 * feel's own chooser UI and only changes the fonts on the places bar. A static initializer finds
 * and initializes that Windows look and feel once, when the class loads. createUI asks its
 * defaults for the real UI of the given component and wraps it. installUI lets the wrapped UI
 * build the chooser's children, then walks the component tree for the places bar and gives its
 * toggle buttons a fixed font. Every other override passes the call straight to the wrapped UI,
 * and a main method opens a demo frame.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.io.File;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.accessibility.Accessible;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JToggleButton;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.UIResource;

/**
 * File chooser UI that delegates to the Windows look and feel's file chooser
 * and restyles the buttons of its places bar.
 */
public class PelrabexFileChooserUI extends FileChooserUI {

    /**
     * Shared by all instances; null when a Windows look and feel was found but could not be
     * created or initialized.
     */
    private static final LookAndFeel WINDOWS_LAF;
    /**
     * The real chooser UI, created by the Windows look and feel; this class keeps no other state.
     */
    private final FileChooserUI delegate;

    static {
        // Takes any installed look and feel whose class name contains Windows. If there is none,
        // the exception escapes the static initializer, so loading this class fails.
        UIManager.LookAndFeelInfo windowsInfo = Arrays.stream(UIManager.getInstalledLookAndFeels())
                .filter(i -> i.getClassName().contains("Windows"))
                .findAny()
                .orElseThrow(() -> new RuntimeException("Could not find "
                        + "a suitable delegate. Is this code run on a non-Windows OS?"));
        LookAndFeel windowsLaf;
        try {
            // The look and feel is created from the entry's display name, and initialize is called
            // on it before its defaults are used to build UIs.
            windowsLaf = UIManager.createLookAndFeel(windowsInfo.getName());
            windowsLaf.initialize();
        } catch (Exception ex) {
            Logger.getLogger(PelrabexFileChooserUI.class.getName())
                    .log(Level.INFO, "Failed to instantiate "
                            + "com.sun.java.swing.plaf.windows.WindowsFileChooserUI", ex);
            // A failure here is only logged; it shows up later, when createUI throws.
            windowsLaf = null;
        }
        WINDOWS_LAF = windowsLaf;
    }

    public static ComponentUI createUI(JComponent c) {
        if (WINDOWS_LAF == null) {
            throw new RuntimeException("Could not find a suitable delegate "
                    + "for the FileChooserUI. Is this code run on a non-Windows OS?");
        }
        // The Windows defaults map the component's UI class ID to their own chooser UI and create
        // it for c, so each chooser gets its own delegate.
        FileChooserUI delegate = (FileChooserUI) WINDOWS_LAF.getDefaults().getUI(c);
        return new PelrabexFileChooserUI(delegate);
    }

    @Override
    public void installUI(JComponent c) {
        // The delegate must run first: it creates the chooser's child components, including the
        // places bar that the search below looks for.
        delegate.installUI(c);
        JComponent placesBar = getPlacesBar(c);
        // A chooser without a places bar gives null and is left as the delegate built it.
        if (placesBar != null) {
            fixPlacesBar(placesBar);
        }
    }

    private void fixPlacesBar(JComponent placesBar) {
        for (int i = 0; i < placesBar.getComponentCount(); i++) {
            if (placesBar.getComponent(i) instanceof JToggleButton) {
                fixToggleButton((JToggleButton) placesBar.getComponent(i));
            }
        }
    }

    private void fixToggleButton(JToggleButton button) {
        // Only fonts supplied by a look and feel are replaced, so a font set by application code
        // stays. The replacement is itself a FontUIResource, so a later look-and-feel change may
        // replace it again.
        if (button.getFont() instanceof UIResource) {
            Font standardFont = new FontUIResource("SansSerif", Font.PLAIN, 11);
            button.setFont(standardFont);
        }
    }

    private JComponent getPlacesBar(JComponent c) {
        // Matched by class name because the places bar class is internal. c itself is returned if
        // it is the bar; otherwise the children are searched depth-first and the first match wins.
        if ("sun.swing.WindowsPlacesBar".equals(c.getClass().getName())) {
            return c;
        }
        for (int i = 0; i < c.getComponentCount(); i++) {
            if (c.getComponent(i) instanceof JComponent) {
                JComponent child = (JComponent) c.getComponent(i);
                JComponent result = getPlacesBar(child);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    @Override
    public void uninstallUI(JComponent c) {
        delegate.uninstallUI(c);
    }

    public PelrabexFileChooserUI(FileChooserUI delegate) {
        this.delegate = delegate;
    }

    /**
     * From here on, each override hands the call unchanged to the delegate, so sizing, painting,
     * accessibility and chooser queries behave as in the Windows chooser.
     */
    @Override
    public FileFilter getAcceptAllFileFilter(JFileChooser fc) {
        return delegate.getAcceptAllFileFilter(fc);
    }

    @Override
    public FileView getFileView(JFileChooser fc) {
        return delegate.getFileView(fc);
    }

    @Override
    public String getApproveButtonText(JFileChooser fc) {
        return delegate.getApproveButtonText(fc);
    }

    @Override
    public String getDialogTitle(JFileChooser fc) {
        return delegate.getDialogTitle(fc);
    }

    @Override
    public void rescanCurrentDirectory(JFileChooser fc) {
        delegate.rescanCurrentDirectory(fc);
    }

    @Override
    public void ensureFileIsVisible(JFileChooser fc, File f) {
        delegate.ensureFileIsVisible(fc, f);
    }

    @Override
    public JButton getDefaultButton(JFileChooser fc) {
        return delegate.getDefaultButton(fc);
    }

    @Override
    public Accessible getAccessibleChild(JComponent c, int i) {
        return delegate.getAccessibleChild(c, i);
    }

    @Override
    public int getAccessibleChildrenCount(JComponent c) {
        return delegate.getAccessibleChildrenCount(c);
    }

    @Override
    public Component.BaselineResizeBehavior getBaselineResizeBehavior(JComponent c) {
        return delegate.getBaselineResizeBehavior(c);
    }

    @Override
    public int getBaseline(JComponent c, int width, int height) {
        return delegate.getBaseline(c, width, height);
    }

    @Override
    public boolean contains(JComponent c, int x, int y) {
        return delegate.contains(c, x, y);
    }

    @Override
    public Dimension getMaximumSize(JComponent c) {
        return delegate.getMaximumSize(c);
    }

    @Override
    public Dimension getMinimumSize(JComponent c) {
        return delegate.getMinimumSize(c);
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        return delegate.getPreferredSize(c);
    }

    @Override
    public void update(Graphics g, JComponent c) {
        delegate.update(g, c);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        delegate.paint(g, c);
    }

    /**
     * Demo entry point, run on the event thread. It installs the system look and feel, then
     * replaces it with PelrabexLookAndFeel; any failure ends the demo with a RuntimeException.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    UIManager.setLookAndFeel(new PelrabexLookAndFeel());
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }

                // Frames created after this call get decorations painted by the current look and
                // feel where it supports them. The button then opens a chooser whose approve
                // button reads "Do it!".
                JFrame.setDefaultLookAndFeelDecorated(true);
                JFrame frame = new JFrame();
                frame.setTitle("2c8 Modeling Tool");
                frame.getContentPane().setLayout(new FlowLayout());
                JButton button = new JButton("Open File Chooser");
                frame.add(button);
                button.addActionListener(evt -> {
                    System.out.println("click");
                    JFileChooser chooser = new JFileChooser();
                    chooser.showDialog(frame, "Do it!");
                });
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setSize(300, 300);
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }
}
