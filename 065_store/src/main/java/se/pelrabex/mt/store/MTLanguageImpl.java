/*
 * Represents one language of a repository as an editable object whose fields mirror a
 * "LanguageEntity" ValueMap exchanged with LanguageService. Saving a language that already exists
 * sends one saveLanguage call. Saving a new language first stores it, then copies eleven kinds of
 * entries from a source language in batches, reporting through a ProgressCallback and rolling back
 * on abort or error. Plugin data providers then replace references to the source language's UUID
 * with this one's. Removal and creation take a repository lock when the connection is to a server,
 * and store listeners are notified on the Swing event thread after each change.
 */
package se.pelrabex.mt.store;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.LanguageService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.tools.hyphenation.HyphenationTree;
import se.pelrabex.mt.tools.text.HyphenationManager;

/**
 * Mutators call valueMap.assertFull() before changing state, and expand() switches the map to
 * FULL. The id is 0 while the language is unsaved, and save() uses that to choose between update
 * and creation.
 */
public class MTLanguageImpl extends AbstractMTImpl implements MTLanguage {

    /**
     * Localized texts for progress steps and lock descriptions, loaded once at class
     * initialization, so a missing "Strings" bundle makes class initialization fail.
     */
    private static final ResourceBundle langBundle = ResourceBundle
            .getBundle("Strings");
    /**
     * Backing map: toValueMap writes the fields into this same instance and returns it, so callers
     * get the live map rather than a copy.
     */
    private final ValueMap valueMap;
    private long id;
    private String uuid;
    private String title;
    private MTLocale locale;
    private boolean defaultLanguage;
    /**
     * Pending request from setAsDefaultLanguage. It is sent as "setAsDefault" by toValueMap, and
     * on an update of a saved language it becomes defaultLanguage and is cleared.
     */
    private boolean setAsDefault = false;
    private long repositoryID;
    private String hyphenationDictionary;
    /**
     * Maximum number of entry IDs passed to a single createEntries call while copying entries.
     */
    private final static int BATCH_SIZE = 100;

    /**
     * Builds an unsaved language with id 0, a random UUID, a placeholder title and the
     * FLAG_GREAT_BRITAIN locale. Its map is FULL, so mutators can be used at once.
     */
    MTLanguageImpl(MTStoreImpl store, long repositoryID) {
        super(store);
        valueMap = new ValueMap(ValueMap.Type.FULL, "LanguageEntity");
        id = 0;
        uuid = UUID.randomUUID().toString();
        title = "New language";
        locale = MTLocale.FLAG_GREAT_BRITAIN;
        defaultLanguage = false;
        this.repositoryID = repositoryID;
    }

    /**
     * Wraps a map read from the service and rejects maps of any other entity type. The map's type
     * is kept as given, so a map that is not FULL needs expand() before editing.
     */
    MTLanguageImpl(MTStoreImpl store, ValueMap valueMap) {
        super(store);
        this.valueMap = valueMap;

        if (!"LanguageEntity".equals(valueMap.getEntityTypeName())) {
            throw new IllegalArgumentException(
                    "Wrong entity type name: " + valueMap.getEntityTypeName()
                    + ": Expected \"LanguageEntity\"");
        }

        id = valueMap.getLong("id");
        uuid = valueMap.getString("uuid");
        String localeName = valueMap.getString("locale");
        // A missing locale falls back to FLAG_GREAT_BRITAIN, the same default the other
        // constructor uses.
        locale = localeName == null
                ? MTLocale.FLAG_GREAT_BRITAIN
                : MTLocale.valueOf(localeName);
        title = valueMap.getString("title");
        defaultLanguage = valueMap.getBoolean("isDefault");
        repositoryID = valueMap.getLong("repositoryID");
        hyphenationDictionary = valueMap.getString("hyphenationDictionary");
    }

    /**
     * Copies every field into the backing map just before it goes to saveLanguage.
     * createNewLanguage calls it too, so a new language's first save carries the same fields, with
     * id still 0.
     */
    ValueMap toValueMap() {
        valueMap.putLong("id", id);
        valueMap.putString("uuid", uuid);
        valueMap.putString("title", title);
        valueMap.putString("locale", locale.name());
        valueMap.putBoolean("isDefault", defaultLanguage);
        valueMap.putBoolean("setAsDefault", setAsDefault);
        valueMap.putLong("repositoryID", repositoryID);
        valueMap.putString("hyphenationDictionary", hyphenationDictionary);

        return valueMap;
    }

    long getRepositoryID() {
        return repositoryID;
    }

    /**
     * Equal to any MTLanguageHeader that is this same object or whose ID matches through equalsID;
     * objects that are not headers never match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MTLanguageHeader) {
            MTLanguageHeader other = (MTLanguageHeader) obj;
            return (this == other) ? true
                    : equalsID(getID(), other.getID());
        } else {
            return false;
        }
    }

    /**
     * Hashes only the ID, in line with equals. The value follows the current id, which save and
     * remove reassign.
     */
    @Override
    public int hashCode() {
        return (new Long(getID())).hashCode();
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public MTLocale getLocale() {
        return locale;
    }

    @Override
    public boolean isDefaultLanguage() {
        return defaultLanguage;
    }

    /**
     * Switches the backing map to FULL and returns this same object, so edits can follow in one
     * chain.
     */
    @Override
    public MTLanguage expand() {
        valueMap.setType(ValueMap.Type.FULL);
        return this;
    }

    /**
     * @return the title of the dictionary or null if no hyphenation is used.
     */
    public String getHyphenationDictionary() {
        return hyphenationDictionary;
    }

    /**
     * @param hypDict the title of the dictionary or null if no hyphenation is
     * used.
     */
    public void setHyphenationDictionary(String hypDict) {
        hyphenationDictionary = hypDict;
    }

    /**
     * Allowed only while id is 0, that is before the first save; a saved entity keeps its UUID.
     */
    public void setUUID(UUID uuid) {
        if (getID() != 0) {
            throw new IllegalStateException("Cannot set UUID on saved entity.");
        }
        this.uuid = uuid.toString();
    }

    /**
     * A null locale is stored as FLAG_GREAT_BRITAIN rather than rejected.
     */
    public void setLocale(MTLocale locale) {
        valueMap.assertFull();
        this.locale = (locale == null) ? MTLocale.FLAG_GREAT_BRITAIN : locale;
    }

    /**
     * Removes the language through LanguageService and resets id to 0. On a server connection the
     * repository lock is needed first: if lock returns null nothing is removed and false is
     * returned. Exceptions from the service pass through to the caller.
     */
    @SuppressWarnings("SleepWhileHoldingLock")
    public boolean remove() throws MTAccessException {
        valueMap.assertFull();
        Runnable remover = new Runnable() {

            @Override
            public void run() {
                service(LanguageService.class).removeLanguage(id);
                id = 0;
                // The store update is queued with invokeLater rather than run inline, so
                // languageRemoved always runs on the Swing event thread, after this runnable has
                // finished.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        getStore().languageRemoved(MTLanguageImpl.this);
                    }
                });
            }
        };
        if (getStore().getRepositoryConnection().isServerConnection()) {
            Short lockID = null;
            boolean removed = false;
            try {
                lockID = getStore().getCurrentRepository().lock(
                        langBundle.getString("MTLanguageImpl.removeLanguage"));
                if (lockID != null) {
                    remover.run();
                    removed = true;
                }
            } finally {
                // Unlocks only when a lock was obtained, and does so even when the removal throws.
                if (lockID != null) {
                    getStore().getCurrentRepository().unlock(lockID);
                }
            }
            return removed;
        } else {
            remover.run();
            return true;
        }
    }

    /**
     * Saves with no progress reporting, and for a new language uses the default source language
     * for copying.
     */
    public boolean save() throws MTAccessException {
        return save(null, null);
    }

    /**
     * A positive id means an update; otherwise the language is created and entries are copied from
     * copyFrom. Returns true on success, or false when creation was aborted or the repository lock
     * was not obtained.
     */
    public boolean save(ProgressCallback callback, MTLanguage copyFrom) {
        valueMap.assertFull();

        if (getID() > 0) {
            try {
                // The service returns the stored id, which replaces the local one.
                id = service(LanguageService.class)
                        .saveLanguage(toValueMap());
                if (setAsDefault) {
                    defaultLanguage = true;
                }
                // Captured before the flag is cleared, because the queued runnable runs later and
                // would otherwise read false.
                final boolean wasSetAsDefault = setAsDefault;
                setAsDefault = false;
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        MTStoreImpl store = getStore();
                        // languageDefaultChanged is sent before languageEdited, in the same
                        // event-thread task.
                        if (wasSetAsDefault) {
                            store.languageDefaultChanged(MTLanguageImpl.this);
                        }
                        store.languageEdited(MTLanguageImpl.this);
                    }
                });
                return true;
            } catch (AccessDeniedException t) {
                // Access and connection failures from the service are rethrown as the store's own
                // exception types, not reported as false.
                throw new MTAccessException("Error saving language:", t);
            } catch (ServiceConnectException ex) {
                throw new MTConnectException(ex);
            }

        } else {
            // A null callback is replaced by DefaultCallback so the creation code can call
            // progress methods without null checks.
            if (callback == null) {
                callback = new DefaultCallback();
            }

            // No language was chosen. Pick the source language for copying with system default
            // language as default.
            if (copyFrom == null) {
                // Starts from the current language, and the loop replaces it with a language
                // flagged as default. If several are flagged, the last one iterated wins: with
                // current language B and languages A (default) and B, copying comes from A.
                copyFrom = getStore().getCurrentLanguage();
                for (MTLanguage lang : getStore().getCurrentLanguages()) {
                    if (lang.isDefaultLanguage()) {
                        copyFrom = lang;
                    }
                }
            }

            // createNewLanguage assigns the id field before it notifies any language-added
            // listeners, so they see the new ID on this object.
            Long newID = createNewLanguage(callback, copyFrom);
            // Null means the creation was aborted or no lock was obtained. In both cases id stays
            // 0, either reset by the aborter or never assigned.
            if (newID == null) {
                return false;
            } else {
                id = newID;
                return true;
            }
        }

    }

    /**
     * Only records the request; nothing changes until save() is called on a saved language.
     */
    public void setAsDefaultLanguage() {
        valueMap.assertFull();
        setAsDefault = true;
    }

    /**
     * The title passes through validate before the full-map check, and the validated value is what
     * gets stored.
     */
    public void setTitle(String title) {
        title = validate(title);
        valueMap.assertFull();
        this.title = title;
    }

    /**
     * @return The {@link se.pelrabex.mt.tools.hyphenation.HyphenationTree} to
     * use or null if no hyphenation is used.
     */
    public HyphenationTree getHyphenationTree() {
        // Looks the dictionary up by its title in the shared HyphenationManager on every call; no
        // tree is cached here.
        if (getHyphenationDictionary() != null) {
            return HyphenationManager.instance()
                    .getHyphenationTree(getHyphenationDictionary());
        } else {
            return null;
        }
    }

    /**
     * Clears only the local flag; nothing is sent to the service.
     */
    void unsetDefault() {
        defaultLanguage = false;
    }

    /**
     * The anonymous runnables share state through one-element arrays, because locals they capture
     * cannot be reassigned. savedID holds the id once the first save succeeds, and aborted and
     * done record the outcome. Returns null when aborted or when a server lock could not be taken,
     * otherwise the new id.
     */
    @SuppressWarnings("SleepWhileInLoop")
    private Long createNewLanguage(final ProgressCallback callback,
                                   final MTLanguage copyFrom) {
        final Long[] savedID = new Long[1];
        final boolean[] aborted = new boolean[1];
        final boolean[] done = new boolean[1];

        // Rolls the creation back by resetting id, deleting the saved language and telling the
        // callback. It runs both on a user abort and on any exception.
        final Runnable aborter = new Runnable() {

            @Override
            public void run() {
                aborted[0] = true;
                id = 0;
                revertCreation(callback, savedID[0]);
                callback.aborted();
            }
        };

        final Runnable creator = new Runnable() {

            @Override
            public void run() {
                try {
                    // Twelve steps: step 0 saves the language and steps 1 to 11 each copy one
                    // entry type. The plugin data pass that follows reports no step of its own.
                    callback.startProgress(12);
                    callback.startStep(0, langBundle
                            .getString("Creating_language..."), true);
                    long newID = service(LanguageService.class)
                            .saveLanguage(toValueMap());
                    // Recorded straight away so the aborter can delete the language even if a
                    // later step fails.
                    savedID[0] = newID;

                    callback.startStep(1, langBundle
                            .getString("Creating_model_entries..."), false);

                    // The returned set is drained by removeN, so it is empty once its loop ends.
                    Set<Long> idList = service(LanguageService.class)
                            .getEntryIDs(LanguageService.EntryType.MODEL,
                                    copyFrom.getID());

                    int count = 0;
                    int total = idList.size();
                    Set<Long> subset;
                    // Batches of at most BATCH_SIZE. With 250 IDs the batches are 100, 100 and 50,
                    // and progress goes 40, 80 and 100. An empty set skips the body, so a total of
                    // 0 is never divided by.
                    while ((subset = removeN(idList, BATCH_SIZE)).size() > 0) {
                        service(LanguageService.class)
                                .createEntries(LanguageService.EntryType.MODEL,
                                        newID, subset);
                        count += subset.size();
                        callback.stepProgress((int) ((float) count / total
                                * 100f));

                        // Checked after each batch, so a batch already sent completes before the
                        // abort. The aborter then removes the saved language.
                        if (callback.isUserAborting()) {
                            aborter.run();
                            return;
                        }
                    }

                    // Each remaining entry type repeats the same fetch, batch and abort pattern
                    // with the next step number.
                    callback.startStep(2, langBundle
                            .getString("Creating_layer_entries..."), false);
                    idList = service(LanguageService.class)
                            .getEntryIDs(LanguageService.EntryType.LAYER_TYPE,
                                    copyFrom.getID());
                    count = 0;
                    total = idList.size();
                    while ((subset = removeN(idList, BATCH_SIZE)).size() > 0) {
                        service(LanguageService.class)
                                .createEntries(LanguageService.EntryType.LAYER_TYPE,
                                        newID, subset);
                        count += subset.size();
                        callback.stepProgress((int) ((float) count / total
                                * 100f));

                        if (callback.isUserAborting()) {
                            aborter.run();
                            return;
                        }
                    }

                    callback.startStep(3, langBundle
                            .getString("Creating_symbol_entries..."), false);
                    idList = service(LanguageService.class)
                            .getEntryIDs(LanguageService.EntryType.SYMBOL,
                                    copyFrom.getID());
                    count = 0;
                    total = idList.size();
                    while ((subset = removeN(idList, BATCH_SIZE)).size() > 0) {
                        service(LanguageService.class)
                                .createEntries(LanguageService.EntryType.SYMBOL,
                                        newID, subset);
                        count += subset.size();
                        callback.stepProgress((int) ((float) count / total
                                * 100f));

                        if (callback.isUserAborting()) {
                            aborter.run();
                            return;
                        }
                    }

                    callback.startStep(4, langBundle
                            .getString("Creating_edge_entries..."), false);
                    idList = service(LanguageService.class)
                            .getEntryIDs(LanguageService.EntryType.EDGE,
                                    copyFrom.getID());
                    count = 0;
                    total = idList.size();
                    while ((subset = removeN(idList, BATCH_SIZE)).size() > 0) {
                        service(LanguageService.class)
                                .createEntries(LanguageService.EntryType.EDGE,
                                        newID, subset);
                        count += subset.size();
                        callback.stepProgress((int) ((float) count / total
                                * 100f));

                        if (callback.isUserAborting()) {
                            aborter.run();
                            return;
                        }
                    }

                    callback.startStep(5, langBundle
                            .getString("Creating_label_bounds_entries..."), false);
                    idList = service(LanguageService.class)
                            .getEntryIDs(LanguageService.EntryType.LABEL_BOUNDS,
                                    copyFrom.getID());
                    count = 0;
                    total = idList.size();
                    while ((subset = removeN(idList, BATCH_SIZE)).size() > 0) {
                        service(LanguageService.class)
                                .createEntries(LanguageService.EntryType.LABEL_BOUNDS,
                                        newID, subset);
                        count += subset.size();
                        callback.stepProgress((int) ((float) count / total
                                * 100f));

                        if (callback.isUserAborting()) {
                            aborter.run();
                            return;
                        }
                    }

                    callback.startStep(6, langBundle
                            .getString("Creating_document_type_entries..."), false);
                    idList = service(LanguageService.class)
                            .getEntryIDs(LanguageService.EntryType.DOCUMENT_TYPE,
                                    copyFrom.getID());
                    count = 0;
                    total = idList.size();
                    while ((subset = removeN(idList, BATCH_SIZE)).size() > 0) {
                        service(LanguageService.class)
                                .createEntries(LanguageService.EntryType.DOCUMENT_TYPE,
                                        newID, subset);
                        count += subset.size();
                        callback.stepProgress((int) ((float) count / total
                                * 100f));

                        if (callback.isUserAborting()) {
                            aborter.run();
                            return;
                        }
                    }

                    callback.startStep(7, langBundle
                            .getString("Creating_document_entries..."), false);
                    idList = service(LanguageService.class)
                            .getEntryIDs(LanguageService.EntryType.DOCUMENT,
                                    copyFrom.getID());
                    count = 0;
                    total = idList.size();
                    while ((subset = removeN(idList, BATCH_SIZE)).size() > 0) {
                        service(LanguageService.class)
                                .createEntries(LanguageService.EntryType.DOCUMENT,
                                        newID, subset);
                        count += subset.size();
                        callback.stepProgress((int) ((float) count / total
                                * 100f));

                        if (callback.isUserAborting()) {
                            aborter.run();
                            return;
                        }
                    }

                    callback.startStep(8, langBundle
                            .getString("Creating_description_type_entries..."), false);
                    idList = service(LanguageService.class)
                            .getEntryIDs(LanguageService.EntryType.DESCRIPTION_TYPE,
                                    copyFrom.getID());
                    count = 0;
                    total = idList.size();
                    while ((subset = removeN(idList, BATCH_SIZE)).size() > 0) {
                        service(LanguageService.class)
                                .createEntries(LanguageService.EntryType.DESCRIPTION_TYPE,
                                        newID, subset);
                        count += subset.size();
                        callback.stepProgress((int) ((float) count / total
                                * 100f));

                        if (callback.isUserAborting()) {
                            aborter.run();
                            return;
                        }
                    }

                    callback.startStep(9, langBundle
                            .getString("Creating_description_entries..."), false);
                    idList = service(LanguageService.class)
                            .getEntryIDs(LanguageService.EntryType.DESCRIPTION,
                                    copyFrom.getID());
                    count = 0;
                    total = idList.size();
                    while ((subset = removeN(idList, BATCH_SIZE)).size() > 0) {
                        service(LanguageService.class)
                                .createEntries(LanguageService.EntryType.DESCRIPTION,
                                        newID, subset);
                        count += subset.size();
                        callback.stepProgress((int) ((float) count / total
                                * 100f));

                        if (callback.isUserAborting()) {
                            aborter.run();
                            return;
                        }
                    }

                    callback.startStep(10, langBundle
                            .getString("Creating_list_entries..."), false);
                    idList = service(LanguageService.class)
                            .getEntryIDs(LanguageService.EntryType.LIST,
                                    copyFrom.getID());
                    count = 0;
                    total = idList.size();
                    while ((subset = removeN(idList, BATCH_SIZE)).size() > 0) {
                        service(LanguageService.class)
                                .createEntries(LanguageService.EntryType.LIST,
                                        newID, subset);
                        count += subset.size();
                        callback.stepProgress((int) ((float) count / total
                                * 100f));

                        if (callback.isUserAborting()) {
                            aborter.run();
                            return;
                        }
                    }

                    // Step 11 is the last of the twelve given to startProgress; adding an entry
                    // type needs a larger count there.
                    callback.startStep(11, langBundle
                            .getString("Creating_variable_entries..."), false);
                    idList = service(LanguageService.class)
                            .getEntryIDs(LanguageService.EntryType.VARIABLE,
                                    copyFrom.getID());
                    count = 0;
                    total = idList.size();
                    while ((subset = removeN(idList, BATCH_SIZE)).size() > 0) {
                        service(LanguageService.class)
                                .createEntries(LanguageService.EntryType.VARIABLE,
                                        newID, subset);
                        count += subset.size();
                        callback.stepProgress((int) ((float) count / total
                                * 100f));

                        if (callback.isUserAborting()) {
                            aborter.run();
                            return;
                        }
                    }

                    // Let each plugin data provider replace references to the source language
                    Map<String, MTDataProvider> providers = new HashMap<>();
                    // Keyed by the UUID's string form, because plugin data records report their
                    // provider as a String.
                    for (MTDataProvider provider
                            : getStore().getDataProviders()) {
                        providers.put(provider.getProviderUUID().toString(),
                                provider);
                    }
                    // Visits every plugin data record in the current workspace, not only records
                    // tied to copyFrom.
                    MTIterator<MTPluginData> it = getStore()
                            .getCurrentWorkspace()
                            .createQuery()
                            .pluginData()
                            .selectAll()
                            .execute()
                            .getIterator(MTPluginData.class);
                    for (MTPluginData data : it) {
                        MTDataProvider provider = providers
                                .get(data.getProviderUUID());
                        // Records whose provider is not registered in the store are left
                        // unchanged.
                        if (provider != null) {
                            // Providers get a read-only view of the record built by createData.
                            MTPluginDataOperations.Data fulData
                                    = createData(data);
                            String oldText = data.getTextContent();
                            byte[] oldBytes = data.getBinaryContent();
                            String newText = provider.replaceTextData(fulData,
                                    copyFrom.getUUID(), getUUID());
                            byte[] newBytes = provider.replaceBinaryData(fulData,
                                    copyFrom.getUUID(), getUUID());

                            // Saved only when text or bytes changed; Objects.equals and
                            // Arrays.equals both treat two nulls as equal.
                            if (!Objects.equals(oldText, newText)
                                    || !Arrays.equals(oldBytes, newBytes)) {
                                data.setTextContent(newText);
                                data.setBinaryContent(newBytes);
                                data.save();;
                            }
                        }
                    }

                    // Assigned only after all copying, so id stays 0 throughout, including for the
                    // first saveLanguage call.
                    id = newID;
                    // invokeAndWait blocks until languageAdded has run on the event thread, so
                    // listeners are done before finished() is reported.
                    SwingUtilities.invokeAndWait(new Runnable() {

                        @Override
                        public void run() {
                            getStore().languageAdded(MTLanguageImpl.this);
                        }
                    });
                    callback.finished();
                    done[0] = true;

                } catch (Exception ex) {
                    // Any failure, including from the service or invokeAndWait, is rolled back by
                    // the aborter and then rethrown wrapped. Callers of save therefore get a
                    // RuntimeException here, not false.
                    aborter.run();
                    throw new RuntimeException(ex);
                }

            }
        };

        // Reset before the creator runs, so only this run's results decide the return value.
        savedID[0] = null;
        aborted[0] = false;

        // On a server connection nothing runs unless the lock is obtained. Without it savedID
        // stays null, and null is returned.
        if (getStore().getRepositoryConnection().isServerConnection()) {
            Short lockID = getStore().getCurrentRepository().lock(
                    langBundle.getString("MTLanguageImpl.createLanguage"));
            if (lockID != null) {
                try {
                    creator.run();
                    while (!done[0] && !aborted[0]) {
                        Thread.yield();
                    }
                } finally {
                    // The lock is released even when the creator throws.
                    getStore().getCurrentRepository().unlock(lockID);
                }
            }
        } else {
            creator.run();
        }

        // An abort overrides savedID, which may already hold the id of a language the aborter has
        // since deleted.
        return aborted[0] ? null : savedID[0];
    }

    /**
     * Removes the language only if the first save produced an id. A failed removal is logged at
     * SEVERE and swallowed, so the caller can still report the abort.
     */
    private void revertCreation(ProgressCallback callback, Long newID) {
        callback.stepDescription(langBundle.getString("LanguageDialog.revertingChanges"));
        callback.stepProgress(-1);
        if (newID != null) {
            try {
                service(LanguageService.class).removeLanguage(newID);
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null,
                        ex);
            }
        }
    }

    /**
     * Takes up to n elements out of set, mutating it through the iterator, and returns them in a
     * new set. With 250 elements and n = 100 it returns 100 and leaves 150; with 50 left it
     * returns all 50 and empties the set. An empty set yields an empty result, which ends the
     * caller's loop.
     */
    private Set<Long> removeN(Set<Long> set, int n) {
        Set<Long> result = new HashSet<>();
        Iterator<Long> it = set.iterator();
        int count = 0;
        // hasNext is tested first, so count only grows while elements remain, and count++ < n
        // stops after exactly n removals.
        while (it.hasNext() && count++ < n) {
            result.add(it.next());
            it.remove();
        }
        return result;
    }

    /**
     * Adapter that forwards each getter to the record at call time; no setter of the record is
     * reachable through it.
     */
    private MTPluginDataOperations.Data createData(MTPluginData data) {
        return new MTPluginDataOperations.Data() {

            @Override
            public String getUUID() {
                return data.getUUID();
            }

            @Override
            public String getProviderUUID() {
                return data.getProviderUUID();
            }

            @Override
            public String getKey() {
                return data.getKey();
            }

            @Override
            public byte[] getBinaryContent() {
                return data.getBinaryContent();
            }

            @Override
            public String getTextContent() {
                return data.getTextContent();
            }

            @Override
            public boolean isRoot() {
                return data.isRoot();
            }
        };
    }

    /**
     * This callback does absolutely nothing more than throwing RuntimeExceptions when passed.
     */
    private class DefaultCallback implements ProgressCallback {

        /**
         * Progress, step and log calls are all ignored here.
         */
        @Override
        public void startProgress(int stepCount) {
            // Nothing.
        }

        @Override
        public void startStep(int step, String description,
                              boolean indeterminate) {
            // Nothing.
        }

        @Override
        public void stepProgress(int percentage) {
            // Nothing.
        }

        @Override
        public void stepDescription(String description) {
            // Nothing.
        }

        /**
         * Never reports an abort, so a creation using this callback runs to the end unless an
         * exception stops it.
         */
        @Override
        public boolean isUserAborting() {
            return false;
        }

        @Override
        public void aborted() {
            // Nothing.
        }

        @Override
        public void finished() {
            // Nothing.
        }

        /**
         * Reports itself as a GUI callback.
         */
        public boolean isGUI() {
            return true;
        }

        /**
         * Wraps the exception and rethrows it instead of recording it.
         */
        public void exception(Exception ex) {
            throw new RuntimeException(ex);
        }

        public void log(String log) {
            // Nothing.
        }

        public void logWarning(String warning) {
            // Nothing.
        }

    }
}
