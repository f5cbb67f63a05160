/*
 * Swing front end that lists the certificate rules, lets the user pick a PKCS#12 file and runs the
 * Keymaker checks on it. The button from createBrowseAction sits in the RuleList panel, and
 * pressing it runs browseAndCheckFile on the event thread. That method remembers the last chosen
 * path in user preferences and asks for the password. It then applies a length rule and calls the
 * rule check, the trust check and the SAN lookup in that order, and any failure along the way ends
 * in one error dialog.
 */
package se.pelrabex.sslcertificatechecker;

import java.awt.BorderLayout;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStoreException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

import net.miginfocom.swing.MigLayout;

/**
 * This utility checks a keystore and verifies that it fullfills the 2c8 rules
 * for an SSL certificate.
 */
public class SSLCertificateCheckerUI extends JFrame {
	private static final Logger LOG = Logger.getLogger(SSLCertificateCheckerUI.class.getName());

	/**
	 * Both properties must be set before Keymaker first builds a trust manager factory. The AIA
	 * setting lets the PKIX builder fetch intermediates that are missing from the file by
	 * following the certificate's Authority Information Access URLs.
	 */
	public static void main(String[] args) throws Exception {
		// Use the trust store from Windows
		System.setProperty("javax.net.ssl.trustStoreType", "Windows-ROOT");
		// Make it possible for Java to find the whole validation chain
		System.setProperty("com.sun.security.enableAIAcaIssuers", "true");

		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		// The frame is built on the event dispatch thread. Its constructor reads the version
		// resource, so a failure there stops startup.
		SwingUtilities.invokeLater(() -> {
			SSLCertificateCheckerUI ui = new SSLCertificateCheckerUI();
			ui.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

			ui.setSize(387, 314);
			ui.setLocationRelativeTo(null);
			ui.setVisible(true);
		});
	}

	public SSLCertificateCheckerUI() throws HeadlessException {
		setTitle("2c8 SSL Certificate checker " + getVersion());
		initLayout();
	}

	private void initLayout() {
		setLayout(new BorderLayout());
		add(new RuleList(createBrowseAction()), BorderLayout.CENTER);
	}

	private Action createBrowseAction() {
		AbstractAction action = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				browseAndCheckFile();
			}
		};
		action.putValue(Action.NAME, "Check certificate...");
		return action;
	}

	private void browseAndCheckFile() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileFilter() {

			@Override
			public boolean accept(File f) {
				String name = f.getName().toLowerCase();
				// Directories are accepted so the user can navigate, and the extension is matched
				// case-insensitively.
				return f.isDirectory() || name.endsWith(".pfx") || name.endsWith(".p12");
			}

			@Override
			public String getDescription() {
				return "PKCS#12 file (*.pfx, *.p12)";
			}
		});

		// Preference failures are only logged, and the chooser then starts in its default folder.
		try {
			// Retrieve last path
			var path = Preferences.userNodeForPackage(getClass()).get("certificate-path", null);
			if (path != null) {
				chooser.setSelectedFile(Paths.get(path).toFile());
			}
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Failed to get preferences", ex);
		}

		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			Path srcKeyStore = chooser.getSelectedFile().toPath();

			try {
				Preferences.userNodeForPackage(getClass()).put("certificate-path",
						chooser.getSelectedFile().toString());
			} catch (Exception ex) {
				LOG.log(Level.WARNING, "Failed to set preferences", ex);
			}

			Window parent = SwingUtilities.getWindowAncestor(this);

			char[] srcPasswd;

			// The returned password serves as both the store password and the private-key password
			// in every check below.
			srcPasswd = CertificatePasswordDialog.showPassword(srcKeyStore, parent);
			if (srcPasswd == null) {
				return; // Cancelled by the user
			}

			try {
				// This runs before the file is opened, so a five-character password fails with
				// this message without the store being read.
				if (srcPasswd.length < 6) {
					throw new KeyStoreException("The password must be 6 characters or longer");
				}

				// Each Keymaker call reopens and decrypts the file.
				Keymaker.verifyCertificateFollowsRules(srcKeyStore, srcPasswd);
				try {
					Keymaker.verifyCertificateTrusted(srcKeyStore, srcPasswd);
				} catch (Exception ex) {
					// Any trust failure gets this fixed text, and the builder's message is kept as
					// the cause, shown after a colon.
					throw new RuntimeException("This certificate is not trusted by this computer", ex);
				}
				var alias = Keymaker.getSingleKeyAlias(srcKeyStore, srcPasswd);
				// The SAN set has no defined order, so the hostnames may be listed in any order.
				var hostnames = Keymaker.getSAN(srcKeyStore, alias, srcPasswd).stream()
						.collect(Collectors.joining("\n"));
				int opt = JOptionPane.showConfirmDialog(SSLCertificateCheckerUI.this,
						"Will the 2c8 Modeling Tool clients connect to one of the hostnames: \n" + hostnames,
						"Server hostname (SAN)", JOptionPane.YES_NO_OPTION);
				if (opt == JOptionPane.YES_OPTION) {
					JOptionPane.showMessageDialog(parent, "Certificate file is valid.", "Certificate OK",
							JOptionPane.INFORMATION_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(parent, "The certificate is not valid for the server's hostname.",
							"Certificate not valid", JOptionPane.ERROR_MESSAGE);
				}
			} catch (Exception ex) {
				LOG.log(Level.SEVERE, "Failed to validate certificate file", ex);

				// Only one level of cause is appended. A trust failure shows its fixed text plus
				// the builder's message, while a rule failure without a cause shows its own text
				// alone.
				String message = ex.getMessage();
				if (ex.getCause() != null) {
					message = message + ": " + ex.getCause().getMessage();
				}
				JOptionPane.showMessageDialog(parent, message, "Certificate error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private static class RuleList extends JPanel {
		public RuleList(Action browseAction) {
			// flowy stacks the rows top to bottom. growx widens a row to the panel width so its
			// HTML label wraps there.
			setLayout(new MigLayout("flowy, fillx"));

			add(new RuleRow("• The certificate file needs to be in PKCS#12 format and the file should have a file ending of .pfx or .p12"));
			add(new RuleRow("• The password must be at least 6 characters."), "growx");
			add(new RuleRow("• The password for the private key must be the same as the password for the certificate file."),
					"growx");
			add(new RuleRow("• The certificate file can only have one private key."), "growx");
			add(new RuleRow(
					"• The certificate must contain a Subject Alternative Name (SAN). This is required by modern web browsers."),
					"growx");
			add(new RuleRow("• The certificate must be trusted by this computer."), "growx");

			JPanel filler = new JPanel();
			filler.setLayout(new MigLayout("al center center"));
			filler.add(new JButton(browseAction));
			// The filler takes the leftover space and centers the button within it.
			add(filler, "grow, push, span");
		}
	}

	private static class RuleRow extends JPanel {
		public RuleRow(String msg) {
			setLayout(new MigLayout("fill"));
			add(new JLabel(
			// Word wrap
					"<html>" + msg + "</html>"));
		}
	}

	private static String getVersion() {
		try {
			// getResourceAsStream gives null when git.properties is absent, and Properties.load
			// then throws. Every failure is rethrown as RuntimeException, while a missing property
			// key makes the title end in null.
			try (InputStream input = SSLCertificateCheckerUI.class.getResourceAsStream("/git.properties")) {
				Properties properties = new Properties();
				properties.load(input);
				return properties.getProperty("git.build.version");
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
