/*
 * Builds two parent actions for subscriber query results, one that adds the selected subscribers
 * to a group and one that removes them. getCompatible creates both only for SUBSCRIBER queries.
 * Each parent is lazy and does nothing itself. Instead, loadLazyActions queries the current
 * workspace for all group subscribers, keeps those that pass a membership test and wraps each in a
 * child action named after the group. A child changes the group's membership on a SwingWorker
 * thread, saves the group, and then reports the selected values to the query support on the event
 * thread.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.store.query.MTSubscriberQuery;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Allows users to add/remove subscribers to/from groups.
 *
 * <p>When adding, only groups which don't already contain all selected subscribers
 * are offered. When removing, only groups which contain at least one of the selected
 * subscribers are offered. Both actions are only enabled when none of the selected
 * subscribers is itself a group.
 *
 */
public abstract class SubscriberGroupAction<T> extends AbstractQueryAction<MTSubscriber> {
    
    /**
     * Store whose current workspace supplies the list of groups in loadLazyActions.
     */
    protected final MTStore store;
    
    
    /**
     * Returns AddToGroup followed by RemoveFromGroup for a SUBSCRIBER result type; any other type,
     * or no detectable type, gives an empty list. The raw values list is passed through as the
     * selection.
     */
    public static List<SubscriberGroupAction> getCompatible(MTStore store, Shell shell, MTQueryActionProvider.Support support, final List values) {
        final List<SubscriberGroupAction> result = new ArrayList<>();
        getResultType(support.getQuery()).ifPresent(type -> {
            switch (type) {
                case SUBSCRIBER:
                    result.add(new AddToGroup(store, shell, support, values));
                    result.add(new RemoveFromGroup(store, shell, support, values));
                    break;
                default:
                    break;
            }
        });
        return result;
    }
    
    /**
     * Private, so instances come only from the nested AddToGroup and RemoveFromGroup classes, each
     * of which overrides getIcon with its own image.
     */
    private SubscriberGroupAction(MTStore store, Shell shell, String name, MTQueryActionProvider.Support support, final List<MTSubscriber> values) {
        super(shell, name, new HiDpiIcon(URLS.createURL("icon:t24/users_relation.png")), support, values);
        this.store = store;
    }
    
    MTStore getStore() {
        return store;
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
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.NORMAL;
    }    

    @Override
    public boolean isEnabled() {
        // Re-reads the result type from the query on each call. For example, a selection of a user
        // plus a group gives false because allMatch meets the group, and an empty selection also
        // gives false.
        return getResultType(getSupport().getQuery())
                .map(type -> type == QueryBuilderFactory.QueryType.SUBSCRIBER && !getValues().isEmpty() && getValues().stream().allMatch(s -> !s.isGroup())).orElse(false);
    }

    /**
     * Does nothing; all membership changes are made by the per-group child actions.
     */
    @Override
    public void performAction(final Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
    }
    
    private static class AddToGroup extends SubscriberGroupAction<MTSubscriber> {
        
        public AddToGroup(MTStore store, Shell shell, MTQueryActionProvider.Support support, final List<MTSubscriber> values) {
            super(store, shell,
                    Babel.getInstance().getString("SubscriberGroupAction.addToGroup"), support, values);
        }

        @Override
        public Icon getIcon() {
            return new HiDpiIcon(URLS.createURL("icon:t24/users_relation_add.png"));
        }        

        @Override
        public Optional<String> getToolTip() {
            return Optional.of(Babel.getInstance().getString("SubscriberGroupAction.addToGroupDesc"));
        }        
        
        @Override
        public List<? extends MTQueryActionProvider.QueryAction> loadLazyActions() {
            // Runs a fresh workspace query on every call that lists all GROUP subscribers. It
            // yields one AddToGroupAction per group that passes canAddToGroup, in the query's
            // iteration order.
            return getStore().getCurrentWorkspace().createQuery().subscribers().selectAll().withSubscriberTypes(Arrays.asList(MTSubscriberQuery.SubscriberType.GROUP)).execute().getIterator(MTSubscriber.class).stream()
                    .filter(this::canAddToGroup)
                    .map(s -> new AddToGroup.AddToGroupAction(getStore(), getShell(), getSupport(), getValues(), s)).collect(Collectors.toList());
        }
        
        /**
         * A group is offered while at least one selected subscriber is not yet a member. For
         * example, with A a member and B not, the group is listed; if both are members, it is left
         * out.
         */
        private boolean canAddToGroup(MTSubscriber group) {
            return getValues().stream().anyMatch(s -> !s.isMemberOfGroup(group));
        }        
        
        private class AddToGroupAction extends AbstractQueryAction<MTSubscriber> {
            
            private final MTSubscriber group;
            
            public AddToGroupAction(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<MTSubscriber> values, MTSubscriber group) {
                // The entry is labelled with the group's full name, or an empty string if the
                // group has none.
                super(shell, group.getFullName().orElse(""), new HiDpiIcon(URLS.createURL("icon:t24/users_relation.png")), support, values);
                this.group = group;
            }
            
            @Override
            public boolean isEnabled() {
                // Always enabled, because loadLazyActions has already dropped groups that every
                // selected subscriber belongs to.
                return true;
            }

            @Override
            public void performAction(final Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
                final SwingWorker w = new SwingWorker<List<Object>, Void>() {

                    @Override
                    protected List<Object> doInBackground() throws Exception {
                        // Runs off the event thread. Every selected subscriber is passed to
                        // addMember, including any already in the group, and the group is saved
                        // once after all additions. The returned copy becomes the worker's result.
                        getValues().forEach(group::addMember);
                        group.save();
                        return new ArrayList<>(getValues());
                    }

                    @Override
                    protected void done() {
                        try {
                            // done() runs on the event thread. get() returns the copied values, or
                            // throws ExecutionException if adding or saving failed, and that
                            // exception is rethrown unchecked here.
                            getSupport().valuesUpdated(get());
                        } catch (ExecutionException | InterruptedException ex) {
                            throw new RuntimeException(ex);
                        }

                    }
                    
                };

                // The worker is handed to the shell's progress display before execute() starts the
                // background work.
                getShell().showProgress(w, Babel.getInstance().getString("SubscriberGroupAction.updating"));
                w.execute();
            }
        }

    }
    
    private static class RemoveFromGroup extends SubscriberGroupAction<MTSubscriber> {
        
        public RemoveFromGroup(MTStore store, Shell shell, MTQueryActionProvider.Support support, final List<MTSubscriber> values) {
            super(store, shell,
                    Babel.getInstance().getString("SubscriberGroupAction.removeFromGroup"), support, values);
        }
        
        @Override
        public Icon getIcon() {
            return new HiDpiIcon(URLS.createURL("icon:t24/users_relation_delete.png"));
        }
        
        @Override
        public Optional<String> getToolTip() {
            return Optional.of(Babel.getInstance().getString("SubscriberGroupAction.removeFromGroupDesc"));
        }        
        
        @Override
        public List<? extends MTQueryActionProvider.QueryAction> loadLazyActions() {
            // Uses the same group query as AddToGroup but keeps only groups that pass
            // canRemoveFromGroup.
            return getStore().getCurrentWorkspace().createQuery().subscribers().selectAll().withSubscriberTypes(Arrays.asList(MTSubscriberQuery.SubscriberType.GROUP)).execute().getIterator(MTSubscriber.class).stream()
                    .filter(this::canRemoveFromGroup)
                    .map(s -> new RemoveFromGroup.RemoveFromGroupAction(getStore(), getShell(), getSupport(), getValues(), s)).collect(Collectors.toList());
        }
        
        private boolean canRemoveFromGroup(MTSubscriber group) {
            // Offered when at least one selected subscriber belongs to the group. For example,
            // with A a member and B not, the group is still listed; if neither is a member, it is
            // left out.
            return getValues().stream().anyMatch(s -> s.isMemberOfGroup(group));
        }           
        
        private class RemoveFromGroupAction extends AbstractQueryAction<MTSubscriber> {
            
            private final MTSubscriber group;
            
            public RemoveFromGroupAction(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<MTSubscriber> values, MTSubscriber group) {
                super(shell, group.getFullName().orElse(""), new HiDpiIcon(URLS.createURL("icon:t24/users_relation.png")), support, values);
                this.group = group;
            }
            
            @Override
            public boolean isEnabled() {
                // Always enabled, because loadLazyActions lists only groups that contain at least
                // one selected subscriber.
                return true;
            }

            @Override
            public void performAction(final Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
                final SwingWorker w = new SwingWorker<List<Object>, Void>() {

                    @Override
                    protected List<Object> doInBackground() throws Exception {
                        // Calls removeMember for every selected subscriber, whether a member or
                        // not, then saves the group once.
                        getValues().forEach(group::removeMember);
                        group.save();
                        return new ArrayList<>(getValues());
                    }

                    @Override
                    protected void done() {
                        try {
                            get();
                            // Reports the copied values to the query support. A failed removal or
                            // save arrives here as an ExecutionException and is rethrown as a
                            // RuntimeException on the event thread.
                            getSupport().valuesUpdated(get());
                        } catch (ExecutionException | InterruptedException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                    
                };

                getShell().showProgress(w, Babel.getInstance().getString("SubscriberGroupAction.updating"));
                w.execute();
            }
        }

    }
}
