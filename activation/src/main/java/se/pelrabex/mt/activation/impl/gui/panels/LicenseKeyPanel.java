/*
 * Shows the licence key page and decides how activation goes on from it. init fills the key from
 * the previous activation or from the profile property and takes over the wizard's buttons. It
 * keeps Next and the by-file button enabled only while the activator accepts the text as a key.
 * Next runs a KeyWorker, which passes the key to the activator off the event thread and moves to
 * PrivacyPolicyPanel on success. A connection failure offers ByFilePanel instead; any other
 * failure shows a message and stays on this page. The worker locks the field and buttons while it
 * runs and unlocks them in done.
 */
package se.pelrabex.mt.activation.impl.gui.panels;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.mt.activation.impl.gui.Wizard;
import se.pelrabex.slasclient.InvalidRequestException;
import se.pelrabex.slasclient.LicenseKey;
import se.pelrabex.slasclient.UnexpectedRequestException;

/**
 * Wizard step where the user enters the licence key. Next asks the licence server about the key;
 * the first auxiliary button activates by file instead, for computers that cannot reach the
 * server.
 */
public class LicenseKeyPanel extends JPanel {

    private final ResourceBundle bundle = ResourceBundle.getBundle("i18n");
    /**
     * Set by init. The listener, both actions and the worker all read it.
     */
    private Wizard wizard;
    private JLabel keyLabel;
    private JTextField keyField;
    private JLabel hintLabel;

    public LicenseKeyPanel() {
        initComponents();
    }

    public void init(Wizard wizard) {
        this.wizard = wizard;

        wizard.setHeaderTitle(bundle.getString("License_key"));
        wizard.setHeaderDescription("<html>" + bundle.getString("License_key_description") + "</html>");
        wizard.setContent(this);
        wizard.getPreviousButton().setVisible(false);
        wizard.getNextButton().setVisible(true);
        wizard.getNextButton().setAction(createNextAction());
        wizard.getAux1Button().setVisible(true);
        // Aux1 is the only auxiliary button this page uses. Aux2 is hidden in case an earlier page
        // showed it.
        wizard.getAux1Button().setAction(createByFileAction());
        wizard.getAux2Button().setVisible(false);

        // The key of the earlier activation comes first, then the key the profile names.
        Activation prev = wizard.getActivator().getPreviousActivation();
        // The profile key is used only when it is well formed, and never in place of the key from
        // the earlier activation.
        String profileKey = System.getProperty("mt.profile-license-key");
        if (prev != null) {
            // The earlier key goes in unchecked; updateButtons below disables both buttons if the
            // activator does not accept it.
            keyField.setText(prev.getLicenseKey());
        } else if (profileKey != null && LicenseKey.isValid(profileKey)) {
            keyField.setText(profileKey);
        }

        keyField.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void insertUpdate(DocumentEvent e) {
                updateButtons();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateButtons();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateButtons();
            }
        });
        // Called once by hand, because the text was set before the listener was added.
        updateButtons();
    }

    /**
     * Both ways on need a well-formed key.
     */
    private void updateButtons() {
        // The raw text decides the buttons; it is normalized only later, by getKey, when a button
        // is pressed.
        boolean valid = wizard.getActivator().isValidLicenseKey(keyField.getText());
        wizard.getNextButton().setEnabled(valid);
        wizard.getAux1Button().setEnabled(valid);
    }

    private String getKey() {
        // Rebuilds the key from the typed text and returns its string form, so both ways on get
        // the key as LicenseKey renders it rather than as it was typed.
        return new LicenseKey(keyField.getText()).toString();
    }

    private Action createNextAction() {
        Action action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                new KeyWorker(getKey()).execute();
            }
        };
        action.putValue(Action.NAME, bundle.getString("Next"));
        return action;
    }

    private Action createByFileAction() {
        Action action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The by-file way needs no server, so it runs directly without a worker.
                showByFile(getKey());
            }
        };
        action.putValue(Action.NAME, bundle.getString("Activate_by_file"));
        return action;
    }

    private void showByFile(String key) {
        ByFilePanel panel = new ByFilePanel();
        // Shared by the by-file button and the answer to the unreachable-server question, so both
        // open the by-file page with the same key.
        panel.init(wizard, key);
    }

    private void initComponents() {
        keyLabel = new JLabel();
        keyField = new JTextField();
        hintLabel = new JLabel();

        keyLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
        keyLabel.setText(bundle.getString("License_key"));
        keyField.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        // 24 columns sets the preferred width of the field; the layout may still stretch it up to
        // the width of the panel.
        keyField.setColumns(24);
        hintLabel.setText("<html>" + bundle.getString("License_key_hint") + "</html>");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(keyLabel)
                                .addComponent(keyField, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                                .addComponent(hintLabel, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE))
                        .addContainerGap()));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(keyLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(keyField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(hintLabel)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
    }

    /**
     * Hands the key to the activator off the event thread, which asks the licence server about
     * it.
     */
    private class KeyWorker extends SwingWorker<Void, Void> {

        private final String key;

        KeyWorker(String key) {
            this.key = key;
            // hibernate runs in the constructor, on the event thread, so the controls are locked
            // before execute starts the background work.
            hibernate();
        }

        @Override
        protected Void doInBackground() throws Exception {
            // This is the only step off the event thread; any exception it throws reaches done
            // through get.
            wizard.getActivator().setLicenseKey(key);
            return null;
        }

        @Override
        protected void done() {
            try {
                // wakeup runs before get, so the controls are unlocked even when get throws.
                wakeup();
                get();
                // Reached only when setLicenseKey returned normally.
                PrivacyPolicyPanel panel = new PrivacyPolicyPanel();
                panel.init(wizard);
            } catch (ExecutionException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                Throwable th = ex.getCause();
                // An IOException is taken to mean the server could not be reached. Any other
                // failure is shown as an error about the key.
                if (th instanceof IOException) {
                    // The server cannot be reached: offer the way that needs no connection.
                    int answer = JOptionPane.showConfirmDialog(LicenseKeyPanel.this,
                            bundle.getString("License_server_unreachable"),
                            bundle.getString("Activation_failed"), JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);
                    if (answer == JOptionPane.YES_OPTION) {
                        showByFile(key);
                    }
                    // Returns whatever the answer, so no error dialog follows the question.
                    return;
                }
                // The ExecutionException's message is the fallback for causes of other types.
                String msg = ex.getMessage();
                if (th instanceof InvalidRequestException) {
                    msg = ((InvalidRequestException) th).getExplanation();
                } else if (th instanceof UnexpectedRequestException) {
                    msg = bundle.getString("unexpectedError") + ": " + th.getMessage();
                }
                JOptionPane.showMessageDialog(LicenseKeyPanel.this, msg, bundle.getString("Activation_failed"),
                        JOptionPane.ERROR_MESSAGE);
            } catch (Exception ex) {
                // Interruption or any other exception from get is rethrown unchecked.
                throw new RuntimeException(ex);
            }
        }

        private void hibernate() {
            wizard.getNextButton().setEnabled(false);
            wizard.getNextButton().setLoading(true);
            keyField.setEnabled(false);
            // The by-file button is locked as well, so the key cannot go both ways at once.
            wizard.getAux1Button().setEnabled(false);
        }

        private void wakeup() {
            wizard.getNextButton().setLoading(false);
            keyField.setEnabled(true);
            // Next is not simply re-enabled here; updateButtons decides from the key now in the
            // field.
            updateButtons();
        }
    }
}
