package se.pelrabex.sslcertificatechecker;

import java.awt.Window;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import net.miginfocom.swing.MigLayout;

/**
 * Asks for the password of a certificate file.
 */
public class CertificatePasswordDialog {

	private CertificatePasswordDialog() {
	}

	/**
	 * Returns the password typed for the file, or null when the user cancels.
	 */
	public static char[] showPassword(Path certificateFile, Window parent) {
		JPasswordField field = new JPasswordField(20);
		JPanel panel = new JPanel(new MigLayout("flowy, fillx"));
		panel.add(new JLabel("Password for " + certificateFile.getFileName() + ":"));
		panel.add(field, "growx");
		int option = JOptionPane.showOptionDialog(parent, panel, "Certificate password",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
		return option == JOptionPane.OK_OPTION ? field.getPassword() : null;
	}
}
