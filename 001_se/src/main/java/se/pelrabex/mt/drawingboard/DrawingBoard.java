/*
 * Provides an abstract Swing panel with a toolbar on top, an editor area in the centre and a
 * status bar at the bottom, into which a subclass places one ModelingPage at a time through
 * setCurrentPage. One change listener moves with the current page and refreshes the toolbar title
 * from the page content and the store's current workspace. installActions fills the toolbar with
 * the subclass's own action lists, then a share list and a help list. Share actions take the page
 * content on the event thread and write it through FileSharer in a SwingWorker, logging any
 * failure. saveAs asks for a target file and type, then hands .bmt files to the subclass's save
 * and writes image, PDF and Word output through FileSharer on a WorkChain.
 */
package se.pelrabex.mt.drawingboard;

import galvovan.AppDocuments;
import galvovan.ShortcutsDialog;
import galvovan.about.AboutDialog;
import galvovan.gui.StatusBar;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.mt.gui.SupportDialog;
import se.pelrabex.mt.shell.modeling.impl.ModelingPage;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Base class for a drawing board. It has common features like toolbar,
 * manual, support and about.
 *
 */
public abstract class DrawingBoard extends JPanel {

    /**
     * Static, so it is fetched from Babel once when the class loads and is shared by every drawing
     * board.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Holds only the current page's component; setCurrentPage empties it before adding the new
     * one.
     */
    private final JPanel editorPanel;
    private final JFrame shellFrame;
    private final DrawingBoardToolbar toolBar;
    private final Services services;
    /**
     * Kept as a field so the same instance that was added to a page can later be removed from it.
     */
    private final ChangeListener changeListener;
    /**
     * Null until setCurrentPage is called; the share actions read it without a null check, so a
     * page must be set before they fire.
     */
    private ModelingPage currentPage;
    /**
     * Starts as null, which makes JFileChooser open in the user's default directory; saveAs later
     * sets it to the folder of the last chosen file.
     */
    private File saveDir;
    private StatusBar statusBar = new StatusBar();

    /**
     * Describes one toolbar action list for installActions, which reads these fields directly: the
     * icon path, the icon size and the shown name.
     */
    public static final class ActionRoot {

        private final String iconPath;
        private final String actionName;
        private final int iconSize;

        /**
         * Note that the size comes before the name here, unlike the field order.
         */
        public ActionRoot(String iconPath, int iconSize, String actionName) {
            this.iconPath = iconPath;
            this.actionName = actionName;
            this.iconSize = iconSize;
        }
    }

    /**
     * shellFrame must be assigned before updateWindowTitle, because that method reads the frame
     * through getShellFrame.
     */
    protected DrawingBoard(String title, Services services) {
        this.services = services;
        this.shellFrame = services.getShell().getShellFrame();
        updateWindowTitle(title);

        // create the UI
        setLayout(new BorderLayout());
        toolBar = new DrawingBoardToolbar(services);
        add(toolBar, BorderLayout.NORTH);
        editorPanel = new JPanel(new BorderLayout());
        add(editorPanel, BorderLayout.CENTER);
        // status
        add(statusBar, BorderLayout.SOUTH);

        // Reads the current page when an event arrives rather than capturing it, so after a page
        // swap it reports on the new page.
        changeListener = evt -> {
            if (getCurrentPage() != null) {
                MTModelHeader model = getCurrentPage().getContent();
                MTWorkspace ws = services.getStore().getCurrentWorkspace();
                toolBar.updateTitle(model, ws);
            }
        };
    }

    /**
     * Writes the model to the given .bmt file; saveAs calls it only when the .bmt filter is
     * chosen.
     */
    protected abstract WorkChain<Boolean> save(File file);
    
    /**
     * Decides, together with the workflow state, whether breakdowns and participates-in are
     * enabled in createEditorConfig.
     */
    protected abstract boolean isServer();
    
    /**
     * Each call begins a new chain through WorkChain.start; saveAs uses it both for real work and
     * for its false results.
     */
    protected WorkChain.Worker getWorker() {
        return WorkChain.start();
    }
    
    
    protected File getSaveDir() {
        return saveDir;
    }
    
    protected void setSaveDir(File saveDir) {
        this.saveDir = saveDir;
    }

    /**
     * Builds new Action objects on each call; installActions wraps this call in a generator, so
     * the share list is rebuilt each time the generator runs.
     */
    protected List<Action> getShareActions() {
        return Arrays.asList(
            createShareImageAction(),
            createShareExportFileAction(),
            createSharePdfAction(),
            createShareWordAction()
        );
    }
    
    /**
     * The order of the toolbar lists is fixed: the subclass roots in their given order, then
     * share, then help.
     */
    protected final void installActions(List<ActionRoot> roots, Function<ActionRoot, DrawingBoardToolbar.ActionListGenerator> children) {
        roots.forEach(root -> toolBar.addActionList(root.iconPath, root.iconSize, root.actionName, children.apply(root)));
        // The share list is passed as a generator, so getShareActions is asked again each time
        // rather than once.
        toolBar.addActionList("share.png", 32, getLangBundle().getString("DrawingBoard.send"), invoker -> getShareActions());
        // The help actions, unlike the share actions, are created once here and passed as a fixed
        // list.
        toolBar.addActionList("question.png", 32, getLangBundle().getString("DrawingBoard.help"), Arrays.asList(
            createOpenManualAction(),
            createSupportAction(),
            createShortcutsAction(),
            createLicenseAgreementAction(),
            createAboutAction()
        ));
    }

    /**
     * Sets the title of the shell's frame, not of this panel.
     */
    protected final void updateWindowTitle(String newTitle) {
        getShellFrame().setTitle(newTitle);
    }

    /**
     * Returns a function that writes the content, under the given title, to a file; the
     * export-file share action hands it to FileSharer.
     */
    protected abstract Consumer<File> createExportFunction(MTCompleteModel content, String title);

    protected final ModelingPage getCurrentPage() {
        return currentPage;
    }

    protected final DrawingBoardToolbar getToolBar() {
        return toolBar;
    }

    public StatusBar getStatusBar() {
        return statusBar;
    }

    /**
     * The old page has its listener removed and is disposed before being replaced, so it stops
     * updating the toolbar. Passing null leaves the editor area empty.
     */
    protected final void setCurrentPage(ModelingPage page) {
        if (currentPage != null) {
            currentPage.removeChangeListener(changeListener);
            currentPage.dispose();
        }
        currentPage = page;
        editorPanel.removeAll();
        if (page != null) {
            page.addChangeListener(changeListener);
            editorPanel.add(page.getComponent());
        }
        // The panel has to be revalidated and repainted after removeAll and add, or Swing keeps
        // showing the old layout.
        editorPanel.revalidate();
        editorPanel.repaint();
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

    protected final Action createShareImageAction() {
        return new AbstractAction(langBundle.getString("DrawingBoard.image"), createIcon("icon:o24/photo_landscape.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The content is read on the event thread when the action fires, so the worker
                // shares whatever the page held at the click.
                final MTCompleteModel content = currentPage.getContent();
                (new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        // The content is taken on the event thread when the action is clicked,
                        // not when the worker runs.
                        new FileSharer(shellFrame).shareImage(content);
                        return null;
                    }

                    @Override
                    protected void done() {
                        try {
                            get();
                        } catch (InterruptedException | ExecutionException ex) {
                            // get rethrows any exception from doInBackground wrapped in
                            // ExecutionException, so this is where a failed share is logged.
                            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                        }
                    }

                }).execute();
            }
        };
    }

    protected final Action createShareExportFileAction() {
        return new AbstractAction(getLangBundle().getString("DrawingBoard.exportFile"), createIcon("icon:o24/document_empty_cube.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Title and content are both taken at click time; the export function itself is
                // built later, inside the worker.
                final MTCompleteModel content = currentPage.getContent();
                final String title = currentPage.getTitle();
                (new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        new FileSharer(getShellFrame()).
                            shareExportFile(content, createExportFunction(content, title));
                        return null;
                    }

                    @Override
                    protected void done() {
                        try {
                            get();
                        } catch (InterruptedException | ExecutionException ex) {
                            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                        }
                    }

                }).execute();
            }
        };
    }

    protected final Action createShareWordAction() {
        return new AbstractAction(langBundle.getString("DrawingBoard.wordReport"), new HiDpiIcon(getClass().getResource("/icons/24x24/word.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The shell is marked busy before the worker starts and cleared in the finally of
                // done, so it is cleared whether the report succeeds or fails.
                services.getShell().setBusy(true);
                final MTCompleteModel content = currentPage.getContent();
                (new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        new FileSharer(shellFrame).shareWordReport(content, services);                        
                        return null;
                    }

                    @Override
                    protected void done() {
                        try {
                            get();
                        } catch (InterruptedException | ExecutionException ex) {
                            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                        } finally {
                            services.getShell().setBusy(false);
                        }
                    }

                }).execute();
            }
        };
    }
    
    protected final Action createSharePdfAction() {
        return new AbstractAction(langBundle.getString("DrawingBoard.pdfReport"), new HiDpiIcon(getClass().getResource("/icons/24x24/pdf.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Uses the same busy pattern as the Word action: set here and cleared in the
                // finally of done.
                services.getShell().setBusy(true);
                final MTCompleteModel content = currentPage.getContent();
                (new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        new FileSharer(shellFrame).sharePDFReport(content, services);                        
                        return null;
                    }

                    @Override
                    protected void done() {
                        try {
                            get();
                        } catch (InterruptedException | ExecutionException ex) {
                            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                        } finally {
                            services.getShell().setBusy(false);
                        }
                    }

                }).execute();
            }
        };
    }

    protected final Action createOpenManualAction() {
        return new AbstractAction(langBundle.getString("DrawingBoard.manual"), createIcon("icon:o24/book_open.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Any exception from opening the user guide is only logged; the user sees nothing.
                try {
                    // The action is driven by a new event whose source is a plain Object, with id
                    // 0 and no command.
                    AppDocuments.getOpenDocAction(AppDocuments.AppDocType.USER_GUIDE).
                        actionPerformed(new ActionEvent(new Object(), 0, null));
                } catch (Exception ex) {
                    Logger.getLogger(DrawingBoard.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
    }

    protected final Action createSupportAction() {
        return new AbstractAction(langBundle.getString("DrawingBoard.support"), createIcon("icon:o24/user_message.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog is modal, so setVisible blocks until it closes; pack runs first so
                // the dialog has its size when it is centred on this panel.
                SupportDialog support = new SupportDialog(shellFrame, true, services, langBundle);
                support.pack();
                support.setLocationRelativeTo(DrawingBoard.this);
                support.setVisible(true);
            }
        };
    }

    protected final Action createLicenseAgreementAction() {
        return new AbstractAction(langBundle.getString("LicenseInfo.LicenseAgreement"), createIcon("icon:o24/scales.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // 1001 is the value of ActionEvent.ACTION_PERFORMED, the usual id for an action
                // event.
                AppDocuments.AppDocType.LICENSE_AGREEMENT.getAction().
                    actionPerformed(new ActionEvent(this, 1001, null));
            }
        };
    }

    protected final Action createAboutAction() {
        return new AbstractAction(langBundle.getString("DrawingBoard.about"),
            new HiDpiIcon(getClass().getResource("/images/logo_lite_1.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A modal dialog centred on this panel; setVisible returns only after the dialog
                // closes.
                AboutDialog dialog = new AboutDialog(shellFrame, true);
                dialog.setLocationRelativeTo(DrawingBoard.this);
                dialog.setVisible(true);
            }
        };
    }

    protected final Action createShortcutsAction() {
        return new AbstractAction(langBundle.getString("ShortcutsDialog.title"),
            createIcon("icon:o24/keyboard_key_a.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Also modal and centred on this panel, like the about dialog.
                ShortcutsDialog dialog = new ShortcutsDialog(shellFrame, true);
                dialog.setLocationRelativeTo(DrawingBoard.this);
                dialog.setVisible(true);
            }
        };
    }

    /**
     * Asks the renderer service for a drawable renderer of the service's default flavor.
     */
    protected final DrawableRenderer findDrawableRenderer() {
        RendererService svc = services.getRendererService();
        return services.getRendererService().createDrawableRenderer(svc.getDefaultFlavor());
    }

    /**
     * Does the same as findDrawableRenderer, but builds a model renderer.
     */
    protected final ModelRenderer findModelRenderer() {
        RendererService svc = services.getRendererService();
        return services.getRendererService().createModelRenderer(svc.getDefaultFlavor());
    }

    /**
     * If the URL's protocol has no known handler, the URL constructor throws, the warning is
     * logged and the action gets a null icon.
     */
    protected final Icon createIcon(String url) {
        try {
            return new HiDpiIcon(new URL(url));
        } catch (MalformedURLException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
            return null;
        }
    }

    /**
     * Most features are fixed on or off; only breakdowns and participates-in depend on the server
     * flag and on the header's workflow state, which is read each time they are checked.
     */
    protected final ModelingPage.EditorConfig createEditorConfig(MTModelHeader header) {
        return new ModelingPage.DefaultConfig() {
            @Override
            public boolean isAttributeViewEnabled() {
                return false;
            }

            @Override
            public boolean isGridEnabled() {
                return false;
            }

            @Override
            public boolean isMarginsEnabled() {
                return false;
            }

            @Override
            public boolean isSettingsEnabled() {
                return false;
            }

            @Override
            public boolean isPropertiesEnabled() {
                return false;
            }

            @Override
            public boolean isBreakdownsEnabled() {
                // For example, on a server with a non-draft header this is true, while a DRAFT
                // header or a non-server board gives false.
                return isServer() && header.getWorkflowState() != WorkflowState.DRAFT;
            }

            @Override
            public boolean isParticipatesInEnabled() {
                return isServer() && header.getWorkflowState() != WorkflowState.DRAFT;
            }

            @Override
            public boolean isCustomRelationsEnabled() {
                return false;
            }

            @Override
            public boolean isOwnerEnabled() {
                return false;
            }

            @Override
            public boolean isLayersEnabled() {
                return true;
            }

            @Override
            public boolean isFillEnabled() {
                return true;
            }

            @Override
            public boolean isConstrainProportionsEnabled() {
                return false;
            }

            @Override
            public boolean isShowLabelEnabled() {
                return false;
            }

            @Override
            public boolean isColorEnabled() {
                return true;
            }

            @Override
            public boolean isBorderEnabled() {
                return false;
            }

            @Override
            public boolean isFreezeEnabled() {
                return true;
            }

            @Override
            public boolean isHolderEnabled() {
                return true;
            }

            @Override
            public boolean isCopyAsImageEnabled() {
                return true;
            }

            @Override
            public boolean isAddControlPointsEnabled() {
                return true;
            }

            @Override
            public boolean isClearControlPointsEnabled() {
                return true;
            }

            @Override
            public boolean isShowArrowsEnabled() {
                return true;
            }
        };
    }
    
    /**
     * Returns a chain that yields false when the dialog is cancelled or the user declines to
     * overwrite. Otherwise it yields save's result for .bmt files, or true once FileSharer has
     * written the image or report.
     */
    protected WorkChain<Boolean> saveAs() {
        JFileChooser chooser = new JFileChooser();
        chooser.setCurrentDirectory(saveDir);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        // With the accept-all filter turned off and only four filters added, the chosen filter is
        // always one of those four, which the identity checks below rely on.
        chooser.setAcceptAllFileFilterUsed(false);
        // The suggested name is the toolbar title with invalid file-name characters removed, plus
        // .bmt, the default type.
        String suggestedName = StringUtil.stripFileNameOfInvalidCharacters(toolBar.getTitle());
        chooser.setSelectedFile(new File(suggestedName + ".bmt"));
        chooser.addChoosableFileFilter(bmtFileType);
        chooser.addChoosableFileFilter(pngFileType);
        chooser.addChoosableFileFilter(pdfFileType);
        chooser.addChoosableFileFilter(wordFileType);
        int result = chooser.showSaveDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            FileFilter fileType = chooser.getFileFilter();
            // The extension is added before the exists check, so the overwrite question is about
            // the file that will really be written.
            file = toFileOfType(file, fileType);
            if (file.exists()) {
                result = JOptionPane.showConfirmDialog(this, 
                    getLangBundle().getString("DrawingBoard.overwriteMessage"),
                    getLangBundle().getString("DrawingBoard.overwriteTitle"),
                    JOptionPane.YES_NO_OPTION);
                if (result != JOptionPane.YES_OPTION) {
                    return getWorker().of(false);
                }
            }
            // The directory is remembered once the target is settled, before the save itself runs.
            saveDir = file.getParentFile();
            if (fileType == bmtFileType) {
                return save(file);
            } else {
                final Path target = file.toPath();
                // Busy is set here and cleared by the send step once the chain has delivered its
                // result.
                getServices().getShell().setBusy(true);
                return getWorker().make(() -> {
                    // Unlike the share actions, the page content is read when this work runs, not
                    // when the dialog closes.
                    if (fileType == pngFileType) {
                        new FileSharer(getShellFrame()).saveImage(
                                getCurrentPage().getContent(), target);
                    } else if (fileType == pdfFileType) {
                        new FileSharer(getShellFrame()).savePDFReport(
                                getCurrentPage().getContent(), 
                                getServices(), 
                                target
                        );
                    } else if (fileType == wordFileType) {
                        new FileSharer(getShellFrame()).saveWordReport(
                                getCurrentPage().getContent(), 
                                getServices(),
                                target
                        );
                    }
                    // Only true is returned from this branch; failures are left to the chain.
                    return true;
                })
                .send(bool -> getServices().getShell().setBusy(false));

            }
        }
        // Reached when the save dialog is not approved, for example when it is cancelled or
        // closed.
        return getWorker().of(false);
    }

    /**
     * The four filters are compared by identity in saveAs and toFileOfType, so each must stay a
     * single instance per board.
     */
    private final FileFilter bmtFileType = new FileFilter() {
        @Override
        public boolean accept(File f) {
            // Directories are accepted so the user can navigate into them.
            return f.isDirectory() || f.getName().endsWith(".bmt");
        }

        @Override
        public String getDescription() {
            return DrawingBoard.this.getLangBundle().getString("DrawingBoard.exportFileDescription");
        }
    };

    private final FileFilter pngFileType = new FileFilter() {
        @Override
        public boolean accept(File f) {
            // Directories are accepted so the user can navigate into them.
            return f.isDirectory() || f.getName().endsWith(".png");
        }

        @Override
        public String getDescription() {
            return DrawingBoard.this.getLangBundle().getString("DrawingBoard.imageDescription");
        }
    };

    private final FileFilter pdfFileType = new FileFilter() {
        @Override
        public boolean accept(File f) {
            // Directories are accepted so the user can navigate into them.
            return f.isDirectory() || f.getName().endsWith(".pdf");
        }

        @Override
        public String getDescription() {
            return DrawingBoard.this.getLangBundle().getString("DrawingBoard.pdfReportDescription");
        }
    };

    private final FileFilter wordFileType = new FileFilter() {
        @Override
        public boolean accept(File f) {
            // Directories are accepted so the user can navigate into them.
            return f.isDirectory() || f.getName().endsWith(".docx");
        }

        @Override
        public String getDescription() {
            return DrawingBoard.this.getLangBundle().getString("DrawingBoard.wordReportDescription");
        }
    };

    /**
     * The extension check ignores case, so "plan.PDF" is kept as it is, while "plan" with the PDF
     * filter becomes "plan.pdf". A filter that matches none of the four leaves the file unchanged.
     */
    private File toFileOfType(File file, FileFilter fileType) {
        // append the extension of the chosen file type if it is missing
        if (fileType == bmtFileType) {
            if (!file.getName().toLowerCase().endsWith(".bmt")) {
                // The new file keeps the chosen folder and only gets the suffix added to its name.
                file = new File(file.getParentFile(), file.getName() + ".bmt");
            }
        } else {
            if (fileType == pngFileType) {
                if (!file.getName().toLowerCase().endsWith(".png")) {
                    file = new File(file.getParentFile(), file.getName() + ".png");
                }
            } else {
                if (fileType == pdfFileType) {
                    if (!file.getName().toLowerCase().endsWith(".pdf")) {
                        file = new File(file.getParentFile(), file.getName() + ".pdf");
                    }
                } else {
                    if (fileType == wordFileType) {
                        if (!file.getName().toLowerCase().endsWith(".docx")) {
                            file = new File(file.getParentFile(), file.getName() + ".docx");
                        }
                    }
                }
            }
        }
        return file;
    }
}
