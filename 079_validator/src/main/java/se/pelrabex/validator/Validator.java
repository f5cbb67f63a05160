/*
 * Validates a chosen set of models through a ModelValidator and records each error with an
 * ErrorAction. Errors are kept in insertion order and are also grouped by kind: by model type, by
 * symbol type, by from/to/edge type, or in one of two font lists. That grouping lets one chosen
 * action be copied to every similar error. Observers are notified when results are reset, after
 * each run with the whole error map, and after each single action change with that error.
 * applyActions then runs every action and closes the open pages of each changed model. Locked
 * revisions may first be routed through a background worker and a revision popup.
 */
package se.pelrabex.validator;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.ui.UIRevisionTransitionPopup;
import se.pelrabex.validator.errors.FontRelationValidationError;
import se.pelrabex.validator.errors.FontSymbolValidationError;
import se.pelrabex.validator.errors.ModelTypeValidationError;
import se.pelrabex.validator.errors.RelationValidationError;
import se.pelrabex.validator.errors.SymbolSizeValidationError;
import se.pelrabex.validator.errors.SymbolTypeValidationError;
import se.pelrabex.validator.errors.ValidationError;
import se.pelrabex.validator.ui.ValidationDialog;
import se.pelrabex.validator.ui.actions.ErrorAction;
import se.pelrabex.validator.ui.actions.NoAction;

public class Validator extends Observable {

    /**
     * Does the per-model checking. It also remembers which models it validated and which symbols
     * they contain, which revalidate relies on.
     */
    private final ModelValidator modelValidator;
    /** MT store */
    private final MTStore store;
    /** shell */
    private final Shell shell;
    /** binder */
    private final Binder binder;
    /** current errors */
    private final Map<ValidationError, ErrorAction> errors =
            new LinkedHashMap<>();
    /** error map for model type errors */
    private final Map<ModelType, List<ModelTypeValidationError>> modelTypeErrorMap =
            new HashMap<>();
    /** map for symbol type errors */
    private final Map<SymbolType, List<SymbolTypeValidationError>> symbolTypeErrorMap =
            new HashMap<>();
    /** map for symbol size errors */
    private final Map<SymbolType, List<SymbolSizeValidationError>> symbolSizeErrorMap =
            new HashMap<>();
    /** map for relation errors */
    private final Map<EdgeTypeKey, List<RelationValidationError>> relationErrorMap =
            new HashMap<>();
    /** list with symbol errors */
    private final List<FontSymbolValidationError> fontSymbolErrorList =
            new ArrayList<>();
    /** list with relation errors */
    private final List<FontRelationValidationError> fontRelationErrorList =
            new ArrayList<>();
    /** flag for aborted validation */
    private boolean aborted = false;
    /** parent dialog */
    private final ValidationDialog parentDialog;

    /**
     * Creates a new validator.
     *
     * @param store the MT store
     * @param shell shell
     * @param config repo config
     * @param binder binder
     * @param lafs LAFs
     * @param parentDialog parent dialog
     */
    public Validator(final MTStore store, final Shell shell,
            final RepositoryConfiguration config, final Binder binder,
            final List<ModelingLookAndFeel> lafs,
            final ValidationDialog parentDialog) {
        this.store = store;
        this.shell = shell;
        this.binder = binder;
        this.parentDialog = parentDialog;
        // Only the ModelValidator receives the configuration and LAFs; this class keeps the store,
        // shell and binder for popups and closing pages.
        modelValidator = new ModelValidator(store, config, binder, lafs);
    }

    /**
     * Validates a set of models.
     *
     * @param modelIds model IDs
     * @param progress progress callback
     * @throws MTAccessException
     */
    public void validate(final List<Long> modelIds,
            final ProgressCallback progress) throws MTAccessException {
        // Hands a batch iterator of headers to the private validate, which clears all earlier
        // results first, so each call replaces the error set rather than adding to it.
        validate(store.createBatchIterator(MTModelHeader.class, modelIds),
                progress);
    }

    /**
     * Revalidates models for errors.
     *
     * @param progress progress callback
     * @throws MTAccessException
     */
    public void revalidate(final ProgressCallback progress) throws MTAccessException {
        // A set, so a model pointed to by several errors is still re-checked only once.
        final Set<Long> modelIDs = new HashSet<>();
        if (modelValidator != null) {
            for (Map.Entry<ValidationError, ErrorAction> entry :
                    errors.entrySet()) {
                // Any error whose action is not marked as correction done keeps its model in the
                // re-check set.
                if (!entry.getValue().isCorrectionDone()) {
                    modelIDs.add(entry.getKey().getModel().getID());
                }
            }
            // Applied symbol-type corrections that were not removals can affect other models using
            // the same symbol. For example, if symbol S was fixed through model A and model B also
            // contains S, then B is re-checked too.
            final Set<SymbolTypeValidationError> changedSymbolType = new HashSet<>();
            for (List<SymbolTypeValidationError> errorList : symbolTypeErrorMap
                    .values()) {
                for (SymbolTypeValidationError error : errorList) {
                    final ErrorAction action =
                            errors.get(error);
                    if (action != null && action.isCorrectionDone()
                            && !action.isRemove()) {
                        changedSymbolType.add(error);
                    }
                }
            }
            if (!changedSymbolType.isEmpty()) {
                for (Long modelID : modelValidator.getValidatedModels()) {
                    for (SymbolTypeValidationError error : changedSymbolType) {
                        // Only models other than the error's own model are tested here, by asking
                        // the ModelValidator whether they hold the symbol's ID.
                        if (modelID != error.getModel().getID()
                                && modelValidator.containsSymbol(modelID,
                                        error.getVertex().getSymbol().getID())) {
                            modelIDs.add(modelID);
                        }
                    }
                }
            }
            // Models whose model-type error was corrected without removal are re-checked.
            for (List<ModelTypeValidationError> errorList : modelTypeErrorMap
                    .values()) {
                for (ModelTypeValidationError error : errorList) {
                    final ErrorAction action =
                            errors.get(error);
                    if (action != null && action.isCorrectionDone()
                            && !action.isRemove()) {
                        modelIDs.add(error.getModel().getID());
                    }
                }
            }
            // This pass runs after all additions, so a model whose model-type error was corrected
            // by removal is dropped even if an earlier loop added it.
            for (List<ModelTypeValidationError> errorList : modelTypeErrorMap
                    .values()) {
                for (ModelTypeValidationError error : errorList) {
                    final ErrorAction action =
                            errors.get(error);
                    if (action != null && action.isCorrectionDone()
                            && action.isRemove()) {
                        modelIDs.remove(error.getModel().getID());
                    }
                }
            }
        }
        // Runs through the same path as validate, which resets every error and group first, so
        // results for models outside this set are discarded.
        validate(new ArrayList<>(modelIDs), progress);
    }

    /**
     *
     * @return true, if the validation was aborted
     */
    public boolean isAborted() {
        return aborted;
    }

    /**
     *
     * @return true, if errors were found
     */
    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /**
     * Applies the actions (to the models).
     *
     * @param progress progress callback
     * @return exceptions
     */
    public Map<ValidationError, Exception> applyActions(
            final ProgressCallback progress) {
        // Failures are collected per error instead of being thrown, so one failing action does not
        // stop the remaining ones.
        final Map<ValidationError, Exception> exceptions = new HashMap<>();
        final Iterator<ValidationError> it = errors.keySet().iterator();
        // The abort flag is tested before each error, so errors after a user abort keep their
        // actions unapplied; the flag stays set until the next reset.
        while (!aborted && it.hasNext()) {
            final ValidationError error = it.next();
            final ErrorAction action = errors.get(error);
            try {
                // Pages showing the model are closed only after the action succeeds; if the action
                // throws, its pages stay open.
                action.performAction(error);
                closeTabs(error.getModel());
            } catch (Exception ex) {
                exceptions.put(error, ex);
            }
            // Abort is polled after every error, including ones whose action failed.
            if (progress.isUserAborting()) {
                aborted = true;
            }
        }
        return exceptions;
    }

    /**
     *
     * @return all errors
     */
    public Set<ValidationError> getErrors() {
        // Returns the map's live key set in insertion order, not a copy.
        return errors.keySet();
    }

    /**
     * Get the error action.
     *
     * @param error the error
     * @return error action
     */
    public ErrorAction getErrorAction(final ValidationError error) {
        return errors.get(error);
    }

    /**
     * Checks for similar errors.
     *
     * @param error error to check
     * @param includeLockedRevisions include errors in locked revisions?
     * @return true if similar errors exist, false if not
     */
    public boolean hasSimilarErrors(final ValidationError error,
            final boolean includeLockedRevisions) {
        // With includeLockedRevisions the result depends only on whether the error's group holds
        // more than one error. Otherwise it is true when the error's group holds another instance,
        // compared by identity.
        final List<? extends ValidationError> similar =
                getSimilarErrors(error);
        if (includeLockedRevisions) {
            return similar.size() > 1;
        } else {
            for (ValidationError e : similar) {
                if (e != error) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets the given action for all similar errors.
     *
     * @param error the representative error
     * @param invoker the popup invoker
     */
    public void setActionForAllSimilar(final ValidationError error,
            final Component invoker) {
        final List<? extends ValidationError> similarErrors =
                getSimilarErrors(error);
        // The action currently set on the representative error is copied to every error in its
        // group. If editing approved models is not yet allowed and any grouped model has a locked
        // revision, the copy goes through the asynchronous popup instead, so this method can
        // return before any action is set.
        if (!parentDialog.isEditingApproved()) {
            // Collected into a set so each locked model gets a single revision operation.
            final Set<MTCompleteModel> lockedModels =
                    similarErrors.stream().map(ValidationError::getModel).
                            filter(MTDataObject::isRevisionLocked).
                            collect(Collectors.toSet());
            if (!lockedModels.isEmpty()) {
                resolveLockedItems(lockedModels, invoker, similarErrors,
                        errors.get(error));
            } else {
                setErrorAction(similarErrors, errors.get(error));
            }
        } else {
            setErrorAction(similarErrors, errors.get(error));
        }
    }

    /**
     * Get error actions for locked items
     *
     * @param lockedModels locked models
     * @param invoker invoker component
     * @param similarErrors similar errors
     * @param errorAction selected error action
     */
    private void resolveLockedItems(
            final Set<MTCompleteModel> lockedModels, final Component invoker,
            final List<? extends ValidationError> similarErrors,
            final ErrorAction errorAction) {
        // The revision operations are created in doInBackground, off the event thread. done() then
        // runs on the event thread, shows the popup and acts on the choice. SKIP_APPROVED applies
        // the action only to errors whose model is unlocked. CREATE_NEW_VERSIONS rebinds errors to
        // the new models without setting actions here. EDIT_APPROVED switches the dialog to
        // editing approved models and applies the action to all. Any other option changes nothing.
        new SwingWorker<Map<MTRevisionOperation, MTModel>, Void>() {
            @Override
            protected Map<MTRevisionOperation, MTModel> doInBackground()
                    throws Exception {
                // Each locked model is keyed by the revision operation created for it; the popup's
                // model list is built from this map.
                return lockedModels.stream().collect(
                        Collectors.toMap(MTModel::createRevision,
                                Function.
                                        identity()));
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows a background failure wrapped in ExecutionException, which is
                    // turned into a RuntimeException on the event thread.
                    final Map<MTRevisionOperation, MTModel> opMap = get();
                    final UIRevisionTransitionPopup.Models lockedItems =
                            new UIRevisionTransitionPopup.Models(opMap, shell,
                                    store, false);
                    final UIRevisionTransitionPopup ui =
                            new UIRevisionTransitionPopup(shell.getShellFrame(),
                                    lockedItems, parentDialog.canEditApproved(),
                                    true, false);
                    // The popup is anchored at the invoker's centre; for a 200 by 40 component
                    // that is the point (100, 20).
                    ui.show(invoker, invoker.getWidth() / 2, invoker.getHeight()
                            / 2);
                    final UIRevisionTransitionPopup.Option pickedOption =
                            ui.getUserOption();
                    if (pickedOption
                            == UIRevisionTransitionPopup.Option.SKIP_APPROVED) {
                        setErrorAction(similarErrors.stream().filter(similarError
                                -> !similarError.getModel().isRevisionLocked()).
                                toList(), errorAction);
                    } else if (pickedOption
                            == UIRevisionTransitionPopup.Option.CREATE_NEW_VERSIONS) {
                        setErrorWithNewModels(lockedItems.getNewModels());
                    } else if (pickedOption
                            == UIRevisionTransitionPopup.Option.EDIT_APPROVED) {
                        parentDialog.editApproved();
                        setErrorAction(similarErrors, errorAction);
                    }
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                } catch (ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * Updates the erros with new models
     *
     * @param newModels new models
     */
    public void setErrorWithNewModels(final Set<MTModel> newModels) {
        // In the background, each new model is loaded, and every current error whose model has the
        // same UUID is pointed at the loaded model.
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                for (ValidationError error : errors.keySet()) {
                    for (MTCompleteModel newModel : newModels.stream()
                            .map(MTModelHeader::load).
                            collect(Collectors.toSet())) {
                        // Matching is by UUID rather than object equality, so the error is tied to
                        // the loaded model that shares its UUID.
                        if (newModel.getUUID().equals(error.getModel().
                                getUUID())) {
                            error.setNewModel(newModel);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void done() {
                // Calling get() surfaces any background exception on the event thread as a
                // RuntimeException.
                try {
                    get();
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                } catch (ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * Sets the action for the given error.
     *
     * @param error to set the action for
     * @param action action for the error
     */
    public void setErrorAction(
            final ValidationError error, final ErrorAction action) {
        // Putting an existing key replaces its action but keeps its place in the LinkedHashMap
        // order. Observers receive the single error here, while validate and reset pass the whole
        // map.
        errors.put(error, action);
        setChanged();
        notifyObservers(error);
    }

    /**
     * Validates a set of models.
     *
     * @param models model iterator
     * @param progress progress callback
     */
    private void validate(final MTIterator<MTModelHeader> models,
            final ProgressCallback progress) {
        // Observers are first notified with the emptied map, before any model is checked.
        reset();
        // The total is read once and used as the denominator of the progress percentage.
        final int modelCount = models.getSize();
        try {
            while (!aborted && models.hasNext()) {
                final MTModelHeader model = models.next();
                progress.stepDescription(model.getTitle());
                List<ValidationError> errorList = null;
                try {
                    // A model whose validation throws is logged and skipped, leaving no errors for
                    // it, and the loop moves on to the next model.
                    errorList = modelValidator.validate(model);
                } catch (Exception ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                            null, ex);
                    continue;
                }
                for (ValidationError error : errorList) {
                    // Every new error starts with a NoAction until the user picks another action.
                    errors.put(error, new NoAction());
                    // The type code picks the group. Code 0 groups by model type, 1 and 2 by the
                    // vertex's symbol type, and 3 by from symbol type, to symbol type and edge
                    // type. Codes 5 and 6 go into single lists. Other codes are stored only in
                    // errors, and getSimilarErrors returns an empty list for them.
                    switch (error.getType()) {
                        case 0 -> {
                            final ModelTypeValidationError modelTypeError =
                                    (ModelTypeValidationError) error;
                            final ModelType modelType =
                                    error.getModel().getType();
                            // The bucket is created on the first error of a given key; the same
                            // pattern repeats for the other maps.
                            if (!modelTypeErrorMap.containsKey(modelType)) {
                                modelTypeErrorMap.put(modelType,
                                        new ArrayList<>());
                            }
                            modelTypeErrorMap.get(modelType).add(modelTypeError);
                        }
                        case 1 -> {
                            final SymbolTypeValidationError symbolTypeError =
                                    (SymbolTypeValidationError) error;
                            final SymbolType symbolType =
                                    symbolTypeError.getVertex().getSymbol().
                                            getType();
                            if (!symbolTypeErrorMap.containsKey(symbolType)) {
                                symbolTypeErrorMap.put(symbolType,
                                        new ArrayList<>());
                            }
                            symbolTypeErrorMap.get(symbolType).add(
                                    symbolTypeError);
                        }
                        case 2 -> {
                            final SymbolSizeValidationError symbolSizeError =
                                    (SymbolSizeValidationError) error;
                            final SymbolType symbolSizeType =
                                    symbolSizeError.getVertex().getSymbol().
                                            getType();
                            if (!symbolSizeErrorMap.containsKey(symbolSizeType)) {
                                symbolSizeErrorMap.put(symbolSizeType,
                                        new ArrayList<>());
                            }
                            symbolSizeErrorMap.get(symbolSizeType).add(
                                    symbolSizeError);
                        }
                        case 3 -> {
                            final RelationValidationError relationError =
                                    (RelationValidationError) error;
                            final SymbolType fromSymbol =
                                    relationError.getEdge().getFrom().getSymbol().
                                            getType();
                            final SymbolType toSymbol =
                                    relationError.getEdge().getTo().getSymbol().
                                            getType();
                            final EdgeType edge = relationError.getEdge().
                                    getType();
                            // Two errors on edges of type E from symbol type A to B share one key.
                            // An edge of type E from B to A gets its own key, because from and to
                            // are compared separately.
                            final EdgeTypeKey edgeTypeKey =
                                    new EdgeTypeKey(fromSymbol, toSymbol, edge);
                            if (!relationErrorMap.containsKey(edgeTypeKey)) {
                                relationErrorMap.put(edgeTypeKey,
                                        new ArrayList<>());
                            }
                            relationErrorMap.get(edgeTypeKey).add(relationError);
                        }
                        case 5 ->
                            fontSymbolErrorList.add((FontSymbolValidationError) error);
                        case 6 ->
                            fontRelationErrorList.add((FontRelationValidationError) error);
                    }
                }
                // Uses float division so partial progress is not lost. For example, position 3 of
                // 8 models gives 3 / 8 * 100 = 37.5, which is cast to 37.
                progress.stepProgress((int) ((float) models.getPosition()
                        / modelCount * 100));
                // Abort is checked after the model's errors are stored, so partial results from an
                // aborted run remain available.
                if (progress.isUserAborting()) {
                    aborted = true;
                }
            }
        } catch (Exception ex) {
            // A failure outside the per-model try ends the run. Errors gathered so far are kept,
            // and observers are still notified below.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
        setChanged();
        notifyObservers(errors);
    }

    /**
     * Resets this validator.
     */
    private void reset() {
        // The ModelValidator is reset too, so its list of validated models, used by revalidate,
        // starts fresh.
        modelValidator.reset();
        // Cleared so that a new run after an abort is not stopped at once.
        aborted = false;
        errors.clear();
        modelTypeErrorMap.clear();
        symbolTypeErrorMap.clear();
        symbolSizeErrorMap.clear();
        relationErrorMap.clear();
        fontSymbolErrorList.clear();
        fontRelationErrorList.clear();
        setChanged();
        notifyObservers(errors);
    }

    /**
     * Sets the given action for the given errors.
     *
     * @param errors error to set action for
     * @param action action
     */
    private void setErrorAction(final List<? extends ValidationError> errors,
            final ErrorAction action) {
        // Each error is set, and observers are notified, one at a time.
        for (ValidationError error : errors) {
            setErrorAction(error, action);
        }
    }

    /**
     * Get similar errors.
     *
     * @param error representative error
     * @return list with errors
     */
    private List<? extends ValidationError> getSimilarErrors(
            final ValidationError error) {
        // Returns the stored group list itself, so callers see the same instance held in the maps.
        // Codes 0 to 3 rebuild the same key that validate used to file the error.
        switch (error.getType()) {
            case 0 -> {
                return modelTypeErrorMap.get(error.getModel().getType());
            }
            case 1 -> {
                final SymbolTypeValidationError symbolTypeError =
                        (SymbolTypeValidationError) error;
                return symbolTypeErrorMap.get(symbolTypeError.getVertex().
                                getSymbol().getType());
            }
            case 2 -> {
                final SymbolSizeValidationError symbolSizeError =
                        (SymbolSizeValidationError) error;
                return symbolSizeErrorMap.get(symbolSizeError.getVertex().
                                getSymbol().getType());
            }
            case 3 -> {
                final RelationValidationError relationError =
                        (RelationValidationError) error;
                return relationErrorMap.get(new EdgeTypeKey(relationError.getEdge().
                                getFrom().getSymbol().getType(),
                                relationError.getEdge().getTo().getSymbol().
                                        getType(), relationError.getEdge().
                                        getType()));
            }
            case 5 -> {
                return fontSymbolErrorList;
            }
            case 6 -> {
                return fontRelationErrorList;
            }
            default -> {
                return new ArrayList<>();
            }
        }
    }

    /**
     * Closes all tabs for the given model.
     *
     * @param model model
     */
    private void closeTabs(final MTCompleteModel model) {
        try {
            // invokeAndWait runs the page search and closing on the event thread and blocks the
            // caller until it is done. It throws an Error if called on the event dispatch thread,
            // so applyActions must run off that thread.
            SwingUtilities.invokeAndWait(()
                    -> binder.findAllPages().stream().filter(page -> {
                        // Only pages whose content is an MTCompleteModel equal to the given model
                        // are selected.
                        if (page.getContent() instanceof MTCompleteModel other) {
                            return model.equals(other);
                        }
                        return false;
                    }).collect(Collectors.toSet()).forEach((page)
                            -> binder.closePage(page, false, null)));
        } catch (InterruptedException ex) {
            // Interruption and failures while closing are logged, not rethrown, so applyActions
            // does not record them as failures of the action.
            Logger.getLogger(ModelValidator.class.getName()).
                    log(Level.SEVERE, null, ex);
        } catch (InvocationTargetException ex) {
            Logger.getLogger(ModelValidator.class.getName()).
                    log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Edge type key.
     */
    private class EdgeTypeKey {

        /** from symbol */
        private SymbolType fromSymbol;
        /** to symbol */
        private SymbolType toSymbol;
        /** edge */
        private EdgeType edge;

        /**
         * Creates a new edge type key.
         *
         * @param fromSymbol from symbol
         * @param toSymbol to symbol
         * @param edge edge
         */
        public EdgeTypeKey(final SymbolType fromSymbol,
                final SymbolType toSymbol, final EdgeType edge) {
            // The fields are never reassigned after construction, so the hash of a key stays
            // stable while it is stored in relationErrorMap.
            this.fromSymbol = fromSymbol;
            this.toSymbol = toSymbol;
            this.edge = edge;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj instanceof EdgeTypeKey) {
                final EdgeTypeKey other = (EdgeTypeKey) obj;
                // Two keys are equal only when all three parts are equal.
                return edge.equals(other.edge)
                        && fromSymbol.equals(other.fromSymbol)
                        && toSymbol.equals(other.toSymbol);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Mixes the three parts with multiplier 97 from seed 5, and counts a null part as 0.
            // Keys that are equal under equals always produce the same hash.
            int hash = 5;
            hash = 97 * hash
                    + (this.fromSymbol != null ? this.fromSymbol.hashCode() : 0);
            hash = 97 * hash
                    + (this.toSymbol != null ? this.toSymbol.hashCode() : 0);
            hash = 97 * hash + (this.edge != null ? this.edge.hashCode() : 0);
            return hash;
        }
    }
}
