/*
 * Runs the drawing board on a local repository: it builds a toolbar of new, open, save-as and,
 * optionally, server actions, creates or loads one model at a time through the data source, and
 * wraps that model with its revisions in a ModelingPage. Store and file work runs on the worker
 * with the shell set busy, and the page is set from the worker's callback; opening a file first
 * reads its languages, lets the user pick one, then loads. Title edits in the toolbar are saved
 * straight to the open model, and disposing asks whether to save first.
 */
package se.pelrabex.mt.drawingboard.local;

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
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.ModelType;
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

/**
 * The drawing board on a local, temporary repository: one model at a time, created new or opened
 * from a file, and saved to a file.
 */
public class LocalDrawingBoard extends DrawingBoard implements DisposablePanel {

    /**
     * Lower index means higher priority when a new model is made without a chosen type.
     */
    private static final List<String> MODEL_TYPES_PRIORITY = Arrays.asList("GENERAL_MODEL", "PROCESS_MODEL");

    /**
     * Moves the shell to server selection and is handed to each ModelingPage.
     */
    private final UIStateDriver uiState;
    /**
     * Source of the model types, new and loaded models, a file's languages and the export
     * functions.
     */
    private final LocalDrawingBoardDataSource dataSource;

    /**
     * @param serversAvailable whether the user can go over to a server, which adds the action
     * that leads to the server selection
     */
    public LocalDrawingBoard(Services services, UIStateDriver uiState, LocalDrawingBoardDataSource dataSource,
            boolean serversAvailable) {
        super("2c8 Lite", services);
        this.uiState = uiState;
        this.dataSource = dataSource;
        installActionsOnBase(serversAvailable);
        // A title changed in the toolbar is saved to the open model.
        getToolBar().addPropertyChangeListener("title", (PropertyChangeEvent evt) -> {
            setTitle((String) evt.getNewValue());
        });
    }

    /**
     * A page must be open: the model is taken from it on the calling thread, then its title is set
     * and saved in the worker; the chain's result is not used.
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
     * Each root maps to a generator that ignores its invoker and returns lists built here once.
     */
    private void installActionsOnBase(boolean serversAvailable) {
        // A LinkedHashMap keeps the toolbar order.
        Map<ActionRoot, DrawingBoardToolbar.ActionListGenerator> tree = new LinkedHashMap<>();

        List<Action> newActions = new ArrayList<>();
        // Types are read once here, so the new-model menu holds one action per type known at
        // construction, in name order.
        for (ModelType type : getModelTypes()) {
            newActions.add(new AbstractAction(type.getName()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    openNewModel(type);
                }
            });
        }
        tree.put(new ActionRoot("add.png", 32, getLangBundle().getString("LocalDrawingBoard.new")),
                invoker -> newActions);

        Action open = new AbstractAction(getLangBundle().getString("LocalDrawingBoard.openFile"),
                new HiDpiIcon(URLS.createURL("icon:o24/folder_open.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                openFile();
            }
        };
        Action saveAs = new AbstractAction(getLangBundle().getString("LocalDrawingBoard.saveAs"),
                new HiDpiIcon(URLS.createURL("icon:o24/arrow_barrier_down.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveAs().done();
            }
        };
        tree.put(new ActionRoot("folder.png", 32, getLangBundle().getString("LocalDrawingBoard.file")),
                invoker -> Arrays.asList(open, saveAs));

        // Without servers the toolbar has two roots, new and file; with them a third is added.
        if (serversAvailable) {
            Action toServers = new AbstractAction(getLangBundle().getString("LocalDrawingBoard.toServers"),
                    new HiDpiIcon(URLS.createURL("icon:o24/server_cloud.png"))) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    uiState.transition(UIStateDriver.UIState.SelectServer);
                }
            };
            tree.put(new ActionRoot("server_cloud.png", 32, getLangBundle().getString("LocalDrawingBoard.servers")),
                    invoker -> Arrays.asList(toServers));
        }
        // Roots keep insertion order, and each is looked up in the same map for its actions.
        installActions(new ArrayList<>(tree.keySet()), root -> tree.get(root));
    }

    /**
     * @return the model types of the installed extensions, by name
     */
    private List<ModelType> getModelTypes() {
        // distinct relies on the types' equals, so a type offered by two extensions appears once;
        // names sort case-insensitively, so process sorts after General.
        return dataSource.getModelExtensions().get().stream()
                .flatMap(extension -> extension.getModelTypes().stream())
                .<ModelType>map(ModelType.class::cast)
                .distinct()
                .sorted((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName()))
                .collect(Collectors.toList());
    }

    /**
     * Starts a new model of the preferred type: the general model, then the process model, else
     * the first type there is.
     */
    public void openNewModel() {
        // The priority list is the outer loop, so a GENERAL_MODEL type wins over PROCESS_MODEL
        // wherever each stands in the name-sorted list, and the null check keeps the first match.
        // With neither present the first type by name is taken; with no types nothing happens.
        List<ModelType> types = getModelTypes();
        ModelType type = null;
        for (String id : MODEL_TYPES_PRIORITY) {
            for (ModelType candidate : types) {
                if (type == null && id.equals(candidate.getID())) {
                    type = candidate;
                }
            }
        }
        if (type == null && !types.isEmpty()) {
            type = types.get(0);
        }
        if (type != null) {
            openNewModel(type);
        }
    }

    private void openNewModel(ModelType type) {
        // The shell goes busy and the board empties before the worker creates the model and reads
        // its revisions off the event thread; the callback clears busy first, then rethrows a
        // failure as a RuntimeException instead of opening a page.
        getServices().getShell().setBusy(true);
        setCurrentPage(null);
        getWorker().make(() -> revisions(dataSource.createModel(type)))
                .send((model, err) -> {
                    getServices().getShell().setBusy(false);
                    if (err.isPresent()) {
                        throw new RuntimeException(err.get());
                    }
                    openModel(model);
                }).done();
    }

    private void openFile() {
        JFileChooser chooser = new JFileChooser();
        // The chooser starts in the last save folder and lists .bmt files; cancelling returns with
        // nothing changed.
        chooser.setCurrentDirectory(getSaveDir());
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileFilter(new FileNameExtensionFilter(
                getLangBundle().getString("DrawingBoard.exportFileDescription"), "bmt"));
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        // The folder is remembered before loading, so it is kept even if reading the file fails.
        setSaveDir(file.getParentFile());
        getServices().getShell().setBusy(true);
        // Two worker steps: first the file's languages are read, then after the user's choice
        // loadFile reads the model; busy is cleared in between while the choice dialog is up.
        getWorker().make(() -> dataSource.getLanguages(file))
                .send((languages, err) -> {
                    getServices().getShell().setBusy(false);
                    if (err.isPresent()) {
                        showOpenFailed(err.get());
                        return;
                    }
                    MTLanguage language = chooseLanguage(languages);
                    // With no languages in the file or a cancelled choice nothing is loaded and no
                    // message is shown.
                    if (language != null) {
                        loadFile(file, language);
                    }
                }).done();
    }

    /**
     * @return the only language, the one the user chooses among several, or null when the user
     * cancels or the file has none
     */
    private MTLanguage chooseLanguage(List<MTLanguage> languages) {
        if (languages == null || languages.isEmpty()) {
            return null;
        }
        if (languages.size() == 1) {
            return languages.get(0);
        }
        // Titles stand for the languages in the dialog; a cancelled dialog returns null, which
        // indexOf maps to -1 and so to null. With two languages of the same title both choices map
        // to the first, since indexOf finds the first match.
        String[] titles = languages.stream().map(MTLanguage::getTitle).toArray(String[]::new);
        Object chosen = JOptionPane.showInputDialog(this,
                getLangBundle().getString("LocalDrawingBoard.chooseLanguage"),
                getLangBundle().getString("LocalDrawingBoard.openFile"), JOptionPane.QUESTION_MESSAGE, null,
                titles, titles[0]);
        int index = Arrays.asList(titles).indexOf(chosen);
        return index < 0 ? null : languages.get(index);
    }

    /**
     * Takes the same course as a new model, but a failure is shown in a dialog and the board stays
     * empty.
     */
    private void loadFile(File file, MTLanguage language) {
        getServices().getShell().setBusy(true);
        setCurrentPage(null);
        getWorker().make(() -> revisions(dataSource.loadModel(file, language)))
                .send((model, err) -> {
                    getServices().getShell().setBusy(false);
                    if (err.isPresent()) {
                        showOpenFailed(err.get());
                    } else {
                        openModel(model);
                    }
                }).done();
    }

    private void showOpenFailed(Throwable error) {
        JOptionPane.showMessageDialog(this, error.getLocalizedMessage(),
                getLangBundle().getString("LocalDrawingBoard.openFailed"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Reads the revisions of the model in the worker, as the store's calls do not run on the event
     * thread.
     */
    private RevisionsModel revisions(MTCompleteModel model) {
        return new RevisionsModel(getServices().getStore(), model, model.findRevisions());
    }

    /**
     * The page is made current before its collaborators are attached; the toolbar title is updated
     * and reload is called only after all of them are set.
     */
    private void openModel(RevisionsModel revisions) {
        MTCompleteModel model = revisions.getModel();
        setCurrentPage(new ModelingPage(createEditorConfig(model), getServices().getShell(),
                findModelRenderer(), getServices().getIconFactory(), findDrawableRenderer(), revisions,
                getServices().getStore(), uiState, getServices().getModelExtensions().get(), getLangBundle(),
                null, null, getServices().getRendererService()));
        getCurrentPage().setEdgeRouters(getServices().getEdgeRouters());
        getCurrentPage().setDrawableFactories(getServices().getDrawableFactories());
        getCurrentPage().setModelingLookAndFeels(getServices().getLafs());
        getCurrentPage().setModelingRules(getServices().getRules());
        getCurrentPage().setModelDecorators(getServices().getDecorators());
        getCurrentPage().setWidgetFactory(getServices().getWidgetFactory());
        getCurrentPage().setActionProviders(getServices().getActionProviders());
        getToolBar().updateTitle(model, getServices().getStore().getCurrentWorkspace());
        getCurrentPage().reload();
    }

    @Override
    protected WorkChain<Boolean> save(File file) {
        // Title and model are read on the calling thread before the export runs in the worker;
        // afterwards the shell leaves busy and the file's folder becomes the save folder. The
        // chain is returned so callers such as disposePanel can add steps.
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
        return false;
    }

    @Override
    protected Consumer<File> createExportFunction(MTCompleteModel content, String title) {
        // The same function that save uses, so a shared export file has the same format as a saved
        // one.
        return dataSource.getExportFunction(content, title);
    }

    /**
     * The repository is temporary, so the user is asked to save the open model first. Cancelling
     * keeps the board.
     */
    @Override
    public CompletableFuture<Boolean> disposePanel() {
        // With no model open there is nothing to lose, so the board can go at once.
        if (getCurrentPage() == null) {
            return CompletableFuture.completedFuture(true);
        }
        int answer = JOptionPane.showConfirmDialog(this,
                getLangBundle().getString("LocalDrawingBoard.saveBeforeCloseMessage"),
                getLangBundle().getString("LocalDrawingBoard.saveBeforeCloseTitle"),
                JOptionPane.YES_NO_CANCEL_OPTION);
        if (answer == JOptionPane.YES_OPTION) {
            // The page is cleared only when the save reports true; otherwise the model stays open
            // on the board.
            return saveAs().send(saved -> {
                if (saved) {
                    setCurrentPage(null);
                }
            }).done();
        } else if (answer == JOptionPane.NO_OPTION) {
            // No discards the model unsaved and lets the board go.
            setCurrentPage(null);
            return CompletableFuture.completedFuture(true);
        }
        // Cancel, or closing the dialog, yields false so the board is kept.
        return CompletableFuture.completedFuture(false);
    }
}
