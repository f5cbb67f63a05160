package se.pelrabex.mt.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.UIBubbleBorder;

/**
 * An undecorated popup window drawn as a speech bubble that points at a location of an invoking
 * component, with optional confirm and cancel buttons in the bubble.
 * <ul>
 * <li>Confirm runs {@link #onConfirm()} if {@link #isInputValid()} allows it, then closes.</li>
 * <li>Cancel, Escape and closing the window run {@link #onCancel()}.</li>
 * <li>A hideable popup closes when it loses the focus to another window and runs
 * {@link #onHide()}.</li>
 * </ul>
 * Content is added with {@code add}; the content pane has a BorderLayout.
 */
public abstract class UIPopup extends UIDialog {

    private final UIBubbleBorder bubble;
    private boolean hideable;
    private boolean closeOnValidationError = true;
    private boolean closing;

    /**
     * A popup with both buttons and no owner.
     */
    public UIPopup() {
        this(null, true, true);
    }

    /**
     * A popup without owner.
     *
     * @param showConfirmButton if the confirm button is shown
     * @param showCancelButton if the cancel button is shown
     */
    public UIPopup(boolean showConfirmButton, boolean showCancelButton) {
        this(null, showConfirmButton, showCancelButton);
    }

    /**
     * A hideable popup.
     *
     * @param parent the owner window, may be null
     * @param showConfirmButton if the confirm button is shown
     * @param showCancelButton if the cancel button is shown
     */
    public UIPopup(Window parent, boolean showConfirmButton, boolean showCancelButton) {
        this(parent, showConfirmButton, showCancelButton, true);
    }

    /**
     * @param parent the owner window, may be null
     * @param showConfirmButton if the confirm button is shown
     * @param showCancelButton if the cancel button is shown
     * @param hideable if the popup closes when another window gets the focus
     */
    public UIPopup(Window parent, boolean showConfirmButton, boolean showCancelButton, boolean hideable) {
        super(parent);
        this.hideable = hideable;
        setUndecorated(true);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        JRootPane root = getRootPane();
        root.setWindowDecorationStyle(JRootPane.NONE);
        root.setOpaque(false);
        JPanel content = new JPanel(new BorderLayout());
        content.setOpaque(false);
        setContentPane(content);

        bubble = new UIBubbleBorder(root, showConfirmButton, showCancelButton) {
            @Override
            protected void onConfirm() {
                close(true);
            }

            @Override
            protected void onCancel() {
                close(false);
            }
        };
        root.setBorder(bubble);
        // The window itself is transparent where the screen allows it, so only the bubble shows.
        if (isTranslucencySupported()) {
            super.setBackground(new Color(0, 0, 0, 0));
        }

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close(false);
            }

            @Override
            public void windowDeactivated(WindowEvent e) {
                // Windows owned by this popup, such as its file or message dialogs, do not hide it.
                Window opposite = e.getOppositeWindow();
                if (UIPopup.this.hideable && isVisible() && !closing && !isOwnedByThis(opposite)) {
                    hidePopup();
                    onHide();
                }
            }
        });
    }

    private static boolean isTranslucencySupported() {
        try {
            GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
            return device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT);
        } catch (RuntimeException ex) {
            return false;
        }
    }

    private boolean isOwnedByThis(Window window) {
        for (Window w = window; w != null; w = w.getOwner()) {
            if (w == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called when the user confirms and the input is valid.
     */
    protected abstract void onConfirm();

    /**
     * Called when the user cancels, presses Escape or closes the popup.
     */
    protected abstract void onCancel();

    /**
     * Called when a hideable popup closes because another window got the focus.
     */
    protected abstract void onHide();

    /**
     * Checked before a confirm. The default accepts any input.
     */
    protected boolean isInputValid() {
        return true;
    }

    /**
     * Closes the popup.
     *
     * @param confirm true to confirm, false to cancel. A confirm with invalid input closes the
     *                popup as cancelled if closeOnValidationError is set, or else keeps it open.
     */
    public void close(boolean confirm) {
        if (closing) {
            return;
        }
        if (confirm && !isInputValid()) {
            if (!closeOnValidationError) {
                return;
            }
            confirm = false;
        }
        closing = true;
        try {
            hidePopup();
            if (confirm) {
                onConfirm();
            } else {
                onCancel();
            }
        } finally {
            closing = false;
        }
    }

    private void hidePopup() {
        setVisible(false);
    }

    /**
     * Shows the popup with the arrow at a point of the invoker.
     *
     * @param invoker the component the point belongs to
     * @param x x in the invoker's coordinates
     * @param y y in the invoker's coordinates
     */
    public void show(Component invoker, int x, int y) {
        show(invoker, x, y, false);
    }

    /**
     * Shows the popup with the arrow at a point of the invoker.
     *
     * @param invoker the component the point belongs to
     * @param x x in the invoker's coordinates
     * @param y y in the invoker's coordinates
     * @param requestFocus if the popup takes the keyboard focus when it is shown
     */
    public void show(Component invoker, int x, int y, boolean requestFocus) {
        showAt(invoker, new Point(x, y), requestFocus);
    }

    /**
     * Shows the popup with the arrow at a point on the screen.
     */
    public void show(int x, int y) {
        showAt(null, new Point(x, y), false);
    }

    private void showAt(Component invoker, Point point, boolean requestFocus) {
        pack();
        // The arrow side changes the insets, so the popup is packed again for the final side and
        // placed from its final size.
        bubble.setArrowPoint(invoker, point);
        pack();
        setLocation(bubble.setArrowPoint(invoker, point));
        if (requestFocus) {
            setAutoRequestFocus(true);
        }
        setVisible(true);
        if (requestFocus) {
            toFront();
            SwingUtilities.invokeLater(() -> {
                Component first = getFocusTraversalPolicy().getFirstComponent(this);
                if (first != null) {
                    first.requestFocusInWindow();
                } else {
                    requestFocus();
                }
            });
        }
    }

    /**
     * Sets the side of the bubble the arrow should be on.
     */
    public void setPreferredArrowDirection(ShapeTools.Direction direction) {
        bubble.setPreferredArrowDirection(direction);
    }

    public void setBorderColor(Color color) {
        bubble.setBorderColor(color);
        getRootPane().repaint();
    }

    /**
     * Sets the fill color of the bubble.
     */
    @Override
    public void setBackground(Color color) {
        if (bubble == null) {
            super.setBackground(color);
        } else {
            bubble.setBackgroundColor(color);
            getRootPane().repaint();
        }
    }

    public void setConfirmButtonEnabled(boolean enabled) {
        bubble.setConfirmButtonEnabled(enabled);
    }

    /**
     * @param hideable if the popup closes when another window gets the focus
     */
    public void setHideable(boolean hideable) {
        this.hideable = hideable;
    }

    /**
     * @param closeOnValidationError if a confirm with invalid input closes the popup as
     *                               cancelled (true, the default) or keeps it open (false)
     */
    public void setCloseOnValidationError(boolean closeOnValidationError) {
        this.closeOnValidationError = closeOnValidationError;
    }
}
