/*
 * Lets the user pick a PKCS#12 certificate file for the server, checks it, and only then unlocks
 * the wizard's Next step. The Browse button opens a file chooser seeded from a per-package
 * preference and asks for the file's password. It rejects passwords under six characters and runs
 * Keymaker's rule check, which also yields the alias. On success the path, alias and password are
 * kept and inputValid turns true; every outcome calls fireChange so the wizard re-reads
 * isNextEnabled. getNextView passes these values, with the domain directory and ConfigFactory,
 * into an UpdateCertificateView.
 */
package se.pelrabex.mt.server.installer.ui.update;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStoreException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.server.installer.ConfigFactory;
import se.pelrabex.mt.server.installer.ui.install.InstallView;
import se.pelrabex.mt.server.installer.ui.install.LogView;
import se.pelrabex.sslcertificatechecker.CertificatePasswordDialog;
import se.pelrabex.sslcertificatechecker.Keymaker;

public class SelectCertificateView extends LogView {

    private final static Logger LOG = Logger.getLogger(SelectCertificateView.class.getName());

    private final InstallView previousView;
    /**
     * Disabled, so the path changes only through the browse dialog; getNextView reads the chosen
     * path back from its text.
     */
    private final JTextField tfCertFile = new JTextField();
    /**
     * Alias returned by Keymaker's check, passed to UpdateCertificateView as the entry to copy.
     */
    private String certificateAlias;
    /**
     * Set only after a file passes validation; a cancelled or failed attempt keeps the old value
     * but clears inputValid, so Next stays disabled.
     */
    private char[] certificatePassword;

    /**
     * Starts false, so Next stays disabled until a file has been validated.
     */
    private boolean inputValid = false;

    private final Path domainDir;
    private final ConfigFactory cf;

    public SelectCertificateView(InstallView previousView, Path domainDir,
            ConfigFactory cf) {
        this.previousView = previousView;
        this.domainDir = domainDir;
        this.cf = cf;
        initLayout();
    }

    private void initLayout() {
        removeAll();
        setLayout(new MigLayout(""));

        tfCertFile.setEnabled(false);
        add(new JLabel("New certificate file:"));
        add(tfCertFile, "wmin 300");
        add(new JButton(createBrowseAction()));

    }

    @Override
    public String getTitle() {
        return "2c8 Server: Update certificate";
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
        return inputValid;
    }

    @Override
    public InstallView getNextView() {
        if (inputValid) {
            // Returns null while inputValid is false, the same flag isNextEnabled reports.
            return new UpdateCertificateView(this, domainDir, Paths.get(tfCertFile.getText()),
                    certificateAlias, certificatePassword, cf);
        } else {
            return null;
        }
    }

    @Override
    public boolean isWorking() {
        return false;
    }

    private Action createBrowseAction() {
        AbstractAction action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showBrowseDialog();
            }
        };
        action.putValue(Action.NAME, "Browse...");
        return action;
    }

    private void showBrowseDialog() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                String name = f.getName().toLowerCase();
                // Directories pass so the user can navigate; files are shown only if the name ends
                // in .pfx or .p12 in any letter case, e.g. CERT.PFX matches after lower-casing.
                return f.isDirectory() || name.endsWith(".pfx") || name.endsWith(".p12");
            }

            @Override
            public String getDescription() {
                return "PKCS#12 file (*.pfx, *.p12)";
            }
        });
        try {
            // Last validated path, stored under the key certificate-path; a failed read is logged
            // and the chooser opens at its default location.
            String path = Preferences.userNodeForPackage(getClass()).get("certificate-path",
                    null);
            if (path != null) {
                chooser.setSelectedFile(Paths.get(path).toFile());
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to get preferences", ex);
        }
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            Path srcKeyStore = chooser.getSelectedFile().toPath();
            Window parent = SwingUtilities.getWindowAncestor(this);
            // A null result means the password dialog was cancelled, which clears the field and
            // disables Next.
            char[] srcPasswd = CertificatePasswordDialog.showPassword(srcKeyStore, parent);
            if (srcPasswd == null) {
                tfCertFile.setText("");
                inputValid = false;
                fireChange();
                return;
            }
            try {
                // A five-character password is rejected before the keystore is opened; throwing
                // KeyStoreException routes it to the same error dialog as a failed rule check.
                if (srcPasswd.length < 6) {
                    throw new KeyStoreException("The password must be 6 characters or longer");
                }
                certificateAlias = Keymaker.verifyCertificateFollowsRules(srcKeyStore, srcPasswd);
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to validate certificate file", ex);
                // When the exception wraps another, the text becomes "message: cause message", so
                // the dialog also shows the underlying reason.
                String message = ex.getMessage();
                if (ex.getCause() != null) {
                    message += ": " + ex.getCause().getMessage();
                }
                JOptionPane.showMessageDialog(parent, message,
                        "Failed to open certificate file", JOptionPane.ERROR_MESSAGE);
                tfCertFile.setText("");
                inputValid = false;
                fireChange();
                return;
            }
            // The fields are set only after validation succeeds; fireChange then lets the wizard
            // enable Next.
            certificatePassword = srcPasswd;
            tfCertFile.setText(chooser.getSelectedFile().toString());
            inputValid = true;
            fireChange();
            try {
                // The path is remembered only on success and after the UI is updated, so a failed
                // preference write is logged without undoing the valid selection.
                Preferences.userNodeForPackage(getClass()).put("certificate-path",
                        chooser.getSelectedFile().toString());
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Failed to set preferences", ex);
            }
        }
    }
}
