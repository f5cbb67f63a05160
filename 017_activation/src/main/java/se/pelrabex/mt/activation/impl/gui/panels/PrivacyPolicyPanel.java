/*
 * Shows the privacy-policy step of the activation wizard and keeps the wizard's Next button
 * disabled until the user ticks the agreement checkbox. The policy HTML is read from a classpath
 * resource on a background SwingWorker and placed in the upper editor pane when it finishes. The
 * constructor only builds the components, so init must be called afterwards to attach the wizard
 * and reconfigure its header and buttons. Next then moves to a Details2Panel or a FinishedPanel,
 * depending on the activator. Links in the agreement text open either a bundled PDF or the system
 * browser.
 */
package se.pelrabex.mt.activation.impl.gui.panels;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;
import javax.swing.event.HyperlinkEvent;

import se.pelrabex.mt.activation.impl.gui.Wizard;
import se.pelrabex.mt.tools.file.FileUtil;

public class PrivacyPolicyPanel extends javax.swing.JPanel {

    private final ResourceBundle bundle = ResourceBundle.getBundle("i18n");
    /**
     * Null until init runs, and agreeStateChanged and the Next action both dereference it.
     */
    private Wizard wizard;
    private JCheckBox acceptAgreementCheckbox;
    private JEditorPane acceptAgreementEditor;
    private JEditorPane editorPane;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;

    /**
     * Creates new form PrivacyPolicyPanel
     */
    public PrivacyPolicyPanel() {
        initComponents();
        // Removes the borders so the policy text sits flat inside the panel rather than in a
        // framed box.
        jScrollPane1.setBorder(BorderFactory.createEmptyBorder());
        editorPane.setBorder(BorderFactory.createEmptyBorder());
        // The listener is attached before any wizard exists, so the checkbox must not change state
        // before init has been called.
        acceptAgreementCheckbox.addItemListener(this::agreeStateChanged);
        initAgreementEditor();
        // Loading starts at construction time, off the event thread, so the panel can be shown
        // while the resource is still being read.
        new FileWorker().execute();
    }

    /**
     * Takes over the shared wizard for this step: it sets the header, makes this panel the content
     * and installs a fresh Next action. Previous and both auxiliary buttons are hidden.
     */
    public void init(Wizard wizard) {
        this.wizard = wizard;
        wizard.setHeaderTitle(bundle.getString("Privacy_Title"));
        wizard.setHeaderDescription("<html>" + bundle.getString("Privacy_Description") + "</html>");
        wizard.setContent(this);
        wizard.getPreviousButton().setVisible(false);
        wizard.getNextButton().setVisible(true);
        wizard.getNextButton().setAction(createNextAction());
        // Disabling comes after setAction because the action's own enabled state would otherwise
        // apply; from here on only agreeStateChanged turns it back on.
        wizard.getNextButton().setEnabled(false);
        wizard.getAux1Button().setVisible(false);
        wizard.getAux2Button().setVisible(false);
    }

    /**
     * The agreement text is an HTML resource string shown in a read-only editor pane, so links in
     * it fire hyperlink events instead of being edited.
     */
    private void initAgreementEditor() {
        acceptAgreementEditor.setEditorKit(
                JEditorPane.createEditorKitForContentType("text/html"));
        acceptAgreementEditor.setEditable(false);
        acceptAgreementEditor.setText(bundle.getString("Privacy_Agree"));
        acceptAgreementEditor.addHyperlinkListener(this::hyperlinkClicked);
    }

    /**
     * Only ACTIVATED events are handled, so hovering over a link does nothing. Any IO or URI
     * failure is logged and the panel stays as it is.
     */
    private void hyperlinkClicked(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            try {
                // The "mt" scheme stands for the bundled /eula.pdf. It is copied out of the
                // classpath because the desktop can only open a real file.
                if ("mt".equals(e.getURL().getProtocol())) {
                    // A new temporary directory is created on every click, so repeated clicks
                    // never collide with an earlier copy of the PDF.
                    Path tmp = Files.createTempDirectory("mt");
                    Path pdf = tmp.resolve("eula.pdf");
                    Files.copy(getClass().getResourceAsStream("/eula.pdf"), pdf);
                    // The whole temporary directory is scheduled for deletion when the JVM exits,
                    // not the PDF alone.
                    FileUtil.deltreeOnExit(tmp.toFile());
                    Desktop.getDesktop().open(pdf.toFile());
                } else {
                    Desktop.getDesktop().browse(e.getURL().toURI());
                }
            } catch (IOException | URISyntaxException ex) {
                Logger.getLogger(PrivacyPolicyPanel.class.getName()).log(
                        Level.SEVERE, "Failed to open browser", ex);
            }
        }
    }

    /**
     * The enabled state of Next mirrors the checkbox, so unticking it blocks progress again.
     */
    private void agreeStateChanged(ItemEvent evt) {
        wizard.getNextButton().setEnabled(acceptAgreementCheckbox.isSelected());
    }

    private Action createNextAction() {
        Action action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The activator decides the next step: the extra details panel when it requires
                // details, otherwise straight to the finished panel.
                if (wizard.getActivator().isDetailsRequired()) {
                    Details2Panel panel = new Details2Panel();
                    panel.init(wizard);
                    wizard.setContent(panel);
                } else {
                    FinishedPanel panel = new FinishedPanel();
                    panel.init(wizard);
                    wizard.setContent(panel);
                }
            }
        };
        action.putValue(Action.NAME, bundle.getString("Next"));
        return action;
    }

    private void initComponents() {
        this.jScrollPane1 = new JScrollPane();
        this.editorPane = new JEditorPane();
        this.acceptAgreementCheckbox = new JCheckBox();
        this.jScrollPane2 = new JScrollPane();
        this.acceptAgreementEditor = new JEditorPane();

        this.jScrollPane1.setViewportView(this.editorPane);

        this.jScrollPane2.setBorder(null);
        this.jScrollPane2.setHorizontalScrollBarPolicy(31);
        this.jScrollPane2.setVerticalScrollBarPolicy(21);
        this.jScrollPane2.setOpaque(false);

        this.acceptAgreementEditor.setEditable(false);
        this.acceptAgreementEditor.setBorder(null);
        this.acceptAgreementEditor.setOpaque(false);
        this.jScrollPane2.setViewportView(this.acceptAgreementEditor);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The policy pane takes all free width. The checkbox keeps its natural width, and the
        // agreement pane beside it has a minimum of 0 so it shrinks before anything overflows.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(this.jScrollPane1, GroupLayout.DEFAULT_SIZE, 334, Short.MAX_VALUE)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(this.acceptAgreementCheckbox)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(this.jScrollPane2, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)))
                        .addContainerGap()));
        // Only the policy pane grows vertically; the checkbox row sits below it with a fixed
        // 11-pixel bottom gap.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(this.jScrollPane1, GroupLayout.DEFAULT_SIZE, 151, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                .addComponent(this.jScrollPane2)
                                .addComponent(this.acceptAgreementCheckbox, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGap(11, 11, 11)));
    }

    /**
     * Reads the language-specific policy file off the event thread and, in done, writes it into
     * the editor pane on the event thread.
     */
    private class FileWorker extends SwingWorker<String, Void> {

        private final String lang;

        public FileWorker() {
            super();
            // The language is fixed when the worker is constructed. A Swedish default locale
            // selects "sv" and every other language falls back to "en".
            lang = Locale.getDefault().getLanguage().equals(
                    new Locale("sv").getLanguage()) ? "sv" : "en";
        }

        @Override
        protected String doInBackground() throws Exception {
            // For lang "sv" this yields "/privacy-policy_sv.html".
            String path = String.format("/privacy-policy_%s.html", lang);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                            FileWorker.class.getResourceAsStream(path),
                            "UTF-8"))) {
                // Lines are rejoined with "\n", so the original line-ending style and any trailing
                // newline are not kept.
                return reader.lines().collect(Collectors.joining("\n"));
            }
        }

        @Override
        protected void done() {
            try {
                // done runs after doInBackground has finished, so get returns at once and rethrows
                // any read failure wrapped in an ExecutionException.
                final String html = get();

                editorPane.setForeground(Color.BLACK);
                // The content type is set before setText so the string is parsed as HTML rather
                // than shown as plain text.
                editorPane.setContentType("text/html");
                editorPane.setText(html);
                // Moves the caret to the start so the view scrolls to the top of the policy
                // instead of its end.
                editorPane.setCaretPosition(0);
                editorPane.setEditable(false);
            } catch (Exception ex) {
                // A failed load is rethrown as an unchecked exception on the event thread rather
                // than shown to the user.
                throw new RuntimeException(ex);
            }
        }
    }
}
