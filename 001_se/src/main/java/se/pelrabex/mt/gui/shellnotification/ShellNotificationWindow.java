package se.pelrabex.mt.gui.shellnotification;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.time.Duration;
import java.util.Arrays;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import se.pelrabex.extensions.ui.ShellNotification;

@SuppressWarnings("serial")
public class ShellNotificationWindow extends JDialog {
    private final ShellNotification notification;
    private final JComponent relative;
    private final Point offset;
    /**
     * Disposes the window when it fires. showFor replaces the first delay with the notification's
     * duration.
     */
    private final Timer timer = new Timer(5000, evt -> dispose());

    /**
     * Keeps the window pinned to its anchor while the parent frame moves or resizes. It is
     * registered on the parent in the constructor and removed again in dispose.
     */
    private final ComponentAdapter sizeListener = new ComponentAdapter() {
        public void componentResized(ComponentEvent e) {
            relocate();
        }
        public void componentMoved(ComponentEvent e) {
            relocate();
        };
    };

    private ShellNotificationWindow(ShellNotification notification, JFrame parent, Point offset, JComponent relative) {
        super(parent, ModalityType.MODELESS);
        this.notification = notification;
        this.relative = relative;
        this.offset = offset;

        // The window is not blocked by the application's modal dialogs, and showing it does not
        // take focus.
        setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        setAutoRequestFocus(false);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setUndecorated(true);
        getRootPane().setWindowDecorationStyle(JRootPane.NONE);
        setBackground(new Color(0, 0, 0, 255));
        getRootPane().setBorder(BorderFactory.createEmptyBorder());

        parent.addComponentListener(sizeListener);
    }

    public ShellNotification getNotification() {
        return notification;
    }

    @Override
    public void show() {
        // setVisible(true) goes through here, so a window that has not been packed or otherwise
        // made displayable is disposed instead of shown.
        if (isDisplayable())
            super.show();
        else
            dispose();
    }

    @Override
    public void dispose() {
        getParent().removeComponentListener(sizeListener);
        super.dispose();
    }

    /**
     * Distance from this window's top-left corner to the anchor's lower-right corner. The store
     * uses it to place the next window directly above this one.
     */
    public java.awt.Point offset() {
        Point lowerRight = relativeLowerRight();
        Point location = getLocationOnScreen();
        return new Point(lowerRight.x - location.x, lowerRight.y - location.y);
    }

    private void relocate() {
        Point lowerRight = relativeLowerRight();
        Dimension size = getSize();
        // Example: anchor corner (1000,800), size 200x80 and offset (20,20) give location
        // (780,700).
        setLocation(new Point(lowerRight.x - size.width - offset.x, lowerRight.y - size.height - offset.y));
    }

    private Point relativeLowerRight() {
        // getLocation is in the parent's coordinates, which is why the point is converted against
        // the parent.
        java.awt.Point lowerRight = relative.getLocation();
        lowerRight.x += relative.getBounds().width;
        lowerRight.y += relative.getBounds().height;
        SwingUtilities.convertPointToScreen(lowerRight, relative.getParent());
        return lowerRight;
    }

    public static Optional<ShellNotificationWindow> showFor(
        ShellNotification note, JFrame parent, java.awt.Point offset,
        JComponent relative, Duration duration)
    {
        // A negative duration shows nothing. Zero keeps the window until the pane closes it, and a
        // positive value closes it after that many milliseconds.
        if (duration.isNegative())
            return Optional.empty();
        ShellNotificationWindow window = new ShellNotificationWindow(note, parent, offset, relative);
        new ShellNotificationPane(Arrays.asList(note), p -> {
            window.add(p);
            // Packing before setVisible makes the window displayable, which show() requires.
            // relocate then uses the packed size.
            window.pack();
            window.setVisible(true);
            window.relocate();
            if (duration.isZero())
                return;
            window.timer.setInitialDelay((int)duration.toMillis());
            // Stops the timer after its first firing, so it does not repeat every 5000 ms.
            window.timer.addActionListener(evt -> window.timer.stop());
            window.timer.start();
        }, () -> { window.setVisible(false); window.dispose(); });
        return Optional.of(window);
    }
}
