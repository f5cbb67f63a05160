/*
 * Lets the installer user check the mail settings by sending one test message. sendTestEmail asks
 * for a recipient, disables a given component and sends on a SwingWorker background thread. done
 * then runs on the event thread, restores the component and shows either a success message or an
 * error dialog. MailSender builds the mail session from EmailConfig's properties and authenticates
 * with the configured user and password. main only opens the error dialog with filler text so its
 * layout can be checked.
 */
package se.pelrabex.mt.server.installer;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

/**
 * Helper class for testing setup of email configuration.
 */
public class EmailHelper {

	private static final Logger LOG = Logger.getLogger(EmailHelper.class.getName());

	/**
	 * Stores previous recipient while the program runs.
	 */
	private static String previousRecipient = "";

	/**
	 * Display a dialog asking where to send an email, then sends a mail.
	 *
	 * @param parent Parent for the dialog to display.
	 * @param cfg Configuration for sending mail.
	 * @param componentToDisable Component that should be set to disabled while sending mail.
	 */
	public static void sendTestEmail(Window parent, EmailConfig cfg,
			JComponent componentToDisable) {

		// Only Cancel, which returns null, ends the test; any other entry, even an empty one, is
		// kept as the next default.
		final String recipient = JOptionPane.showInputDialog(parent,
				"Send email to address:", previousRecipient);

		if (recipient == null) {
			return;
		}
		previousRecipient = recipient;

		// The earlier state is restored rather than simply enabling the component, so one that was
		// already disabled stays disabled.
		final boolean componentToDisablePrevState = componentToDisable.isEnabled();
		componentToDisable.setEnabled(false);

		new SwingWorker<Void, Void>() {

			@Override
			protected Void doInBackground() throws Exception {
				// Runs off the event thread, so the blocking SMTP send does not freeze the UI; any
				// exception is kept by the worker and rethrown from get in done.
				MailSender.sendTestEmail(cfg, recipient);

				return null;
			}

			@Override
			protected void done() {
				// get rethrows a send failure wrapped in ExecutionException, and its cause is what
				// the error dialog shows.
				try {
					get();

				} catch (ExecutionException ex) {
					LOG.log(Level.WARNING, "Failed to send test email", ex);

					ErrorDialog.showError(parent, ex.getCause());
					return;

				} catch (InterruptedException ex) {
					return;
				} finally {
					// Runs on success and on both failure paths, so the component is restored
					// before any dialog appears; after an interrupt no message is shown.
					componentToDisable.setEnabled(componentToDisablePrevState);
				}

				JOptionPane.showMessageDialog(parent, "Mail was successfully sent",
						"Mail sent", JOptionPane.INFORMATION_MESSAGE);
			}
		}.execute();
	}

	/**
	 * Test method.
	 */
	public static void main(String[] args) throws Exception {

		String message = "Lorem ipsum dolor sit amet, consectetur adipiscing elit. "
				+ "Quisque ac interdum nulla. Etiam bibendum eu sapien quis viverra. "
				+ "Curabitur consectetur eros a tellus commodo viverra. Integer porta "
				+ "mauris sem, vel semper mauris pellentesque eget. Fusce iaculis "
				+ "mauris sit amet mattis placerat. Donec ut dui consequat, faucibus "
				+ "justo in, cursus velit. Maecenas iaculis nisi in imperdiet tincidunt. "
				+ "Aenean dignissim sagittis pretium. Nulla egestas at magna eu eleifend.";

		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

		SwingUtilities.invokeLater(() -> {
			ErrorDialog.showError(null, message);
		});
	}

	private static class ErrorDialog extends JDialog {

		public static void showError(Window parent, Throwable th) {
			th.toString();
			// The text is the throwable's toString, which is its class name followed by its
			// message.
			showError(parent, th.toString());
		}

		public static void showError(Window parent, String errorMessage) {
			ErrorDialog dialog = new ErrorDialog(parent, errorMessage);
			dialog.setTitle("Failed to send email");
			// Applied after the constructor's pack, so this fixed size replaces the packed one.
			dialog.setSize(320, 240);
			dialog.setLocationRelativeTo(parent);
			dialog.setVisible(true);
		}

		public ErrorDialog(Window owner, String errorMessage) {
			super(owner);

			initLayout(errorMessage);
		}

		private void initLayout(String errorMessage) {
			setLayout(new BorderLayout());

			JTextArea textArea = new JTextArea();
			textArea.setLineWrap(true);
			textArea.setText(errorMessage);
			textArea.setBorder(null);
			// Disabled so the message cannot be edited; line wrapping keeps long text inside the
			// fixed width.
			textArea.setEnabled(false);

			add(new JScrollPane(textArea));

			JButton closeButton = new JButton("Close");
			closeButton.addActionListener(this::onCloseButtonClicked);

			add(closeButton, BorderLayout.SOUTH);

			pack();

			// Deferred until pending events are handled, then scrolls to the top-left corner so
			// the start of a long message is visible.
			SwingUtilities.invokeLater(() -> {
				textArea.scrollRectToVisible(new Rectangle(1, 1));
			});
		}

		private void onCloseButtonClicked(ActionEvent evt) {
			setVisible(false);
			dispose();
		}
	}

	/**
	 * Sends a test mail using the given email configuration.
	 */
	private static class MailSender {

		public static void sendTestEmail(EmailConfig cfg, String recipient) throws Exception {

			// The config's entries are copied into Properties and then extended with a TLS 1.2
			// protocol restriction and the sender address from the config.
			Map<String, String> properties = cfg.createProperties();

			Properties ps = new Properties();
			properties.forEach((k, v) -> ps.setProperty(k, v));
			ps.setProperty("mail.smtp.ssl.protocols", "TLSv1.2");
			ps.setProperty("mail.from", cfg.getDefaultSenderEmail());

			// Log the settings without the password
			Properties loggedProperties = new Properties();
			// The copy is logged so the password entry can be removed without touching the
			// properties the session uses.
			loggedProperties.putAll(ps);
			loggedProperties.remove("mail.smtp.password");
			LOG.info(loggedProperties.toString());

			String username = cfg.getDefaultUser();
			String password = new String(cfg.getPassword());

			String subject = "Test email";
			String body = "This email was sent from 2c8 Server setup.";

			// The authenticator always supplies the configured user and password; EmailConfig
			// turns authentication on only when the password is non-empty.
			Session session = Session.getInstance(ps, new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication (username, password);
				}
			});

			MimeMessage message = createMinimumMail(session, ps);
			session.getProperty("mail.host");
			message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
			message.setSubject(subject,"utf-8");
			// Newlines would become <br> because the body is sent as HTML; the fixed body has
			// none, so it goes out unchanged.
			message.setContent(body.replace("\n","<br>"), "text/html; charset=utf-8");

			Transport.send(message);
		}

		private static MimeMessage createMinimumMail(Session mailService, Properties ps) throws Exception {
			MimeMessage m = new MimeMessage(mailService);
			InternetAddress from = new InternetAddress("approve@notifications.example");
			InternetAddress sender;

			try {
				// The sender is the mail.from address with a display name; if the name cannot be
				// encoded, the bare address is used instead.
				sender = new InternetAddress(mailService.getProperty("mail.from"), "2c8 Approve Notification");
			}
			catch (UnsupportedEncodingException ex) {
				sender = new InternetAddress(mailService.getProperty("mail.from"));
			}

			// EmailConfig always sets this key to "true", so with these properties From is the
			// configured sender and the fixed address in the else branch is not used.
			boolean sameSender = Boolean.parseBoolean(mailService.getProperty("mail.always.same.sender"));

			if(sameSender) {
				m.setFrom(sender);
			}
			else {
				m.setFrom(from);
				m.setSender(sender);
			}

			m.setSentDate(new Date());

			// Every other string property is copied onto the message as a header; the listed keys
			// are skipped, so the password and these session settings never become headers.
			for (Map.Entry property : ps.entrySet()) {

				if (!(property.getKey() instanceof String) || !(property.getValue() instanceof String)) continue;

				String key = (String)property.getKey();
				String val = (String)property.getValue();

				if (key.equals("mail.host") ||
						key.equals("mail.smtp.class") ||
						key.equals("mail.store.protocol") ||
						key.equals("mail.user") ||
						key.equals("mail.debug") ||
						key.equals("mail.from") ||
						key.equals("mail.imap.class") ||
						key.equals("mail.transport.protocol") ||
						key.equals("mail.always.same.sender") ||
						key.equals("mail.smtp.password")) {

					continue;
				}
				m.setHeader(key, val);
			}

			return m;
		}
	}
}
