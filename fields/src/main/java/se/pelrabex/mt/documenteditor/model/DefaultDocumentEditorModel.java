/*
 * Keeps an editable copy of one stored document's fields, fires a PropertyChangeEvent for each
 * changed value and writes the copy back to the document only when it is saved. The constructor
 * copies the given lists and calls load, which fills every field from the document. Simple setters
 * go through change, which compares the old and new value, fires the named event and sets the
 * edited flag. validateSave and save each do their store work in a SwingWorker and report back on
 * the event thread; save calls writeDocument, which puts the fields into the document before
 * document.save. Document types are created, renamed and removed in the repository at once, while
 * the set of connected type IDs is applied to the document only in writeDocument.
 */
package se.pelrabex.mt.documenteditor.model;

import java.awt.Dialog;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.mt.documenteditor.Babel;

/**
 * The editor model of one stored document. Every edit is kept in the model and fires a property
 * change named after the property; the document itself is written only by {@link #save()}, and
 * {@link #reset()} reloads all values from it. Document types are repository objects, so
 * creating, renaming and removing them happens at once, while connecting them to the document
 * waits for the save.
 */
public class DefaultDocumentEditorModel implements DocumentEditorModel {

    /**
     * Content source name of a document whose content is kept in the store; any other document
     * holds a link, which writeDocument saves under the FILE or URL name instead.
     */
    private static final String MANAGED = ContentType.MANAGED.name();

    /**
     * Delivers every event of the model, so listeners may subscribe to all properties or to one
     * name such as "edited", "saving" or "file".
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final MTStore store;
    private final MTDocument document;
    private final String initialContext;
    /**
     * These lists are copied and wrapped as unmodifiable here, so their getters can return them as
     * they are without callers changing the model.
     */
    private final List<MTModelHeader> modelUsages;
    private final List<MTSymbolHeader> symbolUsages;
    private final List<MTVariable> documentRoots;
    private final List<MTUserHeader> users;
    private final List<MTGroupHeader> groups;
    /**
     * Not final: setDocumentTypes replaces it with a list sorted by title after each create,
     * rename or remove, and callers see it only through an unmodifiable view.
     */
    private List<MTDocumentTypeHeader> documentTypes;
    /**
     * Receives the document after a successful save; when it is null, nothing is called.
     */
    private Consumer onSave;

    /**
     * Turns true when any setter or permission setter changes a value; a successful save and reset
     * set it back to false.
     */
    private boolean edited;
    private boolean saving;
    /**
     * Set by validateSave when another document already uses the prefix, and cleared when each
     * validation starts.
     */
    private ValidationError validationError;

    private String title;
    private String prefix;
    private boolean prefixLocked;
    private boolean translated;
    private MTSymbolHeader responsible;
    private boolean managed;
    /**
     * The part of the link that follows the document root's reference; it is empty for managed
     * content.
     */
    private String url;
    /**
     * The root whose reference starts the stored link, or null when no root matches or the content
     * is managed.
     */
    private MTVariable documentRoot;
    private boolean showInPanel;
    private boolean copyOnPublish;
    private URL icon;
    private String content;
    private MTUserHeader owner;
    private MTGroupHeader group;
    private EditedPermissions permissions;
    /**
     * IDs of the document types to connect on save; matching is by ID, so header objects taken
     * from different lists still match.
     */
    private Set<Long> connectedTypes;

    public DefaultDocumentEditorModel(MTStore store, MTDocument document, String initialContext,
            List<MTDocumentTypeHeader> documentTypes, List<MTModelHeader> modelUsages,
            List<MTSymbolHeader> symbolUsages, List<MTVariable> documentRoots, List<MTUserHeader> users,
            List<MTGroupHeader> groups) {
        this.store = store;
        this.document = document;
        this.initialContext = initialContext;
        // A mutable copy because document type edits replace it; the other lists never change
        // after construction.
        this.documentTypes = new ArrayList<>(documentTypes);
        this.modelUsages = Collections.unmodifiableList(new ArrayList<>(modelUsages));
        this.symbolUsages = Collections.unmodifiableList(new ArrayList<>(symbolUsages));
        this.documentRoots = Collections.unmodifiableList(new ArrayList<>(documentRoots));
        this.users = Collections.unmodifiableList(new ArrayList<>(users));
        this.groups = Collections.unmodifiableList(new ArrayList<>(groups));
        // Called last because load reads documentRoots, users and groups, so these must already be
        // set.
        load();
    }

    /**
     * The consumer is given the saved document once a save has finished.
     */
    public void setOnSave(Consumer onSave) {
        this.onSave = onSave;
    }

    /**
     * Copies every value from the document into the model.
     */
    private void load() {
        // A null title or prefix loads as an empty string, so the setters and writeDocument can
        // compare them with equals.
        title = nonNull(document.getTitle());
        prefix = nonNull(document.getPrefix());
        prefixLocked = document.isPrefixLocked();
        // The translated flag is read only for the current language; writeDocument writes it back
        // only when that language is not the default.
        translated = document.isTranslated(store.getCurrentLanguage());
        responsible = document.getResponsible();
        // Any other source, including null, loads as a link.
        managed = MANAGED.equals(document.getContentSource());
        // Cleared first, so reloading a managed document keeps no root left over from an earlier
        // load.
        documentRoot = null;
        if (managed) {
            url = "";
            content = nonNull(document.getContent());
        } else {
            // A link that starts with a root reference is split into the root and the rest.
            String link = nonNull(document.getContent());
            // Roots are tried in list order and the first one whose reference is a prefix of the
            // link wins; a 12-character reference leaves url as the link from index 12 on. When no
            // root matches, documentRoot stays null and url holds the whole link.
            for (MTVariable root : documentRoots) {
                String reference = DocumentEditorModel.getSearchableURL(root, "");
                if (link.startsWith(reference)) {
                    documentRoot = root;
                    link = link.substring(reference.length());
                    break;
                }
            }
            url = link;
            content = "";
        }
        showInPanel = document.isShowInPanel();
        copyOnPublish = document.isCopyOnPublish();
        icon = document.getIcon();
        // Owner and group are matched to list entries by ID; a header that is not in the list is
        // still kept.
        owner = findUser(document.getOwner());
        group = findGroup(document.getGroup());
        // A copy, so permission edits stay out of the document until writeDocument.
        permissions = new EditedPermissions(document.getPermissions());
        // A fresh set, so reset drops any connection made since the last save.
        connectedTypes = new HashSet<>();
        for (MTDocumentTypeHeader type : document.getDocumentTypes()) {
            connectedTypes.add(type.getID());
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * The entry of the user list with the same user ID, so that lists and combos can select it.
     */
    private MTUserHeader findUser(MTUserHeader user) {
        if (user == null) {
            return null;
        }
        for (MTUserHeader candidate : users) {
            // Objects.equals makes two null user IDs match as well.
            if (Objects.equals(candidate.getUserId(), user.getUserId())) {
                return candidate;
            }
        }
        // When no entry has that ID, the document's own header is returned, so the owner is still
        // shown.
        return user;
    }

    /**
     * The entry of the group list with the same UUID, so that lists and combos can select it.
     */
    private MTGroupHeader findGroup(MTGroupHeader group) {
        if (group == null) {
            return null;
        }
        for (MTGroupHeader candidate : groups) {
            if (Objects.equals(candidate.getUUID(), group.getUUID())) {
                return candidate;
            }
        }
        return group;
    }

    /**
     * Every simple setter uses this method: when the old and new values are equal, for example
     * setTitle("A") while the title is already "A", no event fires and edited stays as it is.
     */
    private void change(String property, Object oldValue, Object newValue) {
        if (!Objects.equals(oldValue, newValue)) {
            pcs.firePropertyChange(property, oldValue, newValue);
            setEdited(true);
        }
    }

    private void setEdited(boolean edited) {
        boolean old = this.edited;
        this.edited = edited;
        // The boolean overload fires only when the old and new values differ, so a run of edits
        // sends "edited" once.
        pcs.firePropertyChange("edited", old, edited);
    }

    private void setSaving(boolean saving) {
        boolean old = this.saving;
        this.saving = saving;
        pcs.firePropertyChange("saving", old, saving);
    }

    private void setValidationError(ValidationError validationError) {
        ValidationError old = this.validationError;
        this.validationError = validationError;
        pcs.firePropertyChange("validationError", old, validationError);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    @Override
    public void addPropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(property, l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.removePropertyChangeListener(property, l);
    }

    @Override
    public String getInitialContext() {
        return initialContext;
    }

    /**
     * A document gets its ID when it is first saved.
     */
    @Override
    public boolean isNewDocument() {
        // An ID of zero or below means the document has not been stored yet.
        return document.getID() <= 0;
    }

    @Override
    public boolean isEdited() {
        return edited;
    }

    @Override
    public boolean isSaving() {
        return saving;
    }

    /**
     * Checks off the event thread that no other document uses the prefix. When the link has
     * duplicates and the editor has not yet shown its warning, the user is asked whether to save
     * anyway. The outcome is given to onValidated on the event thread.
     */
    @Override
    public void validateSave(Dialog dialog, boolean requireValid, Consumer<Boolean> onValidated) {
        // Cleared before the check starts, so an error from an earlier validation does not stay
        // shown while the worker runs.
        setValidationError(null);
        // Read on the event thread and captured, so edits made while the background check runs do
        // not change what is checked. A prefix made only of spaces trims to empty and is not
        // checked.
        final String prefixToCheck = prefix.trim();
        // Null for managed content, because it has no link to compare.
        final String linkToCheck = managed ? null : DocumentEditorModel.getSearchableURL(documentRoot, url);
        new SwingWorker<Object[], Void>() {
            @Override
            protected Object[] doInBackground() throws Exception {
                boolean prefixTaken = false;
                if (!prefixToCheck.isEmpty()) {
                    MTDocument other = store.getCurrentRepository().findDocumentByPrefix(prefixToCheck);
                    // The document's own prefix is not a clash: only a document with a different
                    // UUID counts.
                    prefixTaken = other != null && !other.getUUID().equals(getUUID());
                }
                boolean duplicateLink = false;
                if (linkToCheck != null && !linkToCheck.isEmpty()) {
                    // At most 5 matches are fetched. The document itself may be among them, and
                    // one match from any other document is enough to flag a duplicate.
                    for (MTDocumentHeader doc : store.getDocumentStore().findDocumentsWithContent(
                            store.getCurrentRepository(), store.getCurrentLanguage(), linkToCheck, 5)) {
                        if (!doc.getUUID().equals(getUUID())) {
                            duplicateLink = true;
                            break;
                        }
                    }
                }
                // Two Booleans: index 0 holds the prefix clash and index 1 the duplicate link;
                // done reads them by these positions.
                return new Object[]{prefixTaken, duplicateLink};
            }

            @Override
            protected void done() {
                Object[] result;
                try {
                    result = get();
                } catch (InterruptedException | ExecutionException ex) {
                    // The caller is given false before the failure is rethrown.
                    onValidated.accept(false);
                    throw new RuntimeException(ex);
                }
                // A taken prefix always blocks the save, whatever requireValid is.
                if ((Boolean) result[0]) {
                    setValidationError(ValidationError.CUSTOM_ID_NOT_AVAILABLE);
                    onValidated.accept(false);
                    return;
                }
                // When requireValid is true, a duplicate link passes without a question, so only
                // the prefix can fail the check.
                if ((Boolean) result[1] && !requireValid) {
                    int answer = JOptionPane.showConfirmDialog(dialog,
                            Babel.getInstance().getString("DuplicateDocumentPopup.saveAnyway"),
                            Babel.getInstance().getString("DuplicateDocumentPopup.warning"),
                            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    // Only an explicit Yes lets the save go on; No or closing the dialog gives
                    // false.
                    onValidated.accept(answer == JOptionPane.YES_OPTION);
                    return;
                }
                onValidated.accept(true);
            }
        }.execute();
    }

    /**
     * Writes the model into the document and saves it off the event thread. "saving" turns true
     * before the work starts and false when it has ended, whether or not it succeeded.
     */
    @Override
    public void save() {
        // Set on the event thread before the worker starts, so views can react before any writing
        // begins.
        setSaving(true);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // writeDocument runs on the worker thread and reads the model fields from there.
                writeDocument();
                document.save();
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    // Only a save that got this far clears edited; after a failure the edits stay
                    // marked.
                    setEdited(false);
                    if (onSave != null) {
                        onSave.accept(document);
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(DefaultDocumentEditorModel.class.getName()).log(Level.SEVERE,
                            "Could not save the document", ex);
                    // Rethrown later on the event thread, so the default exception handler gets
                    // the failure after the finally block has set saving to false.
                    SwingUtilities.invokeLater(() -> {
                        throw new RuntimeException(ex);
                    });
                } finally {
                    setSaving(false);
                }
            }
        }.execute();
    }

    private void writeDocument() {
        document.setTitle(title);
        // A locked prefix ignores new values, so the lock is lifted while the prefix is written.
        if (!prefix.equals(nonNull(document.getPrefix())) || prefixLocked != document.isPrefixLocked()) {
            if (document.isPrefixLocked()) {
                document.setPrefixLocked(false);
            }
            document.setPrefix(prefix);
            // The lock is set last. For a locked document whose prefix "A" is changed to "B", the
            // steps are: unlock, set "B", lock again.
            document.setPrefixLocked(prefixLocked);
        }
        MTLanguage language = store.getCurrentLanguage();
        // For the default language the translated flag is not written.
        if (!language.isDefaultLanguage()) {
            document.setTranslated(language, translated);
        }
        document.setResponsible(responsible);
        if (managed) {
            document.setContentSource(MANAGED);
            document.setContent(content);
        } else {
            // The source name follows isFile. A root value of "FILE:/share" with the url "/a.txt"
            // gives "file:/share/a.txt", so the document is saved as FILE.
            document.setContentSource(isFile() ? ContentType.FILE.name() : ContentType.URL.name());
            // The stored link is the root reference joined with url, the reverse of the split done
            // in load.
            document.setContent(DocumentEditorModel.getSearchableURL(documentRoot, url));
        }
        document.setShowInPanel(showInPanel);
        document.setCopyOnPublish(copyOnPublish);
        document.setIcon(icon);
        // The owner is set only when its user ID differs from the stored owner's; a null owner in
        // the model leaves the stored one in place.
        if (owner != null && (document.getOwner() == null
                || !Objects.equals(owner.getUserId(), document.getOwner().getUserId()))) {
            document.setOwner(owner);
        }
        // The group is set in the same way, compared by UUID; a null group leaves the stored group
        // in place.
        if (group != null && (document.getGroup() == null
                || !Objects.equals(group.getUUID(), document.getGroup().getUUID()))) {
            // Setting the group resets the permissions to the group's, so they are written after.
            document.setGroup(toPermissionGroup(group));
        }
        // Always written, and after any group change, so the edited flags take the place of the
        // permissions that the new group brought.
        permissions.copyTo(document.getPermissions());
        // Iterates over a copy because removeDocumentType changes the document's own list.
        for (MTDocumentTypeHeader type : new ArrayList<>(document.getDocumentTypes())) {
            if (!connectedTypes.contains(type.getID())) {
                document.removeDocumentType(type);
            }
        }
        // addDocumentType is called for every connected type in the model list, including types
        // the document already had.
        for (MTDocumentTypeHeader type : documentTypes) {
            if (connectedTypes.contains(type.getID())) {
                document.addDocumentType(type);
            }
        }
    }

    private MTPermissionGroup toPermissionGroup(MTGroupHeader header) {
        // A header that already is a permission group is used as it is; otherwise the repository's
        // groups are searched by UUID.
        if (header instanceof MTPermissionGroup) {
            return (MTPermissionGroup) header;
        }
        for (MTPermissionGroup candidate : store.getCurrentRepository().findPermissionGroups()) {
            if (candidate.getUUID().equals(header.getUUID())) {
                return candidate;
            }
        }
        // When no group has that UUID, the default group is used.
        return MTPermissionGroup.getDefault();
    }

    /**
     * Reloads every value from the document and tells the listeners about each one.
     */
    @Override
    public void reset() {
        // load also replaces the permissions object and the connected set, so views must bind
        // again to the values in these events.
        load();
        // With null as the old value, each event fires even when the value did not change, so
        // every view refreshes.
        pcs.firePropertyChange("title", null, title);
        pcs.firePropertyChange("prefix", null, prefix);
        pcs.firePropertyChange("prefixLocked", null, prefixLocked);
        pcs.firePropertyChange("translated", null, translated);
        pcs.firePropertyChange("responsible", null, responsible);
        pcs.firePropertyChange("managed", null, managed);
        pcs.firePropertyChange("file", null, isFile());
        pcs.firePropertyChange("url", null, url);
        pcs.firePropertyChange("documentRoot", null, documentRoot);
        pcs.firePropertyChange("showInPanel", null, showInPanel);
        pcs.firePropertyChange("copyOnPublish", null, copyOnPublish);
        pcs.firePropertyChange("icon", null, icon);
        pcs.firePropertyChange("content", null, content);
        pcs.firePropertyChange("owner", null, owner);
        pcs.firePropertyChange("group", null, group);
        pcs.firePropertyChange("permissions", null, permissions);
        pcs.firePropertyChange("documentTypes", null, getDocumentTypes());
        pcs.firePropertyChange("connectedTypes", null, getConnectedTypes());
        // Fired last, so listeners see edited as false once all values are back.
        setEdited(false);
    }

    @Override
    public boolean isDocumentEditable() {
        // The document must be editable and also writable by the current user.
        return document.isEditable() && document.canUserWrite();
    }

    /**
     * Only the owner of the document or an administrator may change who has access to it.
     */
    @Override
    public boolean isPermissionsEditable() {
        MTUser user = store.getCurrentUser();
        MTUserHeader documentOwner = document.getOwner();
        // False when there is no current user. An admin passes even when the document has no
        // owner; anyone else must match the owner's user ID.
        return isDocumentEditable() && user != null && (user.isAdmin()
                || documentOwner != null && Objects.equals(user.getUserId(), documentOwner.getUserId()));
    }

    @Override
    public boolean isOwnerEditable() {
        // Owner and group can be changed under the same rule as permissions.
        return isPermissionsEditable();
    }

    @Override
    public boolean isGroupEditable() {
        return isPermissionsEditable();
    }

    /**
     * Every document carries a UUID and a prefix that identify it.
     */
    @Override
    public boolean isUseIdentity() {
        return true;
    }

    @Override
    public String getUUID() {
        return document.getUUID();
    }

    @Override
    public Date getLastModified() {
        return document.getLastModified();
    }

    @Override
    public MTUserHeader getLastModifiedBy() {
        return document.getLastModifiedBy();
    }

    @Override
    public Date getCreated() {
        return document.getCreated();
    }

    @Override
    public MTUserHeader getCreatedBy() {
        return document.getCreatedBy();
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    @Override
    public void setPrefix(String prefix) {
        String old = this.prefix;
        // Null becomes empty, so prefix is never null for the trim in validateSave or the equals
        // in writeDocument.
        this.prefix = nonNull(prefix);
        change("prefix", old, this.prefix);
    }

    @Override
    public boolean isPrefixLocked() {
        return prefixLocked;
    }

    @Override
    public void setPrefixLocked(boolean prefixLocked) {
        boolean old = this.prefixLocked;
        this.prefixLocked = prefixLocked;
        change("prefixLocked", old, prefixLocked);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        String old = this.title;
        this.title = nonNull(title);
        change("title", old, this.title);
    }

    @Override
    public boolean isTranslated() {
        return translated;
    }

    @Override
    public void setTranslated(boolean translated) {
        boolean old = this.translated;
        this.translated = translated;
        change("translated", old, translated);
    }

    @Override
    public MTSymbolHeader getResponsible() {
        return responsible;
    }

    @Override
    public void setResponsible(MTSymbolHeader responsible) {
        MTSymbolHeader old = this.responsible;
        this.responsible = responsible;
        change("responsible", old, responsible);
    }

    @Override
    public boolean isManaged() {
        return managed;
    }

    @Override
    public void setManaged(boolean managed) {
        // isFile is read before and after the change because switching between managed and link
        // content can flip it; the "file" event fires only when it did flip.
        boolean oldFile = isFile();
        boolean old = this.managed;
        this.managed = managed;
        change("managed", old, managed);
        pcs.firePropertyChange("file", oldFile, isFile());
    }

    /**
     * True for a link to a file, that is a link whose address, with the document root put in,
     * uses the file: scheme in any letter case.
     */
    @Override
    public boolean isFile() {
        if (managed) {
            return false;
        }
        String root = documentRoot == null ? "" : nonNull(documentRoot.getValue());
        return (root + url).toLowerCase().startsWith("file:");
    }

    @Override
    public boolean isWebLink() {
        // Any link that is not a file counts as a web link, an empty link included.
        return !managed && !isFile();
    }

    @Override
    public boolean isShowInPanel() {
        return showInPanel;
    }

    @Override
    public void setShowInPanel(boolean showInPanel) {
        boolean old = this.showInPanel;
        this.showInPanel = showInPanel;
        change("showInPanel", old, showInPanel);
    }

    @Override
    public String getURL() {
        return url;
    }

    @Override
    public void setURL(String url) {
        boolean oldFile = isFile();
        String old = this.url;
        // Null becomes empty. A root is part of the file test, so changing url alone can also flip
        // "file".
        this.url = nonNull(url);
        change("url", old, this.url);
        pcs.firePropertyChange("file", oldFile, isFile());
    }

    @Override
    public boolean isCopyOnPublish() {
        return copyOnPublish;
    }

    @Override
    public void setCopyOnPublish(boolean copyOnPublish) {
        boolean old = this.copyOnPublish;
        this.copyOnPublish = copyOnPublish;
        change("copyOnPublish", old, copyOnPublish);
    }

    @Override
    public URL getIcon() {
        return icon;
    }

    @Override
    public void setIcon(URL url) {
        URL old = this.icon;
        this.icon = url;
        change("icon", old, url);
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public void setContent(String content) {
        String old = this.content;
        this.content = nonNull(content);
        change("content", old, this.content);
    }

    @Override
    public List<MTUserHeader> getUsers() {
        return users;
    }

    @Override
    public MTUserHeader getOwner() {
        return owner;
    }

    @Override
    public void setOwner(MTUserHeader owner) {
        MTUserHeader old = this.owner;
        this.owner = owner;
        change("owner", old, owner);
    }

    @Override
    public List<MTGroupHeader> getGroups() {
        return groups;
    }

    @Override
    public MTGroupHeader getGroup() {
        return group;
    }

    /**
     * As in the store, a new group brings its own permissions, which replace the edited ones.
     */
    @Override
    public void setGroup(MTGroupHeader group) {
        MTGroupHeader old = this.group;
        this.group = group;
        // Setting the same group again fires nothing and does not reset the permissions.
        if (!Objects.equals(old, group)) {
            // Setting null clears only the group and keeps the current permissions.
            if (group != null) {
                EditedPermissions oldPermissions = permissions;
                // The new flags come from the repository's group with the same UUID, or from the
                // default group when none matches.
                permissions = new EditedPermissions(toPermissionGroup(group).getPermissions());
                pcs.firePropertyChange("permissions", oldPermissions, permissions);
            }
            // This event also sets edited; the permissions event above does not set it on its own.
            change("group", old, group);
        }
    }

    @Override
    public MTPermissions getPermissions() {
        return permissions;
    }

    @Override
    public List<MTDocumentTypeHeader> getDocumentTypes() {
        // A view of the list held now; setDocumentTypes replaces that list, so an older view keeps
        // the earlier entries.
        return Collections.unmodifiableList(documentTypes);
    }

    /**
     * Headers in model list order whose IDs are connected; a connected ID with no header in the
     * list is left out.
     */
    private Collection<MTDocumentTypeHeader> getConnectedTypes() {
        List<MTDocumentTypeHeader> result = new ArrayList<>();
        for (MTDocumentTypeHeader type : documentTypes) {
            if (connectedTypes.contains(type.getID())) {
                result.add(type);
            }
        }
        return result;
    }

    private void setDocumentTypes(List<MTDocumentTypeHeader> types) {
        List<MTDocumentTypeHeader> old = getDocumentTypes();
        // The given list is sorted in place by title, ignoring case, so callers pass a fresh copy
        // rather than the current list.
        types.sort((o1, o2) -> o1.getTitle().compareToIgnoreCase(o2.getTitle()));
        documentTypes = types;
        pcs.firePropertyChange("documentTypes", old, getDocumentTypes());
    }

    /**
     * Creates and saves a type with the title in every language of the repository.
     */
    @Override
    public void createDocumentType(String title) {
        // The type gets a random UUID and is saved at once, before the document is saved.
        MTDocumentType type = store.getCurrentRepository().createDocumentType(UUID.randomUUID().toString());
        for (MTLanguage language : store.getCurrentLanguages()) {
            // The same title is set for each language that store.getCurrentLanguages returns.
            type.setTitle(language, title);
        }
        type.save();
        List<MTDocumentTypeHeader> types = new ArrayList<>(documentTypes);
        types.add(type);
        setDocumentTypes(types);
    }

    /**
     * Renames the type in the current language and saves it.
     */
    @Override
    public void renameDocumentType(MTDocumentTypeHeader documentType, String title) {
        // An unchanged title does nothing; the comparison is case-sensitive.
        if (title.equals(documentType.getTitle())) {
            return;
        }
        // A full type is expanded; a bare header is looked up by ID in the document store and the
        // first result is used.
        MTDocumentType type = documentType instanceof MTDocumentType
                ? ((MTDocumentType) documentType).expand()
                : store.getDocumentStore().findDocumentTypes(List.of(documentType.getID())).get(0);
        type.setTitle(title);
        type.save();
        List<MTDocumentTypeHeader> types = new ArrayList<>();
        for (MTDocumentTypeHeader existing : documentTypes) {
            // The renamed type takes the place of the header with the same ID, and
            // setDocumentTypes sorts the list again because the new title may move it.
            types.add(existing.getID() == type.getID() ? type : existing);
        }
        setDocumentTypes(types);
    }

    /**
     * Removes the types from the repository, and so from every document.
     */
    @Override
    public void removeDocumentTypes(Collection<MTDocumentTypeHeader> toRemove) {
        List<Long> ids = new ArrayList<>();
        for (MTDocumentTypeHeader type : toRemove) {
            ids.add(type.getID());
        }
        // The types are removed from the repository at once, whatever the next save does.
        for (MTDocumentType type : store.getDocumentStore().findDocumentTypes(ids)) {
            type.remove();
        }
        // Taken before the IDs leave connectedTypes, so the event carries the earlier connections
        // as its old value.
        Collection<MTDocumentTypeHeader> oldConnected = getConnectedTypes();
        List<MTDocumentTypeHeader> types = new ArrayList<>(documentTypes);
        types.removeIf(type -> ids.contains(type.getID()));
        // Removed types are disconnected as well, so writeDocument will not add them again.
        connectedTypes.removeAll(ids);
        setDocumentTypes(types);
        // Fired directly rather than through change, so removing types does not mark the document
        // as edited.
        pcs.firePropertyChange("connectedTypes", oldConnected, getConnectedTypes());
    }

    @Override
    public boolean isConnectedToType(MTDocumentTypeHeader documentType) {
        return connectedTypes.contains(documentType.getID());
    }

    @Override
    public void setConnectedToType(MTDocumentTypeHeader documentType, boolean b) {
        // Nothing happens when the connection is already as asked.
        if (b == isConnectedToType(documentType)) {
            return;
        }
        Collection<MTDocumentTypeHeader> old = getConnectedTypes();
        if (b) {
            connectedTypes.add(documentType.getID());
        } else {
            connectedTypes.remove(documentType.getID());
        }
        // The old and new lists differ at this point, so the event fires and edited turns true.
        change("connectedTypes", old, getConnectedTypes());
    }

    @Override
    public List<MTVariable> getDocumentRoots() {
        return documentRoots;
    }

    @Override
    public MTVariable getDocumentRoot() {
        return documentRoot;
    }

    @Override
    public void setDocumentRoot(MTVariable documentRoot) {
        // A root change can flip isFile, so "file" is checked before and after, as in setURL.
        boolean oldFile = isFile();
        MTVariable old = this.documentRoot;
        this.documentRoot = documentRoot;
        change("documentRoot", old, documentRoot);
        pcs.firePropertyChange("file", oldFile, isFile());
    }

    @Override
    public List<MTModelHeader> getModelUsages() {
        return modelUsages;
    }

    @Override
    public List<MTSymbolHeader> getSymbolUsages() {
        return symbolUsages;
    }

    @Override
    public ValidationError getValidationError() {
        return validationError;
    }

    /**
     * A copy of the document's permissions that marks the model edited on every change, and is
     * written back to the document on save.
     */
    private class EditedPermissions implements MTPermissions {

        /**
         * The six flags as read from the source at construction; setters change only these until
         * copyTo writes them out.
         */
        private boolean ownerRead;
        private boolean ownerWrite;
        private boolean groupRead;
        private boolean groupWrite;
        private boolean allRead;
        private boolean allWrite;

        EditedPermissions(MTPermissions from) {
            ownerRead = from.isOwnerRead();
            ownerWrite = from.isOwnerWrite();
            groupRead = from.isGroupRead();
            groupWrite = from.isGroupWrite();
            allRead = from.isAllRead();
            allWrite = from.isAllWrite();
        }

        /**
         * Called only from writeDocument, after any group change, so these flags win over the
         * group's.
         */
        void copyTo(MTPermissions to) {
            to.setOwnerRead(ownerRead);
            to.setOwnerWrite(ownerWrite);
            to.setGroupRead(groupRead);
            to.setGroupWrite(groupWrite);
            to.setAllRead(allRead);
            to.setAllWrite(allWrite);
        }

        /**
         * Marks the outer model as edited when a flag flips; setting the same value does nothing,
         * and no "permissions" event is fired.
         */
        private void changed(boolean old, boolean value) {
            if (old != value) {
                setEdited(true);
            }
        }

        @Override
        public boolean isAllRead() {
            return allRead;
        }

        @Override
        public boolean isAllWrite() {
            return allWrite;
        }

        @Override
        public boolean isGroupRead() {
            return groupRead;
        }

        @Override
        public boolean isGroupWrite() {
            return groupWrite;
        }

        @Override
        public boolean isOwnerRead() {
            return ownerRead;
        }

        @Override
        public boolean isOwnerWrite() {
            return ownerWrite;
        }

        @Override
        public void setAllRead(boolean allRead) {
            boolean old = this.allRead;
            this.allRead = allRead;
            changed(old, allRead);
        }

        @Override
        public void setAllWrite(boolean allWrite) {
            boolean old = this.allWrite;
            this.allWrite = allWrite;
            changed(old, allWrite);
        }

        @Override
        public void setGroupRead(boolean groupRead) {
            boolean old = this.groupRead;
            this.groupRead = groupRead;
            changed(old, groupRead);
        }

        @Override
        public void setGroupWrite(boolean groupWrite) {
            boolean old = this.groupWrite;
            this.groupWrite = groupWrite;
            changed(old, groupWrite);
        }

        @Override
        public void setOwnerRead(boolean ownerRead) {
            boolean old = this.ownerRead;
            this.ownerRead = ownerRead;
            changed(old, ownerRead);
        }

        @Override
        public void setOwnerWrite(boolean ownerWrite) {
            boolean old = this.ownerWrite;
            this.ownerWrite = ownerWrite;
            changed(old, ownerWrite);
        }
    }
}
