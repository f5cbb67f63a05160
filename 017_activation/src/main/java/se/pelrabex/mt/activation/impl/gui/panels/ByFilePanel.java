/*
 * Shows a three-step wizard page for activating by file. Step one is an HTML link to an activation
 * URL that the wizard's activator builds from the licence key. Step two is an instruction label,
 * and step three is a button that imports a chosen .mta file through the wizard. The constructor
 * builds and styles the components, but init must run afterwards to bind the wizard, hide its
 * navigation buttons and fill in the link. Clicking the link opens the system browser, and a
 * right-click popup copies the same URL. A successful import hides the enclosing window, while a
 * failure is logged and reported in a dialog.
 */
package se.pelrabex.mt.activation.impl.gui.panels;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import se.pelrabex.mt.activation.impl.gui.Wizard;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ByFilePanel extends JPanel implements HyperlinkListener {

    /**
     * Loaded once per instance from base name "i18n" for the default locale; getString throws
     * MissingResourceException for any key the bundle lacks.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("i18n");
    private Wizard wizard;
    /**
     * Holds the link built in init; the clipboard action copies this field instead of reading it
     * back out of the HTML.
     */
    private String url = "";
    private javax.swing.JButton importButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JTextPane jTextPane1;

    public ByFilePanel() {
        initComponents();
        // adapt html editor kit's style sheet in order to automatically use
        // the font of the Label widget
        Document tmp = jTextPane1.getDocument();
        // The document is an HTMLDocument only because initComponents set the content type to
        // text/html first; without that the styling is skipped.
        if ( tmp instanceof HTMLDocument ) {
            // default font
            String preferredFont = "";
            // get the system's preferred font
            Font f = UIManager.getFont("Label.font");
            // Without a Label.font the family list falls back to 'sanserif' alone; with family
            // Dialog the rule reads "font-family: 'Dialog', 'sanserif'".
            if ( f != null ) {
                // use it!
                preferredFont = String.format("'%s',", f.getFamily());
            }
            // get the font size of the UI to assign to the editor kit
            int size = jLabel1.getFont().getSize();
            // get style sheet of the document
            HTMLDocument doc = (HTMLDocument) tmp;
            // The sheet is taken from the live document and then set back as the kit's style
            // sheet, so documents the kit creates later start with these rules too.
            StyleSheet style = doc.getStyleSheet();
            // set body rule for font family and size
            style.addRule(String.format("body { font-family: %s 'sanserif'; font-size: %d; }",
                    preferredFont, size));
            // set up margins so that spaces between paragraphs are consistent
            style.addRule(String.format("p { margin-top: 3px; }"));
            // apply the style sheet to the editor kit
            ( (HTMLEditorKit) jTextPane1.getEditorKit()).setStyleSheet(style);

        }
        // This runs after initComponents, so these icons must match the ones set there.
        importButton.setIcon(new HiDpiIcon(getClass().getResource("/icons/import1.png")));
        // With the border off, the button shows as a bare icon next to the step three label.
        importButton.setBorderPainted(false);
        importButton.setToolTipText(bundle.getString("Select_file"));
        // The numbered icons mark the rows in layout order: green-1 beside the link text, green-2
        // beside the instruction label, green-3 beside the import label and button.
        jLabel1.setIcon(new HiDpiIcon(getClass().getResource("/icons/green-1.png")));
        jLabel3.setIcon(new HiDpiIcon(getClass().getResource("/icons/green-2.png")));
        jLabel5.setIcon(new HiDpiIcon(getClass().getResource("/icons/green-3.png")));
    }

    /**
     * Must run after construction and before the panel is shown, since url, the wizard and the
     * listeners are all set here.
     */
    public void init(Wizard wizard, String licenseKey) {
        this.wizard = wizard;

        this.wizard.setHeaderTitle(bundle.getString("Activate_by_file"));
        this.wizard.setHeaderDescription("<html>" +
                bundle.getString("Activate_by_file_description") + "</html>");

        this.wizard.setContent(this);

        // All four wizard buttons are hidden, so the only ways forward from this page are the link
        // and the import button.
        this.wizard.getPreviousButton().setVisible(false);
        this.wizard.getNextButton().setVisible(false);
        this.wizard.getAux1Button().setVisible(false);
        this.wizard.getAux2Button().setVisible(false);

        // The URL goes into the href through %s as returned, with no escaping.
        url = wizard.getActivator().getURLForActivationByFile(licenseKey);

        String msg = bundle.getString("ByFilePanel.urlMessage");
        // build the instructions with the activation link
        String html = String.format(
                "<html><body><p>" + msg +
                " <a href='%s'>" + bundle.getString("ByFilePanel.urlMessage.clickHere") +
                "</a></p></body></html>", url);
        // Replaces the placeholder text set in initComponents; the result is one paragraph holding
        // the message and then a link whose text comes from the clickHere key.
        jTextPane1.setText(html);

        // A JEditorPane fires ACTIVATED hyperlink events only while it is not editable, which
        // initComponents ensures.
        jTextPane1.addHyperlinkListener(this);

        jTextPane1.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // the popup can be triggered on MouseDown in some platforms
                if (e.isPopupTrigger()) {
                    // Checked on press because some platforms raise the popup trigger there.
                    showPopup(e);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // the popup can be triggered on MouseUP in some platforms
                if (e.isPopupTrigger()) {
                    // Checked again on release for platforms that raise the trigger on button up.
                    showPopup(e);
                }
            }

        });
    }

    /**
     * Builds a fresh one-item menu on each trigger and shows it at the event's coordinates
     * relative to this panel.
     */
    private void showPopup(MouseEvent e) {
        JPopupMenu menu = new JPopupMenu();

        menu.add(new AbstractAction(bundle.getString("Copy_URL_to_clipboard")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    StringSelection stringSelection = new StringSelection(url);
                    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                    // A null owner means no lostOwnership callback when another application later
                    // takes the clipboard.
                    clipboard.setContents(stringSelection, null);
                } catch (Throwable th) {
                    // Throwable is caught so clipboard failures, such as an unavailable system
                    // clipboard, are only logged and the user sees no message.
                    Logger.getLogger(ByFilePanel.class.getName()).log(Level.SEVERE, "Failed to paste to clipboard", th);
                }
            }
        });
        
        menu.show(this, e.getX(), e.getY());
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
        // Only clicks act here; ENTERED and EXITED hover events are ignored.
        if (HyperlinkEvent.EventType.ACTIVATED == e.getEventType()) {
            try {
                // A missing URL, a bad URI, an unsupported Desktop or a browser launch error all
                // end in the catch below and are only logged.
                Desktop.getDesktop().browse(e.getURL().toURI());
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private Action createNextAction() {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        };
        action.putValue(Action.NAME, "Next");
        return action;
    }

    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        importButton = new javax.swing.JButton();
        jTextPane1 = new javax.swing.JTextPane();
        jLabel3 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();

        jLabel1.setIcon(new HiDpiIcon(getClass().getResource("/icons/green-1.png")));

        jLabel5.setIcon(new HiDpiIcon(getClass().getResource("/icons/green-3.png")));

        jLabel6.setText(bundle.getString("ByFilePanel.import"));

        importButton.setIcon(new HiDpiIcon(getClass().getResource("/icons/import1.png")));
        importButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                importButtonActionPerformed(evt);
            }
        });

        jTextPane1.setEditable(false);
        jTextPane1.setBorder(null);
        // Setting the content type installs an HTMLEditorKit and HTMLDocument, which the
        // constructor's instanceof check and cast rely on.
        jTextPane1.setContentType("text/html");
        jTextPane1.setText("This text is dynamically modified");
        // Not opaque, so the panel background shows through and the text reads like a label.
        jTextPane1.setOpaque(false);

        jLabel3.setIcon(new HiDpiIcon(getClass().getResource("/icons/green-2.png")));

        jLabel7.setText(bundle.getString("ByFilePanel.followInstructions"));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Each row is an icon followed by its content; the import row ends in a growable gap (at
        // least 0, preferred 303), which keeps the label and button at their preferred size on the
        // left.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextPane1))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel5)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel6)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(importButton)
                        .addGap(0, 303, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel3)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel7, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Rows stack in the order link, instructions, import, with a larger unrelated gap after
        // the link row; the final container gap absorbs extra height so the rows stay at the top.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jTextPane1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jLabel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel7, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabel5)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jLabel6, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
                        .addComponent(importButton)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Runs on the event thread; it blocks in the modal chooser and then in the import call.
     */
    private void importButtonActionPerformed(ActionEvent evt) {

        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new javax.swing.filechooser.FileFilter() {

            @Override
            public boolean accept(File f) {
                // Directories are accepted so the user can navigate; the suffix test is
                // case-sensitive, so a name such as KEY.MTA is hidden by this filter.
                return f.isDirectory() || f.getName().endsWith(".mta");
            }

            @Override
            public String getDescription() {
                return "2c8 Modeling Tool Activation File (*.mta)";
            }
        });
        // Cancel or a chooser error returns something other than APPROVE_OPTION, so nothing
        // happens and the panel stays as it was.
        if ( chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION ) {
            try {
                // Any exception from the import skips the window-hiding line, so the wizard stays
                // open on this page.
                wizard.importActivationFile(chooser.getSelectedFile());
                // close wizard
                SwingUtilities.getWindowAncestor(this).setVisible(false);
            } catch (Exception ex) {
                // The dialog text is the activationError string, a colon and the exception
                // message; a null message appears as "null".
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to activate", ex);
                // show error message
                JOptionPane.showMessageDialog(this, bundle.getString("activationError") +
                        ": " + ex.getMessage(), bundle.getString("error"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }

    }
}
