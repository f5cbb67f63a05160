package galvovan.util;

import galvovan.language.Babel;

import java.awt.Frame;
import java.awt.Window;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.drawingboard.uistate.UIStateDriver;
import se.pelrabex.mt.server.ServiceConnectException;

/**
 * Tells the user that the connection to the server is lost, when a
 * {@link ServiceConnectException} reaches a thread's end, and lets the user log out of the server
 * or exit.
 */
public final class ConnectionLostDialog {

    private static final Logger LOG = Logger.getLogger(ConnectionLostDialog.class.getName());

    private static UIStateDriver uiState;

    private static boolean installed;

    private static boolean showing;

    private ConnectionLostDialog() {
    }

    /**
     * Sets the state driver that the dialog's choices go through, and from then on shows the
     * dialog for connection failures that no one else handles.
     */
    public static synchronized void setUiState(UIStateDriver driver) {
        uiState = driver;
        if (!installed) {
            installed = true;
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                if (isConnectionLost(error)) {
                    SwingUtilities.invokeLater(ConnectionLostDialog::show);
                } else if (previous != null) {
                    previous.uncaughtException(thread, error);
                } else {
                    LOG.log(Level.SEVERE, "Uncaught exception in " + thread.getName(), error);
                }
            });
        }
    }

    private static boolean isConnectionLost(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof ServiceConnectException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the dialog once, however many failures arrive while it is open.
     */
    private static void show() {
        UIStateDriver driver;
        synchronized (ConnectionLostDialog.class) {
            if (showing || uiState == null) {
                return;
            }
            showing = true;
            driver = uiState;
        }
        try {
            ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
            Object[] options = {
                bundle.getString("ConnectionLostDialog.logout"),
                bundle.getString("ConnectionLostDialog.exit")
            };
            int choice = JOptionPane.showOptionDialog(findParent(),
                    bundle.getString("ConnectionLostDialog.message"),
                    bundle.getString("ConnectionLostDialog.title"),
                    JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
            if (choice == 0) {
                driver.transition(UIStateDriver.UIState.LogoutFromServer);
            } else {
                driver.transition(UIStateDriver.UIState.Exit);
            }
        } catch (RuntimeException ex) {
            LOG.log(Level.SEVERE, "Cannot leave the server after the connection was lost", ex);
        } finally {
            synchronized (ConnectionLostDialog.class) {
                showing = false;
            }
        }
    }

    private static Window findParent() {
        for (Frame frame : Frame.getFrames()) {
            if (frame.isVisible()) {
                return frame;
            }
        }
        return null;
    }
}
