/*
 * Server-backed drawing board panel with a toolbar holding a dashboard action and one add-draft
 * action per model type. The status bar shows the user and, depending on permission groups, the
 * current group. Models and revisions open in a ModelingPage. Background work runs through
 * getWorker().make(...).send(...) chains: the shell is set busy before the work and cleared in the
 * send step, which then updates the page. The current page is shared state. openModel disposes the
 * old page before replacing it, while setTitle, setTranslated and save read the model from
 * whichever page is current when they are called.
 */
package se.pelrabex.mt.drawingboard.server;

import galvovan.gui.StatusGroupCombo;
import galvovan.gui.objectinfo.StatusAvatarIcon;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.mt.drawingboard.DrawingBoard;
import se.pelrabex.mt.drawingboard.DrawingBoardToolbar;
import se.pelrabex.mt.drawingboard.RevisionsModel;
import se.pelrabex.mt.drawingboard.Services;
import se.pelrabex.mt.drawingboard.uistate.DisposablePanel;
import se.pelrabex.mt.drawingboard.uistate.UIStateDriver;
import se.pelrabex.mt.shell.modeling.impl.ModelingPage;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ServerDrawingBoard extends DrawingBoard implements DisposablePanel {

    /**
     * Supplies user, groups, model types, export, and model add, close and load operations.
     */
    private final ServerDrawingBoardDataSource dataSource;
    /**
     * Driven to the Dashboard state by the toolbar's dashboard action, and passed on to each
     * ModelingPage.
     */
    private final UIStateDriver uiState;

    public ServerDrawingBoard(UIStateDriver uiState, Services services, ServerDrawingBoardDataSource dataSource,
        MTModel model) {
        super("2c8 Lite", services);
        this.dataSource = dataSource;
        this.uiState = uiState;
        installActionsOnBase(model);
        // Title and translation edits in the toolbar are written back to the current model by
        // setTitle and setTranslated.
        getToolBar().addPropertyChangeListener("title", (PropertyChangeEvent evt) -> {
            setTitle((String) evt.getNewValue());
        });
        getToolBar().addPropertyChangeListener("translated", (PropertyChangeEvent evt) -> {
            setTranslated((Boolean) evt.getNewValue());
        });
        getStatusBar().showIcon(new StatusAvatarIcon());
        getStatusBar().showText("current-user", dataSource.getUser().getFullName());
        // With more than one permission group a combo is shown; with exactly one non-default
        // group, the current group's title is shown as text; with only a default group, or none,
        // nothing is shown.
        if (dataSource.getCurrentPermissionGroups().size() > 1) {
            getStatusBar().showComponent("current-group", new StatusGroupCombo(dataSource.getStore()));
        } else if (dataSource.getCurrentPermissionGroups().stream().anyMatch((g) -> !g.isDefaultGroup())) {
            getStatusBar().showText("current-group", dataSource.getCurrentPermissionGroup().getTitle());
        }
    }

    public UIStateDriver getUiState() {
        return uiState;
    }

    @Override
    protected List<Action> getShareActions() {
        // Keeps the inherited share actions and appends a save-to-file action that runs saveAs.
        List<Action> result = new ArrayList<>(super.getShareActions());
        result.add(new AbstractAction(getLangBundle().getString("ServerDrawingBoard.saveToFile"),
                new HiDpiIcon(URLS.createURL("icon:o24/arrow_barrier_down.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveAs().done();
            }
        });
        return result;
    }

    private void installActionsOnBase(MTModel model) {
        // A LinkedHashMap keeps insertion order, so the roots reach installActions as dashboard
        // first, then add draft.
        Map<ActionRoot, DrawingBoardToolbar.ActionListGenerator> tree = new LinkedHashMap<>();

        DrawingBoard.ActionRoot dashboardRoot = new DrawingBoard.ActionRoot("window_dialog.png", 32,
                getLangBundle().getString("DrawingBoard.dashboard"));
        Action toDashboard = new AbstractAction("",
                new HiDpiIcon(URLS.createURL("icon:o32/window_dialog.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                uiState.transition(UIStateDriver.UIState.Dashboard);
            }
        };
        tree.put(dashboardRoot, (invoker) -> Arrays.asList(toDashboard));

        DrawingBoard.ActionRoot addDraftRoot = new DrawingBoard.ActionRoot("add.png", 32,
                getLangBundle().getString("ServerDrawingBoard.addDraft"));
        List<Action> draftActions = new ArrayList<>();
        // Draft actions are built once, from the model types the data source reports at
        // construction.
        dataSource.getModelTypes().stream().forEach((type) -> {
            draftActions.add(new AbstractAction(type.getName(), type.getIcon(24)) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    addDraft(type.getID());
                }
            });
        });
        tree.put(addDraftRoot, (invoker) -> draftActions);

        //do not install general actions!
        installActions(new ArrayList<>(tree.keySet()), (str) -> tree.get(str));
    }

    @Override
    protected Consumer<File> createExportFunction(MTCompleteModel model, String modelTitle) {
        return dataSource.createExportFunction(model, modelTitle);
    }

    /**
     * Disposes the page at once and reports success through an already completed future.
     */
    @Override
    public CompletableFuture<Boolean> disposePanel() {
        getCurrentPage().dispose();
        return CompletableFuture.completedFuture(true);
    }

    /**
     * The title and model are captured on the calling thread; only the export runs in the worker.
     * After it succeeds, busy is cleared and the file's parent directory is remembered as the save
     * directory.
     */
    @Override
    protected WorkChain<Boolean> save(File file) {
        String title = getToolBar().getTitle();
        MTCompleteModel model = getCurrentPage().getContent();
        getServices().getShell().setBusy(true);
        return getWorker().make(() -> {
            dataSource.getExportFunction(model, title).accept(file);
            return true;
        }).send((bool) -> {
            getServices().getShell().setBusy(false);
            setSaveDir(file.getParentFile());
        });
    }

    @Override
    protected boolean isServer() {
        return true;
    }

    /**
     * Looks up the revision's ID as a model in the model store; a missing model throws
     * IllegalStateException inside the worker, and a found one is opened through openModel.
     */
    public void openRevision(MTRevisionInfo revision) {
        getServices().getShell().setBusy(true);
        getWorker().make(() -> {
            MTModel m = getServices().getStore().getModelStore().findModel(revision.getID());
            if (m == null) {
                throw new IllegalStateException("No model found with id:" + revision.getID());
            } else {
                return m;
            }
        }).send((model) -> {
            getServices().getShell().setBusy(false);
            openModel(model);
        }).done();
    }

    /**
     * A header that is already a complete model is used as is. Otherwise the current language is
     * first set to the first default language, which throws if there is none, and the header is
     * loaded. Its revisions are fetched in the worker as well.
     */
    public void openModel(MTModelHeader header) {
        getServices().getShell().setBusy(true);
        getWorker().make(() -> {
            MTCompleteModel m;
            if (header instanceof MTCompleteModel) {
                m = (MTCompleteModel) header;
            } else {
                getServices().getStore().setCurrentLanguage(getServices().getStore().getCurrentLanguages().stream()
                    .filter((l) -> l.isDefaultLanguage()).collect(Collectors.toList()).get(0));
                m = header.load();
            }
            List<MTRevisionInfo> revisions = m.findRevisions();
            return new RevisionsModel(getServices().getStore(), m, revisions);
        }).send((RevisionsModel model) -> {
            getServices().getShell().setBusy(false);
            if (getCurrentPage() != null) {
                getCurrentPage().dispose();
            }
            setCurrentPage(new ModelingPage(createEditorConfig(header), getServices().getShell(),
                findModelRenderer(), getServices().getIconFactory(), findDrawableRenderer(), model, getServices().getStore(), uiState,
                getServices().getModelExtensions().get(), getLangBundle(), null, null, getServices()
                .getRendererService()));
            // The page is given the services' routers, factories, look and feels, rules,
            // decorators and providers, and the toolbar title is updated, before reload runs.
            getCurrentPage().setEdgeRouters(getServices().getEdgeRouters());
            getCurrentPage().setDrawableFactories(getServices().getDrawableFactories());
            getCurrentPage().setModelingLookAndFeels(getServices().getLafs());
            getCurrentPage().setModelingRules(getServices().getRules());
            getCurrentPage().setModelDecorators(getServices().getDecorators());
            getCurrentPage().setWidgetFactory(getServices().getWidgetFactory());
            getCurrentPage().setActionProviders(getServices().getActionProviders());
            getToolBar().updateTitle(model.getModel(), getServices().getStore().getCurrentWorkspace());
            getCurrentPage().reload();
        }).done();
    }

    /**
     * The page is cleared first. The current model is then closed, a draft is added with the
     * localized new-draft title, and that draft is loaded, each step waiting for the one before.
     * Busy is cleared before any error is rethrown; on success the draft opens through openModel.
     */
    private void addDraft(String typeID) {
        getServices().getShell().setBusy(true);
        setCurrentPage(null);
        dataSource.closeCurrentModel().thenFlatten((nothing) -> {
            return dataSource.addModel(typeID, getLangBundle().getString("LiteDashboard.newDraft")).done();
        }).thenFlatten((modelRef) -> {
            return dataSource.loadModel(modelRef).done();
        }).send((model, err) -> {
            getServices().getShell().setBusy(false);
            if (err.isPresent()) {
                throw new RuntimeException(err.get());
            } else {
                openModel(model);
            }
        }).done();
    }

    /**
     * The model is taken from the current page at call time; the title change and save run in the
     * worker.
     */
    private void setTitle(String title) {
        MTCompleteModel model = getCurrentPage().getContent();
        getWorker().make(() -> {
            model.setTitle(title);
            model.save();
            return true;
        }).done();
    }

    /**
     * Stores the translated flag for the store's current language only, then saves in the worker.
     */
    private void setTranslated(boolean translated) {
        MTCompleteModel model = getCurrentPage().getContent();
        getWorker().make(() -> {
            model.setTranslated(getServices().getStore().getCurrentLanguage(), translated);
            model.save();
            return true;
        }).done();
    }
}
