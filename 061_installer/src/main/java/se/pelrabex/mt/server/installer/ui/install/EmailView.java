/*
 * Lets the user set the outgoing email settings, prefilled from the EmailConfig held by
 * payaraConfig. While mail is enabled, Next is allowed only when the host is not blank and the
 * port is at least 1. Document listeners on those two fields recompute this and fire a change
 * event when the result flips. For the test button, and on Next, createEmailConfig builds a fresh
 * EmailConfig from the fields. On Next that config is stored back into payaraConfig and the wizard
 * moves to PayaraSetupView. main opens this step alone in a wizard.
 */
package se.pelrabex.mt.server.installer.ui.install;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.text.NumberFormat;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.NumberFormatter;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.server.installer.ConfigFactory;
import se.pelrabex.mt.server.installer.DatabaseConfig;
import se.pelrabex.mt.server.installer.EmailConfig;
import se.pelrabex.mt.server.installer.EmailHelper;
import se.pelrabex.mt.server.installer.LogHandler;
import se.pelrabex.mt.server.installer.PayaraConfig;
import se.pelrabex.mt.server.installer.ui.InstallWizard;

public class EmailView extends LogView {
    private static final Logger LOG = Logger.getLogger(
            PayaraConfigView.class.getName());

    private final InstallView previousView;
    private final DatabaseConfig dbConfig ;
    private final PayaraConfig payaraConfig ;

    /**
     * Cached result of isInputValid, so that validateInput fires a change only when validity
     * flips, not on every keystroke.
     */
    private boolean inputValid = false ;

    private String previousRecipient = "" ;

    private final JCheckBox enableMailCheckbox = new JCheckBox();
    private final JTextField mailHostField = new JTextField();
    /**
     * Built by a static factory because field initializers run before the constructor body. The
     * formatter limits the field to whole numbers from 1 up.
     */
    private final JFormattedTextField portField = createIntTextField();
    private final JTextField defaultUserField = new JTextField();
    private final JPasswordField passwordField = new JPasswordField();
    private final JCheckBox enableTLSCheckbox = new JCheckBox();

    private final JTextField defaultSenderEmail = new JTextField();
    private final JComboBox<EmailConfig.EmailLanguage> emailLanguage = new JComboBox<>();
    private final JCheckBox enableNTLMCheckbox = new JCheckBox();
    private final JTextField domainField = new JTextField();
    private final JButton sendTestButton = new JButton("Send test mail");

    public EmailView(InstallView previousView,
            DatabaseConfig dbConfig, PayaraConfig payaraConfig) {
        this.previousView = previousView;
        this.dbConfig = dbConfig ;
        this.payaraConfig = payaraConfig;
        // All field initializers have run by now, including validatingListener declared further
        // down, so initLayout can attach it.
        initLayout(payaraConfig.getEmailConfig());
    }

    @Override
    public String getTitle() {
        return "Step 6: Application server configuration - Email";
    }

    @Override
    public boolean isPreviousEnabled() {
        return true;
    }

    @Override
    public InstallView getPreviousView() {
        return previousView;
    }

    @Override
    public boolean isNextEnabled() {
        // With mail disabled the fields are ignored, so Next stays allowed even with an empty host
        // or port.
        return inputValid || !enableMailCheckbox.isSelected() ;
    }

    @Override
    public InstallView getNextView() {
        // Applies the same rule as isNextEnabled; null means there is no next step to go to.
        if(!inputValid && enableMailCheckbox.isSelected())
            return null ;

       // Each accepted call replaces the stored email config with one built from the current
       // fields.
       payaraConfig.setEmailConfig(createEmailConfig());

        return new PayaraSetupView(this, dbConfig, payaraConfig);
    }

    @Override
    public boolean isWorking() {
        return false;
    }

    private EmailConfig createEmailConfig() {
        EmailConfig cfg = new EmailConfig() ;
        cfg.setEnabled(enableMailCheckbox.isSelected());
        cfg.setMailHost(mailHostField.getText());
        try {
            // Grouping is turned off in createIntTextField, so the text is plain digits such as
            // "2525", which parseInt accepts; "2,525" would fail here.
            cfg.setPort(Integer.parseInt(portField.getText()));
        }
        catch(NumberFormatException ex) {
            // An empty port field leaves the port at its default.
        }
        cfg.setDefaultUser(defaultUserField.getText());
        cfg.setPassword(passwordField.getPassword());
        cfg.setEnableTLS(enableTLSCheckbox.isSelected());
        cfg.setDefaultSenderEmail(defaultSenderEmail.getText());
        cfg.setEmailLanguage((EmailConfig.EmailLanguage) emailLanguage.getSelectedItem());
        cfg.setEnableNTLM(enableNTLMCheckbox.isSelected());
        cfg.setDomain(domainField.getText());
        return cfg;
    }

    private void onSendTestMail(ActionEvent evt) {
        Window parent = SwingUtilities.getWindowAncestor(this) ;
        // The test uses the current, unsaved field values, so settings can be tried before
        // pressing Next.
        EmailHelper.sendTestEmail(parent, createEmailConfig(), sendTestButton);
    }

    private void onEnableMail(ActionEvent evt) {
        boolean enabled = enableMailCheckbox.isSelected();
        // Every mail field follows the master checkbox, and the domain field also follows the NTLM
        // checkbox. fireChange is needed because isNextEnabled depends on this checkbox.
        Stream.of(new JComponent[]{mailHostField, portField, defaultUserField, passwordField,
                enableTLSCheckbox, defaultSenderEmail,
                emailLanguage, enableNTLMCheckbox, domainField})
                .forEach(component -> component.setEnabled(enabled));
        // The loop above has just enabled the domain field unconditionally; this call disables it
        // again if NTLM is off.
        onEnableNTLM(null);
        fireChange();
    }

    private void onEnableNTLM(ActionEvent evt) {
        boolean enable = enableNTLMCheckbox.isSelected();
        // The domain field is editable only when both checkboxes are on; with NTLM checked but
        // mail off, it stays disabled.
        domainField.setEnabled(enable && enableMailCheckbox.isSelected());
    }

    private void initLayout(EmailConfig cfg) {
        removeAll();

        // Two columns: labels take their natural width, and the second column is fixed at 200
        // pixels with its components filling it.
        setLayout(new MigLayout("", "[][fill, 200:200:200]"));

        enableMailCheckbox.addActionListener(this::onEnableMail);
        enableMailCheckbox.setOpaque(false);
        // "split 2" puts the checkbox and the label added next into one cell, so they share the
        // first row.
        add(enableMailCheckbox, "split 2");
        enableMailCheckbox.setSelected(cfg.isEnabled());
        // Applies the loaded enabled state to every mail field, even though most of them are added
        // to the panel only further down.
        onEnableMail(null);

        // A 10-pixel top gap, placed on each label that starts a new field row.
        String GAP = "gaptop 10";
        add(new JLabel("Enable outgoing emails"), "wrap");

        add(new JLabel("Mail Host:"));
        add(mailHostField, "wrap");
        mailHostField.setText(cfg.getMailHost());
        // "wrap, skip 1" places the help text in the second column, under its field.
        add(new JLabel("<html>Hostname for outgoing mail server.</html>"),
                "wrap, skip 1");
        // The listener is attached after setText, so prefilling triggers no validation; the
        // validateInput call at the end makes up for that.
        mailHostField.getDocument().addDocumentListener(validatingListener);

        add(new JLabel("Port:"), GAP);
        add(portField, "wrap");
        portField.setText(Integer.toString(cfg.getPort()));
        add(new JLabel("<html>Port number for outgoing mail server.</html>"),
                "wrap, skip 1");
        portField.getDocument().addDocumentListener(validatingListener);

        add(new JLabel("Default user:"), GAP);
        add(defaultUserField, "wrap");
        defaultUserField.setText(cfg.getDefaultUser());
        add(new JLabel("<html>User account for outgoing mail server authentication."
                + "</html>"),
                "wrap, skip 1");

        add(new JLabel("Password:"), GAP);
        add(passwordField, "wrap");
        passwordField.setText(new String(cfg.getPassword()));
        add(new JLabel("<html>User account for outgoing mail server authentication."
                + "</html>"),
                "wrap, skip 1");

        enableTLSCheckbox.setOpaque(false);
        enableTLSCheckbox.setBorder(null);
        add(new JLabel("Enable TLS:"), GAP);
        add(enableTLSCheckbox, "wrap");
        enableTLSCheckbox.setSelected(cfg.isEnableTLS());
        add(new JLabel("<html>Use STARTTLS for encrypted communication.</html>"),
                "wrap, skip 1");

        add(new JLabel("Default Sender address:"), GAP);
        add(defaultSenderEmail, "wrap");
        defaultSenderEmail.setText(cfg.getDefaultSenderEmail());
        add(new JLabel("<html>Email address mails are sent from.</html>"),
                "wrap, skip 1");

        add(new JLabel("Email language:"), GAP);
        add(emailLanguage, "wrap");
        // The combo lists every EmailLanguage constant. The model must be set before
        // setSelectedItem, or the stored language could not be selected.
        emailLanguage.setModel(new DefaultComboBoxModel<>(EmailConfig.EmailLanguage.values()));
        emailLanguage.setSelectedItem(cfg.getEmailLanguage());

        enableNTLMCheckbox.addActionListener(this::onEnableNTLM);
        enableNTLMCheckbox.setOpaque(false);
        enableNTLMCheckbox.setBorder(null);
        add(new JLabel("Enable NTLM authentication:"), GAP);
        add(enableNTLMCheckbox, "wrap");
        enableNTLMCheckbox.setSelected(cfg.isEnableNTLM());
        // Runs again now that the NTLM checkbox holds its loaded value, because the earlier call
        // through onEnableMail saw its initial state.
        onEnableNTLM(null);
        add(new JLabel("<html>NTLM is an authentication protocol used "
                + "primarily by Microsoft applications.</html>"), "wrap, skip 1");

        add(new JLabel("NTLM Domain:"), GAP);
        add(domainField, "wrap");
        domainField.setText(cfg.getDomain());

        add(sendTestButton, "skip 1, wrap, " + GAP);
        sendTestButton.addActionListener(this::onSendTestMail);

        validate();
        // Sets inputValid from the prefilled values, since the listeners saw none of them.
        validateInput();
    }

    /**
     * Attached only to the host and port fields, the two that isInputValid checks; edits to other
     * fields never change whether Next is allowed.
     */
    private final DocumentListener validatingListener = new DocumentListener() {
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

    private void validateInput() {
        boolean valid = isInputValid() ;
        if(inputValid != valid) {
            inputValid = valid ;
            fireChange();
        }
    }

    /**
     * For example, host "smtp" with port "25" is valid. Port "0" or a blank host is not. A number
     * beyond int range makes parseInt throw, which also counts as invalid.
     */
    private boolean isInputValid() {
        String mailHost = mailHostField.getText() ;
        if(mailHost == null || mailHost.isBlank())
            return false ;

        String port = portField.getText() ;
        if(port == null || port.isBlank())
            return false ;

        try {
            return Integer.parseInt(port) >= 1 ;
        }
        catch(Exception ex) { }

        return false ;
    }

    private static JFormattedTextField createIntTextField() {
	// getInstance follows the default locale; grouping is off so that numbers appear without
	// separators.
	NumberFormat format = NumberFormat.getInstance();
	format.setGroupingUsed(false);
	NumberFormatter formatter = new NumberFormatter(format);
	formatter.setValueClass(Integer.class);
	formatter.setMinimum(1);
	formatter.setMaximum(Integer.MAX_VALUE);
	// With allowsInvalid false, keystrokes that would not give an allowed value are rejected. With
	// commitsOnValidEdit, the field's value is updated on every valid edit, not only when focus is
	// lost.
	formatter.setAllowsInvalid(false);
	formatter.setCommitsOnValidEdit(true);

        return new JFormattedTextField(formatter) ;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) throws Exception {
        // Set before any component exists, so the whole wizard uses the system look and feel.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

        SwingUtilities.invokeLater(() -> {
            ConfigFactory cf = new ConfigFactory(args) ;

            // Creates the configs from the command line arguments on the event dispatch thread and
            // starts the wizard at this step, with no previous view.
            InstallWizard wizard = new InstallWizard(
                    new EmailView(null, cf.createDatabaseConfig(), cf.createPayaraConfig()));
            LogHandler.stopLoggingWhenClosing(wizard);
            wizard.setLocationRelativeTo(null);
            wizard.setVisible(true);
        });
    }
}
