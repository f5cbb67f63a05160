/*
 * Runs validation of the queried models in a background worker behind a ValidationProgress dialog.
 * It lists each reported error with an icon that shows whether it has an action, and shows the
 * selected error in a lazily created ValidationInfoPanel. The list model observes the Validator: a
 * Map argument replaces the whole list, and a single ValidationError repaints its row, always on
 * the event thread. Once a non-empty error map arrives, a second worker checks the server version
 * and the user's privileges to decide whether the edit-approved button replaces its loading
 * animation. Apply reruns the worker to apply the chosen actions and revalidate, and an abort or a
 * clean result swaps the split pane for a centered status label.
 */
package se.pelrabex.validator.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.AbstractListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.server.ServerVersion;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;
import se.pelrabex.validator.Babel;
import se.pelrabex.validator.Validator;
import se.pelrabex.validator.errors.ValidationError;
import se.pelrabex.validator.ui.actions.ErrorAction;
import se.pelrabex.validator.ui.actions.NoAction;

public class ValidationDialog extends JDialog implements ListSelectionListener {

    private final JButton btnApply = new JButton();
    private final JButton btnCancel = new JButton();
    private final JButton btnEditApproved = new JButton();
    private final JLabel editingApprovedLabel = new JLabel();
    private final JList<ValidationErrorListModel> jList = new JList<ValidationErrorListModel>();
    private final JScrollPane jScrollPane = new JScrollPane();
    private final JSplitPane jSplitPane = new JSplitPane();
    private final JPanel mainPanel = new JPanel();
    /**
     * This starts as a plain empty panel and is replaced by a ValidationInfoPanel on the first
     * selection. That is why it is not final and why updateSelectedError checks its type.
     */
    private JPanel validationInfoPanel = new JPanel();
    private final ValidationErrorListModel listModel;
    private final Validator validator;
    private final List<ModelingRules> modelingRules;
    private final List<ModelExtension> modelExtensions;
    private final RepositoryConfiguration config;
    private final Shell shell;
    private final MTStore store;
    private  boolean canEditApproved = false;
    private boolean isEditingApproved = false;
    private final UIBarsLoadIcon loadingIcon = new UIBarsLoadIcon(new Dimension(24, 24), 4);

    enum EditApprovedComponentState {
        BUTTON, LABEL, LOADING, HIDDEN
    };

    public ValidationDialog(Frame frame, boolean modal,
            MTStore store, MTQuery modelQuery, RepositoryConfiguration config,
            List<ModelingRules> modelingRules, List<ModelExtension> modelExtensions,
            List<ModelingLookAndFeel> lafs, Shell shell, Binder binder) {
        super(frame, modal);
        this.config = config;
        this.modelingRules = modelingRules;
        this.modelExtensions = modelExtensions;
        this.shell = shell;
        this.store = store;

        // The Validator receives this dialog, and the list model is registered as its observer
        // before validation starts, so no error notification can be missed.
        validator = new Validator(store, shell, config, binder, lafs, this);
        listModel = new ValidationErrorListModel(jList, this::setCanEditApproved);
        validator.addObserver(listModel);

        // Animates on the edit-approved button until the BUTTON or HIDDEN state stops it.
        loadingIcon.start(new Component[]{btnEditApproved});

        setComponents();
        layoutComponents();
        // This comes last because the worker and its progress dialog need the list model, the
        // validator and the laid-out components to exist.
        startValidation(false, modelQuery);
    }

    @Override
    public void dispose() {
        // Removing the observer after disposal means later validator notifications no longer post
        // list updates for a closed dialog.
        loadingIcon.stop();
        super.dispose();
        validator.deleteObserver(listModel);
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            // clearSelection in the list model fires an event with index -1. This guard keeps
            // getErrorAt from being called with -1.
            if (jList.getSelectedIndex() != -1) {
                updateSelectedError();
            }
        }
    }

    /**
     * Shows the button only when editing is allowed, not already active, and some error is
     * revision locked. Hides it when nothing is locked or editing is not allowed. Otherwise the
     * current state, such as LOADING or LABEL, is kept.
     */
    private void setEditApprovedBtnVisibility(boolean hasRevisionLocks) {
        if (canEditApproved && !isEditingApproved && hasRevisionLocks) {
            setEditingApprovedComponentState(EditApprovedComponentState.BUTTON);
        } else if (!hasRevisionLocks || !canEditApproved) {
            setEditingApprovedComponentState(EditApprovedComponentState.HIDDEN);
        }
    }

    /**
     * BUTTON and HIDDEN stop the loading animation. Only BUTTON restores the border.
     */
    private void setEditingApprovedComponentState(EditApprovedComponentState state) {
        switch (state) {
            case BUTTON:
                loadingIcon.stop();
                btnEditApproved.setIcon(null);
                btnEditApproved.setBorderPainted(true);
                btnEditApproved.setEnabled(true);
                btnEditApproved.setVisible(true);
                break;
            case LABEL:
                btnEditApproved.setVisible(false);
                editingApprovedLabel.setVisible(true);
                break;
            case LOADING:
                btnEditApproved.setIcon(loadingIcon);
                btnEditApproved.setBorderPainted(false);
                btnEditApproved.setEnabled(false);
                editingApprovedLabel.setVisible(false);
                break;
            case HIDDEN:
                loadingIcon.stop();
                btnEditApproved.setVisible(false);
                editingApprovedLabel.setVisible(false);
                break;
        }
    }

    public void updateSelectedError() {
        if (!(validationInfoPanel instanceof ValidationInfoPanel)) {
            // This is built once. Later selections reuse the same panel and only pass it the new
            // error.
            validationInfoPanel = new ValidationInfoPanel(this, validator,
                    config, modelingRules, modelExtensions, shell, store);
            jSplitPane.setRightComponent(validationInfoPanel);
        }

        ValidationError error = listModel.getErrorAt(jList.getSelectedIndex());
        ((ValidationInfoPanel)validationInfoPanel).setError(error);
     }
    
    public void updateErrorModels(MTCompleteModel newModel) {
        // Every listed error whose model has the same UUID gets the new model, and then the button
        // is re-evaluated against the updated lock flags.
        listModel.updateToNewModel(newModel);
        setEditApprovedBtnVisibility(listModel.hasRevisionLocks());
    }

    private void setCanEditApproved(boolean hasRevisionLocks) {
        // The server and privilege queries run off the event thread. done then applies the result
        // on the event thread, where Swing components may be touched.
        new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() {
                ServerVersion serverVersion = store.getServer().getVersion();
                // Editing approved revisions needs at least this server version
                ServerVersion minServerVersion = new ServerVersion(5, 4, 18);
                // A null server version, or one below 5.4.18, disables editing approved revisions.
                // Otherwise both the repository setting and the EDIT_APPROVED privilege must hold.
                if (serverVersion != null && serverVersion.compareTo(minServerVersion) >= 0) {
                    return config.isEditLockedRevisionsEnabled()
                            && store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.EDIT_APPROVED);
                } else {
                    return false;
                }
            }

            @Override
            protected void done() {
                try {
                    // get rethrows any failure from doInBackground as an ExecutionException, which
                    // is then wrapped and thrown on the event thread.
                    ValidationDialog.this.canEditApproved = this.get();
                    setEditApprovedBtnVisibility(hasRevisionLocks);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                } catch (ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    private void startValidation(boolean applyActions, MTQuery modelQuery) {
        ValidationProgress progress = new ValidationProgress(this, true);
        // The worker starts before the progress dialog is shown, so its work is already running
        // while setVisible is called.
        new ValidationWorker(applyActions, modelQuery, progress).execute();
        progress.setLocationRelativeTo(this);
        progress.setVisible(true);
    }

    private class ValidationWorker extends SwingWorker<Void, Void> {

        private final ValidationProgress progress;
        private final boolean applyActions;
        private final MTQuery modelQuery;

        public ValidationWorker(boolean applyActions, MTQuery modelQuery,
                ValidationProgress progress) {
            this.applyActions = applyActions;
            this.progress = progress;
            this.modelQuery = modelQuery;
        }

        @Override
        protected Void doInBackground() throws Exception {
            try {
                // The steps are numbered 0, 1 and 2, and both runs walk through all three. Steps
                // that do not apply to the current run pass through without doing any work.
                progress.startProgress(2);

                progress.startStep(0, Babel.getInstance().
                        getString("ValidationDialog.findingModels"), true);
                List<Long> models = null;
                // Only the first run executes the query. The Apply run is started with a null
                // query and revalidates the errors it already knows.
                if (!applyActions) {
                    models = modelQuery.execute().getIDs(MTModelHeader.class);
                }

                progress.startStep(1, Babel.getInstance().
                        getString("ValidationDialog.applyingActions"), true);
                if (applyActions) {
                    Map<ValidationError, Exception> errors = validator.applyActions(progress);
                    if (!errors.isEmpty()) {
                        // invokeAndWait shows the error dialog on the event thread and keeps the
                        // worker waiting until that code returns, so revalidation starts only
                        // afterwards.
                        SwingUtilities.invokeAndWait(() -> {
                            ErrorDialog dialog = new ErrorDialog(ValidationDialog.this, true, errors);
                            dialog.setLocationRelativeTo(ValidationDialog.this);
                            dialog.setVisible(true);
                        });
                    }
                }

                progress.startStep(2, Babel.getInstance().
                        getString("ValidationDialog.validatingModels"), false);
                if (applyActions) {
                    validator.revalidate(progress);
                } else {
                    validator.validate(models, progress);
                }
            } finally {
                // The progress dialog is finished even when a step throws. The exception then
                // surfaces in done through get.
                progress.finished();
            }
            return null;
        }

        @Override
        protected void done() {
            try {
                get();

                // An abort wins over the error check. When errors remain and the run was not
                // aborted, nothing changes and the list stays for the user to act on.
                if (validator.isAborted()) {
                    finished(false);
                } else if (!validator.hasErrors()) {
                    finished(true);
                }

            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    private void finished(boolean success) {
        btnApply.setVisible(false);
        // HIDDEN also stops the loading animation if the privilege check never ran, as happens
        // when no errors were reported.
        setEditingApprovedComponentState(EditApprovedComponentState.HIDDEN);
        btnCancel.setText(Babel.getInstance().getString("text.close"));
        getRootPane().setDefaultButton(btnCancel);

        // The split pane is removed, so after this the error list and info panel can no longer be
        // reached in this dialog.
        mainPanel.removeAll();

        JLabel label = new JLabel();
        if (success) {
            label.setText(Babel.getInstance().getString("ValidationDialog.success"));
            label.setIcon(new HiDpiIcon(URLS.createURL("icon:t32/check.png")));
        } else {
            label.setText(Babel.getInstance().getString("ValidationDialog.aborted"));
            label.setIcon(new HiDpiIcon(URLS.createURL("icon:t32/sign_forbidden.png")));
        }
        label.setVerticalTextPosition(SwingConstants.CENTER);
        label.setVerticalAlignment(SwingConstants.CENTER);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        // The status text is drawn at 20 points, derived from the label's current font.
        label.setFont(label.getFont().deriveFont(20.0f));
        mainPanel.add(label, BorderLayout.CENTER);
    }

    private void setComponents() {
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(Babel.getInstance().getString("ValidationDialog.title"));

        jList.setModel(listModel);
        jList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jList.addListSelectionListener(this);
        jList.setCellRenderer(new ValidationErrorListCellRenderer());

        jScrollPane.setViewportView(jList);

        // The divider starts 250 pixels from the left, and the left side gets a quarter of any
        // extra width when the dialog is resized.
        jSplitPane.setDividerLocation(250);
        jSplitPane.setResizeWeight(0.25);
        jSplitPane.setLeftComponent(jScrollPane);
        jSplitPane.setRightComponent(validationInfoPanel);

        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(jSplitPane, BorderLayout.CENTER);

        btnApply.setText(Babel.getInstance().getString("text.apply"));
        btnApply.addActionListener(this::btnApplyActionPerformed);

        btnCancel.setText(Babel.getInstance().getString("text.cancel"));
        btnCancel.addActionListener(this::btnCancelActionPerformed);

        // The button starts disabled and borderless with the loading icon, until
        // setCanEditApproved or finished moves it to another state.
        setEditingApprovedComponentState(EditApprovedComponentState.LOADING);
        btnEditApproved.setText(Babel.getInstance().getString("ValidationInfoPanel.editApprovedModels"));
        btnEditApproved.addActionListener(evt -> editApproved());
        
        editingApprovedLabel.setText(Babel.getInstance().getString("ValidationInfoPanel.editingApprovedModels"));
        editingApprovedLabel.setBorder(new EmptyBorder(0, 15, 0, 0));
    }

    private void layoutComponents() {
        // The first row grows and fills to take extra height, while the button row keeps its
        // preferred height.
        setLayout(new MigLayout("", "", "[grow,fill][]"));

        // The main panel spans the whole first row with a maximum width of 700 and a maximum
        // height of 450. wrap 5 puts a 5-pixel gap before the button row, where the left and right
        // groups take the next two cells.
        add(mainPanel, "cell 0 0, span, push, grow, w :700:, h :450:, wrap 5");

        JPanel leftBtnGroup = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 5));
        leftBtnGroup.add(editingApprovedLabel);
        leftBtnGroup.add(btnEditApproved);
        add(leftBtnGroup);

        JPanel rightBtnGroup = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        rightBtnGroup.add(btnApply);
        rightBtnGroup.add(btnCancel);
        add(rightBtnGroup);

        pack();
    }

    private void btnApplyActionPerformed(ActionEvent evt) {
        // The same progress and worker path is reused with applyActions set, so the chosen actions
        // are applied and the known errors are revalidated.
        startValidation(true, null);
    }

    private void btnCancelActionPerformed(ActionEvent evt) {
        dispose();
    }

    public void editApproved() {
        // This is set before updateSelectedError so that the info panel, which receives this
        // dialog, sees the editing mode when the error is shown again.
        isEditingApproved = true;
        setEditingApprovedComponentState(EditApprovedComponentState.LABEL);
        updateSelectedError();
    }
    
    public boolean isEditingApproved() {
        return isEditingApproved;
    }
    
    public boolean canEditApproved() {
        return canEditApproved;
    }

    private class ValidationErrorListCellRenderer extends UIListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {

            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            // The list model's elements are ValidationError objects, so every value reaching this
            // renderer can be cast.
            ValidationError error = (ValidationError) value;
            ErrorAction errorAction = validator.getErrorAction(error);
            setText(error.getShortDescription());

            Icon ico;
            // A missing action and a NoAction both show the forbidden sign. Any other action shows
            // the check mark.
            if (errorAction == null || errorAction instanceof NoAction) {
                ico = new HiDpiIcon(URLS.createURL("icon:t32/sign_forbidden.png"));
            } else {
                ico = new HiDpiIcon(URLS.createURL("icon:t32/check.png"));
            }
            setIcon(ico);

            return this;
        }
    }

    /**
     * Holds the errors in list order, and is also the observer the Validator notifies. Each
     * notification is posted to the event thread, so the list is read and replaced on the same
     * thread that the JList uses.
     */
    private static class ValidationErrorListModel extends AbstractListModel
            implements Observer {

        private List<ValidationError> errors = new ArrayList<ValidationError>();
        private final JList<ValidationErrorListModel> jList;
        private final Consumer<Boolean> setCanEditApproved;

        public ValidationErrorListModel(JList<ValidationErrorListModel> jList,
                                        Consumer<Boolean> setCanEditApproved) {
            this.jList = jList;
            this.setCanEditApproved = setCanEditApproved;
        }

        @Override
        public int getSize() {
            return errors.size();
        }

        @Override
        public Object getElementAt(int index) {
            return errors.get(index);
        }

        public ValidationError getErrorAt(int index) {
            return errors.get(index);
        }

        public void updateToNewModel(MTCompleteModel newModel) {
            errors.forEach(error -> {
                MTCompleteModel currentModel = error.getModel();
                // Matching by UUID means every error from the same model picks up the new model,
                // not only the selected error.
                if (currentModel.getUUID().equals(newModel.getUUID())) {
                    error.setNewModel(newModel);
                }
            });
        }

        public void clear() {
            int size = errors.size();
            errors.clear();
            fireIntervalRemoved(this, 0, size);
        }

        public boolean hasRevisionLocks() {
            return errors.stream().anyMatch(ValidationError::isRevisionLocked);
        }
        
        @Override
        public void update(Observable o, Object arg) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (arg instanceof ValidationError) {
                        // Only the row of the changed error is repainted, for example after its
                        // action changed, which also changes its icon.
                        int index = errors.indexOf((ValidationError)arg);
                        fireContentsChanged(this, index, index);
                    } else if (arg instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<ValidationError, ErrorAction> errorMap = (Map<ValidationError, ErrorAction>) arg;
                        // A fresh copy of the map's keys replaces the list, so the row order
                        // follows the key order of the map the Validator sent.
                        errors = new ArrayList<ValidationError>(errorMap.keySet());

                        fireContentsChanged(this, 0, errors.size() - 1);

                        // The privilege check starts only when errors exist. With no errors the
                        // button stays LOADING until finished hides it.
                        if (errorMap.size() > 0) {
                            boolean hasRevisionLocks = errorMap.keySet().stream()
                                    .anyMatch(ValidationError::isRevisionLocked);
                            setCanEditApproved.accept(hasRevisionLocks);
                        }
                        if (!errors.isEmpty()) {
                            jList.clearSelection();
                            // Clearing first means the selection of row 0 always fires a change,
                            // even when row 0 was already selected. That change reaches
                            // valueChanged and shows the first error in the info panel.
                            jList.setSelectedIndex(0);
                        }
                    }
                }
            });
        }
    }

}
