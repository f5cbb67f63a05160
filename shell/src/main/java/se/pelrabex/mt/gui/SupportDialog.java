/*
 * Builds a dialog with the support text from the language bundle and a read-only block of facts,
 * with a button that copies that block to the system clipboard. The block lists the application
 * version and client build, the Java version and vendor, and the operating system name, version
 * and architecture. A user line is added when the services give a user identity.
 */
package se.pelrabex.mt.gui;

import galvovan.Application;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.mt.drawingboard.Services;

/**
 * Tells the user how to reach support and shows the facts about the installation that support
 * asks for, ready to be copied into a message.
 */
public class SupportDialog extends JDialog {

    public SupportDialog(Frame owner, boolean modal, Services services, ResourceBundle langBundle) {
        super(owner, modal);
        setTitle(langBundle.getString("SupportDialog.title"));

        JTextArea details = new JTextArea(createDetails(services, langBundle), 8, 50);
        details.setEditable(false);
        // Puts the caret at the start so the scroll pane opens on the first line of the details.
        details.setCaretPosition(0);

        JButton copy = new JButton(langBundle.getString("SupportDialog.copy"));
        // Copies the area's text at the moment of the click; the area cannot be edited, so this is
        // the text built by createDetails.
        copy.addActionListener(evt -> Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(details.getText()), null));
        JButton close = new JButton(langBundle.getString("SupportDialog.close"));
        close.addActionListener(evt -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(copy);
        buttons.add(close);

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        // The HTML wrapper lets the label wrap the bundle text over several lines and show markup
        // inside it.
        content.add(new JLabel("<html>" + langBundle.getString("SupportDialog.text") + "</html>"),
                BorderLayout.NORTH);
        content.add(new JScrollPane(details), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // Makes Enter close the dialog.
        getRootPane().setDefaultButton(close);
        // The window frame's close box disposes the dialog too, the same as the close button.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * Builds one line per fact, each shaped by its bundle pattern through MessageFormat, where
     * {0}, {1} and {2} take the arguments in order; every line ends with a newline.
     */
    private static String createDetails(Services services, ResourceBundle langBundle) {
        StringBuilder text = new StringBuilder();
        text.append(MessageFormat.format(langBundle.getString("SupportDialog.version"),
                Application.getVersion().toString(), String.valueOf(Application.CLIENT_BUILD))).append('\n');
        text.append(MessageFormat.format(langBundle.getString("SupportDialog.java"),
                System.getProperty("java.version"), System.getProperty("java.vendor"))).append('\n');
        text.append(MessageFormat.format(langBundle.getString("SupportDialog.os"),
                System.getProperty("os.name"), System.getProperty("os.version"),
                System.getProperty("os.arch"))).append('\n');
        // The user line is left out when the services give no identity.
        UserIdentity user = services.getUserIdentity();
        if (user != null) {
            text.append(MessageFormat.format(langBundle.getString("SupportDialog.user"),
                    user.getFirstName() + " " + user.getLastName(), user.getEmail())).append('\n');
        }
        return text.toString();
    }
}
