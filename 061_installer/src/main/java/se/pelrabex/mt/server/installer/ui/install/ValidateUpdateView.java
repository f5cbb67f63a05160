/*
 * Shows the last page of the database-update flow: a read-only HTML pane asks the user to open the
 * locally served web application and check that the update worked. The constructor stores the
 * previous view and both configs, builds the Swing components, then fills the pane. initComponents
 * must run first because initTextPane uses the textPane field it creates. The link target comes
 * from the configured HTTP port, and clicking a link passes its URL to the system browser. Next
 * builds a fresh DocumentationView that gets this view as its back target.
 */
package se.pelrabex.mt.server.installer.ui.install;

import java.awt.Desktop;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import se.pelrabex.mt.server.installer.DatabaseConfig;
import se.pelrabex.mt.server.installer.PayaraConfig;

public class ValidateUpdateView extends AbstractInstallView {

    private final static Logger LOG = Logger.getLogger(ValidateUpdateView.class.getName());

    /**
     * Template with two %s placeholders, both filled by getURL() in initTextPane: the first
     * becomes the link href and the second its visible text.
     */
    private static final String HTML = """
                                       <html>
                                         <head>
                                       <style>
                                       html { font-family: sans-serif; }
                                       </style>
                                         </head>
                                         <body>
                                           <p style="margin-top: 0">
                                       The database has been updated. Please go to <a href="%s">%s</> and validate that update was successful (it may take some time until the server has started, if you get a timeout or 404 please wait a while and refresh the browser window).</p> <p>If the update failed please visit <a href="https://www.product-support.example">www.product-support.example</a> for support details.</p>  </body>
                                       </html>
                                       """;

    /**
     * Returned unchanged by getPreviousView, so Back goes to whichever view created this one.
     */
    private final InstallView previousView;
    private final DatabaseConfig dbConfig;
    /**
     * Only its HTTP port is read here; both configs are otherwise passed on to DocumentationView.
     */
    private final PayaraConfig gfConfig;

    public ValidateUpdateView(InstallView previousView, DatabaseConfig dbConfig, PayaraConfig gfConfig) {
        this.previousView = previousView;
        this.dbConfig = dbConfig;
        this.gfConfig = gfConfig;
        initComponents();
        initTextPane();
    }

    private void initTextPane() {
        textPane.setEditorKit(JEditorPane.createEditorKitForContentType("text/html"));
        // An HTML pane fires hyperlink events only when it is not editable, so this line is needed
        // for the listener below to run.
        textPane.setEditable(false);
        textPane.setText(String.format(HTML, getURL(), getURL()));
        textPane.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Only ACTIVATED, a click, opens the browser; hover ENTERED and EXITED events are
                // ignored.
                if (e.getEventType() ==HyperlinkEvent.EventType.ACTIVATED) {
                    try {
                        // A failure to launch the browser, for example where Desktop browsing is
                        // unsupported, is only logged at INFO, so the page stays usable and the
                        // address can still be typed by hand.
                        Desktop.getDesktop().browse(e.getURL().toURI());
                    } catch(Exception ex) {
                        LOG.log(Level.INFO, "Could not open browser", ex);
                    }
                }
            }
        });
    }

    private String getURL() {
        return String.format("http://localhost:%s/MTServer-WEB/", gfConfig.getHTTPPort());
    }

    @Override
    public String getTitle() {
        return "Step 8: Validate database update";
    }

    @Override
    public boolean isWorking() {
        // Nothing runs in the background on this page, so the wizard never waits here.
        return false;
    }

    @Override
    public boolean isPreviousEnabled() {
        return true;
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public InstallView getNextView() {
        // A new DocumentationView is built on each call, so the state of one shown earlier is not
        // kept.
        return new DocumentationView(this, dbConfig, gfConfig);
    }

    @Override
    public InstallView getPreviousView() {
        return previousView;
    }

    /**
     * This method is called from within the constructor to initialize the
     * form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        textPaneScrollPane = new JScrollPane();
        textPane = new JTextPane();

        setOpaque(false);

        textPane.setBorder(null);
        textPane.setContentType("text/html");
        textPaneScrollPane.setViewportView(textPane);

        // Container gaps surround the scroll pane on every side; its preferred 509 by 296 size can
        // grow without limit (Short.MAX_VALUE) as the window grows.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(textPaneScrollPane, GroupLayout.DEFAULT_SIZE, 509, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(textPaneScrollPane, GroupLayout.DEFAULT_SIZE, 296, Short.MAX_VALUE)
                .addContainerGap())
        );
    }// </editor-fold>                        


    // Variables declaration
    private JScrollPane textPaneScrollPane;
    private JTextPane textPane;
    // End of variables declaration

}
