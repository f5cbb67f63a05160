/*
 * Maps one row of the external_doc table as a JPA entity that holds ownership, audit data,
 * per-language content and six read/write permission flags. Fields are annotated, so the JPA
 * provider reads and writes fields directly rather than going through the setters. The title and
 * XML lookups scan the languages collection for the entry whose language equals the one asked for.
 * The permission flags are stored as six boolean columns, and getPermissions and setPermissions
 * convert them to and from one bit mask. The HistoryEnabled methods expose a history path and an
 * edited flag.
 */
package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import se.pelrabex.mt.server.DocumentSource;

@Entity
@Table(name = "external_doc")
public class ExternalDocEntity implements Serializable, HistoryEnabled {

  /**
   * Every instance, including one built by the provider before loading a row, starts with a fresh
   * random UUID and the URL source; values read from a row then replace both.
   */
  public ExternalDocEntity() {
    super();
    //generate a random uuid
    uuid = UUID.randomUUID().toString();
    //default behaviour, reference to a document url 
    documentSource = DocumentSource.URL;
  }

  public GroupEntity getGroup() {
    return _group;
  }

  public void setGroup(GroupEntity _group) {
    this._group = _group;
  }

  public boolean isCopyOnPublish() {
    return copyOnPublish;
  }

  public void setCopyOnPublish(boolean copyOnPublish) {
    this.copyOnPublish = copyOnPublish;
  }

  public boolean isShowInPanel() {
    return showInPanel;
  }

  public void setShowInPanel(boolean showInPanel) {
    this.showInPanel = showInPanel;
  }

  public Date getCreated() {
    return created;
  }

  public void setCreated(Date created) {
    this.created = created;
  }

  public UserEntity getCreatedBy() {
    return createdBy;
  }

  public void setCreatedBy(UserEntity createdBy) {
    this.createdBy = createdBy;
  }

  public DocumentSource getDocumentSource() {
    return documentSource;
  }

  public void setDocumentSource(DocumentSource documentSource) {
    this.documentSource = documentSource;
  }

  public List<DocumentTypeEntity> getDocumentTypeEntities() {
    return documentTypeEntities;
  }

  public void setDocumentTypeEntities(List<DocumentTypeEntity> documentTypeEntities) {
    this.documentTypeEntities = documentTypeEntities;
  }

  @Override
    public boolean isHistoryEdited() {
        return historyEdited;
    }

  @Override
    public void setHistoryEdited(boolean historyEdited) {
        this.historyEdited = historyEdited;
    }

  @Override
    public String getHistoryPath() {
        return historyPath;
    }

  @Override
    public void setHistoryPath(String historyPath) {
        this.historyPath = historyPath;
    }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public String getPrefix() {
    return prefix;
  }

  /**
   * While prefixLocked is true the call is silently ignored, so changing a locked prefix needs
   * setPrefixLocked(false) first. Loading from the database sets the field directly and is not
   * blocked by the lock.
   */
  public void setPrefix(String prefix) {
    if (!isPrefixLocked()) {
      this.prefix = prefix;
    }
  }

  public boolean isPrefixLocked() {
    return prefixLocked;
  }

  public void setPrefixLocked(boolean prefixLocked) {
    this.prefixLocked = prefixLocked;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public Collection<ExternalDocLanguageEntity> getLanguages() {
    return languages;
  }

  public void setLanguages(Collection<ExternalDocLanguageEntity> languages) {
    this.languages = languages;
  }

  public Date getLastModified() {
    return lastModified;
  }

  public void setLastModified(Date lastModified) {
    this.lastModified = lastModified;
  }

  public UserEntity getLastModifiedBy() {
    return lastModifiedBy;
  }

  public void setLastModifiedBy(UserEntity lastModifiedBy) {
    this.lastModifiedBy = lastModifiedBy;
  }

  public UserEntity getOwner() {
    return owner;
  }

  public void setOwner(UserEntity owner) {
    this.owner = owner;
  }

  public boolean isOwnerRead() {
    return ownerRead;
  }

  public void setOwnerRead(boolean ownerRead) {
    this.ownerRead = ownerRead;
  }

  public boolean isOwnerWrite() {
    return ownerWrite;
  }

  public void setOwnerWrite(boolean ownerWrite) {
    this.ownerWrite = ownerWrite;
  }

  public boolean isGroupRead() {
    return groupRead;
  }

  public void setGroupRead(boolean groupRead) {
    this.groupRead = groupRead;
  }

  public boolean isGroupWrite() {
    return groupWrite;
  }

  public void setGroupWrite(boolean groupWrite) {
    this.groupWrite = groupWrite;
  }

  public boolean isAllRead() {
    return allRead;
  }

  public void setAllRead(boolean allRead) {
    this.allRead = allRead;
  }

  public boolean isAllWrite() {
    return allWrite;
  }

  public void setAllWrite(boolean allWrite) {
    this.allWrite = allWrite;
  }

  /**
   * Packs the six flags into the low six bits. With the field defaults (everything except allWrite
   * true) the result is 0x01|0x02|0x04|0x08|0x10 = 0x1F = 31.
   */
  public int getPermissions() {
    int permissions = 0;
    if (ownerRead) {
      permissions |= OWNER_READ_BIT;
    }
    if (ownerWrite) {
      permissions |= OWNER_WRITE_BIT;
    }
    if (groupRead) {
      permissions |= GROUP_READ_BIT;
    }
    if (groupWrite) {
      permissions |= GROUP_WRITE_BIT;
    }
    if (allRead) {
      permissions |= ALL_READ_BIT;
    }
    if (allWrite) {
      permissions |= ALL_WRITE_BIT;
    }
    return permissions;
  }

  /**
   * Inverse of getPermissions; every flag is overwritten and bits above 0x20 are ignored. For
   * example, 0x25 (37) sets ownerRead, groupRead and allWrite and clears the other three.
   */
  public void setPermissions(int permissions) {
    ownerRead = (permissions & OWNER_READ_BIT) != 0;
    ownerWrite = (permissions & OWNER_WRITE_BIT) != 0;
    groupRead = (permissions & GROUP_READ_BIT) != 0;
    groupWrite = (permissions & GROUP_WRITE_BIT) != 0;
    allRead = (permissions & ALL_READ_BIT) != 0;
    allWrite = (permissions & ALL_WRITE_BIT) != 0;
  }

  public RepositoryEntity getRepositoryEntity() {
    return repositoryEntity;
  }

  public void setRepositoryEntity(RepositoryEntity repositoryEntity) {
    this.repositoryEntity = repositoryEntity;
  }

  public SymbolEntity getResponsible() {
    return responsible;
  }

  public void setResponsible(SymbolEntity responsible) {
    this.responsible = responsible;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  /**
   * Two entities are equal only if they are of exactly the same class and have both the same id
   * and the same uuid; two null uuids count as matching.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final ExternalDocEntity other = (ExternalDocEntity) obj;
    if (this.id != other.id) {
      return false;
    }
    if ((this.uuid == null) ? (other.uuid != null) : !this.uuid.equals(other.uuid)) {
      return false;
    }
    return true;
  }

  /**
   * Uses the same two fields as equals. The 64-bit id is folded to 32 bits by XOR-ing its high and
   * low halves, then mixed with the uuid hash using the multiplier 47.
   */
  @Override
  public int hashCode() {
    int hash = 3;
    hash = 47 * hash + (int) (this.id ^ (this.id >>> 32));
    hash = 47 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
    return hash;
  }

  /**
   * Returns the title of the first entry whose language equals lang, or null if there is none.
   * Each entry must have a non-null language, or the equals call throws.
   */
  public String getTitle(LanguageEntity lang) {
    for (ExternalDocLanguageEntity langEntry : getLanguages()) {
      if (langEntry.getLanguageEntity().equals(lang)) {
        return langEntry.getTitle();
      }
    }
    return null;
  }

  /**
   * Updates only the first matching entry; if no entry has this language, nothing changes and no
   * entry is created.
   */
  public void setTitle(LanguageEntity lang, String title) {
    for (ExternalDocLanguageEntity langEntry : getLanguages()) {
      if (langEntry.getLanguageEntity().equals(lang)) {
        langEntry.setTitle(title);
        break;
      }
    }
  }

  /**
   * Unlike getTitle this loop does not stop at a match, so when several entries share a language
   * the last one wins. A missing entry or null data yields an empty string instead of null.
   */
  public String getXMLData(LanguageEntity lang) {
    String xml = null;
    for (ExternalDocLanguageEntity eLang : languages) {
      if (eLang.getLanguageEntity().equals(lang))
        xml = eLang.getXmlData();
    }

    return (xml == null) ? "" : xml;
  }

  /**
   * Returns true only if a matching entry was found and updated; false means the collection was
   * left untouched.
   */
  public boolean setXMLData(LanguageEntity lang, String data) {
    boolean ret = false;
    for (ExternalDocLanguageEntity eLang : languages) {
      if (eLang.getLanguageEntity().equals(lang)) {
        eLang.setXmlData(data);
        ret = true;
        break;
      }
    }

    return ret;

  }

  /**
   * These read-only columns map the same foreign keys as the relation fields below. Only the
   * relations write them, and they give the raw key without loading the lazy related entity.
   */
  @Column(name = "fk_repository", insertable = false, updatable = false)
  private Long repositoryID;
  @Column(name = "fk_owner", insertable = false, updatable = false)
  private String ownerID;
  @Column(name = "fk_group", insertable = false, updatable = false)
  private Long groupID;
  @Column(name = "fk_last_modified_by", insertable = false, updatable = false)
  private String lastModifiedByID;
  @Column(name = "fk_created_by", insertable = false, updatable = false)
  private String createdByID;
  @Column(name = "fk_responsible", insertable = false, updatable = false)
  private Long responsibleID;
  /**
   * Links documents to types through the external_doc_doc_type join table: doc_id points here and
   * type_id points to the type.
   */
  @ManyToMany(fetch = FetchType.LAZY)
  @JoinTable(name = "external_doc_doc_type",
      joinColumns = {
        @JoinColumn(name = "doc_id")}, inverseJoinColumns = {
        @JoinColumn(name = "type_id")})
  private List<DocumentTypeEntity> documentTypeEntities = new ArrayList<DocumentTypeEntity>();
  /**
   * The owning side is the externalDocEntity field of each language entry, so a new entry added
   * here also needs that field set for its foreign key to be stored. Cascade ALL persists and
   * removes entries together with this document.
   */
  @OneToMany(
      mappedBy = "externalDocEntity",
      cascade = CascadeType.ALL,
      fetch = FetchType.LAZY)
  private Collection<ExternalDocLanguageEntity> languages = new ArrayList<ExternalDocLanguageEntity>();
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "fk_owner")
  private UserEntity owner;
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "fk_last_modified_by")
  private UserEntity lastModifiedBy;
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "fk_created_by")
  private UserEntity createdBy;
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "fk_responsible")
  private SymbolEntity responsible;

  /**
   * The bit values exist only for the int form used by get/setPermissions; the database stores the
   * six boolean columns, not this mask.
   */
  private static final int OWNER_READ_BIT = 0x01;
  private static final int OWNER_WRITE_BIT = 0x02;
  private static final int GROUP_READ_BIT = 0x04;
  private static final int GROUP_WRITE_BIT = 0x08;
  private static final int ALL_READ_BIT = 0x10;
  private static final int ALL_WRITE_BIT = 0x20;
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "fk_repository")
  private RepositoryEntity repositoryEntity;
  @Column(name = "uuid")
  private String uuid;
  @Column(name = "copy_on_publish")
  private boolean copyOnPublish = false;
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "fk_group")
  private GroupEntity _group;
  /**
   * Taken from the EXTERNAL_LINK row of the id_gen table when the entity is persisted; until then
   * it stays 0.
   */
  @Id
  @Column(name = "id")
  @TableGenerator(name = "ExternalDoc",
      table = "id_gen",
      pkColumnName = "table_id",
      valueColumnName = "id",
      pkColumnValue = "EXTERNAL_LINK",
      initialValue = 0)
  @GeneratedValue(generator = "ExternalDoc")
  private long id;
  /**
   * The defaults grant read to everyone and write to owner and group only, which gives the mask
   * 31.
   */
  @Column(name = "owner_read")
  private boolean ownerRead = true;
  @Column(name = "owner_write")
  private boolean ownerWrite = true;
  @Column(name = "group_read")
  private boolean groupRead = true;
  @Column(name = "group_write")
  private boolean groupWrite = true;
  @Column(name = "all_read")
  private boolean allRead = true;
  @Column(name = "all_write")
  private boolean allWrite = false;
  /**
   * Both timestamps default to construction time, and nothing in this class refreshes lastModified
   * later.
   */
  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "last_modified")
  private Date lastModified = new Date();
  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "created")
  private Date created = new Date();
  @Column(name = "history_path")
  private String historyPath;
  @Column(name = "history_edited")
  private boolean historyEdited = true;
  @Column(name = "show_in_panel")
  private boolean showInPanel = false;
  /**
   * Stored as the enum constant's name, so renaming a DocumentSource constant would leave existing
   * rows unreadable.
   */
  @Column(name = "document_data_type")
  @Enumerated(EnumType.STRING)
  private DocumentSource documentSource;
  @Column(name = "icon_url", nullable = true)
  private String icon;
  /**
   * Stored in short_id; setPrefix writes it only while the short_id_locked flag below is false.
   */
  @Column(name = "short_id")
  private String prefix;
  @Column(name = "short_id_locked")
  private boolean prefixLocked;
}
