/*
 * Lets the user edit an FTPCopyProfile in a Swing panel that plugs into the upload framework
 * through UploadProfileEditor. The constructor builds the layout, copies the profile into the
 * fields with load, and only then attaches listeners, which set the changed flag and keep
 * dependent fields enabled or disabled. save checks the web address and then copies every field
 * back to the profile in one pass. close asks whether to save and reports the answer as a number
 * for the caller to act on. testConnection builds a transfer from the current, possibly unsaved,
 * field values and runs it on a background SwingWorker.
 */
package se.pelrabex.mt.upload.ftp.editor;

import java.awt.event.ItemEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.editor.UploadProfileEditor;
import se.pelrabex.mt.upload.ftp.Babel;
import se.pelrabex.mt.upload.ftp.FTPCopyProfile;
import se.pelrabex.mt.upload.ftp.FTPUploadService;
import se.pelrabex.mt.upload.ftp.utils.TransferFactory;

/**
 * Edits an FTP upload profile: the server, how to log on, the target folder, the web address of
 * the published material and the zip options. The profile is written on save only.
 */
public class FTPProfilePanelEditor extends JPanel implements UploadProfileEditor {

    private final FTPUploadService service;
    private final MTStore store;
    private final FTPCopyProfile profile;
    private final Babel babel = Babel.getInstance();
    /**
     * True when the fields may differ from the profile as last loaded or saved, or when the
     * profile is new; save and close both return 0 at once when it is false.
     */
    private boolean changed;

    private final JTextField txtTitle = new JTextField();
    private final JTextField txtDescription = new JTextField();
    private final JComboBox<FTPCopyProfile.Protocol> cbProtocol = new JComboBox<>(FTPCopyProfile.Protocol.values());
    private final JTextField txtServer = new JTextField();
    /**
     * Starts at 21 within 1 to 65535; load replaces this value with the profile's port.
     */
    private final JSpinner spPort = new JSpinner(new SpinnerNumberModel(21, 1, 65535, 1));
    private final JComboBox<FTPCopyProfile.LogonType> cbLogonType = new JComboBox<>(FTPCopyProfile.LogonType.values());
    private final JTextField txtUsername = new JTextField();
    private final JPasswordField txtPassword = new JPasswordField();
    private final JTextField txtPath = new JTextField();
    private final JTextField txtWebURL = new JTextField();
    private final JCheckBox checkBoxZipped = new JCheckBox();
    private final JCheckBox checkBoxOnlyZipped = new JCheckBox();
    private final JTextField txtZipFileName = new JTextField();
    private final JButton btnTest = new JButton();
    /**
     * A single space rather than empty text, so the label has the height of one line of text
     * before the first test.
     */
    private final JLabel lblTestResult = new JLabel(" ");

    public FTPProfilePanelEditor(FTPUploadService service, MTStore store, FTPCopyProfile profile, boolean isNew) {
        this.service = service;
        this.store = store;
        this.profile = profile;
        // A new profile starts as changed, so save writes it even if nothing is edited, and close
        // asks before discarding it.
        this.changed = isNew;
        initComponents();
        // load runs before addListeners; otherwise setSelectedItem on the protocol box could fire
        // the protocol listener and replace the stored port with the protocol's default, and every
        // setText would mark the editor changed.
        load();
        addListeners();
    }

    private void load() {
        txtTitle.setText(profile.getTitle());
        txtDescription.setText(profile.getDescription());
        cbProtocol.setSelectedItem(profile.getProtocol());
        txtServer.setText(profile.getServer());
        spPort.setValue(profile.getPort());
        cbLogonType.setSelectedItem(profile.getLogonType());
        txtUsername.setText(profile.getUsername());
        // A prompted password is never shown or kept here.
        txtPassword.setText(profile.getLogonType() == FTPCopyProfile.LogonType.NORMAL && profile.getPassword() != null
                ? profile.getPassword() : "");
        txtPath.setText(profile.getPath());
        // A profile without a web address shows an empty field, which save turns back into a null
        // publish location.
        txtWebURL.setText(profile.isWebbable() ? profile.getURL().toExternalForm() : "");
        checkBoxZipped.setSelected(profile.isZipped());
        checkBoxOnlyZipped.setSelected(profile.isZipOnly());
        // A null zip name shows as empty; save maps a blank name back to null.
        txtZipFileName.setText(profile.getZipFileName() != null ? profile.getZipFileName() : "");
        // Called directly because the listeners that keep the enabled state in step are not
        // attached yet.
        updateEnabled();
    }

    private void addListeners() {
        DocumentListener documentListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changed = true;
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changed = true;
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                changed = true;
            }
        };
        // JPasswordField is a JTextField, so password edits count as changes too; all text fields
        // share one listener.
        for (JTextField field : new JTextField[]{txtTitle, txtDescription, txtServer, txtUsername,
            txtPassword, txtPath, txtWebURL, txtZipFileName}) {
            field.getDocument().addDocumentListener(documentListener);
        }
        // This also fires when the protocol listener resets the port.
        spPort.addChangeListener(e -> changed = true);
        cbProtocol.addItemListener(e -> {
            // Item listeners get a DESELECTED event for the old item as well as SELECTED for the
            // new one; the check runs the body once per switch.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                // Switching protocol moves the port to the new protocol's default.
                spPort.setValue(((FTPCopyProfile.Protocol) e.getItem()).getDefaultPort());
                changed = true;
            }
        });
        cbLogonType.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                updateEnabled();
                changed = true;
            }
        });
        // There is no state check, because both ticking and unticking change which zip fields are
        // enabled.
        checkBoxZipped.addItemListener(e -> {
            updateEnabled();
            changed = true;
        });
        checkBoxOnlyZipped.addItemListener(e -> changed = true);
        btnTest.addActionListener(e -> testConnection());
    }

    private void updateEnabled() {
        FTPCopyProfile.LogonType logonType = (FTPCopyProfile.LogonType) cbLogonType.getSelectedItem();
        // The username is editable for every logon type except anonymous, and the password only
        // for NORMAL; with ASK_FOR_PASSWORD the password is typed when connecting.
        txtUsername.setEnabled(logonType != FTPCopyProfile.LogonType.ANONYMOUS);
        txtPassword.setEnabled(logonType == FTPCopyProfile.LogonType.NORMAL);
        checkBoxOnlyZipped.setEnabled(checkBoxZipped.isSelected());
        txtZipFileName.setEnabled(checkBoxZipped.isSelected());
    }

    private String getUsername() {
        // Anonymous logon uses the conventional anonymous account.
        return cbLogonType.getSelectedItem() == FTPCopyProfile.LogonType.ANONYMOUS
                ? "anonymous" : txtUsername.getText().trim();
    }

    /**
     * Unlike the username, the typed password is not trimmed.
     */
    private String getPassword() {
        FTPCopyProfile.LogonType logonType = (FTPCopyProfile.LogonType) cbLogonType.getSelectedItem();
        if (logonType == FTPCopyProfile.LogonType.ANONYMOUS) {
            return "anonymous";
        } else if (logonType == FTPCopyProfile.LogonType.ASK_FOR_PASSWORD) {
            // Null marks a prompted password: testConnection then asks for one, and save stores
            // the null so no password is kept.
            return null;
        }
        return new String(txtPassword.getPassword());
    }

    private void testConnection() {
        String password = getPassword();
        if (password == null) {
            PasswordPanel passwordPanel = new PasswordPanel();
            String[] options = new String[]{babel.getString("okButton.text"), babel.getString("cancelButton.text")};
            int option = JOptionPane.showOptionDialog(this, passwordPanel, babel.getString("PasswordPanel.title"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
            // Anything but the first option aborts before any connection is made, including Cancel
            // and closing the dialog, which returns -1.
            if (option != 0) {
                return;
            }
            // The prompted password is used for this test only and is never written to the
            // profile.
            password = passwordPanel.getPassword();
        }
        // The button stays disabled until done re-enables it, so only one test runs from this
        // panel at a time.
        btnTest.setEnabled(false);
        lblTestResult.setText(babel.getString("FTPProfileEditor.testing"));
        // Built from the current field values rather than the stored profile, so unsaved edits can
        // be tested.
        new FTPCopyProfile.TestConnectionWorker(TransferFactory.createFTPUtil(
                (FTPCopyProfile.Protocol) cbProtocol.getSelectedItem(),
                txtServer.getText().trim(),
                (Integer) spPort.getValue(),
                getUsername(),
                password)) {
            @Override
            protected void done() {
                boolean success = false;
                try {
                    // An interrupt or an exception inside the worker is logged and shown as a
                    // failed test.
                    success = get();
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(FTPProfilePanelEditor.class.getName()).log(Level.WARNING, null, ex);
                }
                lblTestResult.setText(babel.getString(success
                        ? "FTPProfileEditor.testSucceeded" : "FTPProfileEditor.testFailed"));
                btnTest.setEnabled(true);
            }
        }.execute();
    }

    @Override
    public JPanel getPanel() {
        return this;
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    /**
     * Returns 2 for Yes (save, then close), 0 for No or when nothing changed, and 1 for Cancel.
     */
    @Override
    public int close() {
        if (!changed) {
            return 0;
        }
        String yesOption = babel.getString("yesButton.text");
        String noOption = babel.getString("noButton.text");
        String cancelOption = babel.getString("cancelButton.text");
        // The dialog returns the index of the chosen option: 0 for Yes, 1 for No, 2 for Cancel, or
        // -1 when the window is closed; No is preselected.
        int result = JOptionPane.showOptionDialog(this,
                babel.getString("FTPProfileEditor.saveChangesMessage"),
                babel.getString("FTPProfileEditor.saveChangesTitle"),
                JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
                new Object[]{yesOption, noOption, cancelOption}, noOption);
        if (result == 0) {
            return 2;
        } else if (result == 1) {
            return 0;
        }
        // Both Cancel and a closed window (-1) end here, so closing the window keeps the editor
        // open like Cancel; close itself never saves.
        return 1;
    }

    /**
     * Returns 1 and keeps the profile as it was when the web address is not a valid URL; 0 after
     * the fields are written to the profile, or when nothing changed.
     */
    @Override
    public int save() throws UploadException {
        if (!changed) {
            return 0;
        }
        // The address is parsed before any setter runs, so a rejected address leaves the profile
        // untouched and changed stays true for another try. A blank field gives null, which clears
        // the publish location.
        URL webURL = null;
        if (!txtWebURL.getText().trim().isEmpty()) {
            try {
                webURL = new URL(txtWebURL.getText().trim());
            } catch (MalformedURLException ex) {
                Logger.getLogger(FTPProfilePanelEditor.class.getName()).log(Level.INFO, null, ex);
                JOptionPane.showMessageDialog(this, babel.getString("FTPProfileEditor.errorWebUrl.message"),
                        babel.getString("FTPProfileEditor.errorWebUrl.title"), JOptionPane.ERROR_MESSAGE);
                return 1;
            }
        }
        // Title and description are stored as typed, while the other text fields are trimmed.
        profile.setTitle(txtTitle.getText());
        profile.setDescription(txtDescription.getText());
        profile.setProtocol((FTPCopyProfile.Protocol) cbProtocol.getSelectedItem());
        profile.setServer(txtServer.getText().trim());
        profile.setPort((Integer) spPort.getValue());
        profile.setLogonType((FTPCopyProfile.LogonType) cbLogonType.getSelectedItem());
        // With anonymous logon the profile gets "anonymous" as both username and password,
        // whatever the disabled fields still hold.
        profile.setUsername(getUsername());
        profile.setPassword(getPassword());
        profile.setPath(txtPath.getText().trim());
        profile.setPublishLocation(webURL);
        profile.setZipped(checkBoxZipped.isSelected());
        profile.setZipOnly(checkBoxOnlyZipped.isSelected());
        // A blank zip name is stored as null, matching how load shows null as empty.
        profile.setZipFileName(txtZipFileName.getText().trim().isEmpty() ? null : txtZipFileName.getText().trim());
        // Cleared only after every setter has run, so a later close won't prompt, and another save
        // does nothing until the next edit.
        changed = false;
        return 0;
    }

    private JLabel label(String key) {
        JLabel label = new JLabel(babel.getString(key));
        // Right alignment puts each label against the field column, in line with the
        // trailing-aligned label group of the layout.
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        return label;
    }

    private void initComponents() {
        JLabel lblTitle = label("FTPProfileEditor.title");
        JLabel lblDescription = label("FTPProfileEditor.description");
        JLabel lblProtocol = label("FTPProfileEditor.protocol");
        JLabel lblServer = label("FTPProfileEditor.server");
        JLabel lblPort = label("FTPProfileEditor.port");
        JLabel lblLogonType = label("FTPProfileEditor.logonType");
        JLabel lblUsername = label("FTPProfileEditor.username");
        JLabel lblPassword = label("FTPProfileEditor.password");
        JLabel lblPath = label("FTPProfileEditor.path");
        JLabel lblWebURL = label("FTPProfileEditor.webURL");
        checkBoxZipped.setText(babel.getString("FTPProfileEditor.useZip"));
        checkBoxOnlyZipped.setText(babel.getString("FTPProfileEditor.onlyZipped"));
        btnTest.setText(babel.getString("FTPProfileEditor.testConnection"));
        txtZipFileName.setToolTipText(babel.getString("FTPProfileEditor.zipFileNameDefault"));
        // A port is shown without digit grouping.
        spPort.setEditor(new JSpinner.NumberEditor(spPort, "#"));

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        // Two columns: labels aligned to their right edge and fields to their left. The port label
        // and spinner share the server's row, with the spinner fixed at 80 px so the server field
        // takes any extra width. The zip check boxes, the zip name and the test row have no label.
        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                        .addComponent(lblTitle)
                        .addComponent(lblDescription)
                        .addComponent(lblProtocol)
                        .addComponent(lblServer)
                        .addComponent(lblLogonType)
                        .addComponent(lblUsername)
                        .addComponent(lblPassword)
                        .addComponent(lblPath)
                        .addComponent(lblWebURL))
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(txtTitle)
                        .addComponent(txtDescription)
                        .addComponent(cbProtocol, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(txtServer)
                                .addComponent(lblPort)
                                .addComponent(spPort, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE))
                        .addComponent(cbLogonType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(txtUsername)
                        .addComponent(txtPassword)
                        .addComponent(txtPath)
                        .addComponent(txtWebURL)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(checkBoxZipped)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(checkBoxOnlyZipped))
                        .addComponent(txtZipFileName)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(btnTest)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(lblTestResult))));
        // One baseline-aligned row per label and field, with 12 px gaps setting apart the zip
        // options and the test row. The zip name field is held at its preferred height so it
        // doesn't stretch vertically.
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(lblTitle).addComponent(txtTitle))
                .addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(lblDescription).addComponent(txtDescription))
                .addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(lblProtocol).addComponent(cbProtocol))
                .addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(lblServer).addComponent(txtServer)
                        .addComponent(lblPort).addComponent(spPort))
                .addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(lblLogonType).addComponent(cbLogonType))
                .addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(lblUsername).addComponent(txtUsername))
                .addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(lblPassword).addComponent(txtPassword))
                .addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(lblPath).addComponent(txtPath))
                .addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(lblWebURL).addComponent(txtWebURL))
                .addGap(12)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(checkBoxZipped).addComponent(checkBoxOnlyZipped))
                .addComponent(txtZipFileName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(12)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(btnTest).addComponent(lblTestResult)));
    }
}
