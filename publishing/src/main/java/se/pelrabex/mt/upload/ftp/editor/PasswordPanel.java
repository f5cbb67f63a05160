/*
 * Shows a label above a 20-column password field and returns what was typed as a string. The label
 * text is looked up through Babel.
 */
package se.pelrabex.mt.upload.ftp.editor;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import se.pelrabex.mt.upload.ftp.Babel;

/**
 * Asks for the password of a target whose logon type is "ask for password".
 */
public class PasswordPanel extends JPanel {

    private final JPasswordField txtPassword = new JPasswordField(20);

    public PasswordPanel() {
        super(new BorderLayout(0, 5));
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(new JLabel(Babel.getInstance().getString("PasswordPanel.password")), BorderLayout.NORTH);
        add(txtPassword, BorderLayout.CENTER);
    }

    public String getPassword() {
        // JPasswordField hands back a char array, which is copied into a new String on every call,
        // so an empty field gives an empty string.
        return new String(txtPassword.getPassword());
    }
}
