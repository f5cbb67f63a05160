/*
 * Edits six read and write permission flags, for owner, group and everyone, on the selected
 * documents of a remote store. Each flag is a distinct bit: toIntValue turns a document's
 * MTPermissions into an int mask, and setPermissions writes a mask back. performAction shows a
 * MultiUpdateUI that lists the six flags. Its model tests, sets and clears a flag per document in
 * memory, and its persist step saves the changed documents in a background task. A document is
 * editable when the current user is an admin or its owner, and the action is enabled if any
 * selected document is editable.
 */
package se.pelrabex.mt.documents.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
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
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public abstract class PermissionsAction extends AbstractDocumentAction {
    private static final ResourceBundle langBundle
        = ResourceBundle.getBundle("/DocumentStrings");
    /**
     * Each constant is a separate power of two, so flags combine by OR without overlap; owner read
     * and write plus everyone read is 1 | 2 | 16 = 19, and all six together give 63.
     */
    private static final int OWNER_READ = 1;
    private static final int OWNER_WRITE = 2;
    private static final int GROUP_READ = 4;
    private static final int GROUP_WRITE = 8;
    private static final int ALL_READ = 16;
    private static final int ALL_WRITE = 32;

    /**
     * Returns a list with one Documents action only for remote stores and DOCUMENT_SOURCES
     * queries; otherwise the list is empty.
     */
    public static List<PermissionsAction> getCompatible(
        MTQueryActionProvider.Support support,
        ActionContext context,
        List values) {
        List<PermissionsAction> result = new ArrayList<>();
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
     * These subclass hooks cover the served query type, the popup texts, permission access,
     * saving, ownership and lock checks.
     */
    abstract boolean isEnabled(QueryBuilderFactory.QueryType type);

    abstract String getDescription();
    abstract String getPermissionsMessage();
    abstract MTPermissions getPermissions(Document target);
    abstract void setPermissions(Document target, int permissions);
    abstract void save(Document target) throws MTRemoteChangeException;
    abstract boolean isOwner(Document target);
    abstract boolean isRevisionLocked(Document target);

    private PermissionsAction(
        MTQueryActionProvider.Support support,
        ActionContext context,
        List<Document> values) {
        super(
            langBundle.getString("PermissionsAction.title"),
            new HiDpiIcon(URLS.createURL("icon:t24/lock_options.png")),
            support,
            context,
            values);
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.LOW;
    }

    MTStore getStore() {
        return getContext().getStore();
    }

    @Override
    public Optional<String> getToolTip() {
        if(getValues().isEmpty()) {
            return Optional.of(
                langBundle.getString("AbstractQueryAction.noSelection"));
        }
        // Every non-admin gets the owners-only text here, whether or not they own any selected
        // document.
        if(!getStore().getCurrentUser().isAdmin()) {
            return Optional.of(
                langBundle.getString("PermissionsAction.ownersOnly"));
        }
        return Optional.of(getDescription());
    }

    @Override
    public boolean isEnabled() {
        // Unlike the tooltip, this admits non-admins. It is true when the selection is non-empty,
        // the type matches, and the user is an admin or owns at least one selected document.
        return getResultType(getSupport().getQuery()).map((type) ->
            !getValues().isEmpty() &&
            isEnabled(type) &&
            isAnyEditable())
            .orElse(false);
    }

    @Override
    public void performAction(
        Component invoker,
        Point p,
        MTRemoteChangeHandler errorHandler) {
        // The UI receives the documents, the six flags as its choices, and a model that shares one
        // revision handler between the editing and the saving steps.
        MultiUpdateUI<Document, Integer> ui
            = new MultiUpdateUI<>(
                getValues(),
                getPermissionsValues(),
                createModel(
                    getSupport().createRevisionHandler(invoker, p),
                    errorHandler),
                Optional.empty());
        // If some selected documents are not editable, the popup shows the permissions message
        // instead of the plain description.
        getSupport().showPopup(
            ui,
            Optional.of(
                isAllEditable() ?
                    getDescription() :
                    getPermissionsMessage()),
            ui::save,
            () -> {},
            ui::isInputValid,
            invoker,
            p,
            true);
    }

    /**
     * Lists the flags in the order they are offered to the UI; Arrays.asList gives a fixed-size
     * list.
     */
    private List<Integer> getPermissionsValues() {
        return Arrays.asList(
            OWNER_READ,
            OWNER_WRITE,
            GROUP_READ,
            GROUP_WRITE,
            ALL_READ,
            ALL_WRITE);
    }

    /**
     * Builds the mask by adding one constant per true flag. Because the bits are distinct, adding
     * equals OR, so everyone read, owner read and owner write give 16 + 1 + 2 = 19.
     */
    private int toIntValue(MTPermissions permissions) {
        int value = 0;
        if(permissions.isAllRead()) {
            value += ALL_READ;
        }
        if(permissions.isAllWrite()) {
            value += ALL_WRITE;
        }
        if(permissions.isGroupRead()) {
            value += GROUP_READ;
        }
        if(permissions.isGroupWrite()) {
            value += GROUP_WRITE;
        }
        if(permissions.isOwnerRead()) {
            value += OWNER_READ;
        }
        if(permissions.isOwnerWrite()) {
            value += OWNER_WRITE;
        }
        return value;
    }

    private MultiUpdateUI.MultiUpdateModel<Document, Integer> createModel(
        MTQueryActionProvider.RevisionHandler revisionHandler,
        MTRemoteChangeHandler errorHandler) {
        // The model works on single flags: each Integer passed in is expected to be one of the six
        // constants.
        return new MultiUpdateUI.MultiUpdateModel<Document, Integer>() {
            @Override
            public Icon getValueIcon(Integer value) {
                // The switch unboxes the Integer; any value other than the six constants falls
                // through to the exception.
                switch(value) {
                    case OWNER_READ:
                        return new HiDpiIcon(URLS.createURL("icon:t24/user_view.png"));
                    case OWNER_WRITE:
                        return new HiDpiIcon(URLS.createURL("icon:t24/user_edit.png"));
                    case GROUP_READ:
                        return new HiDpiIcon(URLS.createURL("icon:t24/users_view.png"));
                    case GROUP_WRITE:
                        return new HiDpiIcon(URLS.createURL("icon:t24/users_edit.png"));
                    case ALL_READ:
                        return new HiDpiIcon(URLS.createURL("icon:t24/magnifying_glass.png"));
                    case ALL_WRITE:
                        return new HiDpiIcon(URLS.createURL("icon:t24/pencil.png"));
                }
                throw new IllegalArgumentException(
                    "Unknown permission value: " + value);
            }
            @Override
            public String getValueTitle(Integer value) {
                switch(value) {
                    case OWNER_READ:
                        return langBundle.getString(
                            "PermissionsAction.ownerRead");
                    case OWNER_WRITE:
                        return langBundle.getString(
                            "PermissionsAction.ownerWrite");
                    case GROUP_READ:
                        return langBundle.getString(
                            "PermissionsAction.groupRead");
                    case GROUP_WRITE:
                        return langBundle.getString(
                            "PermissionsAction.groupWrite");
                    case ALL_READ:
                        return langBundle.getString(
                            "PermissionsAction.allRead");
                    case ALL_WRITE:
                        return langBundle.getString(
                            "PermissionsAction.allWrite");
                }
                throw new IllegalArgumentException(
                    "Unknown permission value: " + value);
            }            
            @Override
            public boolean isSet(Document target, Integer value) {
                // Tests one bit of the current mask. With mask 19, GROUP_READ gives 19 & 4 = 0, so
                // false, and ALL_READ gives 16, so true.
                return (toIntValue(getPermissions(target)) & value) > 0;
            }
            @Override
            public boolean set(Document target, Integer value) {
                // Returns true only when the document actually changed. Non-editable documents and
                // flags already set return false, and a locked document is recorded with the
                // revision handler and left unchanged.
                if(isEditable(target) && !isSet(target, value)) {
                    if(isRevisionLocked(target)) {
                        revisionHandler.addLockedRevision(target);
                        return false;
                    }
                    // The new mask is the whole current mask with the bit added, because
                    // setPermissions rewrites all six flags; mask 19 with GROUP_WRITE becomes 19 |
                    // 8 = 27.
                    setPermissions(
                        target,
                        toIntValue(getPermissions(target)) | value);
                    return true;                
                }
                return false;
            }
            @Override
            public boolean unset(Document target, Integer value) {
                // Mirrors set: it changes only a flag that is set, on an editable, unlocked
                // document.
                if(isEditable(target) && isSet(target, value)) {
                    if(isRevisionLocked(target)) {
                        revisionHandler.addLockedRevision(target);
                        return false;
                    }
                    // Clears just this bit and keeps the rest: mask 19 without OWNER_WRITE becomes
                    // 19 & ~2 = 17.
                    setPermissions(
                        target,
                        toIntValue(getPermissions(target)) & ~value);
                    return true;                
                }
                return false;
            }
            // Saves the given documents on a background thread while a progress indicator tracks
            // the future, which done completes.
            @Override
            public void persist(Collection<Document> updatedTargets) {
                CompletableFuture<Void> f = new CompletableFuture<>();
                getContext().getShell().showProgress(
                    f, langBundle.getString("PermissionsAction.updating"));
                new SwingWorker<List<Object>, Void>() {
                    @Override
                    protected List<Object> doInBackground() throws Exception {
                        // Waits 250 ms before saving.
                        Thread.sleep(250);
                        List<Object> updated = new ArrayList<>();
                        updatedTargets.stream().forEach((target) -> {
                            try {
                                // A failed save is either reported or recorded as locked, and the
                                // loop continues; only documents saved without an exception go to
                                // valuesUpdated.
                                save(target);
                                updated.add(target);
                            } catch(MTRemoteChangeException ex) {
                                errorHandler.remoteChangeException(ex);
                            } catch(MTRevisionException ex) {
                                revisionHandler.addLockedRevision(target);
                            }
                        });
                        return updated;
                    }
                    @Override
                    protected void done() {
                        try {
                            // Completes the progress future, publishes the saved documents, then
                            // shows any locked revisions collected during editing or saving.
                            f.complete(null);
                            getSupport().valuesUpdated(get());
                            revisionHandler.showLockedRevisions();
                        } catch(ExecutionException | InterruptedException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }.execute();                                                
            }
        };
    }

    /**
     * True only if the user may edit every selected document; it chooses the popup text.
     */
    private boolean isAllEditable() {
        return getValues().stream().allMatch(this::isEditable);
    }

    /**
     * True if the user may edit at least one selected document; it gates isEnabled.
     */
    private boolean isAnyEditable() {
        return getValues().stream().anyMatch(this::isEditable);
    }

    /**
     * Admins may edit any document; other users may edit only the documents they own.
     */
    private boolean isEditable(Document value) {
        return getStore().getCurrentUser().isAdmin() || isOwner(value);
    }

    /**
     * Maps the hooks onto MTDocument; the constructor keeps only values for which isMTDocument is
     * true, so mtDoc is only called on those values.
     */
    private static class Documents extends PermissionsAction {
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
        boolean isOwner(Document value) {
            // Compares the current user with the document's owner, using the current user's
            // equals.
            return getStore().getCurrentUser().equals(mtDoc(value).getOwner());
        }
        @Override
        String getDescription() {
            return langBundle.getString(
                "PermissionsAction.documentDescription");
        }
        @Override
        String getPermissionsMessage() {
            return langBundle.getString(
                "PermissionsAction.documentPermissions");
        }
        @Override
        MTPermissions getPermissions(Document value) {
            return mtDoc(value).getPermissions();
        }
        @Override
        void setPermissions(Document value, int permissions) {
            // Mutates the document's existing MTPermissions object in place, setting each of the
            // six flags from its bit in the mask; persist saves the change separately.
            MTPermissions perm = mtDoc(value).getPermissions();
            perm.setAllRead((permissions & ALL_READ) > 0);
            perm.setAllWrite((permissions & ALL_WRITE) > 0);
            perm.setGroupRead((permissions & GROUP_READ) > 0);
            perm.setGroupWrite((permissions & GROUP_WRITE) > 0);
            perm.setOwnerRead((permissions & OWNER_READ) > 0);
            perm.setOwnerWrite((permissions & OWNER_WRITE) > 0);
        }
        @Override
        void save(Document value) throws MTRemoteChangeException {
            mtDoc(value).save();
        }
        @Override
        boolean isRevisionLocked(Document target) {
            // Always false, so locked revisions are recorded only through an MTRevisionException
            // caught in persist.
            return false;
        }
        private MTDocument mtDoc(Document value) {
            return DocumentBridge.asMTDocument(value).get();
        }
    }
}
