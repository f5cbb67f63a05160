/*
 * Exposes one repository's external documents, seen from one workspace and language, through the
 * DocumentSource contract. Metadata types, filter types and group layouts all come from an
 * MTMetaData instance that initialize builds and update replaces, so initialize must run before
 * anything reads metaData. Listing document IDs resolves database IDs, narrows them through a
 * filter builder and QueryBean, sorts them, and maps them back to UUIDs. getDocuments then loads
 * the matching entities in batches and wraps each as a Document. The remaining queries on the
 * EntityManager supply roots, document types, permission groups, access rows and users, each
 * limited to repositoryId.
 */
package se.pelrabex.mt.backend.ejb.beans.documents;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;

import java.awt.Color;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.DocumentSourceListener;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataGroup;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.mt.backend.ejb.beans.SortColumn;
import se.pelrabex.mt.backend.ejb.beans.SqlUtils;
import se.pelrabex.mt.backend.ejb.beans.documents.filters.AbstractFilterType;
import se.pelrabex.mt.backend.ejb.beans.documents.filters.DocumentFilterBuilder;
import se.pelrabex.mt.backend.ejb.beans.documents.filters.PatternFilter;
import se.pelrabex.mt.backend.ejb.beans.documents.metadata.LinkType;
import se.pelrabex.mt.backend.ejb.beans.documents.metadata.MTMetaData;
import se.pelrabex.mt.backend.ejb.beans.query.QueryBean;
import se.pelrabex.mt.backend.web.db.InternalDocumentSource;
import se.pelrabex.mt.backend.web.db.entities.DocumentTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.PermissionGroupEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryAccessEntity;
import se.pelrabex.mt.backend.web.db.entities.UserEntity;
import se.pelrabex.mt.backend.web.db.entities.VariableEntity;
import se.pelrabex.mt.tools.URLS;

public class MTDocumentSource implements DocumentSource {

  public static final Color BRAND_GRAY = new Color(86, 86, 90);
  private static final String ID = "mt.documents";
  private final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");
  private final EventListenerList listeners = new EventListenerList();

  private final QueryBean queryBean;
  private final EntityManager em;
  private final long repositoryId;
  private final long workspaceId;
  private final LanguageEntity language;
  /**
   * Volatile because getters read it without holding the lock that initialize and update take, so
   * a newly published instance is visible to them at once.
   */
  private volatile MTMetaData metaData;

  public MTDocumentSource(QueryBean queryBean, EntityManager em, long repositoryId, long workspaceId, LanguageEntity language) {
    this.queryBean = queryBean;
    this.em = em;
    this.repositoryId = repositoryId;
    this.workspaceId = workspaceId;
    this.language = language;
  }

  @Override
  public synchronized void initialize(String settingsOrEmpty) {
    metaData = new MTMetaData(this, language);
    metaData.init();
  }

  public long getRepositoryId() {
    return repositoryId;
  }

  public long getWorkspaceId() {
    return workspaceId;
  }

  public LanguageEntity getLanguage() {
    return language;
  }

  public MTMetaData getMetaData() {
    return metaData;
  }

  @Override
  public String getID() {
    return ID;
  }

  public URL getIcon() {
    return getClass().getResource("/2c8-docs.png");
  }

  public String getTitle() {
    return langBundle.getString("MTDocumentSource.title");
  }

  public Color getColor() {
    return BRAND_GRAY;
  }

  @Override
  public List<DocumentFilterType> getFilterTypes() {
    // Like getMetaDataTypes and getMetaDataGroups, this dereferences metaData and so needs
    // initialize to have run first.
    return metaData.filters();
  }

  @Override
  public List<MetaDataType<? extends MetaData<?>>> getMetaDataTypes() {
    return metaData.types();
  }

  /**
   * Maps a short group key to a localized MetaDataGroup; "managed" gets the ID
   * "mt.documents.editor" rather than one built from its key, and any other key throws
   * IllegalArgumentException.
   */
  private MetaDataGroup createGroup(String group, boolean defaultGroup) {
    switch (group) {
      case "general" -> {
        return MetaDataGroup.createGroup("mt.documents.general", langBundle.getString("MTDocumentSource.groups.general.title"), URLS.createURL("icon:t32/document_empty.png")).setDefaultGroup(defaultGroup);
      }
      case "types" -> {
        return MetaDataGroup.createGroup("mt.documents.types", langBundle.getString("MTDocumentSource.groups.types.title"), URLS.createURL("icon:t32/tag.png")).setDefaultGroup(defaultGroup);
      }
      case "permissions" -> {
        return MetaDataGroup.createGroup("mt.documents.permissions", langBundle.getString("MTDocumentSource.groups.permissions.title"), URLS.createURL("icon:t32/lock_options.png")).setDefaultGroup(defaultGroup);
      }
      case "managed" -> {
        return MetaDataGroup.createGroup("mt.documents.editor", langBundle.getString("MTDocumentSource.groups.managed.title"), URLS.createURL("icon:t32/edit.png")).setDefaultGroup(defaultGroup);
      }
      default -> {
        throw new IllegalArgumentException("The group {" + group + "} is not recognized.");
      }
    }
  }

  /**
   * A document counts as managed only when its "mt.source" metadata holds an ExternalDocEntity
   * whose source is InternalDocumentSource.MANAGED; absent metadata yields false.
   */
  public List<MetaDataGroup> getMetaDataGroups(Document document) {
    final boolean isManaged = document.getMetaData("mt.source")
            .map(md -> md.getData())
            .map(ExternalDocEntity.class::cast)
            .map(d -> d.getDocumentSource().equals(InternalDocumentSource.MANAGED))
            .orElse(false);
    // Each reduce folds the types of one group key into a fresh group; the (a, b) -> a combiner is
    // never used on these sequential streams. The general group is the default unless the document
    // is managed, and managed documents drop LinkType entries.
    MetaDataGroup general = metaData.types("general").stream().reduce(createGroup("general", !isManaged), (group, metaType) -> {
      if (isManaged && (metaType instanceof LinkType)) {
        return group;
      }
      return group.addMetaDataType(metaType);
    }, (a, b) -> a);
    MetaDataGroup types = metaData.types("types").stream().reduce(createGroup("types", false), (group, metaType) -> {
      return group.addMetaDataType(metaType);
    }, (a, b) -> a);
    // Held in an AtomicReference because the reduce lambda must update the previous type's ID
    // across iterations and captured locals must be effectively final.
    AtomicReference<String> lastID = new AtomicReference<>("");
    MetaDataGroup permissions = metaData.types("permissions").stream().reduce(createGroup("permissions", false), (group, metaType) -> {
      // separate the entries that follow "mt.lastModified" and "mt.group"
      boolean addSeparator = lastID.get().equals("mt.lastModified") || lastID.get().equals("mt.group");
      // Example: for IDs mt.owner, mt.lastModified, mt.creator, a separator goes before mt.creator
      // only, since it is the entry that follows mt.lastModified.
      MetaDataGroup result = group;
      if (addSeparator) {
        result = result.addSeparator();
      }
      result = result.addMetaDataType(metaType);
      lastID.set(metaType.getID());
      return result;
    }, (a, b) -> a);
    MetaDataGroup managed = metaData.types("managed").stream().reduce(createGroup("managed", isManaged), (group, metaType) -> {
      return group.addMetaDataType(metaType);
    }, (a, b) -> a);
    // For managed documents the managed group is put first and marked default; otherwise it is
    // left out entirely.
    if (isManaged) {
      return Arrays.asList(managed, general, types, permissions);
    } else {
      return Arrays.asList(general, types, permissions);
    }
  }

  @Override
  public List<String> getDocumentIDs(Collection<DocumentFilter> filters, MetaDataType orderBy, boolean ascendingOrder) {
    return getDocumentIDs(null, filters, orderBy, ascendingOrder);
  }

  @Override
  public List<String> getDocumentIDs(Collection<String> selectedDocumentUUIDs, Collection<DocumentFilter> filters, MetaDataType orderBy, boolean ascendingOrder) {
    // A null selection means every document in the repository; otherwise only the given UUIDs,
    // resolved to database IDs.
    List<Long> documentIDs = getEntityIDs(selectedDocumentUUIDs);
    if (filters != null) {
      DocumentFilterBuilder filterBuilder = new DocumentFilterBuilder();
      for (DocumentFilter filter : filters) {
        // Only filters that are both active and AbstractFilter subclasses contribute; apply
        // returns the builder to use next, so the result is reassigned.
        if (filter.isFiltering() && filter instanceof AbstractFilterType.AbstractFilter filterImpl) {
          filterBuilder = filterImpl.apply(filterBuilder);
        }
      }
      // If no filter changed the builder, the filtering query is skipped and documentIDs is passed
      // on unchanged.
      if (filterBuilder.isModified()) {
        documentIDs = queryBean.filterDocuments(
              repositoryId,
              documentIDs,
              filterBuilder.getDocumentTypes(),
              filterBuilder.getIncludeNoDocumentTypes(),
              filterBuilder.getTitlePattern(),
              language.getId(),
              filterBuilder.getWithChangesSince(),
              filterBuilder.getWithMissingTranslations(),
              filterBuilder.getCreators(),
              filterBuilder.getOwners(),
              filterBuilder.getGroups(),
              filterBuilder.getLastModifiedBy(),
              filterBuilder.getRootKeys(),
              filterBuilder.getIncludeNoRoots()
        );
      }
    }
    // getSortOrder never returns null, so sorting always runs, falling back to title order.
    SortColumn sortColumn = getSortOrder(orderBy);
    if (sortColumn != null) {
      documentIDs = queryBean.sortDocuments(workspaceId, documentIDs, sortColumn, language.getId(), language.getLocale());
      if (!ascendingOrder) {
        // Descending order is produced by reversing the ascending list, not by a separate query.
        Collections.reverse(documentIDs);
      }
    }
    // The ID order built above is the order of the returned UUIDs.
    return queryBean.findDocumentUUIDs(repositoryId, documentIDs);
  }

  private List<Long> getEntityIDs(Collection<String> selectedDocumentUUIDs) {
    if (selectedDocumentUUIDs == null) {
      return queryBean.selectDocuments(repositoryId, true, true);
    } else {
      return queryBean.selectDocumentsByUUID(repositoryId, new ArrayList<>(selectedDocumentUUIDs));
    }
  }

  /**
   * Only TITLE and LAST_MODIFIED columns map to their own sort; a null orderBy or any other column
   * type sorts by title.
   */
  private SortColumn getSortOrder(MetaDataType orderBy) {
    if (orderBy == null) {
      return SortColumn.TITLE;
    }
    SortColumn column;
    switch (orderBy.getColumnType()) {
      case TITLE -> column = SortColumn.TITLE;
      case LAST_MODIFIED -> column = SortColumn.LAST_MODIFIED;
      default -> column = SortColumn.TITLE;
    }
    return column;
  }

  @Override
  public List<Document> getDocuments(List<String> uuids, Collection<? extends MetaDataType<?>> columns) {
    List<Long> dbIds = queryBean.selectDocumentsByUUID(repositoryId, uuids);
    List<ExternalDocEntity> docEntities = new ArrayList<>();
    List<Long> idSubset;
    // Loads entities in chunks to keep the IN list bounded; the loop relies on each call taking
    // elements off dbIds and returning an empty list once none remain.
    while (!(idSubset = SqlUtils.removeFirstNElements(dbIds)).isEmpty()) {
      docEntities.addAll(
        em.createQuery("SELECT e FROM ExternalDocEntity e WHERE e.id IN :idList")
          .setParameter("idList", idSubset)
          .getResultList()
      );
    }
    // Collectors.toMap throws IllegalStateException if two loaded entities share a UUID.
    Map<String, ExternalDocEntity> idToDocument = docEntities.stream().collect(Collectors.toMap(ExternalDocEntity::getUuid, Function.identity()));
    // Output follows the order of the requested uuids; UUIDs with no loaded entity are skipped
    // rather than returned as null.
    return uuids.stream()
            .map(idToDocument::get)
            .filter(Objects::nonNull)
            .map(this::fromEntity)
            .toList();
  }

  private Document fromEntity(ExternalDocEntity docEntity) {
    // Each Document gets its metadata values from the current metaData instance, so documents
    // built before an update keep values from the older one.
    return Document.createExisting(this, docEntity.getUuid(), metaData.createFromSource(docEntity));
  }

  public boolean isSettingsEditable() {
    return false;
  }

  public JComponent getEditorComponent(Consumer<String> callback, String current) {
    return null;
  }

  public synchronized void update(String settings) {
    // A fresh instance is initialized on the calling thread and only then published, so callers
    // never see metaData mid-reload. The previous instance is disposed afterwards.
    MTMetaData fresh = new MTMetaData(this, language);
    fresh.init();
    MTMetaData previous = metaData;
    metaData = fresh;
    // Requires a prior initialize, since previous is dereferenced here.
    previous.dispose();
  }

  public Optional<DocumentSource.Creator> getCreator() {
    return Optional.of(new DocumentSource.Creator() {
      public Document create(String kindId) {
        throw new UnsupportedOperationException("Not supported yet.");
      }

      public List<DocumentSource.DocumentKind> getKinds() {
        // Both kinds are shared static LinkKind instances that differ only in the managed flag.
        return Arrays.asList(LINK, MANAGED);
      }

      public boolean save(Collection<Document> documents) {
        documents.forEach(MTDocumentSource.this::saveDocument);
        return true;
      }
    });
  }

  private static final DocumentSource.DocumentKind LINK = new LinkKind(false);
  private static final DocumentSource.DocumentKind MANAGED = new LinkKind(true);

  public boolean isDocumentResponsibleEnabled() {
    return false;
  }

  public boolean isLockPrefixEnabled() {
    return false;
  }

  public boolean isTranslationEnabled() {
    return true;
  }

  public boolean isGroupsEnabled() {
    return true;
  }

  public List<VariableEntity> getDocumentRoots() {
    // Document roots are repository variables whose type is 'mtDocumentRoot'.
    return em.createQuery("SELECT v FROM VariableEntity v WHERE v.repositoryID = :repoId AND v.type = 'mtDocumentRoot'")
            .setParameter("repoId", repositoryId)
            .getResultList();
  }

  public Collection<? extends DocumentTypeEntity> getDocumentTypes() {
    return em.createQuery("SELECT t FROM DocumentTypeEntity t WHERE t.repositoryEntity.id = :repoId")
            .setParameter("repoId", repositoryId)
            .getResultList();
  }

  public List<PermissionGroupEntity> getPermissionGroups() {
    return em.createQuery("SELECT g FROM PermissionGroupEntity g WHERE g.repositoryID = :repoId")
            .setParameter("repoId", repositoryId)
            .getResultList();
  }

  /**
   * Collects enabled users who can reach the repository either directly or through a group named
   * in an access row.
   */
  public Set<UserEntity> getUsersWithRepoAccess() {
    Set<UserEntity> result = new HashSet<>();
    // Loads every enabled user with groups fetched in the same query, so the per-group matching
    // below runs in memory.
    final List<UserEntity> users = em.createQuery("select u from UserEntity u join fetch u.groups where u.disabled = false")
            .getResultList();
    getRepositoryAccess().forEach(repoAccess -> {
      // A row naming a disabled user falls through to the group check, so that row counts only
      // through its group, if it has one.
      if (repoAccess.getUserEntity() != null && !repoAccess.getUserEntity().isDisabled()) {
        result.add(repoAccess.getUserEntity());
      } else if (repoAccess.getGroupEntity() != null) {
        // Group membership is matched by UUID, not by entity identity.
        String groupId = repoAccess.getGroupEntity().getUuid();
        users.stream()
                .filter(u -> u.getGroups().stream().anyMatch(g -> g.getUuid().equals(groupId)))
                .forEach(result::add);
      }
    });
    return result;
  }

  public Collection<RepositoryAccessEntity> getRepositoryAccess() {
    return em.createQuery("select ra from RepositoryAccessEntity ra where ra.repositoryID = :repoID", RepositoryAccessEntity.class)
            .setParameter("repoID", repositoryId)
            .getResultList();
  }

  public boolean isDocumentFontsEditable() {
    return false;
  }

  public ExternalDocEntity findDocumentByPrefix(String prefix) {
    try {
      // Returns null when no document in this repository has the prefix; getSingleResult throws
      // NonUniqueResultException if more than one does.
      return em.createQuery("select d from ExternalDocEntity d where d.prefix = :prefix and d.repositoryID = :repoId", ExternalDocEntity.class)
              .setParameter("prefix", prefix)
              .setParameter("repoId", repositoryId)
              .getSingleResult();
    } catch (NoResultException e) {
      return null;
    }
  }

  /**
   * Describes one creatable document kind, either a plain link or a managed document, selected by
   * the isManaged flag.
   */
  private static final class LinkKind implements DocumentSource.DocumentKind {

    private final boolean isManaged;
    private final ResourceBundle i18n;
    
    {
      // Runs at construction, so the bundle is resolved with the default locale current when LINK
      // and MANAGED are created during class initialization.
      i18n = ResourceBundle.getBundle("DocumentStrings", Locale.getDefault(), LinkKind.class.getClassLoader());
    }

    public LinkKind(boolean isManaged) {
      this.isManaged = isManaged;
    }

    public String getId() {
      // These IDs are the values getKinds hands out and that a creator would receive as kindId.
      return isManaged ? "Managed" : "Link";
    }

    public String getTitle() {
      return i18n.getString(isManaged ? "Managed.create.title" : "Link.create.title");
    }

    public URL getIcon() {
      // Example: a managed kind resolves to "icon:o24/document_text.png", a link kind to
      // "icon:o24/document_empty_link.png".
      return URLS.createURL("icon:o24/document_" + (isManaged ? "text.png" : "empty_link.png"));
    }
  }

  public Optional<DocumentSource.Remover> getRemover(Collection<Document> documents) {
    return Optional.of((docs) -> {
      throw new RuntimeException("Not yet implemented");
    });
  }

  public Optional<DocumentSource.Saver> getSaver() {
    return Optional.of((docs) -> {
      List<String> idList = new ArrayList<>();
      for (Document doc : docs) {
        saveDocument(doc);
        doc.getID().map(idList::add);
      }
      return true;
    });
  }

  @Override
  public Optional<DocumentFilter> getPatternFilter(String pattern, String locale, boolean exactMatch, boolean ignoreCase) {
    // Always present; the locale and matching flags are passed to the PatternFilter unchanged.
    return Optional.of(new PatternFilter(pattern, locale, exactMatch, ignoreCase));
  }

  public void addDocumentSourceListener(DocumentSourceListener l) {
    // Listeners are stored under the DocumentSourceListener class key in Swing's
    // EventListenerList.
    listeners.add(DocumentSourceListener.class, l);
  }

  public void removeDocumentSourceListener(DocumentSourceListener l) {
    listeners.remove(DocumentSourceListener.class, l);
  }

  @Override
  public int hashCode() {
    int hash = 7;
    // Hashes only the fixed ID, so every instance yields 29 * 7 plus the ID's hash code.
    hash = 29 * hash + Objects.hashCode(getID());
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final MTDocumentSource other = (MTDocumentSource) obj;
    // Equality compares only getID, which returns the constant ID, so any two instances compare
    // equal whatever repository or workspace they serve.
    if (!Objects.equals(getID(), other.getID())) {
      return false;
    }
    return true;
  }

  private void saveDocument(Document doc) {
    throw new RuntimeException("Not yet implemented");
  }
  
}
