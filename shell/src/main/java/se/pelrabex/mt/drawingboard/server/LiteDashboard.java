/*
 * Builds the Swing start panel of a server session and keeps it in step with a
 * ServerDrawingBoardDataSource. The constructor lays out the header and an empty grid, registers a
 * listener and asks for a reload. Each dataLoaded then rebuilds the three role columns on the
 * event thread. Every model action follows the same pattern: the shell is marked busy, the data
 * source call runs asynchronously, and its callback clears busy and either shows the error or goes
 * on. disposePanel must be called to detach the listener registered here.
 */
package se.pelrabex.mt.drawingboard.server;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.drawingboard.Services;
import se.pelrabex.mt.drawingboard.TypeReference;
import se.pelrabex.mt.drawingboard.server.workflow.WorkflowDataSource;
import se.pelrabex.mt.drawingboard.uistate.DisposablePanel;
import se.pelrabex.mt.drawingboard.uistate.UIStateDriver;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.workflow.SendForAcceptanceDialog;

/**
 * The start page on a server: the models the user maintains, reviews and approves, a new draft of
 * each model type, and the way out of the server. A double click opens a model on the drawing board;
 * its menu sends a maintained model for acceptance, shows a model's history and removes a draft of
 * the user's own.
 */
public class LiteDashboard extends JPanel implements DisposablePanel {

    private final JFrame frame;
    private final Services services;
    private final Shell shell;
    private final ServerDrawingBoardDataSource dataSource;
    private final UIStateDriver uiState;
    private final ResourceBundle langBundle;
    /**
     * One row of three equal columns with an 8 pixel gap; refresh fills it with one column per
     * role.
     */
    private final JPanel lists = new JPanel(new GridLayout(1, 3, 8, 0));
    /**
     * Held in a field so disposePanel can remove the same instance that the constructor added.
     */
    private final ServerDrawingBoardDataSource.DataSourceListener dataSourceListener;

    public LiteDashboard(JFrame frame, Services services, Shell shell, ServerDrawingBoardDataSource dataSource,
            UIStateDriver uiState) {
        super(new BorderLayout());
        this.frame = frame;
        this.services = services;
        this.shell = shell;
        this.dataSource = dataSource;
        this.uiState = uiState;
        this.langBundle = galvovan.language.Babel.getInstance().getLanguageBundle();
        frame.setTitle("2c8 Lite");

        JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 8));
        header.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        // With no user the header has no name label, only the two buttons.
        if (dataSource.getUser() != null) {
            header.add(new JLabel(dataSource.getUser().getFullName()));
        }
        JButton newDraft = new JButton(langBundle.getString("LiteDashboard.newDraft"),
                new HiDpiIcon(URLS.createURL("icon:o24/add.png")));
        // The button itself is the popup's invoker, so the menu of model types opens just below
        // it.
        newDraft.addActionListener(evt -> showNewDraftMenu(newDraft));
        header.add(newDraft);
        JButton logout = new JButton(langBundle.getString("LiteDashboard.logout"),
                new HiDpiIcon(URLS.createURL("icon:o24/exit.png")));
        logout.addActionListener(evt -> uiState.transition(UIStateDriver.UIState.LogoutFromServer));
        header.add(logout);
        add(header, BorderLayout.NORTH);
        lists.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));
        add(lists, BorderLayout.CENTER);

        dataSourceListener = new ServerDrawingBoardDataSource.DataSourceListener() {
            @Override
            public void dataLoaded() {
                // invokeLater makes refresh touch the Swing components on the event dispatch
                // thread, whichever thread calls dataLoaded.
                SwingUtilities.invokeLater(LiteDashboard.this::refresh);
            }

            @Override
            public void modelAdded(ModelReference model) {
                // The new draft is opened at once; a reload here would close the connection that
                // opens it. The dashboard lists it when it is shown again.
            }

            @Override
            public void modelRemoved(ModelReference model) {
                // Only a reload is requested here; the lists change only when refresh runs from
                // dataLoaded.
                dataSource.reload();
            }
        };
        dataSource.addDataSourceListener(dataSourceListener);
        // Until the first dataLoaded arrives the grid has no columns.
        dataSource.reload();
    }

    /**
     * Rebuilds the lists of the user's models as maintainer, reviewer and approver.
     */
    private void refresh() {
        // Clearing first keeps repeated refreshes from stacking columns, so each refresh leaves
        // exactly three.
        lists.removeAll();
        // The cast requires the data source to also implement WorkflowDataSource, otherwise a
        // ClassCastException is thrown here.
        WorkflowDataSource workflow = (WorkflowDataSource) dataSource;
        addList("maintainer", workflow.getModelsAsMaintainer());
        addList("reviewer", workflow.getModelsAsReviewer());
        addList("approver", workflow.getModelsAsApprover());
        // Children were replaced after layout, so revalidate lays them out again and repaint draws
        // the new columns.
        revalidate();
        repaint();
    }

    private void addList(String role, List<? extends ModelReference> models) {
        // Sorting a copy leaves the caller's list untouched. sort(null) uses natural ordering, so
        // the references must be Comparable.
        List<ModelReference> sorted = new ArrayList<>(models);
        sorted.sort(null);
        DefaultListModel<ModelReference> listModel = new DefaultListModel<>();
        sorted.forEach(listModel::addElement);
        JList<ModelReference> list = new JList<>(listModel);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(l, value, index, isSelected,
                        cellHasFocus);
                ModelReference model = (ModelReference) value;
                String prefix = model.getPrefix();
                // For example, prefix "A1" and title "Plan" show as "A1 Plan". A null or empty
                // prefix shows the title alone.
                label.setText(prefix == null || prefix.isEmpty() ? model.getTitle()
                        : prefix + " " + model.getTitle());
                label.setIcon(new HiDpiIcon(URLS.createURL("icon:o16/" + model.getWorkflowState().getSmallIconName())));
                // The key comes from the state's enum name, for example DRAFT gives
                // "LiteDashboard.state.DRAFT". Each state needs that key in the bundle, or
                // getString throws MissingResourceException.
                label.setToolTipText(langBundle.getString("LiteDashboard.state." + model.getWorkflowState().name()));
                return label;
            }
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    // JList resolves a point below the last row to the last row, and returns -1
                    // only for an empty list.
                    int index = list.locationToIndex(e.getPoint());
                    if (index >= 0) {
                        openModel(listModel.get(index));
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // Platforms raise the popup trigger on press or on release, so both are checked.
                // showModelMenu ignores every event that is not the trigger.
                showModelMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showModelMenu(e);
            }

            private void showModelMenu(MouseEvent e) {
                int index = list.locationToIndex(e.getPoint());
                if (!e.isPopupTrigger() || index < 0) {
                    return;
                }
                ModelReference model = listModel.get(index);
                // Selecting the row under the pointer shows which model the menu acts on.
                list.setSelectedIndex(index);
                JPopupMenu menu = new JPopupMenu();
                // The role string that titles the column also decides the menu. Only the
                // maintainer column offers sending for acceptance.
                if ("maintainer".equals(role)) {
                    menu.add(new JMenuItem(new AbstractAction(langBundle.getString("LiteDashboard.sendForAcceptance")) {
                        @Override
                        public void actionPerformed(ActionEvent evt) {
                            sendForAcceptance(model);
                        }
                    }));
                }
                menu.add(new JMenuItem(new AbstractAction(langBundle.getString("LiteDashboard.history")) {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        showHistory(model);
                    }
                }));
                // Removal is offered only in the maintainer column, and only for a model in the
                // DRAFT state.
                if ("maintainer".equals(role) && model.getWorkflowState() == WorkflowState.DRAFT) {
                    menu.add(new JMenuItem(new AbstractAction(langBundle.getString("LiteDashboard.removeDraft")) {
                        @Override
                        public void actionPerformed(ActionEvent evt) {
                            removeDraft(model);
                        }
                    }));
                }
                menu.show(list, e.getX(), e.getY());
            }
        });
        JPanel column = new JPanel(new BorderLayout(0, 4));
        column.add(new JLabel(langBundle.getString("LiteDashboard.role." + role)), BorderLayout.NORTH);
        column.add(new JScrollPane(list), BorderLayout.CENTER);
        // Columns are appended in call order: maintainer on the left, reviewer in the middle,
        // approver on the right.
        lists.add(column);
    }

    private void showNewDraftMenu(Component invoker) {
        JPopupMenu menu = new JPopupMenu();
        // One item per model type; with no types the popup opens empty.
        for (TypeReference type : dataSource.getModelTypes()) {
            menu.add(new JMenuItem(new AbstractAction(type.getName(), type.getIcon(24)) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    addDraft(type.getID());
                }
            }));
        }
        menu.show(invoker, 0, invoker.getHeight());
    }

    private void addDraft(String typeID) {
        // Busy is set before the asynchronous call and cleared first in the callback, on success
        // and on error alike.
        shell.setBusy(true);
        // The new draft gets the button's label as its title.
        dataSource.addModel(typeID, langBundle.getString("LiteDashboard.newDraft"))
                .send((model, err) -> {
                    shell.setBusy(false);
                    if (err.isPresent()) {
                        showError(err.get());
                    } else {
                        // The created draft opens straight away, which is why modelAdded does not
                        // reload.
                        openModel(model);
                    }
                }).done();
    }

    private void openModel(ModelReference reference) {
        shell.setBusy(true);
        dataSource.loadModel(reference)
                .send((model, err) -> {
                    shell.setBusy(false);
                    if (err.isPresent()) {
                        showError(err.get());
                    } else {
                        uiState.transitionServerDrawing(model);
                    }
                }).done();
    }

    /**
     * Asks for acceptance of the model by mail, from the model as the store loads it.
     */
    private void sendForAcceptance(ModelReference reference) {
        withModel(reference, model -> {
            SendForAcceptanceDialog dialog = new SendForAcceptanceDialog(frame, true, model);
            dialog.setLocationRelativeTo(frame);
            dialog.setVisible(true);
        });
    }

    /**
     * Shows the revisions of the model: when, by whom, in which workflow state and why.
     */
    private void showHistory(ModelReference reference) {
        withModel(reference, model -> {
            JDialog dialog = services.getWidgetFactory().createRevisionViewerWidget(frame, true, model);
            dialog.setLocationRelativeTo(frame);
            dialog.setVisible(true);
        });
    }

    /**
     * Loads the model, hands it to the modal dialog of the action and closes it again.
     */
    private void withModel(ModelReference reference, Consumer<MTCompleteModel> action) {
        shell.setBusy(true);
        dataSource.loadModel(reference)
                .thenMake(model -> model instanceof MTCompleteModel ? (MTCompleteModel) model : model.load())
                .send((model, err) -> {
                    shell.setBusy(false);
                    if (err.isPresent()) {
                        showError(err.get());
                    } else {
                        action.accept(model);
                    }
                    // The current model is closed after the action returns, whether loading failed
                    // or not.
                    dataSource.closeCurrentModel().done();
                }).done();
    }

    private void removeDraft(ModelReference model) {
        int answer = JOptionPane.showConfirmDialog(frame,
                langBundle.getString("LiteDashboard.removeDraftMessage"),
                langBundle.getString("LiteDashboard.removeDraft"), JOptionPane.YES_NO_OPTION);
        // Any answer other than Yes, including closing the dialog, leaves the draft in place.
        if (answer != JOptionPane.YES_OPTION) {
            return;
        }
        shell.setBusy(true);
        dataSource.removeModel(model)
                .send((removed, err) -> {
                    shell.setBusy(false);
                    if (err.isPresent()) {
                        showError(err.get());
                    }
                }).done();
    }

    private void showError(Throwable error) {
        JOptionPane.showMessageDialog(frame, error.getLocalizedMessage(),
                langBundle.getString("LiteDashboard.errorTitle"), JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public CompletableFuture<Boolean> disposePanel() {
        // After removal the data source no longer calls this panel. The future completes at once
        // with true.
        dataSource.removeDataSourceListener(dataSourceListener);
        return CompletableFuture.completedFuture(true);
    }
}
