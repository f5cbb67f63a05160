/*
 * Exposes the repository store as a generic document source. Setters put a session, configuration
 * and cache control into atomic fields. activate builds the metadata helper, registers the
 * instance as an OSGi DocumentSource service and subscribes to store document and variable events;
 * it needs a session already set, because it calls getStore. Queries for IDs and documents run
 * against the current workspace, with sort order and filters translated from metadata types, and
 * results are wrapped as Document objects through MTMetaData. The creator, remover and saver write
 * back through MTMetaData and then invalidate the shared cache control, while store events are
 * passed on to registered DocumentSourceListeners.
 */
package se.pelrabex.mt.documents;

import java.awt.Color;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.DocumentSourceListener;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataGroup;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.event.DocumentChangeEvent;
import se.pelrabex.extensions.store.event.MTDocumentListener;
import se.pelrabex.extensions.store.event.MTVariableListener;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.documents.filters.AbstractFilterType;
import se.pelrabex.mt.documents.filters.PatternFilter;
import se.pelrabex.mt.documents.metadata.LastModifiedType;
import se.pelrabex.mt.documents.metadata.LinkType;
import se.pelrabex.mt.documents.metadata.MTMetaData;
import se.pelrabex.mt.documents.metadata.TitleType;
import se.pelrabex.mt.repository.session.RepositorySession;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.functional.Switch;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * equals and hashCode depend only on the constant ID, so any two instances of this exact class
 * compare equal.
 */
public class MTDocumentSource
    implements
        DocumentSource {

    private static final Logger LOG = Logger.getLogger(
        MTDocumentSource.class.getName());
    private static final Object COUNTER_LOCK = new Object();
    private static int callCount = 0;
    private static int totalLoaded = 0;

    /**
     * Returned by getID and the only input to equals and hashCode.
     */
    private static final String ID = "mt.documents";

    /**
     * Shared source of localized titles for the source and its metadata groups; getString throws
     * MissingResourceException when a key is absent.
     */
    private final ResourceBundle langBundle =
        ResourceBundle.getBundle("/DocumentStrings");
    /**
     * Holds DocumentSourceListeners; the store listener built in createUpdateListener forwards
     * each converted event to them.
     */
    private final EventListenerList listeners = new EventListenerList();
    /**
     * Assigned in activate, so every method that delegates to it requires activation first.
     */
    private MTMetaData metaData;

    private final AtomicReference<RepositorySession> session =
        new AtomicReference<>();
    /**
     * Kept so that deactivate can remove exactly the instances that activate added.
     */
    private MTDocumentListener updateListener;
    private MTVariableListener variableListener;

    private final AtomicReference<RepositoryConfiguration> configuration =
        new AtomicReference<>();
    private final AtomicReference<DocumentCacheControl> cacheControl =
        new AtomicReference<>();

    /**
     * Written in activate and read by initialize and deactivate, possibly on other threads, hence
     * volatile.
     */
    private volatile ServiceRegistration<DocumentSource> docSourceServiceReg;

    /**
     * metaData is built before registration because, once the service is visible, callers may
     * reach getFilterTypes or getMetaDataTypes, which read it. The registration starts with no
     * properties; initialize later adds "initialized".
     */
    protected void activate(final ComponentContext ctx) {
        metaData = new MTMetaData(this);
        docSourceServiceReg = ctx.getBundleContext()
            .registerService(DocumentSource.class, this, new Hashtable<>());
        this.getStore().addMTDocumentListener(
            updateListener = createUpdateListener());
        this.getStore().addVariableListener(
            variableListener = createVariableListener());
    }

    /**
     * Undoes activate: store listeners are removed first so no events arrive while metaData is
     * disposed. Caches are cleared before the service is unregistered. Cache control must have
     * been set, or get() returns null here.
     */
    protected void deactivate(final ComponentContext ctx) {
        this.getStore().removeMTDocumentListener(updateListener);
        this.getStore().removeVariableListener(variableListener);
        metaData.dispose();
        cacheControl.get().clearCaches();
        docSourceServiceReg.unregister();

    }

    public MTMetaData getMetaData() {
        return metaData;
    }

    public RepositorySession getSession() {
        return session.get();
    }

    /**
     * Reads the session on every call, so a later setSession changes which store subsequent calls
     * use; with no session set this throws NullPointerException.
     */
    public MTStore getStore() {
        return session.get().getStore();
    }

    public RepositoryConfiguration getConfiguration() {
        return configuration.get();
    }

    protected void setConfiguration(final RepositoryConfiguration configuration)
    {
        this.configuration.set(configuration);
    }

    protected void setSession(final RepositorySession session) {
        this.session.set(session);
    }

    protected void setCacheControl(final DocumentCacheControl cacheControl) {
        this.cacheControl.set(cacheControl);
    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public URL getIcon() {
        // Resolved from the classpath root; Class.getResource returns null when the resource is
        // missing.
        return getClass().getResource("/2c8-docs.png");
    }

    @Override
    public String getTitle() {
        return langBundle.getString("MTDocumentSource.title");
    }

    @Override
    public Color getColor() {
        return UIColorScheme.BRAND_GRAY;
    }

    @Override
    public List<DocumentFilterType> getFilterTypes() {
        return metaData.filters();
    }

    @Override
    public List<MetaDataType<? extends MetaData<?>>> getMetaDataTypes() {
        return metaData.types();
    }

    /**
     * Maps a short group key to its group ID, localized title and icon, and marks whether the
     * group is the default one. Any key other than the four cases throws IllegalArgumentException.
     * The "managed" key produces the ID "mt.documents.editor".
     */
    private MetaDataGroup createGroup(
        final String group,
        final boolean defaultGroup)
    {
        return switch (group) {
            case "general" -> MetaDataGroup.createGroup(
                    "mt.documents.general",
                    langBundle.getString(
                        "MTDocumentSource.groups.general.title"),
                    URLS.createURL("icon:t32/document_empty.png"))
                .setDefaultGroup(defaultGroup);
            case "types" -> MetaDataGroup.createGroup(
                    "mt.documents.types",
                    langBundle.getString("MTDocumentSource.groups.types.title"),
                    URLS.createURL("icon:t32/tag.png"))
                .setDefaultGroup(defaultGroup);
            case "permissions" -> MetaDataGroup.createGroup(
                    "mt.documents.permissions",
                    langBundle.getString(
                        "MTDocumentSource.groups.permissions.title"),
                    URLS.createURL("icon:t32/lock_options.png"))
                .setDefaultGroup(defaultGroup);
            case "managed" -> MetaDataGroup.createGroup(
                    "mt.documents.editor",
                    langBundle.getString(
                        "MTDocumentSource.groups.managed.title"),
                    URLS.createURL("icon:t32/edit.png"))
                .setDefaultGroup(defaultGroup);
            default -> throw new IllegalArgumentException(
                    "The group {" + group + "} is not recognized.");
        };
    }

    @Override
    public List<MetaDataGroup> getMetaDataGroups(final Document document) {
        // True only when the document carries "mt.source" metadata whose data is an MTDocument
        // with content source "MANAGED"; without that metadata the result is false. Data of
        // another type makes the cast throw ClassCastException.
        final boolean isManaged = document.getMetaData("mt.source")
                .map(source -> source.getData())
                .map(MTDocument.class::cast)
                .map(mtDoc -> mtDoc.getContentSource().equals("MANAGED"))
                .orElse(false);

        // Folds each "general" type into a group that starts empty, since addMetaDataType returns
        // the group to continue with. For managed documents, link types are left out and this
        // group is not the default. The combiner only takes its first argument, which relies on
        // the stream being sequential.
        MetaDataGroup general = metaData.types("general")
            .stream()
            .reduce(createGroup("general", !isManaged),
                (group, metaType) -> {
                    if (isManaged && metaType instanceof LinkType) {
                        return group;
                    } else {
                        return group.addMetaDataType(metaType);
                    }
                },
                (a, b) -> a);

        final MetaDataGroup types = metaData.types("types")
            .stream()
            .reduce(createGroup("types", false),
                (group, metaType) -> group.addMetaDataType(metaType),
                (a, b) -> a);
        // Remembers the ID of the previously added type across the fold; an AtomicReference is
        // used because the lambda may only capture effectively final variables.
        final AtomicReference<String> lastID =
            new AtomicReference<>("");
        final MetaDataGroup permissions = metaData.types("permissions")
            .stream()
            .reduce(createGroup("permissions", false),
                (group, metaType) -> {
                    // A separator follows each "mt.lastModified" or "mt.group" entry. For example,
                    // with types [mt.lastModified, A, mt.group, B], separators go before A and
                    // before B, giving four types in three sections.
                    final boolean addSeparator =
                        lastID.get().equals("mt.lastModified") ||
                            lastID.get().equals("mt.group");
                    var result = group;
                    if (addSeparator) {
                        result = result.addSeparator();
                    }
                    result = result.addMetaDataType(metaType);
                    lastID.set(metaType.getID());
                    return result;
                },
                (a, b) -> a);

        final MetaDataGroup managed = metaData.types("managed")
            .stream()
            .reduce(createGroup("managed", isManaged),
                (group, metaType) -> group.addMetaDataType(metaType),
                (a, b) -> a);

        // Managed documents get the editor group first, and it is their default group; other
        // documents get only general, types and permissions, with general as the default.
        if (isManaged) {
            return Arrays.asList(managed, general, types, permissions);
        } else {
            return Arrays.asList(general, types, permissions);
        }
    }

    @Override
    public List<String> getDocumentIDs(
        final Collection<DocumentFilter> filters,
        final MetaDataType orderBy,
        final boolean ascendingOrder)
    {
        // A null search space tells the full overload to select all documents instead of a UUID
        // subset.
        return getDocumentIDs(null, filters, orderBy, ascendingOrder);
    }

    @Override
    public List<String> getDocumentIDs(
        final Collection<String> searchSpace,
        final Collection<DocumentFilter> filters,
        final MetaDataType orderBy,
        final boolean ascendingOrder)
    {
        // Only LastModifiedType sorts by last modified; a null orderBy, a TitleType and any other
        // type all sort by title.
        MTQuery.SortColumn column = Switch.on(orderBy)
            .caseIsNull(MTQuery.SortColumn.TITLE)
            .<MetaDataType> caseIs(TitleType.class,
                type -> MTQuery.SortColumn.TITLE)
            .<MetaDataType> caseIs(LastModifiedType.class,
                type -> MTQuery.SortColumn.LAST_MODIFIED)
            .getDefault(MTQuery.SortColumn.TITLE);
        MTDocumentQuery query = getStore().getCurrentWorkspace()
            .createQuery()
            .documents();
        if (searchSpace == null) {
            query = query.selectAll();
        } else {
            // The search space is copied into a list because selectByUUID takes one.
            query = query.selectByUUID(new ArrayList<>(searchSpace));
        }
        // Title sorting depends on the store's current language together with the JVM default
        // locale.
        query = query.sort(column, ascendingOrder,
            getStore().getCurrentLanguage(),
            Locale.getDefault());
        // Filters that report isFiltering as false are skipped. Pattern filters become a text
        // pattern on the query. Any other filter must be an AbstractFilterType.AbstractFilter, or
        // the cast throws ClassCastException.
        for (final DocumentFilter filter : filters) {
            if (filter.isFiltering()) {
                if (filter instanceof PatternFilter pf) {
                    // Picks the current language whose combined ISO code equals the filter's
                    // locale string and falls back to the store's current language when none
                    // matches.
                    final MTLanguage language = getStore().getCurrentLanguages()
                        .stream()
                        .filter(lang -> lang.getLocale()
                            .getCombinedISOCode()
                            .equals(pf.getLocale()))
                        .findAny()
                        .orElse(getStore().getCurrentLanguage());
                    query = query.withPattern(
                        pf.getFilterString(), language,
                        pf.isExactMatch(),
                        pf.isIgnoreCase());
                } else {
                    query = ((AbstractFilterType.AbstractFilter) filter).apply(query);
                }

            }
        }
        return query.execute().getStringIDs(MTDocument.class);
    }

    @Override
    public List<Document> getDocuments(
        final List<String> docIDs,
        final Collection<? extends MetaDataType<?>> columns)
    {
        // Fetches the requested UUIDs in one query. distinct drops repeated results by MTDocument
        // equality before each one is wrapped through createDocument.
        return getStore().getCurrentWorkspace()
            .createQuery()
            .documents()
            .selectByUUID(docIDs)
            .execute()
            .getIterator(MTDocument.class)
            .stream()
            .distinct()
            .map(this::createDocument)
            .collect(Collectors.toList());
    }

    @Override
    public boolean isSettingsEditable() {
        return false;
    }

    @Override
    public JComponent getEditorComponent(
        final Consumer<String> callback,
        final String current)
    {
        return null;
    }

    /**
     * The settings argument is ignored. After metadata initialization the registration gains the
     * property "initialized" = "true", which lets service consumers tell a ready source from a
     * merely registered one. The current properties are read and written back in full because
     * setProperties replaces the whole set.
     */
    @Override
    public synchronized void initialize(final String settingsOrEmpty) {
        metaData.init();
        final Dictionary<String, Object> properties =
            docSourceServiceReg.getReference().getProperties();
        properties.put("initialized", "true");
        docSourceServiceReg.setProperties(properties);
    }

    /**
     * The settings argument is ignored; metadata is rebuilt on a SwingWorker background thread.
     * Synchronizing on the outer instance keeps that rebuild from overlapping initialize or
     * another rebuild. done runs on the event dispatch thread and rethrows any failure of
     * doInBackground wrapped in a RuntimeException.
     */
    @Override
    public synchronized void update(final String settings) {
        final SwingWorker<Void, Void> worker = new SwingWorker<>() {

            @Override
            protected Void doInBackground() throws Exception {
                synchronized (MTDocumentSource.this) {
                    metaData.dispose();
                    metaData.init();
                }
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
        worker.execute();
    }

    //<editor-fold defaultstate="collapsed" desc="Document Creator">
    @Override
    public Optional<Creator> getCreator() {
        // A new Creator is built on each call; it shares store access and cache control with this
        // instance.
        return Optional.of(new Creator() {

            @Override
            public Document create(final String kindId) {
                // Each new document gets a random UUID string. createDocument then chooses an
                // unsaved or existing wrapper from the store ID.
                final MTDocument newDoc = getStore()
                    .getCurrentRepository()
                    .createDocument(
                        UUID.randomUUID()
                            .toString());
                // "Managed" matches the ID of the MANAGED kind. Managed documents are marked as
                // such and get empty content in every current language, while any other kind ID
                // yields a plain document.
                if (kindId.equals("Managed")) {
                    newDoc.setContentSource("MANAGED");
                    getStore().getCurrentLanguages()
                        .forEach(
                            lang -> newDoc.setContent(lang, ""));
                }
                return createDocument(newDoc);
            }

            @Override
            public List<DocumentKind> getKinds() {
                return Arrays.asList(LINK, MANAGED);
            }

            // Saves every document and then invalidates the cached ID list, since created
            // documents change which IDs exist; the result is always true.
            @Override
            public boolean save(final Collection<Document> documents) {
                documents.forEach(MTDocumentSource.this::saveDocument);
                cacheControl.get().invalidateIDs(MTDocumentSource.this);
                return true;
            }
        });
    }

    /**
     * Two shared kinds that differ only in the isManaged flag, which selects the ID, title key and
     * icon suffix.
     */
    private static final DocumentKind LINK = new LinkKind(false);
    private static final DocumentKind MANAGED = new LinkKind(true);

    private static final class LinkKind
        implements
            DocumentKind {

        private final boolean isManaged;
        private final ResourceBundle i18n =
            ResourceBundle.getBundle("/DocumentStrings");

        public LinkKind(final boolean isManaged) {
            this.isManaged = isManaged;
        }

        @Override
        public String getId() {
            return isManaged ? "Managed" : "Link";
        }

        @Override
        public String getTitle() {
            return i18n.getString(
                isManaged ? "Managed.create.title" : "Link.create.title");
        }

        @Override
        public URL getIcon() {
            return URLS.createURL("icon:o24/document_"
                + (isManaged ? "text.png" : "empty_link.png"));
        }
    }
    //</editor-fold>

    @Override
    public Optional<Remover> getRemover(final Collection<Document> documents) {
        // The remover acts on the collection it is given, not on the one passed to getRemover.
        // Each document's store object is removed and the ID cache is invalidated once for the
        // whole batch. A copy of the given collection is returned.
        return Optional.<Remover> of(docs -> {
            docs.forEach(
                doc -> {
                    metaData.getSource(doc).remove();
                });
            cacheControl.get().invalidateIDs(MTDocumentSource.this);
            return new ArrayList<>(docs);
        });
    }

    @Override
    public Optional<Saver> getSaver() {
        // A document with an empty ID counts as new. IDs are read after saving, so idList holds
        // whatever ID each document reports at that point. Those documents are invalidated, and
        // the ID list is invalidated only when a new document was included, because only then does
        // the set of IDs change.
        return Optional.<Saver> of(docs -> {
            final List<String> idList = new ArrayList<>();
            final boolean containsNew =
                docs.stream().anyMatch(doc -> doc.getID().isEmpty());
            for (final Document doc : docs) {
                saveDocument(doc);
                doc.getID().map(idList::add);
            }
            cacheControl.get().invalidateDocuments(MTDocumentSource.this,
                idList);
            if (containsNew) {
                cacheControl.get().invalidateIDs(MTDocumentSource.this);
            }
            return true;
        });
    }

    @Override
    public Optional<DocumentFilter> getPatternFilter(
        final String pattern,
        final String locale,
        final boolean exactMatch,
        final boolean ignoreCase)
    {
        // The filter only carries its settings; getDocumentIDs turns them into a query pattern.
        return Optional.of(new PatternFilter(pattern, locale, exactMatch,
            ignoreCase));
    }

    @Override
    public void addDocumentSourceListener(
        final DocumentSourceListener l)
    {
        listeners.add(DocumentSourceListener.class, l);
    }

    @Override
    public void removeDocumentSourceListener(
        final DocumentSourceListener l)
    {
        listeners.remove(DocumentSourceListener.class, l);
    }

    //<editor-fold defaultstate="collapsed" desc="Equals and HashCode">
    @Override
    public int hashCode() {
        // Derived from the ID alone, which keeps it consistent with equals.
        int hash = 7;
        hash = 29 * hash + Objects.hashCode(getID());
        return hash;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison means that a subclass instance never equals an instance of this
        // class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MTDocumentSource other = (MTDocumentSource) obj;
        if (!Objects.equals(getID(), other.getID())) {
            return false;
        }
        return true;
    }
    //</editor-fold>

    public Collection<MTLanguage> languages() {
        return getStore().getCurrentLanguages();
    }

    public MTLanguage language() {
        return getStore().getCurrentLanguage();
    }

    /**
     * A store ID of 0L is treated as not yet persisted, giving an unsaved Document without a UUID;
     * any other ID gives an existing Document keyed by the store UUID. Both wrap metadata built
     * from the same source.
     */
    private Document createDocument(final MTDocument source) {
        if (source.getID() == 0L) {
            return Document.createUnsaved(
                MTDocumentSource.this,
                metaData.createFromSource(source));
        } else {
            return Document.createExisting(
                MTDocumentSource.this,
                source.getUUID(),
                metaData.createFromSource(source));
        }
    }

    /**
     * updateSource yields the store object for the document, which is then persisted; callers
     * handle cache invalidation.
     */
    private void saveDocument(final Document doc) {
        metaData.updateSource(doc).save();
    }

    /**
     * Only variables of type "mtDocumentRoot" matter; added, removed and changed ones are
     * forwarded to the "mt.link" type, which must be a LinkType or the cast throws
     * ClassCastException.
     */
    private MTVariableListener createVariableListener() {
        return new MTVariableListener() {
            @Override
            public void variableAdded(
                final MTVariable added,
                final MTRepository repository)
            {
                if (added.getType().equals("mtDocumentRoot")) {
                    ((LinkType) metaData.type("mt.link")).docRootAdded(added);
                }
            }

            @Override
            public void variableRemoved(
                final MTVariable removed,
                final MTRepository repository)
            {
                if (removed.getType().equals("mtDocumentRoot")) {
                    ((LinkType) metaData.type("mt.link")).docRootRemoved(removed);
                }
            }

            @Override
            public void variableChanged(
                final MTVariable changed,
                final MTRepository repository)
            {
                if (changed.getType().equals("mtDocumentRoot")) {
                    ((LinkType) metaData.type("mt.link")).docRootUpdated(changed);
                }
            }
        };
    }

    /**
     * Each store event is converted through createDocument and passed to every registered
     * DocumentSourceListener in turn.
     */
    private MTDocumentListener createUpdateListener() {
        return new MTDocumentListener() {
            @Override
            public void documentAdded(
                final MTDocument added,
                final MTRepository repository)
            {
                final Document doc = createDocument(added);
                for (final DocumentSourceListener l : listeners
                    .getListeners(DocumentSourceListener.class))
                {
                    l.documentAdded(doc);
                }
            }

            @Override
            public void documentRemoved(
                final MTDocumentHeader removed,
                final MTRepository repository)
            {
                // The removed header must be an MTDocument, or the cast throws ClassCastException
                // before any listener is called.
                final Document doc = createDocument((MTDocument) removed);
                for (final DocumentSourceListener l : listeners
                    .getListeners(DocumentSourceListener.class))
                {
                    l.documentRemoved(doc);
                }
            }

            @Override
            public void documentChanged(final DocumentChangeEvent event) {
                // The event source must be an MTDocument for the conversion to succeed.
                final Document doc =
                    createDocument((MTDocument) event.getSource());
                for (final DocumentSourceListener l : listeners
                    .getListeners(DocumentSourceListener.class))
                {
                    l.documentChanged(doc);
                }
            }
        };
    }
}
