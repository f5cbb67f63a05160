/*
 * JPA entity for the symbol table. It carries a type discriminator, an optional alternative symbol
 * and a random UUID made at construction. It also holds owner, group and repository links, read
 * and write flags for owner, group and everyone, creation and modification stamps, a timed edit
 * lock, revision counters and per-language titles. The six flags can be handled one by one or
 * packed into a single int by getPermissions and setPermissions. Identity rests on both id and
 * uuid, and the history path and edited flag serve the HistoryEnabled contract.
 */
package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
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
import java.util.UUID;

import se.pelrabex.mt.web.beans.EmptyString;

@Entity
@Table(name = "symbol")
public class SymbolEntity implements Serializable, HistoryEnabled {
	/**
	 * The id comes from the id_gen table, from the row whose table_id is SYMBOL.
	 */
	@Id
	@Column(name = "id")
	@TableGenerator(name = "Symbol", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "SYMBOL", initialValue = 0)
	@GeneratedValue(generator = "Symbol")
	private long id;

	@Column(name = "alt_symbol")
	private String alternativeSymbol;

	/**
	 * The type is stored in the discriminator column; the protected constructor defaults it to
	 * "BUSINESS_OBJECT".
	 */
	@Column(name = "discriminator")
	private String objectType;

	@Column(name = "uuid")
	private String uuid;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_owner")
	private UserEntity owner;

	/**
	 * Read-only copy of fk_owner, written only through owner; groupID, repositoryID,
	 * lastModifiedByID and createdByID follow the same pattern for their columns.
	 */
	@Column(name = "fk_owner", insertable = false, updatable = false)
	private String ownerID;

	/**
	 * Exposed through getGroup and setGroup under that name.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_group")
	private GroupEntity _group;

	@Column(name = "fk_group", insertable = false, updatable = false)
	private Long groupID;

	/**
	 * The defaults give owner and group read and write, and everyone read only, so a fresh entity
	 * reports getPermissions() == 31 (1+2+4+8+16).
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

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_repository")
	private RepositoryEntity repositoryEntity;

	@Column(name = "fk_repository", insertable = false, updatable = false)
	private Long repositoryID;

	/**
	 * Each SymbolLanguageEntity owns the link through its symbolEntity field; getTitle scans this
	 * list.
	 */
	@OneToMany(mappedBy = "symbolEntity", cascade = CascadeType.ALL, fetch=FetchType.LAZY)
	private Collection<SymbolLanguageEntity> languages = new ArrayList<>();

	/**
	 * Both timestamps start at construction time; for a loaded row the stored column values take
	 * their place.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "last_modified")
	private Date lastModified = new Date();

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "created")
	private Date created = new Date();

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_last_modified_by")
	private UserEntity lastModifiedBy;

	@Column(name = "fk_last_modified_by", insertable = false, updatable = false)
	private String lastModifiedByID;

	/**
	 * Time the edit lock was taken; isLocked counts it as held for ten minutes after this moment,
	 * and null means unlocked.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "locked_date")
	private Date locked;

	@Column(name = "locked_by")
	private String lockedBy;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_created_by")
	private UserEntity createdBy;

	@Column(name = "fk_created_by", insertable = false, updatable = false)
	private String createdByID;

	/**
	 * Revisions start at 0; parentRevision is a nullable Integer, so a symbol with no source
	 * revision stores SQL NULL rather than 0.
	 */
	@Column(name = "rev")
	private int revision = 0;

	@Column(name = "rev_from")
	private Integer parentRevision;

	@Column(name = "rev_locked")
	private boolean revisionLocked = false;

	@OneToMany(mappedBy = "symbol", cascade = CascadeType.ALL, fetch=FetchType.LAZY)
	private Collection<RevisionLogEntity> revisionLog = new ArrayList<>();

	/**
	 * Inverse side of the many-to-many owned by SnapshotEntity.symbols; editing only this list
	 * writes nothing to the join table.
	 */
	@ManyToMany(mappedBy = "symbols")
	private Collection<SnapshotEntity> snapshots = new ArrayList<>();

	@Column(name = "alt_id")
	private String referenceID;
    
    @Column(name = "short_id")
    private String prefix;

    @Column(name = "short_id_locked")
    private boolean prefixLocked;

    @Column(name = "history_path")
	private String historyPath;

	/**
	 * New symbols start with historyEdited set to true.
	 */
	@Column(name = "history_edited")
	private boolean historyEdited = true;

    /**
     * Each flag has its own power-of-two bit, so the six fit in the low six bits (0 to 63);
     * getPermissions and setPermissions depend on these values.
     */
    private static final int OWNER_READ_BIT = 1;
    private static final int OWNER_WRITE_BIT = 2;
    private static final int GROUP_READ_BIT = 4;
    private static final int GROUP_WRITE_BIT = 8;
    private static final int ALL_READ_BIT = 16;
    private static final int ALL_WRITE_BIT = 32;

    /**
     * JPA needs a no-argument constructor; this one delegates with the default type and no
     * alternative symbol, so it still makes a UUID, which a load from the database then
     * overwrites.
     */
    protected SymbolEntity() {
        this("BUSINESS_OBJECT");
    }

    public SymbolEntity(String objectType) {
        this(objectType, null);
    }
    
    /**
     * Every new instance gets a fresh random UUID, which keeps unsaved symbols (all with id 0)
     * unequal to one another.
     */
    public SymbolEntity(String objectType, String alternativeSymbol) {
        this.objectType = objectType;
        this.alternativeSymbol = alternativeSymbol;
        this.uuid = UUID.randomUUID().toString();
    }

    public GroupEntity getGroup() {
        return this._group;
    }

    public void setGroup(GroupEntity _group) {
        this._group = _group;
    }

    public String getReferenceID() {
        return this.referenceID;
    }

    public void setReferenceID(String referenceID) {
        this.referenceID = referenceID;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public boolean isPrefixLocked() {
        return this.prefixLocked;
    }

    public void setPrefixLocked(boolean prefixLocked) {
        this.prefixLocked = prefixLocked;
    }

    public String getAlternativeSymbol() {
        return this.alternativeSymbol;
    }

   public void setAlternativeSymbol(String alternativeSymbol) {
       this.alternativeSymbol = alternativeSymbol;
   }

   public Date getCreated() {
	   return this.created;
   }

   public void setCreated(Date created) {
	   this.created = created;
   }

    public UserEntity getCreatedBy() {
        return this.createdBy;
    }

    public void setCreatedBy(UserEntity createdBy) {
        this.createdBy = createdBy;
    }

	@Override
	public boolean isHistoryEdited() {
		return this.historyEdited;
	}

	@Override
	public void setHistoryEdited(boolean historyEdited) {
		this.historyEdited = historyEdited;
	}

    @Override
    public String getHistoryPath() {
        return this.historyPath;
    }

    @Override
    public void setHistoryPath(String historyPath) {
        this.historyPath = historyPath;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Collection<SymbolLanguageEntity> getLanguages() {
        return languages;
    }

    public void setLanguages(Collection<SymbolLanguageEntity> languages) {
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

    public Date getLocked() {
        return locked;
    }

    public void setLocked(Date locked) {
        this.locked = locked;
    }

    public String getLockedBy() {
        return lockedBy;
    }

    public void setLockedBy(String lockedBy) {
        this.lockedBy = lockedBy;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public UserEntity getOwner() {
        return owner;
    }

    public void setOwner(UserEntity owner) {
        this.owner = owner;
    }

    public Integer getParentRevision() {
        return parentRevision;
    }

    public void setParentRevision(Integer parentRevision) {
        this.parentRevision = parentRevision;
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
     * ORs in the bit for each true flag; for example, owner read and write plus all read give
     * 1|2|16 = 19.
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
     * Inverse of getPermissions for values 0 to 63; bits above 32 are ignored. For example, 21
     * (16+4+1) sets ownerRead, groupRead and allRead and clears the other three.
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

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public boolean isRevisionLocked() {
        return revisionLocked;
    }

    public void setRevisionLocked(boolean revisionLocked) {
        this.revisionLocked = revisionLocked;
    }

    public Collection<RevisionLogEntity> getRevisionLog() {
        return revisionLog;
    }

    public void setRevisionLog(Collection<RevisionLogEntity> revisionLog) {
        this.revisionLog = revisionLog;
    }

    public Collection<SnapshotEntity> getSnapshots() {
        return snapshots;
    }

    public void setSnapshots(Collection<SnapshotEntity> snapshots) {
        this.snapshots = snapshots;
    }

    public String getUuid() {
        return EmptyString.value(uuid);
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    
    /**
     * Both id and uuid must match, so the same row loaded twice is equal, while two new symbols
     * with id 0 differ by uuid.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final SymbolEntity other = (SymbolEntity) obj;
        if (this.id != other.id) {
            return false;
        }
        if ((this.uuid == null) ? (other.uuid != null) : !this.uuid.equals(other.uuid)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Folds the 64-bit id into an int by XOR-ing its high and low halves, then mixes in the
        // uuid hash in step with equals.
        hash = 67 * hash + (int) (this.id ^ (this.id >>> 32));
        hash = 67 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }

    /**
     * Linear scan of the language entries; it returns the first entry whose LanguageEntity equals
     * lang, or null when lang is null or no entry matches.
     */
    public String getTitle(LanguageEntity lang) {
        if (lang == null) {
            return null;
        }
        for (SymbolLanguageEntity langEntry : getLanguages()) {
            if (langEntry.getLanguageEntity().equals(lang)) {
                return langEntry.getTitle();
            }
        }
        return null;
    }

    /**
     * The lock counts only while fewer than ten minutes have passed since locked. For a lock taken
     * at 12:00:00 the result is true at 12:09:59 and false at 12:10:00, because the comparison is
     * strict; lockedBy plays no part.
     */
    public boolean isLocked() {
        final int LOCK_TIME = 10 * 60 * 1000; // A lock expires after 10 minutes
        Date now = new Date();
        if (this.locked != null && this.locked.getTime() + LOCK_TIME > now.getTime()) {
            return true;
        } else {
            return false;
        }
    }
}
