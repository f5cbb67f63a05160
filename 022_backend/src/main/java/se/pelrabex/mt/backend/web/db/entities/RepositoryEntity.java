/*
 * JPA entity for rows of the repository table. It holds a repository's scalar settings and its
 * links to languages, description types, access entries, permission groups, layer types,
 * snapshots, installed plugins, an owner, a directory and a color scheme. The constructor gives
 * each new instance a random UUID and ONLINE status. Lookup methods derive the default workspace
 * snapshot, the default language, and a language by UUID with fallback from the loaded
 * collections. Equality and hashing use both id and uuid.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import se.pelrabex.mt.backend.web.db.RepositoryStatus;

@Entity
@Table(name = "repository")
public class RepositoryEntity implements Serializable {

  /**
   * Ids come from the id_gen table row whose table_id is REPOSITORY, so the field stays null until
   * the provider assigns it on persist.
   */
  @Id
  @Column(name = "id")
  @TableGenerator(name = "Repository", table = "id_gen", pkColumnName = "table_id",
                  valueColumnName = "id", pkColumnValue = "REPOSITORY", initialValue = 0)
  @GeneratedValue(generator = "Repository")
  private Long id;

  /**
   * Defaults to an empty string rather than null, so a new repository has a non-null name before
   * one is set.
   */
  @Column(name = "name")
  private String name = "";

  /**
   * The empty initializer is always replaced in the constructor by a random UUID string.
   */
  @Column(name = "uuid")
  private String uuid = "";

  /**
   * Stored as the enum constant's name, so renaming a RepositoryStatus constant breaks the mapping
   * of existing rows.
   */
  @Column(name = "status")
  @Enumerated(value = EnumType.STRING)
  private RepositoryStatus status;

  /**
   * Both timestamps start at construction time cut to whole seconds, so 10:15:30.789 is stored as
   * 10:15:30.
   */
  @Column(name = "creation_date")
  private Instant creationDate = Instant.now().truncatedTo(ChronoUnit.SECONDS);

  @Column(name = "last_modified_date")
  private Instant lastModifiedDate = Instant.now().truncatedTo(ChronoUnit.SECONDS);

  /**
   * Only this collection cascades REMOVE, so removing a repository through the EntityManager also
   * removes its languages but not its other children.
   */
  @OneToMany(mappedBy = "repositoryEntity", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
  private Collection<LanguageEntity> languages = new ArrayList<>();

  /**
   * mappedBy makes the child's repositoryEntity field the owning side, so adding to this
   * collection alone writes no foreign key.
   */
  @OneToMany(mappedBy = "repositoryEntity", fetch = FetchType.LAZY)
  private Collection<DescriptionTypeEntity> descriptionTypes = new ArrayList<>();

  @OneToMany(mappedBy = "repositoryEntity", fetch = FetchType.LAZY)
  private Collection<RepositoryAccessEntity> repositoryAccess = new ArrayList<>();

  /**
   * No fetch is given, so the JPA default for one-to-many applies, which is lazy.
   */
  @OneToMany(mappedBy = "repositoryEntity")
  private Collection<PermissionGroupEntity> permissionGroups = new ArrayList<>();

  @OneToMany(mappedBy = "repositoryEntity", fetch = FetchType.LAZY)
  private Collection<LayerTypeEntity> layerTypes = new ArrayList<>();

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "fk_owner")
  private UserEntity owner;

  /**
   * Read-only mirror of fk_server_directory, which lets code read the key without loading the lazy
   * directory. Writes go through directory, and this value is refreshed only when the row is
   * reloaded.
   */
  @Column(name = "fk_server_directory", insertable = false, updatable = false)
  private Long directoryID;
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "fk_server_directory")
  private DirectoryEntity directory;

  /**
   * Read-only mirror of fk_color_scheme. It is written only through colorScheme.
   */
  @Column(name = "fk_color_scheme", insertable = false, updatable = false)
  private Long colorSchemeID;
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "fk_color_scheme")
  private ColorSchemeEntity colorScheme;

  /**
   * PERSIST cascade means persisting a repository also persists new snapshots in this list.
   * Removals do not cascade.
   */
  @OneToMany(mappedBy = "repository", cascade = CascadeType.PERSIST)
  private Collection<SnapshotEntity> snapshots = new ArrayList<>();

  @Column(name = "admin_lock")
  private short lockID;

  @Column(name = "template")
  private boolean template;

  @Column(name = "enable_permissions")
  private boolean enablePermissions;

  /**
   * Non-null column that starts false.
   */
  @Column(name = "draft", nullable = false)
  private boolean draft = false;

  /**
   * Inverse side of the many-to-many, so join-table rows are written from
   * InstalledPluginEntity.repositories, not from this set.
   */
  @ManyToMany(mappedBy = "repositories")
  private Set<InstalledPluginEntity> installedPluginEntities = new HashSet<>();

  /**
   * JPA also calls this no-arg constructor when loading a row and then overwrites the fields with
   * stored values. Only new instances keep the random UUID and ONLINE status.
   */
  public RepositoryEntity() {
    uuid = UUID.randomUUID().toString();
    status = RepositoryStatus.ONLINE;
  }

  /**
   * Keeps active, unlocked snapshots and returns the one with the latest creation date. For
   * example, if A (active, unlocked, older), B (active, unlocked, newer) and C (locked, newest)
   * exist, B is returned. If none qualify, it throws IllegalStateException. Iterating loads the
   * lazy collection, so a persistence context must be open.
   */
  public SnapshotEntity getDefaultWorkspace() {
    return snapshots.stream()
            .filter(SnapshotEntity::isActive)
            .filter(Predicate.not(SnapshotEntity::isLocked))
            .max(Comparator.comparing(SnapshotEntity::getCreationDate))
            .orElseThrow(() -> new IllegalStateException(
                    "No unique default snapshot found."));
  }

  public Long getColorSchemeID() {
    return colorSchemeID;
  }

  public ColorSchemeEntity getColorScheme() {
    return colorScheme;
  }

  public void setColorScheme(ColorSchemeEntity colorScheme) {
    this.colorScheme = colorScheme;
  }

  /**
   * @return the creationDate
   */
  public Instant getCreationDate() {
    return creationDate;
  }

  /**
   * @param creationDate the creationDate to set
   */
  public void setCreationDate(Instant creationDate) {
    this.creationDate = creationDate;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  /**
   * Returns the live collection, so changes to it act directly on this managed entity.
   */
  public Collection<LanguageEntity> getLanguages() {
    return languages;
  }

  public void setLanguages(Collection<LanguageEntity> languages) {
    this.languages = languages;
  }

  /**
   * Returns the first language flagged as default, in collection order. It throws
   * NoSuchElementException if no language is flagged.
   */
  public LanguageEntity getDefaultLanguage() {
    return languages.stream().filter(language -> language.isDefaultLanguage()).findFirst()
            .orElseThrow();
  }

  /**
   * A null uuid, or one matching no language's uuid string, falls back to the default language.
   * getDefaultLanguage is evaluated only when no match is found, so a repository without a
   * default language throws only in that case.
   */
  public LanguageEntity getLanguageOrDefault(UUID languageUUID) {
    // Matching compares each language's uuid string exactly against UUID.toString(), which is
    // lowercase and hyphenated. If several languages share that string, findAny may return any one
    // of them.
    return Optional.ofNullable(languageUUID)
            .flatMap(langUUID -> languages.stream().filter(
                    l -> l.getUuid().equals(languageUUID.toString()))
                    .findAny()).orElseGet(this::getDefaultLanguage);
  }

  /**
   * @return the lastModifiedDate
   */
  public Instant getLastModifiedDate() {
    return lastModifiedDate;
  }

  /**
   * @param lastModifiedDate the lastModifiedDate to set
   */
  public void setLastModifiedDate(Instant lastModifiedDate) {
    this.lastModifiedDate = lastModifiedDate;
  }

  public short getLockId() {
    return lockID;
  }

  public void setLockId(short locked) {
    lockID = locked;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Collection<SnapshotEntity> getSnapshots() {
    return snapshots;
  }

  /**
   * Replacing the collection only changes this in-memory reference. Foreign keys on the mappedBy
   * side are not rewritten.
   */
  public void setSnapshots(Collection<SnapshotEntity> snapshots) {
    this.snapshots = snapshots;
  }

  public Collection<RepositoryAccessEntity> getRepositoryAccess() {
    return repositoryAccess;
  }

  public void setRepositoryAccess(Collection<RepositoryAccessEntity> users) {
    this.repositoryAccess = users;
  }

  public Collection<PermissionGroupEntity> getPermissionGroups() {
    return permissionGroups;
  }

  public void setPermissionGroups(Collection<PermissionGroupEntity> permissionGroups) {
    this.permissionGroups = permissionGroups;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public RepositoryStatus getStatus() {
    return status;
  }

  public void setStatus(RepositoryStatus status) {
    this.status = status;
  }

  public UserEntity getOwner() {
    return owner;
  }

  public void setOwner(UserEntity owner) {
    this.owner = owner;
  }

  public Long getDirectoryID() {
    return directoryID;
  }

  public DirectoryEntity getDirectory() {
    return directory;
  }

  public void setDirectory(DirectoryEntity directory) {
    this.directory = directory;
  }

  /**
   * @return the template
   */
  public boolean isTemplate() {
    return template;
  }

  /**
   * @param template the template to set
   */
  public void setTemplate(boolean template) {
    this.template = template;
  }

  public boolean isEnablePermissions() {
    return enablePermissions;
  }

  public void setEnablePermissions(boolean enablePermissions) {
    this.enablePermissions = enablePermissions;
  }

  public boolean isDraft() {
    return draft;
  }

  public void setDraft(boolean draft) {
    this.draft = draft;
  }

  /**
   * @return the description types of this repository
   */
  public Collection<DescriptionTypeEntity> getDescriptionTypes() {
    return descriptionTypes;
  }

  public void setDescriptionTypes(Collection<DescriptionTypeEntity> descriptionTypes) {
    this.descriptionTypes = descriptionTypes;
  }

  /**
   * @return the plugins installed in this repository
   */
  public Set getInstalledPlugins() {
    return installedPluginEntities;
  }


  public void setInstalledPlugins(Set<InstalledPluginEntity> installedPluginEntities) {
    this.installedPluginEntities = installedPluginEntities;
  }

  public Collection<LayerTypeEntity> getLayerTypes() {
    return layerTypes;
  }

  public void setLayerTypes(Collection<LayerTypeEntity> layerTypes) {
    this.layerTypes = layerTypes;
  }

  /**
   * Two instances are equal only if they are of the same concrete class and their id and uuid are
   * both equal. Unsaved instances have null ids, but their random UUIDs still keep them apart.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final RepositoryEntity other = (RepositoryEntity) obj;
    if (!Objects.equals(id, other.id)) {
      return false;
    }
    return Objects.equals(uuid, other.uuid);
  }

  @Override
  public int hashCode() {
    // Example: with id 7 and a uuid hash of h, the result is 13*(13*3+7)+h = 598+h. A null field
    // contributes 0.
    int hash = 3;
    hash = 13 * hash + (id != null ? id.hashCode() : 0);
    hash = 13 * hash + (uuid != null ? uuid.hashCode() : 0);
    return hash;
  }
}
