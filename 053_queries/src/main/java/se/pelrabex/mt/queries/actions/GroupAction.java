package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Action that moves the selected models or symbols into one permission group. Values the current
 * user may not edit are skipped rather than rejected.
 */
public abstract class GroupAction<T> extends AbstractQueryAction<T> {
    private final MTStore store;

    public static List<GroupAction> getCompatible
            (MTStore store, Shell shell, WidgetFactory widgetFactory, MTQueryActionProvider.Support support, List values) {
        List<GroupAction> result = new ArrayList<>();
        // Offered only for remote stores, and only for MODEL or SYMBOL result types.
        if (store.isRemote()) {
            getResultType(support.getQuery())
                    .ifPresent(type -> {
                        switch (type) {
                            case MODEL -> result.add(new Models(store, shell, support, values));
                            case SYMBOL -> result.add(new Symbols(store, shell, support, values));
                            default -> {
                            }
                        }
                    });
        }
        return result;
    }

    abstract boolean isEnabled(QueryBuilderFactory.QueryType type);

    abstract String getDescription();

    abstract String getPermissionsMessage();

    abstract MTPermissionGroup getGroup(T value);

    abstract void setGroup(T value, MTPermissionGroup group);

    abstract void save(T value) throws MTRemoteChangeException;

    abstract boolean isOwner(T value);

    private GroupAction(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<T> values) {
        super(shell, Babel.getInstance().getString("GroupAction.title"),
                new HiDpiIcon(URLS.createURL("icon:t24/users.png")), support, values);
        this.store = store;
    }

    MTStore getStore() {
        return store;
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.LOW;
    }

    @Override
    public Optional<String> getToolTip() {
        if (getValues().isEmpty()) {
            return Optional.of(Babel.getInstance().getString("AbstractQueryAction.noSelection"));
        } else if (!store.getCurrentUser().isAdmin()) {
            return Optional.of(Babel.getInstance().getString("GroupAction.ownersOnly"));
        } else {
            return Optional.of(getDescription());
        }
    }

    @Override
    public boolean isEnabled() {
        // Requires a non-empty selection of the matching type, and at least one value that is
        // editable.
        return getResultType(getSupport().getQuery())
                .map(type -> !getValues().isEmpty() && isEnabled(type) && isAnyEditable())
                .orElse(false);
    }

    @Override
    public void performAction
            (Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        new SwingWorker<List<MTPermissionGroup>, Void>() {
            @Override
            protected List<MTPermissionGroup> doInBackground() throws Exception {
                List<MTPermissionGroup> groups = new ArrayList<>();
                // The default group always comes first. The repository's groups follow, sorted by
                // title ignoring case.
                groups.add(MTPermissionGroup.getDefault());
                store.getCurrentRepository().findPermissionGroups()
                        .stream()
                        .sorted((o1, o2) -> o1.getTitle().compareToIgnoreCase(o2.getTitle()))
                        .forEach(groups::add);
                return groups;
            }

            @Override
            protected void done() {
                // done() runs on the event thread after the background load, so get() returns
                // without blocking.
                try {
                    SingleUpdateUI<MTPermissionGroup> ui = new SingleUpdateUI<>
                            (get(), getInitialValue(get()), false, Optional.empty()) {
                        @Override
                        String getNoSelectionText() {
                            return " ";
                        }

                        @Override
                        String getValueText(MTPermissionGroup value) {
                            return value.getTitle();
                        }

                        @Override
                        Icon getValueIcon(MTPermissionGroup value) {
                            return new HiDpiIcon(URLS.createURL("icon:t16/users.png"));
                        }
                    };
                    MTQueryActionProvider.RevisionHandler revisionHandler =
                            getSupport().createRevisionHandler(invoker, p);
                    // When some values are not editable, the permissions message warns that they
                    // will be left unchanged.
                    Optional<String> msg = Optional.of
                            (isAllEditable() ? getDescription() : getPermissionsMessage());
                    getSupport().showPopup
                            (ui,
                                    msg,
                                    () -> ui.save(group ->
                                            setGroup(getValues(), group, revisionHandler, errorHandler)),
                                    () -> {},
                                    ui::isInputValid,
                                    invoker, p, true);
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
                .execute();
    }

    /**
     * Preselects a group only if every value shares it; Objects.equals treats two null groups as
     * equal. Reads index 0, so the selection must be non-empty, which isEnabled requires.
     */
    private Optional<MTPermissionGroup> getInitialValue(Collection<MTPermissionGroup> groups) {
        MTPermissionGroup firstGroup = getGroup(getValues().get(0));
        if (getValues().stream()
                .allMatch(value -> Objects.equals(firstGroup, getGroup(value)))) {
            return Optional.ofNullable(firstGroup);
        } else {
            return Optional.empty();
        }
    }

    private void setGroup(List<T> values, Optional<MTPermissionGroup> groupMaybe,
                          MTQueryActionProvider.RevisionHandler revisionHandler,
                          MTRemoteChangeHandler errorHandler) {
        // An empty choice does nothing and shows no progress.
        if (groupMaybe.isPresent()) {
            MTPermissionGroup group = groupMaybe.get();
            CompletableFuture<Void> f = new CompletableFuture<>();
            getShell().showProgress(f, Babel.getInstance().getString("GroupAction.updating"));
            new SwingWorker<List<Object>, Void>() {

                @Override
                protected List<Object> doInBackground() throws Exception {
                    Thread.sleep(250);
                    List<Object> updated = new ArrayList<>();
                    values.stream()
                            .filter(GroupAction.this::isEditable)
                            .forEach(value -> {
                                try {
                                    setGroup(value, group);
                                    save(value);
                                    updated.add(value);
                                } catch (MTRemoteChangeException ex) {
                                    errorHandler.remoteChangeException(ex);
                                } catch (MTRevisionException ex) {
                                    revisionHandler.addLockedRevision(value);
                                } catch (Throwable t) {
                                    // Any other failure is reported and then rethrown, which stops
                                    // the remaining values. get() in done() then throws
                                    // ExecutionException.
                                    errorHandler.unknownError(t);
                                    throw t;
                                }
                            });
                    return updated;
                }

                @Override
                protected void done() {
                    try {
                        // The progress is completed first, so it closes even when get() throws
                        // below.
                        f.complete(null);
                        // Only values that were saved without error are reported as updated.
                        getSupport().valuesUpdated(get());
                        revisionHandler.showLockedRevisions();
                    } catch (ExecutionException | InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
                    .execute();
        }
    }

    private boolean isAllEditable() {
        return getValues().stream().allMatch(this::isEditable);
    }

    private boolean isAnyEditable() {
        return getValues().stream().anyMatch(this::isEditable);
    }

    private boolean isEditable(T value) {
        // Admins may edit every value; other users may edit only values they own.
        return store.getCurrentUser().isAdmin() || isOwner(value);
    }

    private static class Models extends GroupAction<MTModel> {
        private Models(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<MTModel> values) {
            super(store, shell, support, values);
        }

        @Override
        boolean isEnabled(QueryBuilderFactory.QueryType type) {
            return type == QueryBuilderFactory.QueryType.MODEL;
        }

        @Override
        boolean isOwner(MTModel value) {
            return getStore().getCurrentUser().equals(value.getOwner());
        }

        @Override
        String getDescription() {
            return Babel.getInstance().getString("GroupAction.modelDescription");
        }

        @Override
        String getPermissionsMessage() {
            return Babel.getInstance().getString("GroupAction.modelPermissions");
        }

        @Override
        MTPermissionGroup getGroup(MTModel value) {
            return value.getGroup();
        }

        @Override
        void setGroup(MTModel value, MTPermissionGroup group) {
            value.setGroup(group);
        }

        @Override
        void save(MTModel value) throws MTRemoteChangeException {
            value.save();
        }
    }

    private static class Symbols extends GroupAction<MTSymbol> {
        private Symbols(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<MTSymbol> values) {
            super(store, shell, support, values);
        }

        @Override
        boolean isEnabled(QueryBuilderFactory.QueryType type) {
            return type == QueryBuilderFactory.QueryType.SYMBOL;
        }

        @Override
        boolean isOwner(MTSymbol value) {
            return getStore().getCurrentUser().equals(value.getOwner());
        }

        @Override
        String getDescription() {
            return Babel.getInstance().getString("GroupAction.symbolDescription");
        }

        @Override
        String getPermissionsMessage() {
            return Babel.getInstance().getString("GroupAction.symbolPermissions");
        }

        @Override
        MTPermissionGroup getGroup(MTSymbol value) {
            return value.getGroup();
        }

        @Override
        void setGroup(MTSymbol value, MTPermissionGroup group) {
            value.setGroup(group);
        }

        @Override
        void save(MTSymbol value) throws MTRemoteChangeException {
            value.save();
        }
    }
}
