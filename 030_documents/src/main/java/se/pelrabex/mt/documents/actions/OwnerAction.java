/*
 * Lets an administrator assign one owner to all selected documents of a remote store.
 * getCompatible offers the action only for remote stores and DOCUMENT_SOURCES queries, and the
 * nested Documents class implements the abstract hooks on top of MTDocument. performAction loads
 * the selectable users on a background thread, then, on the event thread, shows a single-choice
 * popup preselected with the common owner. Confirming runs setOwner, which changes and saves each
 * document in a second background task. Save failures go to the error handler, and locked
 * revisions go to a revision handler that is shown once every document has been processed.
 */
package se.pelrabex.mt.documents.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public abstract class OwnerAction extends AbstractDocumentAction {
    private static final ResourceBundle langBundle
        = ResourceBundle.getBundle("/DocumentStrings");

    /**
     * Yields at most one action: the list is empty for local stores, for an absent result type, or
     * for any type other than DOCUMENT_SOURCES.
     */
    public static List<OwnerAction> getCompatible(
        MTQueryActionProvider.Support support,
        ActionContext context,
        List values) {
        List<OwnerAction> result = new ArrayList<>();
        if(context.getStore().isRemote()) {
            getResultType(support.getQuery()).ifPresent((type) -> {
                switch(type) {
                    case DOCUMENT_SOURCES:
                        result.add(new Documents(support, context, values));
                        break;
                    default:
                        break;
                }
            });
        }
        return result;
    }

    /**
     * These are the hooks a subclass supplies: which query type it serves, the popup text, and how
     * to read, change, save and lock-check the owner of one target.
     */
    abstract boolean isEnabled(QueryBuilderFactory.QueryType type);

    abstract String getDescription();
    abstract MTUserHeader getOwner(Document target);
    abstract void setOwner(Document target, MTUserHeader owner);
    abstract void save(Document target) throws MTRemoteChangeException;
    abstract boolean isRevisionLocked(Document target);

    /**
     * Private, so only classes nested in this file can subclass it.
     */
    private OwnerAction(
        MTQueryActionProvider.Support support,
        ActionContext context,
        List values) {
        super(
            langBundle.getString("OwnerAction.title"),
            new HiDpiIcon(URLS.createURL("icon:t24/user.png")),
            support,
            context,
            values);
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.LOW;
    }

    @Override
    public Optional<String> getToolTip() {
        // An empty selection is reported before the admin check, so a non-admin with nothing
        // selected sees the no-selection text.
        if(getValues().isEmpty()) {
            return Optional.of(
                langBundle.getString("AbstractQueryAction.noSelection"));
        }
        if(!getContext().getStore().getCurrentUser().isAdmin()) {
            return Optional.of(langBundle.getString("OwnerAction.adminOnly"));
        }
        return Optional.of(getDescription());
    }

    @Override
    public boolean isEnabled() {
        // False when the query has no result type; otherwise the current user must be an admin, at
        // least one value must remain after the subclass's filtering, and the type must match.
        return getResultType(getSupport().getQuery()).map((type) ->
            getContext().getStore().getCurrentUser().isAdmin() 
            && !getValues().isEmpty() 
            && isEnabled(type))
            .orElse(false);
    }

    @Override
    public void performAction(
        Component invoker,
        Point p,
        MTRemoteChangeHandler errorHandler) {
        // Fetching the user list runs in doInBackground, off the event thread; the popup is built
        // in done, which Swing runs on the event thread.
        new SwingWorker<List<MTUserHeader>, Void>() {
            @Override
            protected List<MTUserHeader> doInBackground() throws Exception {
                // Only enabled users with access to the current repository are offered, ordered by
                // full name.
                return getContext().getStore()
                    .getCurrentRepository()
                    .findAllUsersWithAccess()
                    .stream()
                    .filter(MTUserHeader::isEnabled)
                    .sorted(Comparator.comparing(
                        MTUserHeader::getFullName))
                    .collect(Collectors.toList());
            }
            @Override
            protected void done() {
                // get() returns the result already computed, so calling it twice does not repeat
                // the query; a failure from doInBackground surfaces here and is rethrown
                // unchecked.
                try {
                    SingleUpdateUI<MTUserHeader> ui
                        = new SingleUpdateUI<MTUserHeader>(
                            get(),
                            getInitialValue(get()),
                            false,
                            Optional.empty()) {
                                @Override
                                String getNoSelectionText() {
                                    // A single space is used as the text when no user is selected.
                                    return " ";
                                }
                                @Override
                                String getValueText(MTUserHeader value) {
                                    return value.getFullName();
                                }
                                @Override
                                Icon getValueIcon(MTUserHeader value) {
                                    return value.getAvatar24();
                                }                            
                    };                                
                    // One revision handler per popup collects locked documents across the whole
                    // save.
                    MTQueryActionProvider.RevisionHandler revisionHandler
                        = getSupport().createRevisionHandler(invoker, p);
                    // The confirm callback forwards the chosen owner, as an Optional, to the
                    // list-level setOwner; the cancel callback does nothing.
                    getSupport().showPopup(
                        ui,
                        Optional.of(getDescription()),
                        () -> ui.save((owner) -> setOwner(
                            getValues(),
                            owner,
                            revisionHandler,
                            errorHandler)),
                        () -> {},
                        ui::isInputValid,
                        invoker,
                        p,
                        true);
                } catch(Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * Preselects a user only when every selected document has the same owner. With owners A, A, B
     * the result is empty; with A, A it is A; if every owner is null it is also empty. It needs at
     * least one value, because it reads the first document.
     */
    private Optional<MTUserHeader> getInitialValue(
        Collection<MTUserHeader> users) {
        MTUserHeader firstOwner = getOwner(getValues().get(0));
        if(getValues().stream().allMatch(
            (value) -> Objects.equals(firstOwner, getOwner(value)))) {
            return Optional.ofNullable(firstOwner);
        }
        return Optional.empty();        
    }

    private void setOwner(
        List<Document> values,
        Optional<MTUserHeader> ownerMaybe,
        MTQueryActionProvider.RevisionHandler revisionHandler,
        MTRemoteChangeHandler errorHandler) {
        // With no owner chosen, nothing is changed and no progress indicator appears.
        if(ownerMaybe.isPresent()) {     
            final MTUserHeader owner = ownerMaybe.get();
            // The future is handed to showProgress and is completed in done, after every document
            // has been handled.
            CompletableFuture<Void> f = new CompletableFuture<>();
            getContext().getShell().showProgress(
                f, langBundle.getString("OwnerAction.updating"));
            new SwingWorker<List<Object>, Void>() {
                @Override
                protected List<Object> doInBackground() throws Exception {
                    // Waits 250 ms before touching any document.
                    Thread.sleep(250);
                    List<Object> updated = new ArrayList<>();
                    values
                        .stream()
                        .forEach((value) -> {
                            try {
                                // Locked documents are recorded instead of changed. The others get
                                // the new owner and are saved one by one, and only a document
                                // whose save returns normally is counted as updated.
                                if(isRevisionLocked(value)) {
                                    revisionHandler.addLockedRevision(value);
                                } else {
                                    setOwner(value, owner);
                                    save(value);
                                    updated.add(value);
                                }
                            } catch(MTRemoteChangeException ex) {
                                // A remote change failure is reported and the loop continues with
                                // the next document; that document keeps its in-memory owner
                                // change but is left out of the updated list.
                                errorHandler.remoteChangeException(ex);
                            } catch(MTRevisionException ex) {
                                revisionHandler.addLockedRevision(value);
                            }
                        });
                    return updated;
                }
                @Override
                protected void done() {
                    try {
                        // Completes the progress future first, then passes only the saved
                        // documents to valuesUpdated, then shows the collected locked revisions.
                        f.complete(null);
                        getSupport().valuesUpdated(get());
                        revisionHandler.showLockedRevisions();
                    } catch(ExecutionException | InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();                                                
        }
    }

    /**
     * Maps the hooks onto MTDocument; the constructor keeps only values for which isMTDocument is
     * true, so mtDoc is only called on those values.
     */
    private static class Documents extends OwnerAction {
        private Documents(
            MTQueryActionProvider.Support support,
            ActionContext context,
            List<Document> values) {
            super(
                support,
                context,
                values
                    .stream()
                    .filter(DocumentBridge::isMTDocument)
                    .collect(Collectors.toList()));
        }        
        @Override
        boolean isEnabled(QueryBuilderFactory.QueryType type) {
            return type == QueryBuilderFactory.QueryType.DOCUMENT_SOURCES;
        }
        @Override
        String getDescription() {
            return langBundle.getString(
                "OwnerAction.documentDescription");
        }
        @Override
        MTUserHeader getOwner(Document value) {
            return mtDoc(value).getOwner();
        }
        @Override
        void setOwner(Document value, MTUserHeader owner) {
            mtDoc(value).setOwner(owner);
        }
        @Override
        void save(Document value) throws MTRemoteChangeException {
            mtDoc(value).save();
        }
        @Override
        boolean isRevisionLocked(Document value) {
            // Always false, so in this subclass documents reach the revision handler only through
            // an MTRevisionException caught during save.
            return false;
        }
        private MTDocument mtDoc(Document value) {
            return DocumentBridge.asMTDocument(value).get();
        }
    }
}
