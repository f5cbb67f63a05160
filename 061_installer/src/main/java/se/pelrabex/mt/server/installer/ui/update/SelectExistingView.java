/*
 * Lets the user point the update wizard at an existing server domain directory and enables Next
 * only while a valid one is selected. The constructor checks a default location under the
 * ProgramData environment folder and preselects it if it holds config/domain.xml; initLayout then
 * shows whatever is selected. The Browse button opens a directory chooser at the current
 * selection. A valid pick replaces that selection and calls fireChange, while an invalid one shows
 * an error and keeps the earlier choice. getNextView hands the selected directory and the
 * ConfigFactory to a new UpdateView.
 */
package se.pelrabex.mt.server.installer.ui.update;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.server.installer.ConfigFactory;
import se.pelrabex.mt.server.installer.ui.install.InstallView;
import se.pelrabex.mt.server.installer.ui.install.LogView;

public class SelectExistingView extends LogView {

    private final static Logger LOG = Logger.getLogger(SelectExistingView.class.getName());

    private final InstallView previousView;
    /**
     * The constructor always overwrites this with the result of the default-directory check, so
     * the starting value has no effect.
     */
    private boolean inputValid = true;
    private final JTextField domainsTextField = new JTextField();
    private Path selectedDirectory;
    private final ConfigFactory cf;

    public SelectExistingView(InstallView previousView,
            ConfigFactory cf) {
        this.previousView = previousView;
        this.cf = cf;
        // ProgramData is read from the environment, falling back to C:\ProgramData when it is
        // unset, and the fixed subfolders are appended under it.
        Path defaultDir = Paths.get(System.getenv().getOrDefault("ProgramData", "C:\\ProgramData"))
                .resolve("2conciliate").resolve("domains").resolve("2c8");
        if (isValidDomain(defaultDir)) {
            selectedDirectory = defaultDir;
            inputValid = true;
        } else {
            inputValid = false;
        }
        initLayout();
    }

    @Override
    public String getTitle() {
        return "2c8 Server: Select existing installation";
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
            return new UpdateView(this, selectedDirectory, cf);
        } else {
            return null;
        }
    }

    @Override
    public boolean isWorking() {
        return false;
    }

    private void initLayout() {
        removeAll();
        setLayout(new MigLayout());

        String msg = "Select the existing domain directory." +
                " The default directory is C:\\ProgramData\\2conciliate\\domains\\2c8";
        add(new JLabel("<html>" + msg + "</html>"), "span,grow,wrap");

        add(new JLabel("Domain directory:"));
        // When no default was found the field stays empty, since setText(null) clears it.
        domainsTextField.setText(selectedDirectory == null ? null : selectedDirectory.toAbsolutePath().toString());
        domainsTextField.setEditable(false);
        add(domainsTextField, "wmin 300");
        add(new JButton(createBrowseAction()));

        validate();
    }

    private Action createBrowseAction() {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A cancelled chooser returns null and leaves the current selection and inputValid
                // untouched.
                Path selected = chooseDirectory(selectedDirectory);
                if (selected != null) {
                    if (isValidDomain(selected)) {
                        selectedDirectory = selected;
                        domainsTextField.setText(selected.toString());
                        inputValid = true;
                        fireChange();
                    } else {
                        // An invalid pick keeps the earlier selection and inputValid, so no
                        // fireChange is needed.
                        Window parent = SwingUtilities.getWindowAncestor(SelectExistingView.this);
                        JOptionPane.showMessageDialog(parent, "The directory does not contain a domain.", "Invalid directory", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        };
        action.putValue(Action.NAME, "Browse...");
        return action;
    }

    private Path chooseDirectory(Path def) {
        JFileChooser chooser = new JFileChooser();
        // With a current selection the chooser opens on that directory; with null it opens at its
        // own default.
        if (def != null) {
            chooser.setSelectedFile(def.toFile());
        }
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile().toPath();
        } else {
            return null;
        }
    }

    /**
     * A path counts as a domain only if it is non-null, exists and contains config/domain.xml;
     * each failed check logs its reason at WARNING and returns false.
     */
    private boolean isValidDomain(Path dir) {
        if (dir == null) {
            LOG.warning("Domain dir is null, not valid domain");
            return false;
        }
        if (!Files.exists(dir)) {
            LOG.warning("Domain dir does not exist, not valid domain");
            return false;
        }
        if (!Files.exists(dir.resolve("config/domain.xml"))) {
            LOG.warning("Domain dir does not contain config/domain.xml, not valid domain");
            return false;
        }
        return true;
    }
}
