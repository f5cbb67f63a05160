/*
 * Shows the last install step: a text summary of the server, application server and database
 * settings that the user can edit, copy to the clipboard or save as a UTF-8 text file. The
 * constructor builds the form, whose text area holds a template with $-prefixed placeholders. It
 * then calls replaceVariables, which swaps each placeholder for a value that createVariables reads
 * from the two config objects. Both password placeholders get a fixed marker instead of a secret.
 * The two buttons act on whatever the text area holds when they are clicked, so the user's edits
 * are kept.
 */
package se.pelrabex.mt.server.installer.ui.install;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.filechooser.FileFilter;

import se.pelrabex.mt.server.installer.DatabaseConfig;
import se.pelrabex.mt.server.installer.PayaraConfig;

public class DocumentationView extends AbstractInstallView {
    private static final Logger LOG = Logger.getLogger(
            DocumentationView.class.getName());

    /**
     * Kept only so that getPreviousView can return the step to go back to.
     */
    private final InstallView previousView;
    private final PayaraConfig gfConfig ;
    private final DatabaseConfig dbConfig ;

    /** Creates new form DocumentationView */
    public DocumentationView(InstallView previousView,
            DatabaseConfig dbConfig, PayaraConfig gfConfig) {
        this.gfConfig = gfConfig ;
        this.dbConfig = dbConfig;

        this.previousView = previousView;
        initComponents();
        // This must come after initComponents, because the template text is set there. It also
        // needs both config fields assigned above, because createVariables reads them.
        textArea.setText(replaceVariables(textArea.getText()));
    }

    @Override
    public String getTitle() {
        return "Step 8: End user documentation";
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
    public boolean isWorking() {
        // Nothing on this step runs in the background, so the wizard never has to wait on it.
        return false;
    }

    private String replaceVariables(String str) {
        Map<String, String> vars = createVariables();
        // Each key gets a "$" prefix and is replaced literally wherever it occurs, so "HTTP Port:
        // $http-port" with port 8080 becomes "HTTP Port: 8080". HashMap order is unspecified, so
        // no key may be a prefix of a longer one: a key "http" would rewrite the start of
        // "$http-port". A placeholder with no key stays as typed.
        for (Map.Entry<String, String> entry : vars.entrySet()) {
            str = str.replace("$"+entry.getKey(), entry.getValue());
        }
        return str;
    }

    private Map<String, String> createVariables() {
        Map<String, String> vars = new HashMap<>();
        // Ports are written as plain decimal text, with no grouping separators.
        vars.put("http-port", Integer.toString(gfConfig.getHTTPPort()));
        vars.put("https-port", Integer.toString(gfConfig.getHTTPSPort()));
        vars.put("version", "2026.1-u3");
        vars.put("installdir", getInstallDir());
        vars.put("admin-port", Integer.toString(gfConfig.getAdminPort()));
        vars.put("admin-user", gfConfig.getAdminUser());
        // The placeholder gets a marker rather than the real password, so the text can be mailed
        // or saved without the admin password.
        vars.put("admin-password", "<not included>");

        vars.put("db-hostname", dbConfig.getHost());
        vars.put("db-port", Integer.toString(
                dbConfig.getPort()));
        vars.put("db-instance", dbConfig.getInstance());
        vars.put("db-name", dbConfig.getDatabase());
        vars.put("db-user", dbConfig.getUser());

        // Both SSL entries depend on whether a certificate is configured.
        // Otherwise the text shows "n/a".
        vars.put("ssl-password", gfConfig.isSSLCertificate() ?
                "<not included>" : "n/a");

        // The expiry getter is reached only when a certificate is configured, and its value
        // appears in the text in its toString form.
        vars.put("ssl-expires", gfConfig.isSSLCertificate() ?
                gfConfig.getSSLCertificateValidUntil().toString() : "n/a");

        return vars;
    }

    private String getInstallDir() {
        // The process working directory is reported as the installation folder; no config value is
        // consulted.
        return System.getProperty("user.dir");
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        instructionsLabel = new JLabel();
        textAreaScrollPane = new JScrollPane();
        textArea = new JTextArea();
        copyButton = new JButton();
        saveButton = new JButton();

        // Not opaque, so the wizard's background shows around the components.
        setOpaque(false);

        instructionsLabel.setText("<html>Please edit and email the following to "
                + "support@vendor.example, so that we can create custom "
                + "documentation and installation packages for the "
                + "end users of your 2c8 Server.</html>");

        // These set only a small preferred size; the layout below stretches the scroll pane to
        // fill the panel.
        textArea.setColumns(20);
        textArea.setRows(5);
        // Template text. Each $name token must match a key in createVariables or it is shown
        // unchanged. The angle-bracket prompts are left for the user to overwrite.
        textArea.setText("Organization: <Please enter the name of "
                + "the organization> \n"
                + "Server hostname: <Please enter this servers host name that the clients should connect to>\n"
                + "HTTP Port: $http-port\n"
                + "HTTPS Port: $https-port\n"
                + "Version: $version\n"
                + "\n"
                + "Note: The following details are not neccessary, "
                + "but helpful \n"
                + "in future support issues and upgrades. \n\n"
                + "Payara installation details\n"
                + "Installation folder: $installdir\n"
                + "Admin port: $admin-port\n"
                + "Admin user: $admin-user\n"
                + "Admin password: $admin-password\n"
                + "Keystore password: $ssl-password\n"
                + "SSL certificate expires: $ssl-expires\n\n"
                + "Database details\n"
                + "Hostname: $db-hostname\n"
                + "Port: $db-port\n"
                + "Instance name: $db-instance\n"
                + "Database name: $db-name\n"
                + "User: $db-user");
        textAreaScrollPane.setViewportView(textArea);

        copyButton.setText("Copy to clipboard");
        copyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                copyButtonActionPerformed(evt);
            }
        });

        saveButton.setText("Save to file...");
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the label and the scroll pane span the full width between the container
        // gaps, and the two buttons sit side by side at the leading edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(textAreaScrollPane, GroupLayout.Alignment.TRAILING)
                    .addComponent(instructionsLabel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 751, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(copyButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(saveButton)))
                .addContainerGap())
        );
        // Vertically, the label keeps its preferred height, the scroll pane (preferred 405 pixels)
        // takes all spare height, and the buttons share a baseline.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(instructionsLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(textAreaScrollPane, GroupLayout.DEFAULT_SIZE, 405, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(copyButton)
                    .addComponent(saveButton))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void saveButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_saveButtonActionPerformed
        // Create a file chooser
        final JFileChooser fc = new JFileChooser() ;
        // Directories must pass the filter, or the user could not browse into them. Other files
        // are listed only if the name ends in ".txt", in any letter case.
        fc.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isDirectory() ? true :
                        f.getName().toLowerCase().endsWith(".txt") ;
            }

            @Override
            public String getDescription() {
                return "Text file (*.txt)" ;
            }
        });
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY) ;

        // In response to a button click:
        int returnVal = fc.showSaveDialog(this);
        // Cancelling, or a dialog error, writes nothing.
        if(returnVal != JFileChooser.APPROVE_OPTION) return ;

        try {
            Path path = fc.getSelectedFile().toPath() ;
            // Adds the extension when it is missing: "support-info" becomes "support-info.txt",
            // while "Notes.TXT" is kept as typed because the check ignores case.
            if(!path.toString().toLowerCase().endsWith(".txt"))
                path = path.getParent().resolve(path.getFileName().toString()
                    + ".txt") ;

            // CREATE together with TRUNCATE_EXISTING makes a new file or overwrites an existing
            // one completely, with no prompt.
            Files.write(path, textArea.getText().getBytes("UTF-8"), StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING) ;
        }
        catch(Exception ex) {
            // Any failure, such as a folder that cannot be written, is logged and shown with the
            // exception message; the step stays usable for another try.
            LOG.log(Level.INFO, "Failed to write to file", ex);
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Failed to write to file",
                    JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_saveButtonActionPerformed

    private void copyButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_copyButtonActionPerformed
        // Takes the current text, including the user's edits, not the original template.
        StringSelection selection = new StringSelection(textArea.getText());
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The same selection object is passed as both the contents and the clipboard owner.
        clipboard.setContents(selection, selection);
    }//GEN-LAST:event_copyButtonActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton copyButton;
    private JLabel instructionsLabel;
    private JScrollPane textAreaScrollPane;
    private JButton saveButton;
    private JTextArea textArea;
    // End of variables declaration//GEN-END:variables
}
