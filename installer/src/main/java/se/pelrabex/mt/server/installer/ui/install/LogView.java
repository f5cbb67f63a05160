package se.pelrabex.mt.server.installer.ui.install;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.server.installer.LogCallback;

/**
 * A wizard step that shows the messages written to it as a log. Steps that show a form instead
 * call removeAll and lay out their own components; messages written to them still reach the
 * installer's log file.
 */
public abstract class LogView extends AbstractInstallView implements LogCallback {

    private static final Logger LOG = Logger.getLogger(LogView.class.getName());

    private final JTextArea textArea = new JTextArea();

    public LogView() {
        setOpaque(false);
        setLayout(new BorderLayout());
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        add(new JScrollPane(textArea), BorderLayout.CENTER);
    }

    /**
     * May be called from any thread.
     */
    @Override
    public void write(String message) {
        LOG.info(message);
        append(message);
    }

    /**
     * Shows the message with the cause's message; the stack trace goes to the log file.
     */
    @Override
    public void error(String message, Throwable cause) {
        LOG.log(Level.SEVERE, message, cause);
        append(cause != null ? message + " " + cause.getMessage() : message);
    }

    private void append(String message) {
        if (SwingUtilities.isEventDispatchThread()) {
            textArea.append(message + "\n");
            textArea.setCaretPosition(textArea.getDocument().getLength());
        } else {
            SwingUtilities.invokeLater(() -> append(message));
        }
    }
}
