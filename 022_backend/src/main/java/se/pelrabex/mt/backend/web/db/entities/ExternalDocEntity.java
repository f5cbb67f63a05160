/*
 * Maps an externally sourced document onto the external_doc table. Per-language titles and XML
 * live in ExternalDocLanguageEntity children, document types in a many-to-many join table, and
 * ownership in owner, group and six read/write flags. Each lazy association sits beside a
 * read-only mirror of its foreign-key column. The flags can be read or written one by one, or
 * packed into a six-bit mask through getPermissions and setPermissions. The group setter stores
 * the default group as null and the getter maps null back to it, and setPrefix does nothing while
 * the prefix is locked.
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
import jakarta.persistence.JoinTable;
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
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import se.pelrabex.mt.backend.web.db.InternalDocumentSource;

/**
 * Represents an external document.
 */
@Entity
@Table(name = "external_doc")
public class ExternalDocEntity implements Serializable, HistoryEnabled {

    /**
     * Ids come from the EXTERNAL_LINK row of the shared id_gen table.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(
        name = "ExternalDoc",
        table = "id_gen",
        pkColumnName = "table_id",
        valueColumnName = "id",
        pkColumnValue = "EXTERNAL_LINK",
        initialValue = 0)
    @GeneratedValue(generator = "ExternalDoc")
    private Long id;

    @Column(name = "uuid")
    private String uuid;

    @Column(name = "copy_on_publish")
    private boolean copyOnPublish = false;

    /**
     * Stored as the enum constant name, so renaming a constant breaks existing rows; new instances
     * start as URL.
     */
    @Column(name = "document_data_type")
    @Enumerated(EnumType.STRING)
    private InternalDocumentSource documentSource;

    /**
     * Owning side of the document-type relation: changes to this list are what get written to
     * external_doc_doc_type.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(
        name = "external_doc_doc_type",
        joinColumns = @JoinColumn(name = "doc_id"),
        inverseJoinColumns = @JoinColumn(name = "type_id"))
    private List<DocumentTypeEntity> documentTypeEntities = new ArrayList<>();

    /**
     * Lazy, like the other associations here; repositoryID below reads the same fk_repository
     * value without loading the repository.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_repository")
    private RepositoryEntity repositoryEntity;

    //read-only view of the fk_repository column
    @Column(name = "fk_repository", insertable = false, updatable = false)
    private Long repositoryID;

    /**
     * Cascade ALL ties each language row's lifecycle to this document. The children hold the
     * foreign key through externalDocEntity, so a new child must point back at this document
     * before it is saved.
     */
    @OneToMany(mappedBy = "externalDocEntity",
               cascade = CascadeType.ALL,
               fetch = FetchType.LAZY)
    private Collection<ExternalDocLanguageEntity> languages = new ArrayList<>();

    /**
     * Owner, last-modified-by and created-by are users, so their mirrored id columns are Strings,
     * unlike the Long ids of the other mirrors.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_owner")
    private UserEntity owner;

    //read-only view of the fk_owner column
    @Column(name = "fk_owner", insertable = false, updatable = false)
    private String ownerID;

    /**
     * Null means the default group: setGroup never stores the default group here, and getGroup
     * substitutes it on read.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_group")
    private GroupEntity _group;

    //read-only view of the fk_group column
    @Column(name = "fk_group", insertable = false, updatable = false)
    private Long groupID;

    /**
     * The default flags grant owner read and write, group read and write, and read to everyone,
     * giving a packed mask of 31; only all_write starts off.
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
     * Both timestamps default to the construction time cut to whole seconds; a loaded row replaces
     * them with its stored values.
     */
    @Column(name = "last_modified")
    private Instant lastModified = Instant.now().truncatedTo(
        ChronoUnit.SECONDS);

    @Column(name = "created")
    private Instant created = Instant.now().truncatedTo(ChronoUnit.SECONDS);

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_last_modified_by")
    private UserEntity lastModifiedBy;

    //read-only view of the fk_last_modified_by column
    @Column(name = "fk_last_modified_by", insertable = false, updatable = false)
    private String lastModifiedByID;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_created_by")
    private UserEntity createdBy;

    //read-only view of the fk_created_by column
    @Column(name = "fk_created_by", insertable = false, updatable = false)
    private String createdByID;

    /**
     * The responsible party is a SymbolEntity, not a user.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_responsible")
    private SymbolEntity responsible;

    //read-only view of the fk_responsible column
    @Column(name = "fk_responsible", insertable = false, updatable = false)
    private Long responsibleID;

    /**
     * The history path and edited flag are the HistoryEnabled state, exposed through the
     * overridden accessors below.
     */
    @Column(name = "history_path")
    private String historyPath;

    /**
     * Defaults to true, so a newly built document counts as edited.
     */
    @Column(name = "history_edited")
    private boolean historyEdited = true;

    @Column(name = "show_in_panel")
    private boolean showInPanel = false;

    @Column(name = "icon_url", nullable = true)
    private String icon;

    @Column(name = "short_id")
    private String prefix;

    @Column(name = "short_id_locked")
    private boolean prefixLocked;

    /**
     * Bit values used by getPermissions and setPermissions, one per flag, from owner read (1) to
     * all write (32).
     */
    private final static int OWNER_READ_BIT = 1;
    private final static int OWNER_WRITE_BIT = 2;
    private final static int GROUP_READ_BIT = 4;
    private final static int GROUP_WRITE_BIT = 8;
    private final static int ALL_READ_BIT = 16;
    private final static int ALL_WRITE_BIT = 32;

    /**
     * Draws a fresh random UUID and starts with URL as the document source. The uuid is replaced
     * when a stored row is loaded.
     */
    public ExternalDocEntity() {
        this.uuid = UUID.randomUUID().toString();
        this.documentSource = InternalDocumentSource.URL;
    }

    /**
     * A null group column is read back as GroupEntity.getDefault(), so callers see the default
     * group instead of null.
     */
    public GroupEntity getGroup() {
        return _group == null
            ? GroupEntity.getDefault()
            : _group;
    }

    /**
     * Stores null for a null group or for one whose uuid equals
     * PermissionGroupEntity.getDefaultGroupId(), so the default group is never written as a
     * foreign key. A non-null group must have a non-null uuid, or the equals call throws.
     */
    public void setGroup(GroupEntity group) {
        if (group != null && !group.getUuid().equals(
                PermissionGroupEntity.getDefaultGroupId())) {
            this._group = group;
        } else {
            this._group = null;
        }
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

    public Instant getCreated() {
        return created;
    }

    public void setCreated(Instant created) {
        this.created = created;
    }

    public UserEntity getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(UserEntity createdBy) {
        this.createdBy = createdBy;
    }

    public InternalDocumentSource getDocumentSource() {
        return documentSource;
    }

    public void setDocumentSource(InternalDocumentSource documentSource) {
        this.documentSource = documentSource;
    }

    public List<DocumentTypeEntity> getDocumentTypeEntities() {
        return documentTypeEntities;
    }

    public void setDocumentTypeEntities(
            List<DocumentTypeEntity> documentTypeEntities) {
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
     * Silently ignored while the prefix is locked; to change a locked prefix, call
     * setPrefixLocked(false) first.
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

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Collection<ExternalDocLanguageEntity> getLanguages() {
        return languages;
    }

    public void setLanguages(
            Collection<ExternalDocLanguageEntity> languages) {
        this.languages = languages;
    }

    public Instant getLastModified() {
        return lastModified;
    }

    public void setLastModified(Instant lastModified) {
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
     * Packs the six flags into an int by adding each set flag's bit. For example, owner read and
     * write plus all read gives 1 + 2 + 16 = 19.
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
     * Unpacks a mask into all six flags at once, overwriting each. setPermissions(5) leaves owner
     * read and group read on and the rest off, and bits above 32, such as 64, are ignored.
     */
    public void setPermissions(int permissions) {

        this.ownerRead = (permissions & OWNER_READ_BIT) != 0;
        this.ownerWrite = (permissions & OWNER_WRITE_BIT) != 0;
        this.groupRead = (permissions & GROUP_READ_BIT) != 0;
        this.groupWrite = (permissions & GROUP_WRITE_BIT) != 0;
        this.allRead = (permissions & ALL_READ_BIT) != 0;
        this.allWrite = (permissions & ALL_WRITE_BIT) != 0;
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
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /*
     * Object methods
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
        // Equal only when both id and uuid match; two unsaved documents with null ids compare by
        // uuid alone.
        if (!java.util.Objects.equals(this.id, other.id)) {
            return false;
        }
        return java.util.Objects.equals(this.uuid, other.uuid);
    }

    @Override
    public int hashCode() {
        // Combines the same id and uuid that equals compares; a null id or uuid adds 0.
        int hash = 3;
        hash = 47 * hash + Objects.hashCode(this.id);
        hash = 47 * hash + (this.uuid != null
                            ? this.uuid.hashCode()
                            : 0);
        return hash;
    }

    /**
     * Matches on language id rather than LanguageEntity.equals, and returns the first match's
     * title. Returns null when no language row matches; a null language throws.
     */
    public String getTitle(LanguageEntity language) {

        for (ExternalDocLanguageEntity l : getLanguages()) {
            if (Objects.equals(l.getLanguageID(), language.getId())) {
                return l.getTitle();
            }
        }

        return null;
    }

    /**
     * Matches with LanguageEntity.equals and updates only the first match. If no row exists for
     * the language, nothing is created and the title is dropped.
     */
    public void setTitle(LanguageEntity language, String title) {

        for (ExternalDocLanguageEntity l : getLanguages()) {
            if (l.getLanguageEntity().equals(language)) {
                l.setTitle(title);
                break;
            }
        }
    }

    /**
     * Scans all rows without stopping, so if several match, the last one's XML wins. No match or
     * null XML gives an empty string instead of null.
     */
    public String getXMLData(LanguageEntity language) {

        String xml = null;

        for (ExternalDocLanguageEntity eLang : this.languages) {
            if (eLang.getLanguageEntity().equals(language)) {
                xml = eLang.getXmlData();
            }
        }

        return xml == null
            ? ""
            : xml;
    }

    /**
     * Updates the first matching row and returns true. Returns false when no row exists for the
     * language, since no new row is added.
     */
    public boolean setXMLData(LanguageEntity language, String xmlData) {

        for (ExternalDocLanguageEntity eLang : this.languages) {

            if (eLang.getLanguageEntity().equals(language)) {
                eLang.setXmlData(xmlData);
                return true;
            }
        }

        return false;
    }

    /**
     * Includes the lazy collections and associations, so when they are not yet loaded this needs
     * an open persistence context to initialize them.
     */
    @Override
    public String toString() {
        return "ExternalDocEntity{"
               + "id=" + id
               + ", uuid='" + uuid + '\''
               + ", copyOnPublish=" + copyOnPublish
               + ", documentSource=" + documentSource
               + ", documentTypeEntities=" + documentTypeEntities
               + ", repositoryEntity=" + repositoryEntity
               + ", repositoryID=" + repositoryID
               + ", languages=" + languages
               + ", owner=" + owner
               + ", ownerID='" + ownerID + '\''
               + ", _group=" + _group
               + ", groupID=" + groupID
               + ", ownerRead=" + ownerRead
               + ", ownerWrite=" + ownerWrite
               + ", groupRead=" + groupRead
               + ", groupWrite=" + groupWrite
               + ", allRead=" + allRead
               + ", allWrite=" + allWrite
               + ", lastModified=" + lastModified
               + ", created=" + created
               + ", lastModifiedBy=" + lastModifiedBy
               + ", lastModifiedByID='" + lastModifiedByID + '\''
               + ", createdBy=" + createdBy
               + ", createdByID='" + createdByID + '\''
               + ", responsible=" + responsible
               + ", responsibleID=" + responsibleID
               + ", historyPath='" + historyPath + '\''
               + ", historyEdited=" + historyEdited
               + ", showInPanel=" + showInPanel
               + ", icon='" + icon + '\''
               + ", prefix='" + prefix + '\''
               + ", prefixLocked=" + prefixLocked
               + '}';
    }
}
