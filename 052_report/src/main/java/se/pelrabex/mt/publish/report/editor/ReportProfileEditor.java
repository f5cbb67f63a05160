/*
 * A modal Swing dialog that edits a report publish profile. The constructor copies services out of
 * the context and calls init, which shows a loading label and starts LoadProfileWorker. That
 * worker builds a StoreHelper and ReportSettings off the event thread; its done() then creates
 * five editor panels, fills the button bar and enables Preview and OK. Editor panels report
 * changes through the shared panelEditListener, which keeps the edited flag and a trailing
 * asterisk in the title, and closing consults that flag. Preview publishes the settings into a
 * temporary directory and opens a generated .docx, while OK writes the settings back into the
 * profile before disposing and running the callback.
 */
package se.pelrabex.mt.publish.report.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.publish.ReportImageProvider;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.graph.ModelOrderGenerator;
import se.pelrabex.mt.measurement.PaperSizeService;
import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.Context;
import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.PublishReportService;
import se.pelrabex.mt.publish.report.StoreHelper;
import se.pelrabex.mt.publish.report.editor.filter.FilterEditor;
import se.pelrabex.mt.publish.report.editor.layout.LayoutsEditor;
import se.pelrabex.mt.publish.report.editor.theme.ThemeEditor;
import se.pelrabex.mt.publish.report.settings.AdvancedPart;
import se.pelrabex.mt.publish.report.settings.LogoPart;
import se.pelrabex.mt.publish.report.settings.ReportSettings;
import se.pelrabex.mt.publish.report.settings.SettingsInfoPart;
import se.pelrabex.mt.publish.report.settings.filter.FilterPart;
import se.pelrabex.mt.publish.report.settings.layout.LayoutsPart;
import se.pelrabex.mt.publish.report.theme.ThemePart;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.buttons.UIButtonBarContainer;
import se.pelrabex.mt.ui.buttons.UILoadButton;
import se.pelrabex.mt.ui.dialog.CloseWindowDialog;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Preview, OK and checkStartModel all dereference settings, so none of them may run before
 * LoadProfileWorker.done has assigned it; the disabled buttons enforce this for the two handlers.
 */
public class ReportProfileEditor extends UIDialog {

    private final PublishReportService service;
    private final IconHelper iconHelper;
    private final MutablePublishProfile mtProfile;
    private final Runnable editedCallBack;
    /**
     * Filled once, in createEditors, in a fixed order; index 0 is always the ProfileInfoEditor,
     * which checkStartModel and btnPreviewActionPerformed cast to.
     */
    private final List<EditorPanel> editors = new ArrayList<>();
    private final WidgetFactory widgetFactory;
    private final ContentSelectorFactory csf;
    private final PaperSizeService pss;
    private final Collection<VertexFieldProvider> vfps;
    private final Collection<ReportImageProvider> rip;
    private final Collection<DocumentService> dss;
    private final Collection<ModelExtension> modelExtensions;
    private final PublishListProvider listProvider;
    /**
     * Hosts one button per editor and shows the currently selected editor panel as its view
     * component.
     */
    private final UIButtonBarContainer buttonBarContainer = new UIButtonBarContainer(false, true);
    private final MTStore store;
    private final ModelOrderGenerator modelOrderGenerator;
    /**
     * Assigned in init before the load worker starts, and handed to editor panels through
     * getPanelEditListener.
     */
    private ChangeListener panelEditListener;
    /**
     * Written only by panelEditListener and read by closeEditor to decide whether to ask before
     * closing.
     */
    private boolean edited = false;
    // only set in background thread, but can be accessed from other threads
    private volatile StoreHelper storeHelper;

    /**
     * Null until LoadProfileWorker.done succeeds; it is then the single source for serialization
     * on preview and OK.
     */
    private ReportSettings settings;
    private JButton btnCancel;
    private JButton btnOk;
    private JButton btnPreview;
    private JPanel pnlMain;

    public ReportProfileEditor(Window parent,
            PublishReportService service,
            Context ctx,
            MutablePublishProfile mtProfile,
            PublishService.ProfileEditorKey key,
            Runnable editedCallBack) {
        super(parent);

        // Because the dialog is modal, making it visible blocks the caller until it is disposed.
        setModal(true);

        store = ctx.getStore();
        modelOrderGenerator = ctx.getModelOrderGenerator();
        this.service = service;
        this.mtProfile = mtProfile;
        this.editedCallBack = editedCallBack;

        iconHelper = ctx.getIconHelper();
        widgetFactory = ctx.getWidgetFactory();
        csf = ctx.getContentSelectorFactory();
        pss = ctx.getPaperSizeService();
        vfps = ctx.getVertexFieldProvider();
        rip = ctx.getReportImageProviders();
        dss = ctx.getDocumentServices();
        modelExtensions = ctx.getModelExtensions();
        listProvider = ctx.getListProvider();

        // Must come after every field assignment, because init starts the worker that reads store,
        // modelExtensions, listProvider and the other services.
        init();
    }

    private void init() {
        initComponents();

        // Runs after initComponents, so this fixed size replaces the size that pack() computed
        // there.
        setSize(1050, 750);

        this.setTitle(
                Babel.getInstance().getString("ReportProfileEditor.header.title"));
        btnPreview.setText(Babel.getInstance().getString("ReportProfileEditor.preview"));
        btnOk.setText(Babel.getInstance().getString("okButton.text"));
        btnCancel.setText(Babel.getInstance().getString("cancelButton.text"));
        // Overrides the localized header title set just above, so the window shows the profile's
        // own title.
        setTitle(mtProfile.getTitle());

        // With DO_NOTHING_ON_CLOSE set in initComponents, the window's close button only acts
        // through closeEditor, which may prompt to save.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeEditor();
            }
        });

        pnlMain.setLayout(new BorderLayout());

        JLabel loadingLabel = new JLabel(Babel.getInstance().getString("ReportProfileEditor.loading"));
        loadingLabel.setHorizontalAlignment(SwingConstants.CENTER);
        pnlMain.add(loadingLabel, BorderLayout.CENTER);

        // Both handlers read settings, which stays null until loading finishes, so the buttons
        // stay disabled until done() enables them.
        btnPreview.setEnabled(false);
        btnOk.setEnabled(false);

        LoadProfileWorker profileWorker = new LoadProfileWorker();

        // Events arriving before the worker is done are ignored, so changes fired while the
        // editors are being built do not mark the profile dirty. For a title "Sales" and one
        // changed panel, the title becomes "Sales *" and edited is true; once no panel reports a
        // change, it returns to "Sales" and edited is false.
        this.panelEditListener = (ChangeEvent changeEvent) -> {
            if (profileWorker.isDone()) {
                String title = mtProfile.getTitle();
                for (EditorPanel panel : editors) {
                    if (panel.isChanged()) {
                        setTitle(title.replace("\u00ac", "") + " *");
                        edited = true;
                        return;
                    }
                }
                setTitle(title.replace("\u00ac", ""));
                edited = false;
            }
        };

        profileWorker.execute();
    }

    /**
     * The order of additions sets the order of the buttons, and ProfileInfoEditor must stay first
     * because other methods cast editors.get(0). storeHelper is read here after the background
     * thread has set it, and the volatile field makes that write visible.
     */
    private void createEditors(ReportSettings settings) {
        editors.add(new ProfileInfoEditor(settings, this,
                settings.getPart(SettingsInfoPart.class), widgetFactory, iconHelper));

        editors.add(new FilterEditor(this, settings.getPart(FilterPart.class),
                settings.getPart(SettingsInfoPart.class), iconHelper, csf, storeHelper, modelOrderGenerator));

        editors.add(new LayoutsEditor(this, settings.getPart(LayoutsPart.class),
                settings.getPart(LogoPart.class), storeHelper, iconHelper, pss));

        editors.add(new ThemeEditor(this, settings.getPart(ThemePart.class)));

        editors.add(new AdvancedEditor(this, settings.getPart(AdvancedPart.class)));
    }

    public ChangeListener getPanelEditListener() {
        return panelEditListener;
    }

    /**
     * Creates one action per editor, using the editor's title as the label and its icon name under
     * the "iconName" key, so each button switches the view to its editor.
     */
    private void setupButtonBar() {
        for (final EditorPanel editor : editors) {
            Action action = new AbstractAction(editor.getTitle()) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    setEditorPanel(editor);
                }
            };
            action.putValue("iconName", editor.getIconName());
            buttonBarContainer.getButtonBar().addButton(action);
        }

        // Selecting the first button and showing editors.get(0) keeps the selected button and the
        // visible panel in agreement; createEditors always supplies five editors, so get(0) has an
        // element.
        this.buttonBarContainer.getButtonBar().setFirstSelected();
        setEditorPanel(editors.get(0));
        this.buttonBarContainer.revalidate();
    }

    /**
     * The separator is hidden for the filter and layout editors and shown for all others.
     */
    private void setEditorPanel(EditorPanel editor) {
        if (editor instanceof FilterEditor
                || editor instanceof LayoutsEditor) {
            buttonBarContainer.setSeparatorVisible(false);
        } else {
            buttonBarContainer.setSeparatorVisible(true);
        }

        JPanel pnl = new JPanel(new BorderLayout());
        pnl.add(editor);

        buttonBarContainer.setViewComponent(editor);
    }

    /**
     * Loads the profile data off the event thread, because building StoreHelper and ReportSettings
     * reads from the store, then finishes the UI setup in done() on the event thread.
     */
    private class LoadProfileWorker extends SwingWorker<ReportSettings, Object> {

        @Override
        protected ReportSettings doInBackground() throws Exception {
            // Assigned before ReportSettings is built, because that constructor receives it and
            // createEditors later reads the field.
            storeHelper = new StoreHelper(store, modelExtensions, listProvider);
            return new ReportSettings(
                    mtProfile.getTitle(), mtProfile.getDescription(),
                    mtProfile.getProfileData(),
                    storeHelper,
                    pss, vfps, rip, dss, modelExtensions, csf);
        }

        @Override
        protected void done() {
            // If loading or editor setup fails, the dialog is disposed and the cause is rethrown
            // on the event thread, so the panel swap below is never reached.
            try {
                settings = get();
                createEditors(settings);
                setupButtonBar();
                btnPreview.setEnabled(true);
                btnOk.setEnabled(true);
            } catch (Exception ex) {
                dispose();
                throw new RuntimeException(ex);
            }

            // Replaces the loading label with the button bar and its editor view; validate and
            // repaint are needed because components were changed on a visible container.
            pnlMain.removeAll();
            pnlMain.add(buttonBarContainer, BorderLayout.CENTER);
            pnlMain.validate();
            pnlMain.repaint();
        }
    }

    /**
     * Publishes the current settings as a preview in the background and opens the result once
     * done() runs on the event thread.
     */
    private class GeneratePreviewWorker extends SwingWorker<Void, Object> {

        private MTModelHeader model;
        private UploadProfile uploadProfile;

        public GeneratePreviewWorker(MTModelHeader model) {
            this.model = model;
        }

        @Override
        protected Void doInBackground() throws Exception {
            // The PreviewUpload constructor creates the temporary target directory, and any
            // IOException it throws surfaces through get() in done().
            uploadProfile = new PreviewUpload();
            // The preview flag is set before serialization so the data given to publish carries
            // it, and this also writes the current settings into mtProfile before OK is pressed.
            // OK later serializes again with the flag cleared.
            settings.getPart(SettingsInfoPart.class).setPreview(true);
            mtProfile.setProfileData(settings.toProfileData());
            // PreviewCallBack never reports a user abort, so the publish run cannot be cancelled
            // from this dialog.
            service.publish(mtProfile, uploadProfile,
                    new PreviewCallBack(), null, false, new HashMap<>());
            return null;
        }

        @Override
        protected void done() {
            // The finally block clears the loading state on success or failure, but a failure
            // rethrows and skips the code that opens the file.
            try {
                get();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            } finally {
                ((UILoadButton) btnPreview).setLoading(false);
            }

            try {
                // The directory is taken from the upload's URL, which
                // PreviewUpload builds from its temp directory.
                File dir = new File(uploadProfile.getURL().toURI());
                if (dir.isDirectory()) {
                    // open the first generated document
                    for (File file : dir.listFiles()) {
                        if (file.getName().endsWith(".docx")) {
                            Desktop.getDesktop().open(file);
                            return;
                        }
                    }
                }
            } catch (IOException | URISyntaxException ex) {
                JOptionPane.showMessageDialog(null,
                        Babel.getInstance().getString("ReportProfileEditor.failedToOpenPreview"));
            }
        }
    }

    /**
     * A progress sink whose methods do nothing; it never asks to abort and reports itself as a GUI
     * callback.
     */
    private class PreviewCallBack implements ProgressCallback {

        @Override
        public boolean isUserAborting() {
            return false;
        }

        @Override
        public void aborted() {
        }

        @Override
        public void exception(Exception ex) {
        }

        @Override
        public void finished() {
        }

        public void log(String msg) {
        }

        @Override
        public void startProgress(int steps) {
        }

        @Override
        public void startStep(int step, String description,
                boolean indeterminate) {
        }

        @Override
        public void stepProgress(int percent) {
        }

        @Override
        public void stepDescription(String description) {
        }

        public boolean isGUI() {
            return true;
        }

        public void logWarning(String msg) {
        }
    }

    /**
     * With unsaved edits, result 0 triggers the OK path, which saves asynchronously and disposes
     * afterwards, and result 1 discards. Any other result leaves the dialog open. Without edits
     * the dialog closes at once.
     */
    private void closeEditor() {
        if (edited) {
            int result = CloseWindowDialog.showDialog(this);
            // save
            if (result == 0) {
                btnOk.doClick();
            }
            // dispose
            else if (result == 1) {
                dispose();
            }
        } else {
            dispose();
        }
    }

    /**
     * Returns false only when the user agrees to pick a start model but still has none afterwards.
     * Declining the prompt, or already having a start model, returns true.
     */
    private boolean checkStartModel() {
        SettingsInfoPart profileInfo = settings.getPart(SettingsInfoPart.class);

        if (profileInfo.getStartModel() == null) {
            int answer = JOptionPane.showConfirmDialog(this,
                    Babel.getInstance().getString("ReportProfileEditor.selectStartModelMessage"),
                    Babel.getInstance().getString("ReportProfileEditor.selectStartModelTitle"),
                    JOptionPane.YES_NO_OPTION);
            if (answer == JOptionPane.YES_OPTION) {
                ((ProfileInfoEditor) editors.get(0)).chooseStartModel();
                // Reads profileInfo again because chooseStartModel is expected to update the same
                // SettingsInfoPart instance.
                return profileInfo.getStartModel() != null;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Created as a UILoadButton so the handlers can cast it to toggle its loading state.
        btnPreview = new UILoadButton();
        btnOk = new JButton();
        btnCancel = new JButton();
        pnlMain = new JPanel();

        // Leaves closing to the window listener added in init, so the close button never disposes
        // the dialog directly.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        // These texts are replaced by localized strings in init.
        btnPreview.setText("Generate preview");
        btnPreview.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnPreviewActionPerformed(evt);
            }
        });

        btnOk.setText("OK");
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(pnlMain, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(btnPreview)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 234, Short.MAX_VALUE)
                        .addComponent(btnOk)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnCancel)))
                .addContainerGap())
        );

        // Makes OK and Cancel the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {btnCancel, btnOk});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(pnlMain, GroupLayout.DEFAULT_SIZE, 266, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(btnOk)
                    .addComponent(btnCancel)
                    .addComponent(btnPreview))
                .addContainerGap())
        );

        // Computes a preferred size that init replaces with a fixed size right after.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * When no start model is set, this opens the chooser from the first editor. If one is still
     * missing afterwards, no preview is started.
     */
    private void btnPreviewActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnPreviewActionPerformed
        SettingsInfoPart info = settings.getPart(SettingsInfoPart.class);
        MTModelHeader model = info.getStartModel();
        if (model == null) {
            ((ProfileInfoEditor) editors.get(0)).chooseStartModel();
            model = info.getStartModel();
        }


        if (model != null) {
            ((UILoadButton) btnPreview).setLoading(true);
            new GeneratePreviewWorker(model).execute();
        }
    }//GEN-LAST:event_btnPreviewActionPerformed

    /**
     * Serialization runs on the common fork-join pool, and dispose plus the callback run on the
     * event thread via invokeLater. An exception thrown in either stage reaches exceptionally,
     * which logs it and shows the save-failed message while the dialog remains open.
     */
    private void btnOkActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnOkActionPerformed
        CompletableFuture.runAsync(() -> {
            try {
                // Clears the flag that a preview run may have set, so the saved profile data is
                // not marked as a preview.
                settings.getPart(SettingsInfoPart.class).setPreview(false);
                mtProfile.setProfileData(settings.toProfileData());
                mtProfile.setTitle(settings.getTitle());
                mtProfile.setDescription(settings.getDescription());

            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }).thenRunAsync(() -> {
            // The dialog is disposed before the callback runs, so the callback sees the profile
            // already updated.
            dispose();
            editedCallBack.run();
        }, SwingUtilities::invokeLater).exceptionally(ex -> {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this,
                    Babel.getInstance().getString("ReportProfileEditor.failedSave"),
                    Babel.getInstance().getString("ReportProfileEditor.error"), JOptionPane.ERROR_MESSAGE);
            return null;
        });
    }//GEN-LAST:event_btnOkActionPerformed

    private void btnCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        closeEditor();
    }//GEN-LAST:event_btnCancelActionPerformed

    /**
     * An upload target that keeps published output in a local temporary directory for previewing.
     */
    private class PreviewUpload implements UploadProfile {

        private File previewDir;

        public PreviewUpload() throws IOException {
            if (previewDir == null) {
                // createTempFile reserves a unique name; deleting that file and making a directory
                // at the same path turns the name into a directory, so the directory itself ends
                // in ".docx".
                previewDir = File.createTempFile("mt-report", ".docx");
                previewDir.delete();
                previewDir.mkdirs();
            }
        }

        /**
         * Returns a new random value on each call, so the ID is never stable across calls.
         */
        public String getID() {
            return UUID.randomUUID().toString();
        }

        public boolean isEditable() {
            return true;
        }

        public boolean isWebbable() {
            return false;
        }

        public boolean isBrowsable() {
            return false;
        }

        public URL getBrowsableURL() throws MalformedURLException {
            return null;
        }

        public void save() throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void remove() throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public String getTitle() {
            return "Report preview Upload";
        }

        public String getDescription() {
            return "Report preview Upload";
        }

        /**
         * Converts the temporary directory to a file: URL; on MalformedURLException the error is
         * logged and null is returned.
         */
        @Override
        public URL getURL() {
            try {
                return previewDir.toURI().toURL();
            } catch (MalformedURLException ex) {
                Logger.getLogger(ReportProfileEditor.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
        }

        @Override
        public void upload(File source,
                BiFunction<Path, String, Boolean> removeExistingFilter,
                ProgressCallback progress) throws UploadException, IOException {
            // Copies the generated output directory into previewDir, where
            // GeneratePreviewWorker.done later looks for the .docx.
            FileUtil.copyDirectory(source, previewDir);
        }

        public Class<? extends UploadService> getUploadService() {
            return null;
        }
    }
}
