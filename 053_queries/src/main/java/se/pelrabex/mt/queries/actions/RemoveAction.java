/*
 * Builds and runs the delete action offered for query results, with one nested subclass per kind
 * of stored object. getCompatible and getSidebarCompatible map the query's result type to at most
 * one action, filtering by the current user's privileges or, for plugin data, by whether the
 * provider's presenter allows removal. performAction asks for confirmation using the subclass's
 * title and message, then runs doRemove on a SwingWorker background thread while the shell shows
 * progress tied to a future. doRemove returns a pair: whether every value was removed, and the
 * objects the query support should drop from its result. The only state shared across instances is
 * the static Models flag, which is set and read under the Models class lock.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.plugin.MTDataPresenter;
import se.pelrabex.extensions.store.query.MTQuery.ResultContext;
import se.pelrabex.extensions.store.query.MTQueryActionProvider.Priority;
import se.pelrabex.extensions.store.query.MTQueryActionProvider.Support;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory.QueryType;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.RemoveDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Base for all remove actions, where T is the element type of the selected values. The constructor
 * is private, so only the nested classes below can extend it, and each one supplies the enable
 * rule, the removal itself and the dialog texts.
 */
public abstract class RemoveAction<T> extends AbstractQueryAction<T> {
    
    /**
     * Returns a list holding zero or one action for the query's result type. The raw values list
     * is handed to the matching subclass unchecked, so its elements must already be of that
     * subclass's element type. Result types not named in the switch, or a query with no result
     * type, give an empty list.
     */
    public static List<RemoveAction> getCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory, 
            Support support, List values, ProviderHelper providerHelper, 
            Collection<DocumentSource> documentSources) {
        // Read once before the switch, although only the SUBSCRIBER case uses it.
        boolean hasWorkflowPrivilege = store.getCurrentUser().hasPrivileges(
                RepositoryPrivilege.MANAGE_WORKFLOW);
        List<RemoveAction> result = new ArrayList<>();
        getResultType(support.getQuery()).ifPresent(type -> {
            switch (type) {
                case MODEL:
                    result.add(new Models(shell, support, values));
                    break;
                case SYMBOL:
                    result.add(new Symbols(shell, support, values));
                    break;
                case ATTRIBUTE_TYPE:
                    // Attribute types are offered only to users holding MANAGE_FIELDS; otherwise
                    // the list stays empty.
                    if (store.getCurrentUser().hasPrivileges(RepositoryPrivilege.MANAGE_FIELDS)) {
                        result.add(new AttributeTypes(shell, support, values));
                    }
                    break;
                case COLOR_SCHEME:
                    result.add(new ColorSchemes(shell, support, values));
                    break;
                case DOCUMENT_TYPE:
                    result.add(new DocumentTypes(shell, support, values));
                    break;
                case DOCUMENT_SOURCES:
                    result.add(new DocumentSources(shell, support, documentSources, values));
                    break;
                case IMAGE:
                    result.add(new Images(shell, support, values));
                    break;
                case LAYER_TYPE:
                    result.add(new LayerTypes(shell, support, values));
                    break;
                case LIST:
                    result.add(new Lists(shell, support, values));
                    break;
                case SUBSCRIBER:
                    if (hasWorkflowPrivilege) {
                        result.add(new Subscribers(store, shell, support, values));
                    }
                    break;
                case TIMESTAMP:
                    result.add(new Timestamps(shell, support, values));
                    break;
                case VARIABLE:
                    result.add(new Variables(shell, support, values));
                    break;
                case PUBLISH_PROFILE:
                    result.add(new PublishProfiles(shell, support, values));
                    break;
                case PLUGIN_DATA:
                    // The presenter is looked up by the provider in the query state; if there is
                    // none, or it reports it cannot remove, no action is added.
                    providerHelper.getDataPresenter(support.getQuery().getState().getProvider())
                            .ifPresent(presenter -> {
                        if (presenter.isRemovable()) {
                            result.add(new PluginData(shell, support, values, presenter));
                        }
                    });
                    break;
                default:
                    break;
            }
        });
        return result;
    }
    
    /**
     * This mirrors getCompatible, except that symbols need an unused-selection query, and
     * Subscribers are added without a privilege check.
     */
    public static List<RemoveAction> getSidebarCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory,
            Support support, List values, ProviderHelper providerHelper, 
            Collection<DocumentSource> documentSources) {
        List<RemoveAction> result = new ArrayList<>();
        getResultType(support.getQuery()).ifPresent(type -> {
            switch (type) {
                case MODEL:
                    result.add(new Models(shell, support, values));
                    break;
                case SYMBOL:
                    // Example: a symbol query that does not select unused symbols yields an empty
                    // list here, while getCompatible would still offer Symbols for it.
                    if (support.getQuery().getState().isSelectUnused()) {
                        result.add(new Symbols(shell, support, values));
                    }
                    break;
                case ATTRIBUTE_TYPE:
                    if (store.getCurrentUser().hasPrivileges(RepositoryPrivilege.MANAGE_FIELDS)) {
                        result.add(new AttributeTypes(shell, support, values));
                    }
                    break;
                case COLOR_SCHEME:
                    result.add(new ColorSchemes(shell, support, values));
                    break;
                case DOCUMENT_TYPE:
                    result.add(new DocumentTypes(shell, support, values));
                    break;
                case DOCUMENT_SOURCES:
                    result.add(new DocumentSources(shell, support, documentSources, values));
                    break;
                case IMAGE:
                    result.add(new Images(shell, support, values));
                    break;
                case LAYER_TYPE:
                    result.add(new LayerTypes(shell, support, values));
                    break;
                case LIST:
                    result.add(new Lists(shell, support, values));
                    break;
                case SUBSCRIBER:
                    // Subscribers.isEnabled still checks MANAGE_WORKFLOW, so without that
                    // privilege the action is listed here but stays disabled.
                    result.add(new Subscribers(store, shell, support, values));
                    break;
                case TIMESTAMP:
                    result.add(new Timestamps(shell, support, values));
                    break;
                case VARIABLE:
                    result.add(new Variables(shell, support, values));
                    break;
                case PUBLISH_PROFILE:
                    result.add(new PublishProfiles(shell, support, values));
                    break;
                case PLUGIN_DATA:
                    providerHelper.getDataPresenter(support.getQuery().getState().getProvider())
                            .ifPresent(presenter -> {
                        if (presenter.isRemovable()) {
                            result.add(new PluginData(shell, support, values, presenter));
                        }
                    });
                    break;
                default:
                    break;
            }
        });
        return result;
    }
    
    /**
     * Runs on the worker thread while the Models class lock is held. The key of the returned entry
     * is false when at least one value was not removed. The value lists objects to pass to the
     * support's valuesRemoved, which is called only when that list is not empty.
     */
    abstract Map.Entry<Boolean, List<Object>> doRemove(List<T> values,  
            MTRemoteChangeHandler errorHandler) throws MTRemoteChangeException;
    
    /**
     * itemCount is the size of the current selection and picks the singular or plural dialog
     * title.
     */
    abstract String getRemoveTitle(int itemCount);
    
    /**
     * Same count as for the title; subclasses with one text for any count ignore it.
     */
    abstract String getRemoveMessage(int itemCount);
    
    /**
     * Every remove action shares the trash icon; the subclass supplies only the localized name.
     */
    private RemoveAction(Shell shell, String name, Support support, List<T> values) {
        super(shell, name, new HiDpiIcon(URLS.createURL("icon:t24/trash.png")), support, values);
    }

    @Override
    public KeyStroke getShortCut() {
        // Bound to the Delete key with no modifier keys.
        return KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
    }
    
    @Override
    public Priority getPriority() {
        return Priority.NORMAL;
    }
    
    @Override
    public Optional<String> getToolTip() {
        // The checks run in order: an empty selection wins over a disabled state, so a disabled
        // action with nothing selected shows the no-selection text.
        if (getValues().isEmpty()) {
            return Optional.of(Babel.getInstance().getString("AbstractQueryAction.noSelection"));
        }
        if (!isEnabled()) {
            return Optional.of(Babel.getInstance().getString("RemoveAction.disabledTooltip"));
        }
        return Optional.of(Babel.getInstance().getString("RemoveAction.description"));
    }
    
    @Override
    public void performAction(Component invoker, Point p, 
            MTRemoteChangeHandler errorHandler) {
        // Only a Models action passes true here, and only Models reads the choice that the dialog
        // returns as 2.
        boolean isModel = this instanceof RemoveAction.Models;

        // Any return value other than 1 or 2 leaves the method without removing anything.
        int result = RemoveDialog.showDialog(getShell().getShellFrame(),
                getRemoveTitle(getValues().size()),
                getRemoveMessage(getValues().size()), isModel);

        // 2 means the model's own objects are removed as well
        if (result == 1
                || result == 2) {
            // This is written for every subclass, but only Models reads it. It is set together with
            // doRemove under one lock so that doRemove sees this dialog's choice.
            boolean removeModelObjects = result == 2;

            // The progress indicator follows this future, which done completes whether removal
            // succeeded or threw.
            CompletableFuture<Void> f = new CompletableFuture<>();
            getShell().showProgress(f, Babel.getInstance().getString("RemoveAction.removing"));

            // The worker yields the entry from doRemove; it publishes no intermediate values.
            new SwingWorker<Map.Entry<Boolean, List<Object>>, Void>() {
                @Override
                protected Map.Entry<Boolean, List<Object>> doInBackground() throws Exception {
                    Thread.sleep(250); // short delay before removing
                    // Every subclass takes this same lock, so removals started from different
                    // actions run one at a time, and the flag cannot change between being set and
                    // being read in Models.doRemove.
                    synchronized (Models.class) {
                        Models.setRemoveObjects(removeModelObjects);
                        return doRemove(getValues(), errorHandler);
                    }
                }

                @Override
                protected void done() {
                    try {
                        // The future is completed first, so progress ends before any dialog
                        // appears or an exception is thrown.
                        f.complete(null);
                        // done runs after the background work has finished, so get returns the
                        // stored result without blocking; each call returns the same entry.
                        if (!get().getValue().isEmpty()) {
                            getSupport().valuesRemoved(get().getValue());
                        }
                        // A false key shows one generic warning; per-value remote change errors
                        // have already gone to the error handler in the subclasses that catch
                        // them.
                        if (!get().getKey()) {
                            JOptionPane.showMessageDialog(getShell().getShellFrame(),
                                    Babel.getInstance().getString("RemoveAction.couldNotRemoveMessage"),
                                    Babel.getInstance().getString("RemoveAction.couldNotRemoveTitle"),
                                    JOptionPane.WARNING_MESSAGE);
                            
                        }
                    } catch (ExecutionException | InterruptedException ex) {
                        // An exception thrown by doRemove arrives here wrapped in
                        // ExecutionException and is rethrown unchecked on the event thread, after
                        // progress has already been ended.
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();
        }
    }
    
    /**
     * Removes models, optionally together with symbols that belong to no other model.
     */
    private static class Models extends RemoveAction<MTModel> {
        
        /**
         * Shared by all Models instances; performAction sets it before each doRemove, so its
         * initial false matters only if doRemove is called some other way.
         */
        private static boolean removeObjects = false;
        
        public Models(Shell shell, Support support, List<MTModel> values) {
            super(shell, Babel.getInstance().getString("RemoveAction.models"), support, values);
        }
        
        public static void setRemoveObjects(boolean removeObjects) {
            Models.removeObjects = removeObjects;
        }
        
        @Override
        public boolean isEnabled() {
            // All selected models must be writable. Example: three models with one read-only gives
            // false, and an empty selection also gives false.
            return getResultType(getSupport().getQuery())
                    .map(type -> !getValues().isEmpty() && type == QueryType.MODEL
                            && getValues().stream().allMatch(MTModel::canUserWrite))
                    .orElse(false);
        }

        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<MTModel> values,
                MTRemoteChangeHandler errorHandler) {
            // Single-element array so the lambda below can clear the flag it cannot reassign as a
            // local.
            boolean[] allRemoved = new boolean[] {true};
            values.stream().forEach(value -> {
                try {
                    // This reads the static flag that the worker sets while holding the Models
                    // class lock, so the choice of the dialog that started this removal applies.
                    if (removeObjects) {
                        // The model is locked first, then each symbol as it is visited; locked
                        // records exactly which symbols to release if an exception stops the loop
                        // partway.
                        value.lock();
                        Set<MTSymbolHeader> toRemove = new HashSet<>(); 
                        List<MTSymbolHeader> locked = new ArrayList<>();
                        try {
                            for (MTSymbolHeader symbol : value.findSymbolHeaders()) {
                                symbol.lock();
                                locked.add(symbol);
                                // Example: a symbol whose participation keys are only this model's
                                // ID counts as an orphan; a symbol also used in a second model has
                                // two keys and is kept.
                                List<Long> participatesIn = new ArrayList<>(symbol.findParticipatesInModelIDs().keySet());
                                if (participatesIn.size() == 1 && participatesIn.get(0) == value.getID()) {
                                    // symbol is an orphan, remove it also
                                    toRemove.add(symbol);
                                }
                            }
                            // Orphan symbols are removed only after the model itself was removed;
                            // if the model removal returns false they stay, and the overall flag
                            // becomes false.
                            if (value.remove()) {
                                for (MTSymbolHeader symbol : toRemove) {
                                     symbol.remove();
                                }
                            } else {
                                allRemoved[0] = false;
                            }
                        } finally {
                            // Runs on every path, so each symbol locked above and the model lock
                            // are released even when removal throws.
                            for (MTSymbolHeader symbol : locked) {
                                symbol.releaseLock();
                            }
                            value.releaseLock();
                        }
                        
                    } else {
                        if (!value.remove()) {
                            allRemoved[0] = false;
                        }
                    }
                } catch (MTRemoteChangeException ex) {
                    // A remote change on one model is reported and the loop continues with the
                    // next model.
                    allRemoved[0] = false;
                    errorHandler.remoteChangeException(ex);
                } catch (Throwable t) {
                    // Any other error is reported and then rethrown, which stops the loop and
                    // reaches done as an ExecutionException.
                    errorHandler.unknownError(t);
                    throw t;
                }
            });
            // The list is always empty, so the support is never told about removed models through
            // valuesRemoved.
            return new AbstractMap.SimpleEntry(allRemoved[0], new ArrayList<>());
        }

        @Override
        String getRemoveTitle(int itemCount) {
            // A count of two or more selects the plural title; one or zero selects the singular.
            return itemCount > 1 ? Babel.getInstance().getString("RemoveAction.modelsTitle") :
                    Babel.getInstance().getString("RemoveAction.modelTitle");
        }

        @Override
        String getRemoveMessage(int itemCount) {
            if (itemCount > 1) {
                return Babel.getInstance().getString("RemoveAction.modelsMessage");
            } else {
                // Example: one model titled Plan gives the message text followed by a space and
                // "Plan" in quotes, then a question mark. With no values the name is empty and the
                // text ends with a space and a question mark.
                String modelName = getValues().size() > 0 ? "\"" + getValues().get(0).getTitle() + "\"" : "";
                return Babel.getInstance().getString("RemoveAction.modelMessage") + " " + modelName + "?";
            }
        }
    }
    
    /**
     * Removes symbols one by one, reporting remote change errors per symbol.
     */
    private static class Symbols extends RemoveAction<MTSymbol> {
        
        public Symbols(Shell shell, Support support, List<MTSymbol> values) {
            super(shell, Babel.getInstance().getString("RemoveAction.objects"), support, values);
        }
        
        @Override
        public boolean isEnabled() {
            // At least one selected symbol must be removable and every one writable; an empty
            // selection fails the anyMatch and so disables the action.
            return getResultType(getSupport().getQuery())
                    .map(type -> type == QueryType.SYMBOL 
                            && getValues().stream().anyMatch(this::isRemovable)
                            && getValues().stream().allMatch(MTSymbol::canUserWrite))
                    .orElse(false);
        }
        
        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<MTSymbol> values, 
                MTRemoteChangeHandler errorHandler) {
            boolean[] allRemoved = new boolean[] {true};
            values.stream().forEach(value -> {
                try {
                    // A false return from remove marks failure but does not stop the loop.
                    if (!value.remove()) {
                        allRemoved[0] = false;
                    }
                } catch (MTRemoteChangeException ex) {
                    allRemoved[0] = false;
                    errorHandler.remoteChangeException(ex);
                } catch (Throwable t) {
                    errorHandler.unknownError(t);
                    throw t;
                }
            });
            // Returns an empty list, so valuesRemoved is not called for symbols.
            return new AbstractMap.SimpleEntry(allRemoved[0], new ArrayList<>());
        }
        
        

        @Override
        String getRemoveTitle(int itemCount) {
            return itemCount > 1 ? Babel.getInstance().getString("RemoveAction.objectsTitle") :
                    Babel.getInstance().getString("RemoveAction.objectTitle");
        }
        
        @Override
        public Priority getPriority() {
            // Queries that select unused symbols rank this action HIGH; others keep NORMAL.
            return getSupport().getQuery().getState().isSelectUnused() ?
                    Priority.HIGH : Priority.NORMAL;
        }

        @Override
        String getRemoveMessage(int itemCount) {
            if (itemCount > 1) {
                return Babel.getInstance().getString("RemoveAction.objectsMessage");
            } else {
                // Same message pattern as Models: the first value's title in quotes, or an empty
                // name when nothing is selected.
                String objectName = getValues().size() > 0 ? "\"" + getValues().get(0).getTitle() + "\"" : "";
                return Babel.getInstance().getString("RemoveAction.objectMessage") + " " + objectName + "?";
            }
        }

        /**
         * A symbol counts as removable when the current query result contains its ID and lists no
         * MODEL result context for that ID. Without a query result every symbol is treated as not
         * removable.
         */
        private boolean isRemovable(MTSymbol symbol) {
            return getSupport().getQueryResult().map(result -> {
                return result.getIDs(MTSymbol.class).contains(symbol.getID()) 
                        && result.getResultContexts(MTSymbol.class, ResultContext.MODEL, 
                                symbol.getID()).isEmpty();
            }).orElse(false);
        }
        
    }
    
    /**
     * Removes documents by grouping them per source and handing each group to that source's
     * remover.
     */
    private static class DocumentSources extends RemoveAction<Document> {
        
        /**
         * Sources to match selected documents against, using equals on each document's source.
         */
        private final Collection<DocumentSource> documentSources;
        
        public DocumentSources(Shell shell, Support support, Collection<DocumentSource> documentSources, 
                List<Document> values) {
            super(shell, Babel.getInstance().getString("RemoveAction.documents"), support, values);
            this.documentSources = documentSources;
        }
        
        @Override
        public boolean isEnabled() {
            // For each source, the selected documents from it are gathered; if a source has
            // documents but offers no remover for them, the action is disabled. Example: two
            // documents from a source with a remover and one from a source without give false.
            // Documents whose source is not in the collection do not affect the result.
            return !getValues().isEmpty() && getResultType(getSupport().getQuery())
                    .map(type -> {
                        if (type == QueryType.DOCUMENT_SOURCES) {
                            for (DocumentSource source : documentSources) {
                                Collection<Document> docs = getValues().stream()
                                        .filter(d -> source.equals(d.getSource()))
                                        .collect(Collectors.toList());
                                if (!docs.isEmpty() && !source.getRemover(docs).isPresent()) {
                                    return false;
                                }
                            }
                            return true;
                        } 
                        return false;
                    })
                    .orElse(false);
        }

        @Override
        public Priority getPriority() {
            // HIGH for queries selecting unused items; otherwise the base NORMAL.
            return getSupport().getQuery().getState().isSelectUnused() ?
                    Priority.HIGH : super.getPriority();
        }
        
        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<Document> values, 
                MTRemoteChangeHandler errorHandler) {
           // Groups the selection by source in the same way as isEnabled, which has already
           // returned false whenever a non-empty group lacked a remover. Documents whose source is
           // not in the collection are not passed to any remover.
           List<Object> removed = new ArrayList<>();
           for (DocumentSource source : documentSources) {
                Collection<Document> docs = getValues().stream()
                        .filter(d -> source.equals(d.getSource()))
                        .collect(Collectors.toList());
                if (!docs.isEmpty()) {
                    // The objects reported as removed are whatever each remover returns, not the
                    // documents passed in.
                    removed.addAll(source.getRemover(docs).get().remove(docs));
                }    
            }
            // The success flag is always true here; failures are reflected only in what the
            // removers return.
            return new AbstractMap.SimpleEntry(true, removed);
        }
        
        @Override
        String getRemoveTitle(int itemCount) {
            return itemCount > 1 ? Babel.getInstance().getString("RemoveAction.documentsTitle") :
                    Babel.getInstance().getString("RemoveAction.documentTitle");
        }

        @Override
        String getRemoveMessage(int itemCount) {
            if (itemCount > 1) {
                return Babel.getInstance().getString("RemoveAction.documentsMessage");
            } else {
                // One selected document's title is quoted in the message, the same way as for
                // models.
                String documentName = getValues().size() > 0 ? "\"" + getValues().get(0).getTitle() + "\"" : "";
                return  Babel.getInstance().getString("RemoveAction.documentMessage") + " " + documentName + "?";
            }
        }
        
    }

    /**
     * Removes attribute types; getCompatible offers it only to users with MANAGE_FIELDS.
     */
    private static class AttributeTypes extends RemoveAction<MTAttributeType> {        
        
        public AttributeTypes(Shell shell, Support support, List<MTAttributeType> values) {
            super(shell, Babel.getInstance().getString("RemoveAction.attributeTypes"), support, values);
        }
        
        @Override
        public boolean isEnabled() {
            // Enabled for any non-empty selection when the query yields attribute types; no
            // per-item permission is checked here.
            return !getValues().isEmpty() && getResultType(getSupport().getQuery())
                    .map(type -> type == QueryType.ATTRIBUTE_TYPE)
                    .orElse(false);
        }
        
        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<MTAttributeType> values, MTRemoteChangeHandler errorHandler) {
            // The return value of remove is not examined, so the entry always reports success with
            // an empty list and the support is not notified.
            values.stream().forEach(value -> value.remove());
            return new AbstractMap.SimpleEntry(true, new ArrayList<>());
        }

        @Override
        String getRemoveTitle(int itemCount) {
            return itemCount > 1 ? Babel.getInstance().getString("RemoveAction.attributeTypesTitle")
                : Babel.getInstance().getString("RemoveAction.attributeTypeTitle");
        }

        @Override
        String getRemoveMessage(int itemCount) {
            if (itemCount > 1) {
                return Babel.getInstance().getString("RemoveAction.attributeTypesMessage");
            } else {
                String attributeName = getValues().size() > 0 ? "\"" + getValues().get(0).getTitle() + "\"" : "";
                return Babel.getInstance().getString("RemoveAction.attributeTypeMessage") 
                        + " " + attributeName + "?";
            }
        }
    }
    
    /**
     * Removes color schemes and reports each one back to the query support.
     */
    private static class ColorSchemes extends RemoveAction<MTColorScheme> {
        
        public ColorSchemes(Shell shell, Support support, List<MTColorScheme> values) {
            super(shell, Babel.getInstance().getString("RemoveAction.colorSchemes"), support, values);
        }
        
        @Override
        public boolean isEnabled() {
            // Same shape as the other simple types: non-empty selection and matching result type.
            return !getValues().isEmpty() && getResultType(getSupport().getQuery())
                    .map(type -> type == QueryType.COLOR_SCHEME)
                    .orElse(false);
        }
        
        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<MTColorScheme> values, 
                MTRemoteChangeHandler errorHandler) {
            // Each value is added to the removed list after its remove call, so all selected
            // schemes are passed to valuesRemoved.
            List<Object> removed = new ArrayList<>();
            values.stream().forEach(value -> {
                value.remove();
                removed.add(value);
            });
            return new AbstractMap.SimpleEntry(true, removed);
        }
        @Override
        String getRemoveTitle(int itemCount) {
            // One general title is used for any count of color schemes.
            return Babel.getInstance().getString("RemoveAction.generalRemoveTitle");
        }

        @Override
        String getRemoveMessage(int itemCount) {
            return Babel.getInstance().getString("RemoveAction.colorSchemesMessage");
        }
    }
    
    /**
     * Removes document types with no per-item result tracking.
     */
    private static class DocumentTypes extends RemoveAction<MTDocumentType> {     
        
        public DocumentTypes(Shell shell, Support support, List<MTDocumentType> values) {
            super(shell, Babel.getInstance().getString("RemoveAction.documentTypes"), 
                    support, values);
        }
        
        @Override
        public boolean isEnabled() {
            return !getValues().isEmpty() && getResultType(getSupport().getQuery())
                    .map(type -> type == QueryType.DOCUMENT_TYPE)
                    .orElse(false);
        }
        
        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<MTDocumentType> values, 
                MTRemoteChangeHandler errorHandler) {
            // As with attribute types, remove results are not examined and the support gets no
            // removed list.
            values.stream().forEach(value -> value.remove());
            return new AbstractMap.SimpleEntry(true, new ArrayList<>());
        }

        @Override
        String getRemoveTitle(int itemCount) {
            return itemCount > 1 ? Babel.getInstance().getString("RemoveAction.documentTypesTitle")
                    : Babel.getInstance().getString("RemoveAction.documentTypeTitle");
        }

        @Override
        String getRemoveMessage(int itemCount) {
            if (itemCount > 1) {
                return Babel.getInstance().getString("RemoveAction.documentTypesMessage");
            } else {
                // A single document type is named in quotes in the message.
                String documentTypeName = getValues().size() > 0 ? "\"" + getValues().get(0).getTitle() + "\"" : "";
                return Babel.getInstance().getString("RemoveAction.documentTypeMessage")  
                        + " " + documentTypeName + "?";
            }
        }
    }
    
    /**
     * Removes images and passes all of them back as removed.
     */
    private static class Images extends RemoveAction<MTImage> {
        
        public Images(Shell shell, Support support, List<MTImage> values) {
            super(shell, Babel.getInstance().getString("RemoveAction.images"), support, values);
        }
        
        @Override
        public boolean isEnabled() {
            return !getValues().isEmpty() && getResultType(getSupport().getQuery())
                    .map(type -> type == QueryType.IMAGE)
                    .orElse(false);
        }
        
        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<MTImage> values, 
                MTRemoteChangeHandler errorHandler) {
            List<Object> removed = new ArrayList<>();
            // Every image is added to removed once its remove call returns.
            values.stream().forEach(value -> {
                value.remove();
                removed.add(value);
            });
            return new AbstractMap.SimpleEntry(true, removed);
        }
        @Override
        String getRemoveTitle(int itemCount) {
            return Babel.getInstance().getString("RemoveAction.generalRemoveTitle");
        }

        @Override
        String getRemoveMessage(int itemCount) {
            // The same message is used for one or many images.
            return Babel.getInstance().getString("RemoveAction.imagesMessage");
        }
    }
    
    /**
     * Removes layer types and passes all of them back as removed.
     */
    private static class LayerTypes extends RemoveAction<MTLayerType> {
        
        public LayerTypes(Shell shell, Support support, List<MTLayerType> values) {
            super(shell, Babel.getInstance().getString("RemoveAction.layerTypes"), support, values);
        }
        
        @Override
        public boolean isEnabled() {
            return !getValues().isEmpty() && getResultType(getSupport().getQuery())
                    .map(type -> type == QueryType.LAYER_TYPE)
                    .orElse(false);
        }
        
        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<MTLayerType> values, 
                MTRemoteChangeHandler errorHandler) {
            List<Object> removed = new ArrayList<>();
            // Each layer type is recorded as removed after its remove call returns.
            values.stream().forEach(value -> {
                value.remove();
                removed.add(value);
            });
            return new AbstractMap.SimpleEntry(true, removed);
        }

        @Override
        String getRemoveTitle(int itemCount) {
            return Babel.getInstance().getString("RemoveAction.generalRemoveTitle");
        }

        @Override
        String getRemoveMessage(int itemCount) {
            return Babel.getInstance().getString("RemoveAction.layerTypesMessage");
        }
    }
    
    /**
     * Removes lists with no per-item result tracking.
     */
    private static class Lists extends RemoveAction<MTList> {
        
        public Lists(Shell shell, Support support, List<MTList> values) {
            super(shell, Babel.getInstance().getString("RemoveAction.lists"), support, values);
        }
        
        @Override
        public boolean isEnabled() {
            return !getValues().isEmpty() && getResultType(getSupport().getQuery())
                    .map(type -> type == QueryType.LIST)
                    .orElse(false);
        }
        
        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<MTList> values, 
                MTRemoteChangeHandler errorHandler) {
            // Remove results are not examined; the entry always reports success with an empty
            // list.
            values.stream().forEach(value -> value.remove());
            return new AbstractMap.SimpleEntry(true, new ArrayList<>());
        }

        @Override
        String getRemoveTitle(int itemCount) {
            return Babel.getInstance().getString("RemoveAction.generalRemoveTitle");
        }

        @Override
        String getRemoveMessage(int itemCount) {
            return Babel.getInstance().getString("RemoveAction.listsMessage");
        }
    }
    
    /**
     * Removes subscribers, checking the workflow privilege again each time enablement is
     * evaluated.
     */
    private static class Subscribers extends RemoveAction<MTSubscriber> {
        
        /**
         * Kept so isEnabled can read the current user's privileges at evaluation time rather than
         * at construction.
         */
        private final MTStore store;
        
        public Subscribers(MTStore store, Shell shell, Support support, List<MTSubscriber> values) {
            super(shell, Babel.getInstance().getString("RemoveAction.subscribers"), support, values);
            this.store = store;
        }
        
        @Override
        public boolean isEnabled() {
            // The selection must be non-empty, contain no subscriber that reports isUser, and the
            // current user must hold MANAGE_WORKFLOW.
            return !getValues().isEmpty() && !getValues().stream().anyMatch(s -> s.isUser())
                    && getResultType(getSupport().getQuery())
                    .map(type -> type == QueryType.SUBSCRIBER && 
                            store.getCurrentUser().hasPrivileges(RepositoryPrivilege.MANAGE_WORKFLOW))
                    .orElse(false);
        }
        
        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<MTSubscriber> values, 
                MTRemoteChangeHandler errorHandler) {
            List<Object> removed = new ArrayList<>();
            // Each subscriber is recorded as removed after its remove call returns.
            values.stream().forEach(value -> {
                value.remove();
                removed.add(value);
            });
            return new AbstractMap.SimpleEntry(true, removed);
        }

        @Override
        String getRemoveTitle(int itemCount) {
            if (itemCount > 1) {
                // For several subscribers the title depends on whether all of them are groups; one
                // non-group switches to the users title.
                boolean groupsOnly = true;
                for (MTSubscriber user : getValues()) {
                    if (!user.isGroup()) {
                        groupsOnly = false;
                        break;
                    }
                }
                if (groupsOnly) {
                    return Babel.getInstance().getString("RemoveAction.subscribersGroupsTitle");
                } else {
                    return Babel.getInstance().getString("RemoveAction.subscribersUsersTitle");
                }
            } else {
                // With a count of one or less this reads the first value, so it expects at least
                // one selected subscriber.
                if (getValues().get(0).isGroup()) {
                    return Babel.getInstance().getString("RemoveAction.subscribersGroupTitle");
                } else {
                    return Babel.getInstance().getString("RemoveAction.subscribersUserTitle");
                }
            }
        }

        @Override
        String getRemoveMessage(int itemCount) {
            if (itemCount > 1) {
                boolean groupsOnly = true;
                for (MTSubscriber user : getValues()) {
                    if (!user.isGroup()) {
                        groupsOnly = false;
                        break;
                    }
                }
                if (groupsOnly) {
                    return Babel.getInstance().getString("RemoveAction.subscribersGroupsMessage");
                } else {
                    return Babel.getInstance().getString("RemoveAction.subscribersUsersMessage");
                }
            } else {
                // A single subscriber is named by its full name in quotes; when no full name is
                // present the name part is empty.
                String subscriberName = getValues().size() > 0 
                        && getValues().get(0).getFullName().isPresent() ? 
                        "\"" + getValues().get(0).getFullName().get() + "\"" : "";
                if (getValues().get(0).isGroup()) { 
                    return Babel.getInstance().getString("RemoveAction.subscribersGroupMessage")
                            + " " + subscriberName + "?";
                } else {
                    return Babel.getInstance().getString("RemoveAction.subscribersUserMessage")
                            + " " + subscriberName + "?";
                }
            }
        }
    }
    
    /**
     * Removes timestamps and passes all of them back as removed.
     */
    private static class Timestamps extends RemoveAction<MTTimestamp> {
        
        public Timestamps(Shell shell, Support support, List<MTTimestamp> values) {
            super(shell, Babel.getInstance().getString("RemoveAction.timestamps"), support, values);
        }
         
        @Override
        public boolean isEnabled() {
            return !getValues().isEmpty() && getResultType(getSupport().getQuery())
                    .map(type -> type == QueryType.TIMESTAMP)
                    .orElse(false);
        }
        
        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<MTTimestamp> values, 
                MTRemoteChangeHandler errorHandler) {
            List<Object> removed = new ArrayList<>();
            // Each timestamp is recorded as removed after its remove call returns.
            values.stream().forEach(value -> {
                value.remove();
                removed.add(value);
            });
            return new AbstractMap.SimpleEntry(true, removed);
        }

        @Override
        String getRemoveTitle(int itemCount) {
            return Babel.getInstance().getString("RemoveAction.generalRemoveTitle");
        }

        @Override
        String getRemoveMessage(int itemCount) {
            return Babel.getInstance().getString("RemoveAction.timestampsMessage");
        }
    }
    
    /**
     * Removes variables and passes all of them back as removed.
     */
    private static class Variables extends RemoveAction<MTVariable> {
        
        public Variables(Shell shell, Support support, List<MTVariable> values) {
            super(shell, Babel.getInstance().getString("RemoveAction.variables"), support, values);
        }
         
        @Override
        public boolean isEnabled() {
            return !getValues().isEmpty() && getResultType(getSupport().getQuery())
                    .map(type -> type == QueryType.VARIABLE)
                    .orElse(false);
        }
        
        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<MTVariable> values, 
                MTRemoteChangeHandler errorHandler) {
            List<Object> removed = new ArrayList<>();
            // Each variable is recorded as removed after its remove call returns.
            values.stream().forEach(value -> {
                value.remove();
                removed.add(value);
            });
            return new AbstractMap.SimpleEntry(true, removed);
        }

        @Override
        String getRemoveTitle(int itemCount) {
            return itemCount > 1 ? Babel.getInstance().getString("RemoveAction.variablesTitle")
                    : Babel.getInstance().getString("RemoveAction.variableTitle");
        }

        @Override
        String getRemoveMessage(int itemCount) {
            if (itemCount > 1) {
                return Babel.getInstance().getString("RemoveAction.variablesMessage");
            } else {
                // One selected variable is named in quotes; an empty selection leaves the name
                // empty.
                String documentTypeName = getValues().size() > 0 ? "\"" + getValues().get(0).getTitle() + "\"" : "";
                return Babel.getInstance().getString("RemoveAction.variableMessage") 
                        + " " + documentTypeName + "?";
            }
        }
    }
    
    /**
     * Removes publish profiles, where removal can fail per profile with an IOException.
     */
    private static class PublishProfiles extends RemoveAction<MutablePublishProfile> {
        
        public PublishProfiles(Shell shell, Support support, List<MutablePublishProfile> values) {
            super(shell, Babel.getInstance().getString("RemoveAction.publishProfiles"), support, values);
        }
         
        @Override
        public boolean isEnabled() {
            return !getValues().isEmpty() && getResultType(getSupport().getQuery())
                    .map(type -> type == QueryType.PUBLISH_PROFILE)
                    .orElse(false);
        }
        
        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<MutablePublishProfile> values, 
                MTRemoteChangeHandler errorHandler) {
            List<Object> removed = new ArrayList<>();
            boolean[] allRemoved = new boolean[] {true};
            // A profile whose removal throws IOException is logged, left out of removed and marks
            // the result as failed; the loop continues. Example: three profiles with one failure
            // give false and a removed list of two.
            values.stream().forEach(value -> {
                try {
                    value.remove();
                    removed.add(value);
                } catch (IOException ex) {
                    allRemoved[0] = false;
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                }
            });
            return new AbstractMap.SimpleEntry(allRemoved[0], removed);
        }

        @Override
        String getRemoveTitle(int itemCount) {
            return Babel.getInstance().getString("RemoveAction.generalRemoveTitle");
        }

        @Override
        String getRemoveMessage(int itemCount) {
            return Babel.getInstance().getString("RemoveAction.publishProfilesMessage");
        }
    }
    
    /**
     * Removes plugin-provided data through the data presenter found for the query's provider.
     */
    private static class PluginData extends RemoveAction<MTPluginData> {
        
        /**
         * The presenter that getCompatible confirmed as removable when this action was created.
         */
        private final MTDataPresenter presenter;
        
        public PluginData(Shell shell, Support support, List<MTPluginData> values,
                MTDataPresenter presenter) {
            super(shell, Babel.getInstance().getString("RemoveAction.pluginData"), support, values);
            this.presenter = presenter;
        }
         
        @Override
        public boolean isEnabled() {
            return !getValues().isEmpty() && getResultType(getSupport().getQuery())
                    .map(type -> type == QueryType.PLUGIN_DATA)
                    .orElse(false);
        }
        
        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<MTPluginData> values, 
                MTRemoteChangeHandler errorHandler) {
            List<Object> removed = new ArrayList<>();
            values.stream().forEach(value -> {
                // Each value is first converted by the presenter, and that result is what the
                // presenter removes; the original value is what gets reported back.
                presenter.remove(presenter.getPresentable(value));
                removed.add(value);
            });
            return new AbstractMap.SimpleEntry(true, removed);
        }
        
        @Override
        String getRemoveTitle(int itemCount) {
            return Babel.getInstance().getString("RemoveAction.generalRemoveTitle");
        }

        @Override
        String getRemoveMessage(int itemCount) {
            return Babel.getInstance().getString("RemoveAction.pluginDataMessage");
        }

        @Override
        public Priority getPriority() {
            // Always ranked HIGH, whatever the query state.
            return Priority.HIGH;
        }
    }
    
}
