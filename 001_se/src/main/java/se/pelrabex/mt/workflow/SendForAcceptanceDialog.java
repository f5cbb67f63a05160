/*
 * Shows a dialog with a centred, read-only message and Send, Copy and Cancel buttons. Send takes a
 * subject and a body template from the language bundle and fills the body with the model's title
 * and UUID. It turns each literal backslash-n into a line break, URL-encodes both parts and passes
 * a mailto URI to the desktop mail handler. If that fails, the error is logged and the message is
 * replaced with red error text. Copy puts the same body, unencoded, on the system clipboard, and
 * Cancel disposes the dialog. initComponents must run before the constructor's styling, because it
 * creates the text pane and scroll pane.
 */
package se.pelrabex.mt.workflow;

import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import se.pelrabex.extensions.store.MTCompleteModel;

public class SendForAcceptanceDialog extends javax.swing.JDialog {

    /**
     * Each visible string and both mail templates are looked up by key in this bundle, fetched
     * once when the dialog is built.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final MTCompleteModel model;
    private JButton btnCancel;
    private JButton btnCopy;
    private JButton btnSend;
    private JPanel pnlButtons;
    private JScrollPane spText;
    private JTextPane textPane;

    public SendForAcceptanceDialog(Frame parent, boolean modal, MTCompleteModel model) {
        super(parent, modal);
        this.model = model;
        // Must come before the styling below, which dereferences textPane and spText.
        initComponents();

        StyledDocument doc = new DefaultStyledDocument();
        // Centring the document's default style makes the text inserted later by setText appear
        // centred.
        Style style = doc.getStyle(StyleContext.DEFAULT_STYLE);

        StyleConstants.setAlignment(style, StyleConstants.ALIGN_CENTER);

        textPane.setDocument(doc);
        textPane.setEditable(false);
        // Uses the platform label font at 12 points, so the pane reads like a label rather than an
        // editor.
        Font f = new JLabel().getFont();
        f = f.deriveFont(12f);
        textPane.setFont(f);
        textPane.setText(langBundle.getString("SendForAcceptanceDialog.message"));
        // Without the border, the message blends into the dialog instead of looking like an input
        // field.
        spText.setBorder(null);
    }

    private void send() {
        String ss = langBundle.getString("SendForAcceptanceDialog.subject");
        String sb = langBundle.getString("SendForAcceptanceDialog.body");
        // The model's title fills the first format argument of the body template and its UUID the
        // second.
        sb = String.format(sb, model.getTitle(), model.getUUID());
        // The bundle text holds the two characters backslash and n, which become real newlines
        // here; encodex then turns them into %0D%0A.
        sb = sb.replace("\\n", "\n");
        try {
            ss = encodex(ss);
            sb = encodex(sb);
            // The recipient is left empty, so the mail client opens with subject and body filled
            // in and the address left to the user.
            String mailto = "mailto:?subject=" + ss + "&body=" + sb;
            Desktop.getDesktop().mail(new URI(mailto));
        } catch (final Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            // Queued on the event thread so the failure text replaces the message after the
            // current event finishes.
            SwingUtilities.invokeLater(() -> {
                textPane.setText(langBundle.getString("SendForAcceptanceDialog.sendForAcceptanceFailed"));
                textPane.setForeground(Color.red);
            });
        }
    }

    // URL-encodes text for a mailto URI, with spaces as %20 and line breaks as CRLF.
    private String encodex(String s) {
        try {
            // For example, "a b" plus a newline becomes "a+b%0A" from URLEncoder, then
            // "a%20b%0D%0A" after the two replacements.
            String liibStuff = URLEncoder.encode(s, "utf-8");
            return liibStuff.replaceAll("\\+", "%20").replaceAll("\\%0A", "%0D%0A");

        } catch (Throwable ex) {
            // Any encoding failure falls back to the unencoded input.
            return s;
        }
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        spText = new JScrollPane();
        textPane = new JTextPane();
        pnlButtons = new JPanel();
        btnSend = new JButton();
        btnCopy = new JButton();
        btnCancel = new JButton();

        // Closing the window disposes the dialog, the same as Cancel.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        spText.setViewportView(textPane);

        btnSend.setText(langBundle.getString("SendForAcceptanceDialog.send"));
        btnSend.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnSendActionPerformed(evt);
            }
        });
        pnlButtons.add(btnSend);

        btnCopy.setText(langBundle.getString("SendForAcceptanceDialog.copy"));
        btnCopy.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCopyActionPerformed(evt);
            }
        });
        pnlButtons.add(btnCopy);

        btnCancel.setText(langBundle.getString("SendForAcceptanceDialog.cancel"));
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        pnlButtons.add(btnCancel);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, the text and the button panel share one column between container gaps; the
        // panel prefers 382 pixels and can stretch without limit.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(spText).addComponent(pnlButtons, GroupLayout.DEFAULT_SIZE, 382, Short.MAX_VALUE)).addContainerGap()));
        // Vertically, the text prefers 85 pixels and takes any extra height, while the button
        // panel stays at its preferred height below an unrelated-size gap.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(spText, GroupLayout.DEFAULT_SIZE, 85, Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(pnlButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap()));

        // Sizes the dialog to the preferred sizes set by the layout above.
        pack();
    }

    private void btnSendActionPerformed(ActionEvent evt) {
        send();
    }

    private void btnCopyActionPerformed(ActionEvent evt) {
        // Builds the same body as send but without URL encoding, so the pasted text has real line
        // breaks; the subject is not copied.
        String sb = langBundle.getString("SendForAcceptanceDialog.body");
        sb = String.format(sb, model.getTitle(), model.getUUID());
        sb = sb.replace("\\n", "\n");
        final Clipboard clippy = Toolkit.getDefaultToolkit().getSystemClipboard();

        StringSelection sel = new StringSelection(sb);
        // With a null owner, nothing is notified when another program later replaces the clipboard
        // contents.
        clippy.setContents(sel, null);
    }

    private void btnCancelActionPerformed(ActionEvent evt) {
        dispose();
    }
}
