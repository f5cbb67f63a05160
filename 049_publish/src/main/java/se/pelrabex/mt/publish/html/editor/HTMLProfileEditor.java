/*
 * A modal dialog that edits an HTML publish profile. The constructor loads the profile on a
 * background worker. Only when the profile arrives are the six page editors built, added to a
 * button bar in insertion order, and the last active page reopened. Preview saves the edits into a
 * throwaway publish profile, publishes it into a temp directory and opens its index.html. OK
 * checks for a start model, saves into the real profile in the background, disposes the dialog and
 * runs the edited callback. The preview button stays disabled until loading finishes, because it
 * reads htmlProfile.
 */
package se.pelrabex.mt.publish.html.editor;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.HTMLProfileHelper;
import se.pelrabex.mt.publish.html.PublishHTMLService;
import se.pelrabex.mt.publish.html.editor.filter.FilterEditor;
import se.pelrabex.mt.publish.html.editor.layout.LayoutsEditor;
import se.pelrabex.mt.publish.html.editor.theme.ThemeEditor;
import se.pelrabex.mt.publish.html.profile.AdvancedPart;
import se.pelrabex.mt.publish.html.profile.HTMLProfile;
import se.pelrabex.mt.publish.html.profile.ProfileInfoPart;
import se.pelrabex.mt.publish.html.profile.TranslationsPart;
import se.pelrabex.mt.publish.html.profile.filter.FilterPart;
import se.pelrabex.mt.publish.html.profile.layout.LayoutsPart;
import se.pelrabex.mt.publish.html.theme.ThemePart;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.buttons.UIButtonBarContainer;
import se.pelrabex.mt.ui.buttons.UILoadButton;
import se.pelrabex.mt.ui.dialog.CloseWindowDialog;
import se.pelrabex.mt.ui.dialog.UIDialog;

public class HTMLProfileEditor extends UIDialog {

    private PublishHTMLService service;

    private MTStore store;

    /**
     * The stored profile that the edits are saved into when OK is pressed.
     */
    private MutablePublishProfile mtProfile;

    /**
     * Editable form of the profile, null until LoadProfileWorker finishes; the preview path and
     * the save path both set its preview flag.
     */
    private HTMLProfile htmlProfile;

    /**
     * Runs after a successful save, once the dialog has been disposed.
     */
    private Runnable editedCallBack;

    private HTMLProfileHelper helper;

    /**
     * Maps a page key to its editor; insertion order sets the order of the buttons and the indexes
     * in partToIndex.
     */
    private Map<String, EditorPanel> editors = new LinkedHashMap<>();
    
    /**
     * Maps a page key to its button index in the bar; setupButtonBar fills it.
     */
    private Map<String, Integer> partToIndex = new HashMap<>();
    
    /**
     * Handed on unchanged to LayoutsEditor.
     */
    private final List<PublishProfile> reportProfiles;

    public HTMLProfileEditor(HTMLProfileHelper helper, JFrame parent, PublishHTMLService service, MTStore store, MutablePublishProfile profile,
            PublishService.ProfileEditorKey key, Runnable editedCallBack, final List<PublishProfile> reportProfiles) {
        super(parent, true);
        this.reportProfiles = reportProfiles;
        init(helper, service, store, profile, key, editedCallBack);
    }

    public HTMLProfileEditor(HTMLProfileHelper helper, JDialog parent, PublishHTMLService service, MTStore store, MutablePublishProfile profile,
            PublishService.ProfileEditorKey key, Runnable editedCallBack, final List<PublishProfile> reportProfiles) {
        super(parent, true);
        this.reportProfiles = reportProfiles;
        init(helper, service, store, profile, key, editedCallBack);
    }

    private void init(HTMLProfileHelper helper, PublishHTMLService service, MTStore store, MutablePublishProfile mtProfile,
            PublishService.ProfileEditorKey key, Runnable editedCallBack) {
        this.helper = helper;
        this.service = service;
        this.editedCallBack = editedCallBack;
        this.store = store;
        this.mtProfile = mtProfile;
        initComponents();
        setSize(950, 680);
        setTitle(Babel.getInstance().getString("HTMLProfileEditor.header.title"));
        btnPreview.setText(Babel.getInstance().getString("HTMLProfileEditor.preview"));
        btnOk.setText(Babel.getInstance().getString("okButton.text"));
        btnCancel.setText(Babel.getInstance().getString("cancelButton.text"));
        // The profile's own title replaces the localized header title set a few lines above.
        setTitle(mtProfile.getTitle());
        // Because initComponents sets DO_NOTHING_ON_CLOSE, the window's close button only reaches
        // closeEditor, which asks the user before closing.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeEditor();
            }
        });
        // The busy state stays on until LoadProfileWorker.done clears it.
        setBusy(true);
        new LoadProfileWorker().execute();
    }

    private void createEditors() {
        // Each editor gets the matching part of the loaded profile, so this must run after
        // htmlProfile is set.
        editors.put("profile-info", new ProfileInfoEditor(this, htmlProfile.getPart(ProfileInfoPart.class), helper));
        editors.put("filter", new FilterEditor(this, htmlProfile.getPart(FilterPart.class)));
        editors.put("layouts", new LayoutsEditor(this, htmlProfile.getPart(LayoutsPart.class), helper, reportProfiles));
        editors.put("theme", new ThemeEditor(this, htmlProfile.getPart(ThemePart.class)));
        editors.put("translations", new TranslationsEditor(this, htmlProfile.getPart(TranslationsPart.class)));
        editors.put("advanced", new AdvancedEditor(this, htmlProfile.getPart(AdvancedPart.class)));
    }

    private void setupButtonBar() {
        // The index counts buttons in the order they are added, so each key maps to its own
        // button; for example "theme" is the fourth entry and gets 3.
        int index = 0;
        for (Map.Entry<String, EditorPanel> entry : editors.entrySet()) {
            Action action = new AbstractAction(entry.getValue().getTitle()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setEditorPanel(entry.getKey());
                }
            };
            action.putValue("iconName", entry.getValue().getIconName());
            getButtonContainer().getButtonBar().addButton(action);
            partToIndex.put(entry.getKey(), index++);
        }
        getButtonContainer().getButtonBar().setFirstSelected();
        
        // Reopens the page stored in the profile, or the profile info page when none is stored;
        // the bar's selection is then moved to match it.
        String activePart = htmlProfile.getActivePartString();
        if (activePart == null) {
            activePart = "profile-info";
        }
        setEditorPanel(activePart);
        getButtonContainer().getButtonBar().setSelectedIndex(partToIndex.get(activePart));
        pnlMain.revalidate();
    }

    private class LoadProfileWorker extends SwingWorker<HTMLProfile, Object> {

        @Override
        protected HTMLProfile doInBackground() throws Exception {
            // Runs off the event thread; get() in done returns this profile or rethrows whatever
            // this call threw.
            return helper.loadProfile(store, mtProfile);
        }

        @Override
        protected void done() {
            try {
                // Cleared before get(), so the busy state also ends when loading failed.
                setBusy(false);
                HTMLProfile loadedProfile = get();
                htmlProfile = loadedProfile;
                btnPreview.setEnabled(true);
                createEditors();
                setupButtonBar();
            } catch (Exception ex) {
                // On a failed load the dialog closes and the error is rethrown on the event
                // thread, wrapped in a RuntimeException.
                dispose();
                throw new RuntimeException(ex);
            }
        }
    }

    private UIButtonBarContainer getButtonContainer() {
        // initComponents always creates pnlMain as a UIButtonBarContainer, so this cast holds.
        return (UIButtonBarContainer) pnlMain;
    }

    private void setEditorPanel(String name) {
        getButtonContainer().setViewComponent(editors.get(name));
        // The separator is shown only for the profile info and advanced pages.
        if (name.equals("profile-info") || name.equals("advanced")) {
            getButtonContainer().setSeparatorVisible(true);
        } else {
            getButtonContainer().setSeparatorVisible(false);
        }
        // Records the shown page in the profile, where setupButtonBar looks for it when the
        // profile is next opened.
        htmlProfile.setActivePartString(name);
    }

    private class GeneratePreviewWorker extends SwingWorker<Void, Object> {

        private MTModelHeader model;

        private UploadProfile uploadProfile;

        public GeneratePreviewWorker(MTModelHeader model) {
            this.model = model;
        }

        @Override
        protected Void doInBackground() throws Exception {
            // Creates a fresh temp directory that will receive the published output.
            uploadProfile = new PreviewUpload();
            // Marks the shared profile as a preview; btnOkActionPerformed clears this flag again
            // before the real save.
            htmlProfile.getPart(ProfileInfoPart.class).setPreview(true);
            // The preview is published from a throwaway profile in the current repository, so
            // mtProfile itself is not written; only its title and description are copied over.
            MutablePublishProfile tmpHTMLProfile = store.getCurrentRepository().createPublishProfile("2conciliate_html_profile");
            tmpHTMLProfile.setTitle(mtProfile.getTitle());
            tmpHTMLProfile.setDescription(mtProfile.getDescription());
            helper.saveHTMLProfile(htmlProfile, tmpHTMLProfile);
            // Progress goes to PreviewCallBack, which ignores it and never reports an abort.
            service.publish(tmpHTMLProfile, uploadProfile, new PreviewCallBack(), null, false, new HashMap<>());
            return null;
        }

        @Override
        protected void done() {
            // get() rethrows any failure from doInBackground. The finally block resets the preview
            // button and re-enables OK in both cases, but after a failure the index file is not
            // opened.
            try {
                get();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            } finally {
                ((UILoadButton) btnPreview).setLoading(false);
                btnOk.setEnabled(true);
            }
            // The entry page of the published site inside the temp directory.
            File indexFile = new File(((PreviewUpload) uploadProfile).previewDir, "index.html");
            try {
                Desktop.getDesktop().open(indexFile);
            } catch (IOException | IllegalArgumentException ex) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                JOptionPane.showMessageDialog(null, String.format(Babel.getInstance().getString("HTMLProfileEditor.failedToOpenFile"), indexFile.getAbsolutePath()));
            }
        }
    }

    /**
     * Progress sink for the preview publish: it never reports an abort, says it runs in a GUI, and
     * drops all messages.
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
        public void exception(Exception exception) {
        }

        @Override
        public void finished() {
        }

        @Override
        public void log(String message) {
        }

        @Override
        public void startProgress(int steps) {
        }

        @Override
        public void startStep(int index, String story, boolean cancancel) {
        }

        @Override
        public void stepProgress(int percent) {
        }

        @Override
        public void stepDescription(String description) {
        }

        @Override
        public boolean isGUI() {
            return true;
        }

        @Override
        public void logWarning(String msg) {
        }
    }

    /**
     * Upload target for the preview that copies the output into a local temp directory instead of
     * sending it to a service.
     */
    private class PreviewUpload implements UploadProfile {

        private File previewDir;

        public PreviewUpload() throws IOException {
            if (previewDir == null) {
                // Reserve a unique temp name, then turn it into a directory
                previewDir = File.createTempFile("mt-publish", ".tmp");
                previewDir.delete();
                previewDir.mkdirs();
            }
        }

        @Override
        public String getID() {
            // Returns a new random id on every call.
            return UUID.randomUUID().toString();
        }

        @Override
        public boolean isEditable() {
            return true;
        }

        @Override
        public boolean isWebbable() {
            return false;
        }

        @Override
        public boolean isBrowsable() {
            return false;
        }

        @Override
        public void save() throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void remove() throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public String getTitle() {
            return "CLI File Upload";
        }

        @Override
        public String getDescription() {
            return "CLI File Upload";
        }

        @Override
        public URL getURL() {
            try {
                // File URL of the temp directory, or null if it can't be formed.
                return previewDir.toURI().toURL();
            } catch (MalformedURLException ex) {
                Logger.getLogger(HTMLProfileEditor.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
        }

        @Override
        public void upload(File source, BiFunction<Path, String, Boolean> removeExistingFilter, ProgressCallback progress) throws UploadException, IOException {
            // Copies the generated site into the temp directory, overwriting what is there, and
            // schedules the directory for deletion at JVM exit; removeExistingFilter and progress
            // are not used.
            FileUtil.copyOverwriteDirectory(source, previewDir);
            FileUtil.deltreeOnExit(previewDir);
        }

        @Override
        public Class<? extends UploadService> getUploadService() {
            return null;
        }

        @Override
        public URL getBrowsableURL() throws MalformedURLException {
            throw new UnsupportedOperationException("Not supported");
        }
    }

    private void closeEditor() {
        // Saving goes through the OK button, so the start model check and the background save
        // still apply; any answer other than 0 or 1 leaves the editor open.
        int option = CloseWindowDialog.showDialog(this);
        // 0 = save and close, 1 = close without saving
        if (option == 0) {
            btnOk.doClick();
        } else if (option == 1) {
            dispose();
        }
    }

    /**
     * Returns true when a start model is set or the user declines to pick one. If the user agrees,
     * it returns whether the chooser actually set one. A false result stops the save.
     */
    private boolean checkStartModel() {
        ProfileInfoPart part = htmlProfile.getPart(ProfileInfoPart.class);
        if (part.getStartModel() == null) {
            int option = JOptionPane.showConfirmDialog(this,
                    Babel.getInstance().getString("HTMLProfileEditor.selectStartModelMessage"),
                    Babel.getInstance().getString("HTMLProfileEditor.selectStartModelTitle"),
                    JOptionPane.YES_NO_OPTION);
            if (option == JOptionPane.YES_OPTION) {
                ProfileInfoEditor pie = (ProfileInfoEditor) editors.get("profile-info");
                pie.chooseStartModel();
                return part.getStartModel() != null;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        btnPreview = new UILoadButton();
        btnOk = new JButton();
        btnCancel = new JButton();
        // getButtonContainer casts pnlMain to this type, so its class must stay
        // UIButtonBarContainer.
        pnlMain = new UIButtonBarContainer(false, true);

        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

        btnPreview.setText("Generate preview");
        // Stays disabled until the profile has loaded.
        btnPreview.setEnabled(false);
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
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 592, Short.MAX_VALUE)
                        .addComponent(btnOk)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnCancel)))
                .addContainerGap())
        );

        // Gives OK and Cancel the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {btnCancel, btnOk});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(pnlMain, GroupLayout.DEFAULT_SIZE, 555, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(btnOk)
                    .addComponent(btnCancel)
                    .addComponent(btnPreview))
                .addContainerGap())
        );

        pack();
    }

    private void btnPreviewActionPerformed(ActionEvent evt) {

        ProfileInfoPart profileInfo = htmlProfile.getPart(ProfileInfoPart.class);
        MTModelHeader model = profileInfo.getStartModel();
        // Without a start model the user is asked to choose one first; if none is chosen, no
        // preview starts.
        if (model == null) {
            ProfileInfoEditor profileInfoEditor = (ProfileInfoEditor) editors.get("profile-info");
            profileInfoEditor.chooseStartModel();
            model = profileInfo.getStartModel();            
        }
        if (model != null) {
            ((UILoadButton) btnPreview).setLoading(true);
            // OK is disabled while the preview runs, because both paths set the preview flag on
            // the shared profile; GeneratePreviewWorker.done enables it again.
            btnOk.setEnabled(false);
            new GeneratePreviewWorker(model).execute();
        }
    }

    private void btnOkActionPerformed(ActionEvent evt) {

        try {
            // checkStartModel may open the chooser; a false result skips the save and leaves the
            // dialog open.
            if (checkStartModel()) {
                enableInput(false);
                // Clears the preview flag that an earlier preview may have set, before the profile
                // is saved.
                htmlProfile.getPart(ProfileInfoPart.class).setPreview(false);
                new SwingWorker() {
                    @Override
                    protected Object doInBackground() throws Exception {
                        helper.saveHTMLProfile(htmlProfile, mtProfile);
                        return null;
                    }

                    @Override
                    protected void done() {
                        try {
                            // Input is enabled again before get(), so the buttons work even after
                            // a failed save; only a successful save disposes the dialog and runs
                            // editedCallBack.
                            enableInput(true);
                            get();
                            dispose();
                            editedCallBack.run();
                        } catch (InterruptedException | ExecutionException ex) {
                            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                            JOptionPane.showMessageDialog(HTMLProfileEditor.this,
                                    Babel.getInstance().getString("HTMLProfileEditor.failedSave"),
                                    Babel.getInstance().getString("HTMLProfileEditor.error"),
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }.execute();
            }
        } catch (Exception ex) {
            // Catches failures on the event thread before the worker starts, such as those from
            // checkStartModel.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this,
                    Babel.getInstance().getString("HTMLProfileEditor.failedSave"),
                    Babel.getInstance().getString("HTMLProfileEditor.error"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void btnCancelActionPerformed(ActionEvent evt) {

        dispose();
    }

    private void enableInput(boolean input) {
        btnCancel.setEnabled(input);
        btnOk.setEnabled(input);
        btnPreview.setEnabled(input);
    }

    private JButton btnCancel;
    private JButton btnOk;
    private JButton btnPreview;
    private JPanel pnlMain;

}
