/*
 * Wizard step that picks the root directory for server domains and stores it in payaraConfig. The
 * constructor fills in a default root when none is set. The text field is read-only and changes
 * only through the Browse dialog. getNextView checks the choice before advancing: validatePath
 * creates the directory or proves it writable, then isOutputDirEmpty asks for confirmation if the
 * directory already has content, and only after that is the ConfigAccountsView step built.
 */
package se.pelrabex.mt.server.installer.ui.install;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.server.installer.DatabaseConfig;
import se.pelrabex.mt.server.installer.PayaraConfig;

public class DataDirectoryView extends LogView {

    private static final Logger LOG = Logger.getLogger(DataDirectoryView.class.getName());
    private final InstallView previousView;
    private final DatabaseConfig dbConfig;
    private final PayaraConfig payaraConfig;
    /**
     * Never changed in this class, so Next stays enabled and the real checks happen in
     * getNextView.
     */
    private boolean inputValid = true;
    private final Path defaultRoot;

    private final JTextField domainsTextField = new JTextField();

    public DataDirectoryView(InstallView previousView,
            DatabaseConfig dbConfig,
            PayaraConfig payaraConfig) {
        this.previousView = previousView;
        this.dbConfig = dbConfig;
        this.payaraConfig = payaraConfig;
        // Reads the ProgramData environment variable, falls back to C:\ProgramData when it is
        // unset, and appends two fixed subdirectories.
        defaultRoot = Paths.get(System.getenv().getOrDefault("ProgramData", "C:\\ProgramData")).resolve("2conciliate")
                .resolve("domains");
        // Keeps any root already set in payaraConfig; either way initLayout and chooseDirectory
        // get a non-null path.
        if (payaraConfig.getRootDomainsDir() == null) {
            payaraConfig.setRootDomainsDir(defaultRoot);
        }
        initLayout();
    }

    @Override
    public String getTitle() {
        return "Step 3: Data Directory Path";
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
        // validatePath runs first and may create the directory, so the emptiness check afterwards
        // sees an existing, writable directory.
        if (inputValid && validatePath()) {

            if (!isOutputDirEmpty()) {
                Window parent = SwingUtilities.getWindowAncestor(this);
                payaraConfig.getRootDomainsDir();
                // Only an explicit Cancel keeps the wizard here; OK or closing the dialog
                // continues to the next step.
                if (JOptionPane.showConfirmDialog(parent, "A domain already exists. Continue anyway?",
                        "Directory not empty",
                        JOptionPane.OK_CANCEL_OPTION) == JOptionPane.CANCEL_OPTION) {
                    return null;
                }
            }

            return new ConfigAccountsView(this, dbConfig, payaraConfig);
        }

        return null;
    }

    @Override
    public boolean isWorking() {
        return false;
    }

    private void initLayout() {
        removeAll();
        setLayout(new MigLayout());

        var msg = "Domain directory is where the domains are stored. " +
                "The domain contains runtime files such as " +
                "log files and settings.";

        add(new JLabel("<html>" + msg + "</html>"), "span,grow,wrap");
        add(new JLabel("Domain directory:"));
        // Cannot be null here because the constructor set a default.
        domainsTextField.setText(payaraConfig.getRootDomainsDir().toString());
        domainsTextField.setEditable(false);
        add(domainsTextField);
        add(new JButton(createBrowseAction()));

        validate();
    }

    private boolean isOutputDirEmpty() {
        Path path = payaraConfig.getRootDomainsDir();
        // A directory that does not exist yet counts as empty.
        if (!Files.exists(path)) {
            return true;
        }

        try (Stream<Path> stream = Files.list(path)) {
            // The try block closes the listing stream; a single entry of any kind makes the
            // directory non-empty.
            return stream.count() == 0;
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Failed to check if domain dir is empty", ex);
            // A failed listing counts as non-empty, so the user is asked to confirm instead of
            // silently continuing.
            return false;
        }
    }

    private Action createBrowseAction() {
        var action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                var selected = chooseDirectory(payaraConfig.getRootDomainsDir());
                if (selected != null) {
                    // Cancelling the chooser leaves both payaraConfig and the field unchanged.
                    payaraConfig.setRootDomainsDir(selected);
                    domainsTextField.setText(selected.toString());
                }
            }
        };
        action.putValue(Action.NAME, "Browse...");
        return action;
    }

    private Path chooseDirectory(Path def) {
        var chooser = new JFileChooser();

        // Preselects the current root so the dialog opens on it.
        chooser.setSelectedFile(def.toFile());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile().toPath();
        }

        return null;
    }

    private boolean validatePath() {
        var path = payaraConfig.getRootDomainsDir();
        if (path == null) {
            return false;
        }
        try {
            // For an existing directory, creating and deleting a temp file proves write access; a
            // missing directory is created with all its parents.
            if (Files.exists(path)) {
                // Verify the existing directory is writable
                var tmp = Files.createTempFile(path, "test-writable", ".tmp");
                Files.delete(tmp);
            } else {
                Files.createDirectories(path);
            }
        } catch (AccessDeniedException ex) {
            LOG.log(Level.SEVERE, "Failed to create directory", ex);
            JOptionPane.showMessageDialog(DataDirectoryView.this,
                    "Access denied: not allowed to create directory",
                    "Could not create directory",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Could not create directory", ex);
            JOptionPane.showMessageDialog(DataDirectoryView.this,
                    ex.getMessage(),
                    "Failed to create directory",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }
}
