/*
 * Lets the user set who maintains, reviews and approves the models in a query result.
 * getCompatible offers the action only for model queries. The action is lazy, and expanding it
 * builds one RoleAction per role over only the writable models. A RoleAction lists the users with
 * access on a SwingWorker, then shows a MultiUpdateUI popup whose check boxes edit a per-model
 * working copy of user IDs. Persisting maps the IDs back to user headers and writes them with the
 * role's MTModelStore setter on a second worker. It then reports the models as updated, or passes
 * the failure to the error handler.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelStore;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Sets who maintains, reviews and approves the selected models. It opens one action per role,
 * each showing the users of the repository with a tri-state check box.
 */
public class WorkflowRoleAction extends AbstractQueryAction<MTModel> {

    /**
     * Store shared by every RoleAction: it supplies the current repository's users and the model
     * store the holders are written to.
     */
    private final MTStore store;

    public static List<WorkflowRoleAction> getCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory,
            MTQueryActionProvider.Support support, List values) {
        // Stays empty unless the query's result type is MODEL, so no action is offered for other
        // queries; values that are not MTModel are dropped, so the action may start with an empty
        // list.
        List<WorkflowRoleAction> result = new ArrayList<>();
        getResultType(support.getQuery()).ifPresent(type -> {
            if (type == QueryBuilderFactory.QueryType.MODEL) {
                List<MTModel> models = ((List<Object>) values).stream().filter(MTModel.class::isInstance)
                        .map(MTModel.class::cast).collect(Collectors.toList());
                result.add(new WorkflowRoleAction(store, shell, support, models));
            }
        });
        return result;
    }

    private WorkflowRoleAction(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<MTModel> values) {
        super(shell, Babel.getInstance().getString("WorkflowRoleAction.title"),
                new HiDpiIcon(URLS.createURL("icon:t24/workflow.png")), support, values);
        this.store = store;
    }

    @Override
    public Optional<String> getToolTip() {
        // With nothing selected, the tooltip says so instead of describing the action.
        return Optional.of(Babel.getInstance().getString(getValues().isEmpty()
                ? "AbstractQueryAction.noSelection" : "WorkflowRoleAction.description"));
    }

    @Override
    public boolean isEnabled() {
        // Enabled when at least one selected model is writable; read-only models alone leave it
        // disabled.
        return !getValues().isEmpty() && getValues().stream().anyMatch(MTModel::canUserWrite);
    }

    @Override
    public boolean isLazy() {
        return true;
    }

    @Override
    public boolean isToolbarAction() {
        return false;
    }

    @Override
    public List<? extends MTQueryActionProvider.QueryAction> loadLazyActions() {
        // Only writable models reach the role actions: with three selected models of which one is
        // writable, each role editor shows and changes that one model.
        List<MTModel> editable = getValues().stream().filter(MTModel::canUserWrite).collect(Collectors.toList());
        List<RoleAction> actions = new ArrayList<>();
        actions.add(new RoleAction("WorkflowRoleAction.maintainers", "icon:t24/user_edit.png", editable,
                MTModel::getMaintainers, MTModelStore::setMaintainers));
        actions.add(new RoleAction("WorkflowRoleAction.reviewers", "icon:t24/eyeglasses.png", editable,
                MTModel::getReviewers, MTModelStore::setReviewers));
        actions.add(new RoleAction("WorkflowRoleAction.approvers", "icon:t24/hand_thumb_up.png", editable,
                MTModel::getApprovers, MTModelStore::setApprovers));
        return actions;
    }

    /**
     * Does nothing itself; the work is done by the role actions.
     */
    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
    }

    /**
     * Matches the MTModelStore setters passed as method references; each model maps to its whole
     * holder set as edited, not to a list of changes.
     */
    private interface RoleSetter {
        void set(MTModelStore modelStore, Map<MTModel, Set<? extends MTUserHeader>> holders);
    }

    /**
     * Sets the holders of one role.
     */
    private class RoleAction extends AbstractQueryAction<MTModel> {

        /**
         * Reads a model's current holders, used only to seed the working copy in showEditor.
         */
        private final Function<MTModel, Collection<MTUserHeader>> getter;
        private final RoleSetter setter;

        RoleAction(String key, String icon, List<MTModel> values, Function<MTModel, Collection<MTUserHeader>> getter,
                RoleSetter setter) {
            // Takes shell and support from the enclosing action; values is the list of writable
            // models built in loadLazyActions.
            super(WorkflowRoleAction.this.getShell(), Babel.getInstance().getString(key),
                    new HiDpiIcon(URLS.createURL(icon)), WorkflowRoleAction.this.getSupport(), values);
            this.getter = getter;
            this.setter = setter;
        }

        @Override
        public boolean isEnabled() {
            return !getValues().isEmpty();
        }

        @Override
        public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
            new SwingWorker<List<MTUserHeader>, Void>() {
                @Override
                protected List<MTUserHeader> doInBackground() {
                    // Runs on the worker thread, keeping the repository lookup off the event
                    // thread; the copy makes the result sortable.
                    List<MTUserHeader> users = new ArrayList<>(store.getCurrentRepository().findAllUsersWithAccess());
                    // Sorted by full name ignoring case, so the check box list reads
                    // alphabetically.
                    users.sort(Comparator.comparing(MTUserHeader::getFullName, String.CASE_INSENSITIVE_ORDER));
                    return users;
                }

                @Override
                protected void done() {
                    try {
                        // done runs on the event thread, so the popup is built there; a failure in
                        // loading the users is rethrown unchecked rather than passed to
                        // errorHandler.
                        showEditor(get(), invoker, p, errorHandler);
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();
        }

        private void showEditor(List<MTUserHeader> users, Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
            // The holders are changed in this working copy and sent to the store on persist.
            Map<MTModel, Set<String>> holders = new HashMap<>();
            // Each model gets its own mutable set of user IDs, so the editor's checks compare IDs
            // rather than header objects.
            getValues().forEach(model -> holders.put(model,
                    getter.apply(model).stream().map(MTUserHeader::getUserId).collect(Collectors.toCollection(HashSet::new))));
            Map<String, MTUserHeader> usersById = new HashMap<>();
            users.forEach(u -> usersById.put(u.getUserId(), u));
            MultiUpdateUI<MTModel, MTUserHeader> ui = new MultiUpdateUI<>(getValues(), users,
                    new MultiUpdateUI.MultiUpdateModel<MTModel, MTUserHeader>() {
                        @Override
                        public Icon getValueIcon(MTUserHeader user) {
                            return user.getAvatar24();
                        }

                        @Override
                        public String getValueTitle(MTUserHeader user) {
                            return user.getFullName();
                        }

                        @Override
                        public boolean isSet(MTModel model, MTUserHeader user) {
                            return holders.get(model).contains(user.getUserId());
                        }

                        @Override
                        public boolean set(MTModel model, MTUserHeader user) {
                            // add and remove report whether the set changed: setting a user who
                            // already holds the role returns false.
                            return holders.get(model).add(user.getUserId());
                        }

                        @Override
                        public boolean unset(MTModel model, MTUserHeader user) {
                            return holders.get(model).remove(user.getUserId());
                        }

                        @Override
                        public void persist(Collection<MTModel> models) {
                            // With no models to write, neither the store nor valuesUpdated is
                            // called.
                            if (models.isEmpty()) {
                                return;
                            }
                            Map<MTModel, Set<? extends MTUserHeader>> update = new HashMap<>();
                            models.forEach(model -> update.put(model, holders.get(model).stream()
                                    .map(usersById::get).filter(u -> u != null).collect(Collectors.toSet())));
                            new SwingWorker<Void, Void>() {
                                @Override
                                protected Void doInBackground() {
                                    // The store write runs on the worker thread; update holds
                                    // freshly collected sets, so later edits to the working copy
                                    // do not change what is sent.
                                    setter.set(store.getModelStore(), update);
                                    return null;
                                }

                                @Override
                                protected void done() {
                                    try {
                                        get();
                                        // get rethrows any failure of the write, so valuesUpdated
                                        // is reached only after a successful write, with a copy of
                                        // the persisted models.
                                        getSupport().valuesUpdated(new ArrayList<>(models));
                                    } catch (Exception ex) {
                                        errorHandler.unknownError(ex);
                                    }
                                }
                            }.execute();
                        }
                    }, Optional.empty());
            // The popup is given ui::save, an empty runnable and ui::isInputValid; holders reach
            // the store only through persist.
            getSupport().showPopup(ui, Optional.of(getName()), ui::save, () -> {
            }, ui::isInputValid, invoker, p, false);
        }
    }
}
