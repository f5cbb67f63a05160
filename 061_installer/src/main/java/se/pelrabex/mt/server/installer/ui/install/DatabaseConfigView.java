/*
 * Wizard step that collects SQL Server connection settings and copies them into dbConfig.
 * initComponents builds the form, loads values from dbConfig and attaches validationHandler, so
 * each text edit re-runs isInputValid, and fireChange is sent only when validity flips. Choosing
 * Windows authentication clears and disables the login fields and starts CurrentUserWorker, which
 * fills the user field from the whoami command in the background. getNextView writes the form into
 * dbConfig only when it is valid, then starts the DatabaseSetupView step.
 */
package se.pelrabex.mt.server.installer.ui.install;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.server.installer.DatabaseConfig;
import se.pelrabex.mt.server.installer.PayaraConfig;

public class DatabaseConfigView extends AbstractInstallView {

    private static final String SQL_SERVER_AUTHENTICATION = "SQL Server Authentication";
    private static final String WINDOWS_AUTHENTICATION = "Windows Authentication";

    private final DatabaseConfig dbConfig;
    private final PayaraConfig payaraConfig;
    /**
     * Cached result of isInputValid; only validateInput updates it, which lets it detect a change.
     */
    private boolean inputValid = false;
    private JTextField tfDatabase;
    private JTextField tfInstance;
    private JTextField tfPort;
    private JTextField tfServer;
    private JComboBox<String> cmbAuthentication;
    private JLabel lblUserNameOrLogin;
    private JTextField tfUser;
    private JPasswordField tfPassword;
    private final InstallView previousView;
    private JLabel lblPassword;

    public DatabaseConfigView(InstallView previousView, DatabaseConfig dbConfig, PayaraConfig payaraConfig) {
        // Created here because initComponents configures them but does not create them.
        cmbAuthentication = new javax.swing.JComboBox<>();
        lblUserNameOrLogin = new javax.swing.JLabel();

        // Fails fast with these messages; previousView is stored without a null check.
        this.dbConfig = Objects.requireNonNull(dbConfig, "DatabaseConfig can not be null");
        this.payaraConfig = Objects.requireNonNull(payaraConfig, "PayaraConfig can not be null");
        this.previousView = previousView;
        initComponents();
    }

    @Override
    public String getTitle() {
        return "Step 1: Database configuration";
    }

    @Override
    public boolean isNextEnabled() {
        return inputValid;
    }

    @Override
    public InstallView getPreviousView() {
        return previousView;
    }

    @Override
    public boolean isPreviousEnabled() {
        return true;
    }

    @Override
    public InstallView getNextView() {
        if (inputValid) {
            // The provider is always SQL Server, whatever the form contains.
            dbConfig.setProvider(DatabaseConfig.Provider.SQL_SERVER);
            dbConfig.setHost(tfServer.getText().trim());
            // Cannot throw here: inputValid is true only after isInputValid parsed the same
            // trimmed text.
            dbConfig.setPort(Integer.parseInt(tfPort.getText().trim()));
            dbConfig.setDatabase(tfDatabase.getText().trim());
            dbConfig.setUser(tfUser.getText().trim());
            dbConfig.setPassword(new String(tfPassword.getPassword()));
            // Instance is the only field stored untrimmed.
            dbConfig.setInstance(tfInstance.getText());
            // With Windows authentication the user and password are still copied, so user holds
            // the whoami result and password is empty after onAuthenticationChanged cleared it.
            dbConfig.setWindowsAuthentication(WINDOWS_AUTHENTICATION.equals(cmbAuthentication.getSelectedItem()));
            return new DatabaseSetupView(this, dbConfig, payaraConfig);
        }
        return null;
    }

    @Override
    public boolean isWorking() {
        return false;
    }

    private void validateInput() {
        boolean valid = isInputValid();
        // Listeners are notified only on a flip, not on every keystroke.
        if (inputValid != valid) {
            inputValid = valid;
            fireChange();
        }
    }

    private boolean isInputValid() {
        if (tfServer.getText().trim().isEmpty()) {
            return false;
        }
        try {
            // Any int is accepted, including 0 or negative values; text such as "14 33" fails.
            Integer.parseInt(tfPort.getText().trim());
        } catch (NumberFormatException ex) {
            return false;
        }

        if (tfDatabase.getText().trim().isEmpty()) {
            return false;
        }

        // Windows authentication skips the user and password checks entirely.
        if (SQL_SERVER_AUTHENTICATION.equals(cmbAuthentication.getSelectedItem())) {
            if (tfUser.getText().trim().isEmpty()) {
                return false;
            }

            if (tfPassword.getPassword().length == 0) {
                return false;
            }

            // Example: a password of ab"c is rejected because it contains a double quote.
            if (!isValidPassword(tfPassword.getPassword())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns false at the first double quote; an empty array passes, which is why the caller
     * checks the length first.
     */
    private static boolean isValidPassword(char[] pwd) {
        for (char c : pwd) {
            if (c == '"') {
                return false;
            }
        }
        return true;
    }

    private void initComponents() {
        DefaultComboBoxModel<String> authenticationModel = new DefaultComboBoxModel<>(
                new String[]{SQL_SERVER_AUTHENTICATION, WINDOWS_AUTHENTICATION});
        cmbAuthentication.setModel(authenticationModel);
        JLabel lblHeading = new javax.swing.JLabel();
        JLabel lblServer = new javax.swing.JLabel();
        JLabel lblPort = new javax.swing.JLabel();
        JLabel lblDatabase = new javax.swing.JLabel();
        JLabel lblAuthentication = new javax.swing.JLabel();
        lblPassword = new javax.swing.JLabel();
        tfDatabase = new javax.swing.JTextField();
        tfPort = new javax.swing.JTextField();
        tfServer = new javax.swing.JTextField();
        tfUser = new javax.swing.JTextField();
        tfPassword = new javax.swing.JPasswordField();
        tfInstance = new javax.swing.JTextField();
        javax.swing.JLabel lblInstance = new javax.swing.JLabel();

        setOpaque(false);

        lblHeading.setFont(new Font("Tahoma", Font.PLAIN, 18)); // NOI18N
        lblHeading.setText("SQL Server connection settings");

        lblServer.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        lblServer.setText("Server:");

        lblPort.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        lblPort.setText("Port:");

        lblDatabase.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        lblDatabase.setText("Database:");

        lblAuthentication.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        lblAuthentication.setText("Authentication:");

        lblUserNameOrLogin.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        lblUserNameOrLogin.setText("User:");

        lblPassword.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        lblPassword.setText("Password:");

        // These defaults are overwritten below by values from dbConfig.
        tfDatabase.setText("mt_server");

        tfPort.setText("3306");

        tfServer.setText("localhost");

        tfUser.setText("root");

        lblInstance.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        lblInstance.setText("Instance:");

        setLayout(new MigLayout());

        add(lblHeading, "span,wrap");

        add(lblServer, "align right");
        add(tfServer, "width 400!, wrap");

        add(lblPort, "align right");

        add(tfPort, "width 400!,wrap");

        add(lblInstance, "align right");

        add(tfInstance, "width 400!,wrap");

        add(lblDatabase, "align right");

        add(tfDatabase, "width 400!,wrap");

        add(lblAuthentication, "align right");
        add(cmbAuthentication, "width 400!,wrap");

        add(lblUserNameOrLogin, "align right");

        add(tfUser, "width 400!,wrap");

        add(lblPassword, "align right");

        add(tfPassword, "width 400!");
        // Registered before any selection change, so the initial item, SQL Server authentication,
        // is shown without running onAuthenticationChanged.
        cmbAuthentication.addActionListener(this::onAuthenticationChanged);
        tfServer.setText(dbConfig.getHost());
        tfPort.setText("" + dbConfig.getPort());
        tfDatabase.setText(dbConfig.getDatabase());

        tfUser.setText(dbConfig.getUser());
        tfPassword.setText(dbConfig.getPassword());
        tfInstance.setText(dbConfig.getInstance());
        // Replaces the port just loaded from dbConfig, so the field always starts with the SQL
        // Server provider default.
        tfPort.setText("" + DatabaseConfig.Provider.SQL_SERVER.getDefaultPort());

        // Computes the starting state once before the document listeners are attached, so the
        // setText calls above trigger no validation.
        validateInput();
        tfServer.getDocument().addDocumentListener(validationHandler);
        tfPort.getDocument().addDocumentListener(validationHandler);
        tfDatabase.getDocument().addDocumentListener(validationHandler);
        tfUser.getDocument().addDocumentListener(validationHandler);
        tfPassword.getDocument().addDocumentListener(validationHandler);
        tfInstance.getDocument().addDocumentListener(validationHandler);
    }

    /**
     * Both branches clear user and password; this fires document events, so validation runs again.
     */
    private void onAuthenticationChanged(ActionEvent e) {
        String auth = (String) cmbAuthentication.getSelectedItem();
        boolean enabled;
        if (SQL_SERVER_AUTHENTICATION.equals(auth)) {
            lblUserNameOrLogin.setText("Login:");
            tfUser.setText("");
            tfPassword.setText("");
            enabled = true;
        } else {
            lblUserNameOrLogin.setText("User name:");
            tfUser.setText("");
            tfPassword.setText("");

            enabled = false;

            // whoami runs off the event thread and its result arrives later in done(), so the user
            // field is empty until then.
            new CurrentUserWorker(tfUser).execute();
        }
        // A disabled field still accepts setText, which is how the worker fills tfUser.
        lblUserNameOrLogin.setEnabled(enabled);
        tfUser.setEnabled(enabled);
        lblPassword.setEnabled(enabled);
        tfPassword.setEnabled(enabled);
    }

    private DocumentListener validationHandler = new DocumentListener() {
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

    /**
     * Runs whoami in the background and writes the first line of its output into the target field
     * on the event thread.
     */
    private static class CurrentUserWorker extends SwingWorker<String, Void> {

        private static final Logger LOG = Logger.getLogger(CurrentUserWorker.class.getName());

        private final JTextField target;

        public CurrentUserWorker(JTextField target) {
            this.target = target;
        }

        @Override
        protected String doInBackground() throws Exception {
            return runWhoAmI();
        }

        @Override
        protected void done() {
            // Falls back to <unknown> when the worker failed or was interrupted; the
            // ExecutionException is unwrapped so the log shows its cause.
            var username = "<unknown>";
            try {
                username = get();
            } catch (ExecutionException ex) {
                LOG.log(Level.SEVERE, "Failed to run whoami", ex.getCause());
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to run whoami", ex);
            }

            // done() runs on the event dispatch thread, so updating the Swing field is allowed
            // here.
            target.setText(username);
        }

        private String runWhoAmI() throws Exception {
            var builder = new ProcessBuilder();
            // The command runs through cmd.exe with the user's home directory as its working
            // directory.
            builder.command("cmd.exe", "/c", "whoami");
            builder.directory(new File(System.getProperty("user.home")));
            var process = builder.start();

            // Waits for the process to exit before reading; only the first output line is used,
            // and a non-zero exit code yields <unknown>.
            var exitCode = process.waitFor();
            if (exitCode == 0) {
                try (var reader = new BufferedReader(new InputStreamReader(
                        process.getInputStream(), StandardCharsets.UTF_8))) {
                    return reader.readLine();
                }
            }

            return "<unknown>";
        }
    }

}
