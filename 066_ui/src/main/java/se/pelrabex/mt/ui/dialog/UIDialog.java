/*
 * Base JDialog for the application that adds four behaviours to every subclass through setup and
 * init, which each constructor runs. Escape is bound to follow the default close operation. Each
 * dialog class's size is saved on close and restored on open through one static map. While a
 * visible modal dialog owned by this one is up, a gray glass pane fades in over it; window
 * activation events switch this pane, and listeners on the child dialogs clear it when they hide.
 * setBusy shows a working glass pane with a nesting count, so paired busy/idle calls may overlap.
 */
package se.pelrabex.mt.ui.dialog;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.UIWorkingGlassPane;
import se.pelrabex.mt.ui.laf.PelrabexFillBorder;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class UIDialog extends JDialog {

    /**
     * Keyed by the runtime class, so all instances of one subclass share a single remembered size;
     * an entry is written only when a dialog of that class has closed.
     */
    private static Map<Class, Dimension> sizeMap = new HashMap<>();
    /**
     * Nesting depth of setBusy(true) calls not yet matched by setBusy(false).
     */
    private int busyCount = 0;
    private final JComponent blurredGlassPane = new BlurGlassPane();

    public UIDialog() {
        setup();
        init();
    }

    public UIDialog(Window parent) {
        super(parent);
        setup();
        init();
    }

    public UIDialog(Frame frame, boolean modal) {
        super(frame, modal);
        setup();
        init();
    }

    public UIDialog(JDialog parent, boolean modal) {
        super(parent, modal);
        setup();
        init();
    }

    public UIDialog(Frame parent, String title, boolean modal) {
        this(parent, modal);
        setup();
        setTitle(title);
    }

    /**
     * The popup border is applied only when switching to undecorated, because only then does the
     * window lose its native frame.
     */
    @Override
    public void setUndecorated(boolean undecorated) {
        if (undecorated && getRootPane() != null) {
            getRootPane().setBorder(new PelrabexFillBorder(UIColorScheme.PELRABEX_POPUP_BORDER_COLOR, 1));
        }
        super.setUndecorated(undecorated);
    }

    private void setup() {
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowActivated(WindowEvent e) {
                updateState();
            }

            @Override
            public void windowDeactivated(WindowEvent e) {
                updateState();
            }
        });
    }

    /**
     * Updates the state of this dialog. If any modal dialog is active, a
     * translucent glass pane is shown over this dialog.
     */
    private void updateState() {
        // Opening a modal child deactivates this dialog, which triggers this check; returning to
        // this dialog activates it and checks again.
        boolean blurred = isShowingModalDialog();
        if (blurred) {
            setGlassPane(blurredGlassPane);

            // Each modal child gets a one-shot listener that removes itself when the child hides
            // and then checks again, so the gray pane goes away even if no activation event
            // reaches this dialog.
            getModalDialogs().forEach(dlg -> {
                dlg.addComponentListener(new ComponentAdapter() {
                    @Override
                    public void componentHidden(ComponentEvent e) {
                        dlg.removeComponentListener(this);
                        updateState();
                    }
                });
            });
        }
        blurredGlassPane.setVisible(blurred);
    }

    /**
     * @return if the blurred glass pane is currently active
     */
    protected boolean isBlurActive() {
        return getGlassPane() == blurredGlassPane && blurredGlassPane.isVisible();
    }

    /**
     * Dialogs are matched by simple class name only, so any class with one of these names in any
     * package is excluded from the blur and the modal-child scan.
     */
    private List<String> progressBars = Arrays.asList("ProgressBarDialog", "UIProgressBar");

    /**
     * @return if a modal dialog is active
     */
    private boolean isShowingModalDialog() {
        // The predicate accepts modal dialogs only, leaving out the progress-bar classes listed
        // above.
        return UISwingUtils.isShowingDialog(this, dlg -> dlg.isModal() &&
                !progressBars.contains(dlg.getClass().getSimpleName()));
    }

    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
    }

    @Override
    public void setGlassPane(Component glassPane) {
        super.setGlassPane(glassPane);
        // The repaint makes a glass-pane swap visible without waiting for another paint.
        repaint();
    }

    private Collection<Window> getModalDialogs() {
        // getWindows is the static Window method, so this scans every window of the application
        // and keeps the visible, modal Dialog instances whose parent is this dialog.
        return Stream.of(getWindows())
                .filter(w -> !progressBars.contains(w.getClass().getSimpleName()))
                .filter(Component::isVisible)
                .filter(w -> w.getParent() == this)
                .filter(w -> w instanceof Dialog)
                .map(Dialog.class::cast)
                .filter(Dialog::isModal)
                .collect(Collectors.toList());
    }

    /**
     * Sets if this window is busy or not.
     *
     * @param busy
     */
    protected void setBusy(boolean busy) {
        // Only the call that raises the count from 0 to 1 shows the pane. For example, two busy
        // calls and one idle call leave the count at 1 and the pane visible; the second idle call
        // hides it.
        if (busy && ++busyCount == 1) {
            // A working pane is installed only if the current glass pane is not one already, which
            // also replaces the blur pane if it was set.
            if (!(getGlassPane() instanceof UIWorkingGlassPane)) {
                UIWorkingGlassPane wgp = new UIWorkingGlassPane(UIWorkingGlassPane.TickerType.MEDIUM);
                setGlassPane(wgp);
            }
            if (!getGlassPane().isVisible()) {
                getGlassPane().setVisible(true);
            }
        } else if (!busy && --busyCount <= 0) {
            getGlassPane().setVisible(false);
            // Resets to 0 so that an idle call without a matching busy call cannot push the count
            // negative.
            busyCount = 0;
        }
    }

    /**
     * Initializes this dialog.
     * <ul>
     * <li>Register closing actions</li>
     * </ul>
     */
    private void init() {
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Escape work wherever focus sits inside the
        // dialog.
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeOnEscape");

        getRootPane().getActionMap().put("closeOnEscape", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // EXIT_ON_CLOSE matches no case, so Escape does nothing for it.
                // DO_NOTHING_ON_CLOSE sends a closing event, so any windowClosing listener decides
                // what happens, as with the title-bar button.
                switch (getDefaultCloseOperation()) {
                    case WindowConstants.HIDE_ON_CLOSE:
                        setVisible(false);
                        break;
                    case WindowConstants.DISPOSE_ON_CLOSE:
                        dispose();
                        break;
                    case WindowConstants.DO_NOTHING_ON_CLOSE:
                        WindowEvent evt = new WindowEvent(UIDialog.this, WindowEvent.WINDOW_CLOSING);
                        dispatchEvent(evt);
                        break;
                }
            }
        });

        this.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosed(WindowEvent e) {
                // The size is read before anything else runs, and stored under this dialog's class
                // for the next dialog of the same class.
                Dimension size = getSize();
                super.windowClosed(e);
                setPreviousSize(size);
            }

            @Override
            public void windowOpened(WindowEvent e) {
                super.windowOpened(e);
                // Restores the remembered size of a resizable dialog on first display and centers
                // the dialog on its parent again.
                setSize(true);
            }

        });
        if (getParent() != null) {
            setLocationRelativeTo(getParent());
        }
    }

    /**
     * Applies the previously persisted size of this dialog class, if any, unless this dialog is
     * not resizable.
     *
     * @param reposition if this window should be repositioned.
     */
    protected void setSize(boolean reposition) {
        // The first time a class is opened nothing is stored, and a dialog the user cannot resize
        // is sized for its own content, so the packed size is kept.
        if (isResizable() && getPreviousSize() != null) {
            // Calls the Dimension overload from Component; this method only overloads it with a
            // boolean parameter.
            setSize(getPreviousSize());
        }
        if (getParent() != null && reposition) {
            setLocationRelativeTo(getParent());
        }
    }

    protected Dimension getPreviousSize() {
        // Returns null until a dialog of the same runtime class has closed once.
        return sizeMap.get(getClass());
    }

    protected void setPreviousSize(Dimension size) {
        sizeMap.put(getClass(), size);
    }

    /**
     * Glass pane drawn as a gray fill whose opacity fades in from 0 to maxOpacity.
     */
    private class BlurGlassPane extends JComponent {

        private BufferedImage image;
        private Timer fadeInTimer;
        private final float maxOpacity = .3f;
        private float opacity = .0f;

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            Color oldColor = g2.getColor();
            Composite oldComposite = g2.getComposite();
            g2.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM);
            // SRC_OVER with the current opacity blends the gray over the dialog instead of
            // covering it.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
            g2.fill(getBounds());
            g2.setColor(oldColor);
            g2.setComposite(oldComposite);

            // Timer to do a fade-in animation of the glass color
            if (fadeInTimer == null) {
                fadeInTimer = new Timer(10, evt -> {
                    opacity += 0.01f;
                    if (opacity >= maxOpacity) {
                        opacity = maxOpacity;
                        fadeInTimer.stop();
                    }
                    repaint();
                });
                fadeInTimer.start();
            }
        }

        /**
         * Creates a {@code ConvolveOp} to apply a BoxBlur.
         *
         * @param radius the radius of the blur
         */
        private ConvolveOp boxBlur(int radius) {
            // A radius of 2 gives a 5×5 kernel in which every weight is 1/25, so each output pixel
            // is the mean of its 25-pixel neighbourhood.
            int size = radius * 2 + 1;
            float weight = 1.0f / (size * size);
            float[] data = new float[size * size];

            for (int i = 0; i < data.length; i++) {
                data[i] = weight;
            }

            Kernel kernel = new Kernel(size, size, data);
            return new ConvolveOp(kernel);
        }

        /**
         * Creates a ConvolveOp to apply a gaussian filter.
         */
        private ConvolveOp gaussianBlur(int radius, boolean horizontal) {
            // One-dimensional kernel of 2r+1 taps. A full blur needs one horizontal and one
            // vertical pass.
            int size = radius * 2 + 1;
            float[] data = new float[size];

            // With sigma = r/3 the kernel reaches about three standard deviations out; for r = 3,
            // sigma is 1 and twoSigmaSquare is 2.
            float sigma = radius / 3.0f;
            float twoSigmaSquare = 2.0f * sigma * sigma;
            float sigmaRoot = (float) Math.sqrt(twoSigmaSquare * Math.PI);
            float total = 0.0f;

            for (int i = -radius; i <= radius; i++) {
                float distance = i * i;
                int index = i + radius;
                data[index] = (float) Math.exp(-distance / twoSigmaSquare) / sigmaRoot;
                total += data[index];
            }

            // Dividing by the sum makes the weights add up to 1, so the blur keeps overall
            // brightness.
            for (int i = 0; i < data.length; i++) {
                data[i] /= total;
            }

            Kernel kernel;
            if (horizontal) {
                kernel = new Kernel(size, 1, data);
            } else {
                kernel = new Kernel(1, size, data);
            }
            // EDGE_NO_OP copies edge pixels that the kernel cannot fully cover, instead of zeroing
            // them.
            return new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
        }
    }
}
