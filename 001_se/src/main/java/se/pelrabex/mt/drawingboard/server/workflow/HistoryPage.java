/*
 * Builds the Swing panel for a history page, with a HistoryToolbar across the top and the page's
 * own component filling the rest. The constructor reads the language bundle and the shell frame
 * once, lays out both parts, and then calls installActions. installActions adds a dashboard button
 * and a help drop-down to the toolbar. Each help entry comes from one of the create...Action
 * factories, which open a document or a modal dialog owned by the shell frame. Disposal has
 * nothing to release, so it finishes at once.
 */
package se.pelrabex.mt.drawingboard.server.workflow;

import galvovan.AppDocuments;
import galvovan.ShortcutsDialog;
import galvovan.about.AboutDialog;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JPanel;

import se.pelrabex.extensions.ui.Page;
import se.pelrabex.mt.drawingboard.Services;
import se.pelrabex.mt.drawingboard.uistate.DisposablePanel;
import se.pelrabex.mt.drawingboard.uistate.UIStateDriver;
import se.pelrabex.mt.gui.SupportDialog;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class HistoryPage extends JPanel
        implements DisposablePanel {

    /**
     * Read once in the constructor. Every action label is looked up here when the action is built,
     * so a missing key throws MissingResourceException while the page is being built, not when the
     * user clicks.
     */
    private final ResourceBundle langBundle;
    private final UIStateDriver uiState;
    /**
     * Owner frame for the modal support, about and shortcuts dialogs.
     */
    private final JFrame shellFrame;
    private final JPanel historyPanel;
    private final HistoryToolbar toolBar;
    private final Services services;

    public HistoryPage(Page historyPage,
            Services services,
            UIStateDriver uiState) {
        langBundle = Babel.getInstance().getLanguageBundle();
        this.uiState = uiState;
        this.services = services;
        shellFrame = services.getShell().getShellFrame();
        setLayout(new BorderLayout());
        
        toolBar = new HistoryToolbar(services,
                historyPage);
        add(toolBar,
                BorderLayout.NORTH);
        
        // With a BorderLayout wrapper, the page component, which is added with no constraint,
        // lands in CENTER and fills the middle of this panel.
        historyPanel = new JPanel(new BorderLayout());
        historyPanel.add(historyPage.getComponent());
        
        add(historyPanel,
                BorderLayout.CENTER);

        // This must run last, after toolBar is assigned, because installActions adds buttons to
        // it.
        installActions();
    }

    @Override
    public CompletableFuture<Boolean> disposePanel() {
        // Returns a future that is already completed with true, so a caller chaining on it goes on
        // at once.
        return CompletableFuture.completedFuture(true);
    }

    private void installActions() {
        // The empty label makes the button show only its icon. A click asks the UI state driver to
        // switch to the Dashboard state.
        Action toDashboard = new AbstractAction("",
                new HiDpiIcon(URLS.createURL("icon:o32/window_dialog.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                uiState.transition(UIStateDriver.UIState.Dashboard);
            }
        };
        toolBar.addAction(toDashboard);

        // The menu shows the entries in list order: manual, support, shortcuts, license, about.
        // With icon name "object_cube.png" and size 32, DropDownAction builds the URL
        // "icon:o32/object_cube.png". A fixed list is passed, so every click offers the same five
        // actions.
        toolBar.addActionList("object_cube.png",
                32,
                getLangBundle().getString("DrawingBoard.help"),
                Arrays.asList(
                        createOpenManualAction(),
                        createSupportAction(),
                        createShortcutsAction(),
                        createLicenseAgreementAction(),
                        createAboutAction()));
    }
    
    protected final Services getServices() {
        return services;
    }

    protected final ResourceBundle getLangBundle() {
        return langBundle;
    }

    protected final JFrame getShellFrame() {
        return shellFrame;
    }

    protected final Action createOpenManualAction() {
        return new AbstractAction(langBundle.getString("DrawingBoard.manual"),
                createIcon("icon:o24/book_open.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Forwards the click to the shared user-guide action with a new event. Any
                    // exception it throws is logged at SEVERE and not rethrown, so a failed open
                    // does not leave the menu handler with an error.
                    AppDocuments.getOpenDocAction(
                            AppDocuments.AppDocType.USER_GUIDE).actionPerformed(new ActionEvent(new Object(),
                                    0,
                                    null));
                } catch (Exception ex) {
                    Logger.getLogger(HistoryPage.class.getName()).log(Level.SEVERE,
                            null,
                            ex);
                }
            }

        };
    }

    protected final Action createSupportAction() {
        return new AbstractAction(langBundle.getString("DrawingBoard.support"),
                createIcon("icon:o24/user_message.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A new modal dialog is built on each click. pack runs before
                // setLocationRelativeTo so the centering uses the dialog's real size.
                // setVisible(true) blocks until the dialog closes, because the dialog is modal.
                SupportDialog support = new SupportDialog(shellFrame,
                        true,
                        services,
                        langBundle);
                support.pack();
                support.setLocationRelativeTo(HistoryPage.this);
                support.setVisible(true);
            }

        };
    }

    protected final Action createLicenseAgreementAction() {
        return new AbstractAction(langBundle.getString("LicenseInfo.LicenseAgreement"),
                createIcon("icon:o24/scales.png")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The event's source is this anonymous action, not the menu item that was clicked.
                AppDocuments.AppDocType.LICENSE_AGREEMENT.getAction().actionPerformed(
                        new ActionEvent(this,
                                ActionEvent.ACTION_FIRST,
                                null));

            }
        };
    }

    protected final Action createAboutAction() {
        return new AbstractAction(langBundle.getString("DrawingBoard.about"),
                new HiDpiIcon(getClass().getResource("/images/logo_lite_1.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                AboutDialog dialog = new AboutDialog(shellFrame,
                        true);
                dialog.setLocationRelativeTo(HistoryPage.this);
                dialog.setVisible(true);
            }

        };
    }

    protected final Action createShortcutsAction() {
        return new AbstractAction(langBundle.getString("ShortcutsDialog.title"),
                createIcon("icon:o24/keyboard_key_a.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                ShortcutsDialog dialog = new ShortcutsDialog(shellFrame,
                        true);
                dialog.setLocationRelativeTo(HistoryPage.this);
                dialog.setVisible(true);
            }

        };
    }

    /**
     * Parses the string directly with java.net.URL. The URL constructor throws
     * MalformedURLException for bad syntax and also for a scheme such as icon: that has no
     * registered handler. In that case a warning is logged and null is returned, and the calling
     * action constructor receives null as its icon.
     */
    protected final Icon createIcon(String url) {
        try {
            return new HiDpiIcon(new URL(url));
        } catch (MalformedURLException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING,
                    null,
                    ex);
            return null;
        }
    }
}
