/*
 * Collects the server's admin account, three ports, the Windows service choice and an optional
 * HTTPS certificate. The fields start from the values in payaraConfig, and the ports are replaced
 * by those of an existing domain when they can be read. Edits to the watched fields and the
 * certificate checkbox rerun validateInput, which calls fireChange only when validity flips.
 * prepareNext sets working, runs PortValidation on a SwingWorker, and in done() either stops with
 * a dialog or passes getNextView() to the callback. getNextView writes the fields into the shared
 * payaraConfig and builds the mail step.
 */
package se.pelrabex.mt.server.installer.ui.install;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.security.KeyStoreException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.server.installer.DatabaseConfig;
import se.pelrabex.mt.server.installer.PayaraConfig;
import se.pelrabex.mt.server.installer.PayaraPorts;
import se.pelrabex.mt.server.installer.PortValidation;
import se.pelrabex.sslcertificatechecker.CertificatePasswordDialog;
import se.pelrabex.sslcertificatechecker.Keymaker;

/**
 * Wizard step for the application server: admin account, ports, Windows service and an optional
 * PKCS#12 certificate for HTTPS. Next first checks the ports in the background; errors keep the
 * step open and warnings must be confirmed. The settings are stored into the PayaraConfig on Next.
 */
public class PayaraConfigView extends AbstractInstallView {

    private static final Logger LOG = Logger.getLogger(PayaraConfigView.class.getName());

    private final InstallView previousView;
    private final DatabaseConfig dbConfig;
    private final PayaraConfig payaraConfig;
    /**
     * Cached result of isInputValid, changed only by validateInput, so listeners hear of validity
     * changes rather than of every keystroke.
     */
    private boolean inputValid = false;
    /**
     * True only while the port check runs. It disables Previous and Next and makes prepareNext
     * return early, so a second click cannot start a second worker.
     */
    private boolean working = false;

    private final JTextField adminUserField = new JTextField();
    private final JPasswordField adminPasswordField = new JPasswordField();
    private final JTextField adminPortField = new JTextField();
    private final JTextField httpPortField = new JTextField();
    private final JTextField httpsPortField = new JTextField();
    private final JCheckBox createServiceCheckbox = new JCheckBox("Run the server as a Windows service");
    private final JCheckBox certificateCheckbox = new JCheckBox("Use own certificate for HTTPS");
    private final JTextField certificateField = new JTextField();
    private final JButton browseButton = new JButton("Browse...");

    /**
     * The chosen certificate is held here, apart from certificateField, which only shows the path.
     * showBrowseDialog sets all three together. The constructor can also fill them from the
     * config. They stay set when the box is cleared.
     */
    private Path certificateFile;
    private String certificateAlias;
    private char[] certificatePassword;

    public PayaraConfigView(InstallView previousView, DatabaseConfig dbConfig, PayaraConfig payaraConfig) {
        this.previousView = previousView;
        this.dbConfig = dbConfig;
        this.payaraConfig = payaraConfig;
        // Restoring these makes initLayout start with the certificate box ticked, because it ticks
        // the box when certificateFile is non-null.
        if (payaraConfig.isSSLCertificate()) {
            certificateFile = payaraConfig.getUserSuppliedKeystoreFile();
            certificateAlias = payaraConfig.getUserSuppliedKeyStoreAlias();
            certificatePassword = payaraConfig.getUserSuppliedKeyStorePassword();
        }
        initLayout();
    }

    @Override
    public String getTitle() {
        return "Step 5: Application server configuration";
    }

    @Override
    public boolean isPreviousEnabled() {
        return !working;
    }

    @Override
    public InstallView getPreviousView() {
        return previousView;
    }

    @Override
    public boolean isNextEnabled() {
        return inputValid && !working;
    }

    @Override
    public boolean isWorking() {
        return working;
    }

    /**
     * Stores the settings and returns the mail step, or shows why the settings were refused and
     * returns null.
     */
    @Override
    public InstallView getNextView() {
        // prepareNext checks this too, but a direct call must not store settings that failed
        // validation.
        if (!inputValid) {
            return null;
        }
        try {
            payaraConfig.setAdminUser(adminUserField.getText().trim());
            payaraConfig.setAdminPassword(new String(adminPasswordField.getPassword()));
            // The ports are parsed again from the fields, so the stored values are exactly those
            // now shown.
            readPorts().applyTo(payaraConfig);
            payaraConfig.setCreateService(createServiceCheckbox.isSelected());
            payaraConfig.setSSLCertificate(certificateCheckbox.isSelected());
            // When the box is cleared, only the flag is set false. Any file, password and alias
            // already in payaraConfig are left as they are.
            if (certificateCheckbox.isSelected()) {
                payaraConfig.setUserSuppliedKeystoreFile(certificateFile);
                payaraConfig.setUserSuppliedKeyStorePassword(certificatePassword);
                payaraConfig.setUserSuppliedKeyStoreAlias(certificateAlias);
            }
        } catch (IOException | IllegalArgumentException ex) {
            // The step stays open because null means no next view. Settings stored before the
            // failing call remain in payaraConfig.
            JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), ex.getMessage(),
                    "Invalid settings", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        // A new mail step is built on every successful call, with this step as its previous view.
        return new EmailView(this, dbConfig, payaraConfig);
    }

    /**
     * Checks the ports with PortValidation off the event thread, then proceeds unless there are
     * errors or the user declines the warnings.
     */
    @Override
    public void prepareNext(Consumer<InstallView> proceed) {
        if (!inputValid || working) {
            return;
        }
        // The ports and domain directory are read here on the event thread and captured in final
        // locals, so the background task does not touch Swing components.
        final PayaraPorts ports;
        try {
            ports = readPorts();
        } catch (IllegalArgumentException ex) {
            JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), ex.getMessage(),
                    "Invalid ports", JOptionPane.ERROR_MESSAGE);
            return;
        }
        final Path domainDir = payaraConfig.getDomainDir();
        // Setting working and notifying before execute lets the wizard disable both buttons for
        // the whole check.
        working = true;
        fireChange();
        new SwingWorker<PortValidation.Result, Void>() {
            @Override
            protected PortValidation.Result doInBackground() throws Exception {
                return new PortValidation().validate(domainDir, ports);
            }

            @Override
            protected void done() {
                // done() runs on the event thread. The flag is cleared on every outcome, before
                // any dialog, so a failed check does not leave the buttons disabled.
                working = false;
                fireChange();
                Window parent = SwingUtilities.getWindowAncestor(PayaraConfigView.this);
                PortValidation.Result result;
                try {
                    result = get();
                } catch (InterruptedException | ExecutionException ex) {
                    LOG.log(Level.SEVERE, "Port validation failed", ex);
                    JOptionPane.showMessageDialog(parent, "Could not check the ports: " + ex.getMessage(),
                            "Port check failed", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Errors cannot be overridden. For example, two errors are shown as two lines, and
                // the user must change the ports.
                if (!result.canProceed()) {
                    JOptionPane.showMessageDialog(parent, String.join("\n", result.errors()),
                            "Ports not available", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Warnings are asked about only when there are some. Any answer other than OK,
                // including closing the dialog, keeps the step open.
                if (!result.warnings().isEmpty()
                        && JOptionPane.showConfirmDialog(parent,
                                String.join("\n", result.warnings()) + "\n\nContinue anyway?",
                                "Port check warnings", JOptionPane.OK_CANCEL_OPTION,
                                JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                    return;
                }
                // getNextView stores the settings here. If storing fails, it shows its own dialog
                // and proceed receives null.
                proceed.accept(getNextView());
            }
        }.execute();
    }

    /**
     * @throws IllegalArgumentException if a port is not a number from 1 to 65535 or two ports are
     *             the same.
     */
    private PayaraPorts readPorts() {
        // The arguments are in the order admin, HTTP, HTTPS. parsePort rejects only text that is
        // not an integer, so "99999" gets past it.
        return new PayaraPorts(parsePort(adminPortField), parsePort(httpPortField), parsePort(httpsPortField));
    }

    private static int parsePort(JTextField field) {
        try {
            // The text is trimmed, so " 8080 " parses as 8080, while "" or "80a" fail.
            return Integer.parseInt(field.getText().trim());
        } catch (NumberFormatException ex) {
            // The parser's message is replaced by one that can be shown in a dialog as it stands.
            // The original exception is not kept as the cause.
            throw new IllegalArgumentException("Ports must be integers from 1 to 65535.");
        }
    }

    private void initLayout() {
        setOpaque(false);
        // Three columns: labels, fields fixed at 300 pixels, and a column that holds the Browse
        // button.
        setLayout(new MigLayout("", "[][fill, 300:300:300][]"));

        adminUserField.setText(payaraConfig.getAdminUser());
        adminPasswordField.setText(payaraConfig.getAdminPassword());
        adminPortField.setText(Integer.toString(payaraConfig.getAdminPort()));
        httpPortField.setText(Integer.toString(payaraConfig.getHTTPPort()));
        httpsPortField.setText(Integer.toString(payaraConfig.getHTTPSPort()));
        // An existing domain keeps its ports, so they are shown instead of the defaults.
        try {
            // An empty result keeps the defaults set just above. A read failure also keeps them
            // and is only logged.
            PayaraPorts.read(payaraConfig.getDomainDir()).ifPresent(ports -> {
                adminPortField.setText(Integer.toString(ports.admin()));
                httpPortField.setText(Integer.toString(ports.http()));
                httpsPortField.setText(Integer.toString(ports.https()));
            });
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Failed to read the ports of the existing domain", ex);
        }

        add(new JLabel("Admin user:"));
        add(adminUserField, "wrap");
        add(new JLabel("Admin password:"));
        add(adminPasswordField, "wrap");
        // "skip 1" places the hint in the field column under the fields it explains.
        add(new JLabel("<html>Account for the server's administration console.</html>"), "skip 1, wrap");

        add(new JLabel("Admin port:"), "gaptop 10");
        add(adminPortField, "wrap");
        add(new JLabel("HTTP port:"));
        add(httpPortField, "wrap");
        add(new JLabel("HTTPS port:"));
        add(httpsPortField, "wrap");

        createServiceCheckbox.setOpaque(false);
        // The service option can be chosen only on Windows. Elsewhere the box is disabled and
        // unticked, so getNextView stores false.
        createServiceCheckbox.setSelected(payaraConfig.isCreateService() && payaraConfig.isWindows());
        createServiceCheckbox.setEnabled(payaraConfig.isWindows());
        add(createServiceCheckbox, "skip 1, wrap, gaptop 10");

        certificateCheckbox.setOpaque(false);
        certificateCheckbox.setSelected(certificateFile != null);
        certificateCheckbox.addActionListener(this::onCertificateSelected);
        add(certificateCheckbox, "skip 1, wrap, gaptop 10");
        add(new JLabel("Certificate file:"));
        // The path cannot be typed, only picked through Browse. This keeps the shown text in step
        // with certificateFile.
        certificateField.setEditable(false);
        certificateField.setText(certificateFile != null ? certificateFile.toString() : "");
        add(certificateField);
        browseButton.addActionListener(e -> showBrowseDialog());
        add(browseButton, "wrap");
        add(new JLabel("<html>A PKCS#12 file (*.pfx, *.p12). Its password becomes the domain's "
                + "master password.</html>"), "skip 1, wrap");
        // Called once with a null event so that the field and button start enabled or disabled to
        // match the box. This works because the handler ignores its event.
        onCertificateSelected(null);

        // The password field has no listener because the password plays no part in isInputValid.
        adminUserField.getDocument().addDocumentListener(validationHandler);
        adminPortField.getDocument().addDocumentListener(validationHandler);
        httpPortField.getDocument().addDocumentListener(validationHandler);
        httpsPortField.getDocument().addDocumentListener(validationHandler);
        // Sets inputValid for the initial values, since the listeners report only later edits.
        validateInput();
    }

    private void onCertificateSelected(ActionEvent e) {
        boolean enabled = certificateCheckbox.isSelected();
        certificateField.setEnabled(enabled);
        browseButton.setEnabled(enabled);
        validateInput();
    }

    /**
     * Accepts a file only after it was opened with its password and passed
     * Keymaker.verifyCertificateFollowsRules.
     */
    private void showBrowseDialog() {
        JFileChooser chooser = new JFileChooser();
        // The filter hides other files only while it is selected. Any file still has to pass the
        // checks below.
        chooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                String name = f.getName().toLowerCase();
                // Directories stay visible so the user can navigate. Lower-casing the name makes
                // "CERT.PFX" match as well.
                return f.isDirectory() || name.endsWith(".pfx") || name.endsWith(".p12");
            }

            @Override
            public String getDescription() {
                return "PKCS#12 file (*.pfx, *.p12)";
            }
        });
        if (certificateFile != null) {
            chooser.setSelectedFile(certificateFile.toFile());
        }
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        Path file = chooser.getSelectedFile().toPath();
        Window parent = SwingUtilities.getWindowAncestor(this);
        // Null means the password dialog was cancelled, and the earlier choice stays.
        char[] password = CertificatePasswordDialog.showPassword(file, parent);
        if (password == null) {
            return;
        }
        try {
            // The password becomes the master and keystore password of the domain.
            if (password.length < 6) {
                throw new KeyStoreException("The password must be 6 characters or longer");
            }
            certificateAlias = Keymaker.verifyCertificateFollowsRules(file, password);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to validate certificate file", ex);
            // The cause's message is appended, so a wrapped failure shows as "outer: inner".
            String message = ex.getMessage();
            if (ex.getCause() != null) {
                message += ": " + ex.getCause().getMessage();
            }
            JOptionPane.showMessageDialog(parent, message, "Failed to open certificate file",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The three fields are replaced only after every check passed. A failed attempt leaves the
        // previous certificate in place.
        certificateFile = file;
        certificatePassword = password;
        certificateField.setText(file.toString());
        // A newly chosen file can make the input valid when the box is already ticked.
        validateInput();
    }

    private void validateInput() {
        boolean valid = isInputValid();
        // fireChange runs only on a flip. Typing in a field that stays valid notifies no one.
        if (inputValid != valid) {
            inputValid = valid;
            fireChange();
        }
    }

    private boolean isInputValid() {
        String user = adminUserField.getText().trim();
        // The name is trimmed first, so surrounding spaces are ignored, but the whitespace check
        // still applies to the inner text, as in "ad min".
        if (user.isEmpty() || payaraConfig.hasWhitespace(user)) {
            return false;
        }
        try {
            readPorts();
        } catch (IllegalArgumentException ex) {
            return false;
        }
        // A ticked box requires a chosen file. An unticked box ignores any remembered one.
        return !certificateCheckbox.isSelected() || certificateFile != null;
    }

    /**
     * Every kind of document change, whether insert, remove or attribute change, triggers the same
     * revalidation.
     */
    private final DocumentListener validationHandler = new DocumentListener() {
        @Override
        public void insertUpdate(DocumentEvent e) {
            validateInput();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            validateInput();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            validateInput();
        }
    };
}
