package se.pelrabex.mt.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import se.pelrabex.common.resources.IconURLConnectionFactory;

/**
 * The new-version popup owned by the shell frame, opened from an application-modal dialog of the
 * same frame, as the validator's Edit approved object opens it.
 */
class UIRevisionTransitionPopupTest {

    @Test
    void popupOverAnApplicationModalDialogOfTheSameFrameTakesAClick() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        // The framework's URL handlers service opens the popup's icons, here the project's icon factory does.
        URL.setURLStreamHandlerFactory(protocol -> "icon".equals(protocol) ? new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new IconURLConnectionFactory().createConnection(url, this);
            }
        } : null);
        JFrame frame = new JFrame();
        JDialog dialog = new JDialog(frame, true);
        dialog.setSize(300, 200);
        CompletableFuture<UIRevisionTransitionPopup.Option> picked = new CompletableFuture<>();
        String skip = ResourceBundle.getBundle("UIStrings").getString("UIRevisionTransitionPopup.skipSingular");
        SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        SwingUtilities.invokeLater(() -> {
            UIRevisionTransitionPopup popup = new UIRevisionTransitionPopup(frame,
                    new UIRevisionTransitionPopup.Documents(Map.of(), null, null, false), false, true, false);
            JButton button = find(popup.getContentPane(), skip);
            SwingUtilities.invokeLater(() -> {
                EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
                for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                    queue.postEvent(new MouseEvent(button, id, System.currentTimeMillis(),
                            InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
                }
                // Closes the popup if the click never reached it.
                SwingUtilities.invokeLater(() -> popup.close(false));
            });
            popup.show(dialog.getContentPane(), 10, 10);
            picked.complete(popup.getUserOption());
            dialog.dispose();
            frame.dispose();
        });
        assertEquals(UIRevisionTransitionPopup.Option.SKIP_APPROVED, picked.get(20, TimeUnit.SECONDS));
    }

    private static JButton find(Container container, String text) {
        for (Component c : container.getComponents()) {
            JButton b = c instanceof JButton button && text.equals(button.getText()) ? button
                    : c instanceof Container inner ? find(inner, text) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }
}
