/*
 * Maps one row of the "symbol" table as a JPA entity. It holds a symbol's identity, ownership, six
 * read/write permission flags, revision and lock state, and lazily loaded child collections such
 * as per-language titles, vertices and the revision log. Several foreign keys are mapped twice:
 * once as a lazy relation that JPA writes, and once as a read-only raw column so the key can be
 * read without loading the related row. getPermissions and setPermissions pack the six flags into
 * one int and unpack them again. Equality and hashing use both the generated id and the uuid.
 */
package se.pelrabex.mt.backend.web.db.entities;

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
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.persistence.annotations.BatchFetch;
import org.eclipse.persistence.annotations.BatchFetchType;

import se.pelrabex.mt.backend.web.utils.EmptyString;

@Entity
@Table(name = "symbol")
public class SymbolEntity implements Serializable, HistoryEnabled {

    /**
     * Values come from the shared id_gen table, in the row whose table_id is "SYMBOL". The field
     * stays null until the provider assigns it on persist.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "Symbol",
                    table = "id_gen",
                    pkColumnName = "table_id",
                    valueColumnName = "id",
                    pkColumnValue = "SYMBOL",
                    initialValue = 0)
    @GeneratedValue(generator = "Symbol")
    private Long id;

    @Column(name = "alt_symbol")
    private String alternativeSymbol;

    /**
     * Stored in the "discriminator" column as a plain string. The no-arg constructor defaults it
     * to "BUSINESS_OBJECT".
     */
    @Column(name = "discriminator")
    private String objectType;

    /**
     * Every constructor fills this with a random UUID. When a row is loaded, the provider
     * overwrites it with the stored value, so the random value only survives for new entities.
     */
    @Column(name = "uuid")
    private String uuid;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_owner")
    private UserEntity owner;

    /**
     * Read-only mirror of fk_owner (insertable and updatable are false). setOwner does not change
     * it, so it shows the column as last read, not the owner just assigned.
     */
    @Column(name = "fk_owner", insertable = false, updatable = false)
    private String ownerID;

    /**
     * A null value stands for the default group. getGroup and setGroup translate between null and
     * that default.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_group")
    private GroupEntity _group;

    @Column(name = "fk_group", insertable = false, updatable = false)
    private Long groupID;

    /**
     * The defaults give the owner and the group read and write access, and everyone else read
     * only. That is bitmask 31 in getPermissions.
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
     * CascadeType.ALL makes persist, merge and remove on the symbol also apply to its language
     * titles.
     */
    @OneToMany(mappedBy = "symbolEntity", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private Collection<SymbolLanguageEntity> languages = new ArrayList<>();

    /**
     * Both timestamps are truncated to whole seconds at construction. Loading a row replaces them
     * with the stored values.
     */
    @Column(name = "last_modified")
    private Instant lastModified = Instant.now().truncatedTo(ChronoUnit.SECONDS);

    @Column(name = "created")
    private Instant created = Instant.now().truncatedTo(ChronoUnit.SECONDS);

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_last_modified_by")
    private UserEntity lastModifiedBy;

    @Column(name = "fk_last_modified_by", insertable = false, updatable = false)
    private String lastModifiedByID;

    /**
     * The moment the lock was taken. isLocked treats it as expiring ten minutes later, and a null
     * value means unlocked.
     */
    @Column(name = "locked_date")
    private Instant locked;

    @Column(name = "locked_by")
    private String lockedBy;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_created_by")
    private UserEntity createdBy;

    @Column(name = "fk_created_by", insertable = false, updatable = false)
    private String createdByID;

    /**
     * Starts at 0 for a new symbol. getRevision unboxes it to an int.
     */
    @Column(name = "rev")
    private Integer revision = 0;

    @Column(name = "rev_from")
    private Integer parentRevision;

    @Column(name = "rev_locked")
    private boolean revisionLocked = false;

    @OneToMany(mappedBy = "symbol", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private Collection<RevisionLogEntity> revisionLog = new ArrayList<>();

    @OneToMany(mappedBy = "symbolEntity", cascade = CascadeType.ALL,  fetch = FetchType.LAZY)
    private Collection<VertexEntity> vertices = new ArrayList<>();

    /**
     * Unlike languages, vertices and links, this collection and the attributes and breakdowns
     * collections have no cascade, so their rows must be persisted and removed on their own.
     */
    @OneToMany(mappedBy = "symbolEntity", fetch = FetchType.LAZY)
    private Collection<PluginDataEntity> pluginData = new ArrayList<>();

    /**
     * This is the inverse side of the many-to-many owned by SnapshotEntity.symbols. Standard JPA
     * writes the join rows from that side, so editing only this collection is not stored.
     */
    @ManyToMany(mappedBy = "symbols")
    private Collection<SnapshotEntity> snapshots = new ArrayList<>();

    /**
     * EclipseLink batch fetching with an IN query loads these rows for many symbols in one query,
     * instead of one query per symbol.
     */
    @OneToMany(mappedBy = "symbolEntity", fetch = FetchType.LAZY)
    @BatchFetch(BatchFetchType.IN)
    private Collection<DescriptionEntity> attributes = new ArrayList<>();

    /**
     * When loaded, the links are sorted by their position attribute in ascending order.
     */
    @OneToMany(mappedBy = "symbolEntity", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @OrderBy("position ASC")
    private Collection<ExternalDocLinkEntity> externalDocLinks = new ArrayList<>();

    @OneToMany(mappedBy = "symbolEntity")
    @BatchFetch(BatchFetchType.IN)
    private Collection<BreakDownEntity> breakdowns = new ArrayList<>();

    /**
     * When set, this value takes priority over uuid in getWebID.
     */
    @Column(name = "alt_id")
    private String referenceId;

    @Column(name = "short_id")
    private String prefix;

    @Column(name = "short_id_locked")
    private boolean prefixLocked;

    @Column(name = "history_path")
    private String historyPath;

    @Column(name = "history_edited")
    private boolean historyEdited = true;

    /* required */
    protected SymbolEntity(){
        // The no-argument constructor that JPA needs. It delegates so that objectType and uuid are
        // still initialised.
        this("BUSINESS_OBJECT");
    }

    public SymbolEntity(String objectType) {
        this(objectType, null);
    }

    /**
     * alternativeSymbol may be null, which is what the one-argument constructor passes.
     */
    public SymbolEntity(String objectType, String alternativeSymbol){
        this.objectType = objectType;
        this.alternativeSymbol = alternativeSymbol;
        this.uuid = UUID.randomUUID().toString();
    }

    public Collection<ExternalDocLinkEntity> getExternalDocLinks() {
        return externalDocLinks;
    }

    public void setExternalDocLinks(Collection<ExternalDocLinkEntity> externalDocLinks) {
        this.externalDocLinks = externalDocLinks;
    }

    public Collection<BreakDownEntity> getBreakdowns() {
        return breakdowns;
    }

    public void setBreakdowns(Collection<BreakDownEntity> breakdowns) {
        this.breakdowns = breakdowns;
    }

    public Collection<DescriptionEntity> getAttributes() {
        return attributes;
    }

    public void setAttributes(Collection<DescriptionEntity> attributes) {
        this.attributes = attributes;
    }

    public GroupEntity getGroup() {
        // Never hands back null for a stored null; callers get GroupEntity.getDefault() instead.
        return _group == null ? GroupEntity.getDefault() : _group;
    }

    public void setGroup(GroupEntity _group) {
        // Both null and the group whose uuid matches PermissionGroupEntity.getDefaultGroupId() are
        // stored as null. The default group is therefore never saved as an fk_group reference.
        if(_group == null || _group.getUuid().equals(PermissionGroupEntity.getDefaultGroupId())) {
            this._group = null;
        } else {
            this._group = _group;
        }
    }

    public String getReferenceId() {
        return referenceId;
    }

    public String getWebID() {
        // Only null falls through to the uuid, because Optional.ofNullable checks for null only.
        // An empty referenceId is returned as it is.
        return Optional.ofNullable(getReferenceId()).orElse(getUuid());
    }

    public void setReferenceId(String referenceID) {
        this.referenceId = referenceID;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public boolean isPrefixLocked() {
        return prefixLocked;
    }

    public void setPrefixLocked(boolean prefixLocked) {
        this.prefixLocked = prefixLocked;
    }

    public String getAlternativeSymbol() {
        return alternativeSymbol;
    }

    public void setAlternativeSymbol(String alternativeSymbol) {
        this.alternativeSymbol = alternativeSymbol;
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

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Collection<SymbolLanguageEntity> getLanguages() {
        return languages;
    }

    public void setLanguages(Collection<SymbolLanguageEntity> languages) {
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

    public Instant getLocked() {
        return locked;
    }

    public void setLocked(Instant locked) {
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
     * Each flag has its own bit, so any mix of the six fits in values 0 to 63.
     */
    private static final int OWNER_READ_BIT = 1;
    private static final int OWNER_WRITE_BIT = 2;
    private static final int GROUP_READ_BIT = 4;
    private static final int GROUP_WRITE_BIT = 8;
    private static final int ALL_READ_BIT = 16;
    private static final int ALL_WRITE_BIT = 32;

    /**
     * ORs in the bit of each true flag. For example, with the defaults (all true except allWrite)
     * the result is 1+2+4+8+16 = 31, and owner read alone gives 1.
     */
    public int getPermissions(){
        int permissions = 0;
        if(ownerRead){
            permissions |= OWNER_READ_BIT;
        }
        if(ownerWrite){
            permissions |= OWNER_WRITE_BIT;
        }
        if(groupRead){
            permissions |= GROUP_READ_BIT;
        }
        if(groupWrite){
            permissions |= GROUP_WRITE_BIT;
        }
        if(allRead){
            permissions |= ALL_READ_BIT;
        }
        if(allWrite){
            permissions |= ALL_WRITE_BIT;
        }
        return permissions;
    }

    /**
     * Every flag is overwritten, so bits left out of the argument clear their flag, and bits above
     * 32 are ignored. For example, 21 = 16+4+1 sets ownerRead, groupRead and allRead, and turns
     * off all three write flags.
     */
    public void setPermissions(int permissions){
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

    public Collection<VertexEntity> getVertices() {
        return vertices;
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
     * Both the id and the uuid must match. Two unsaved entities, whose ids are both null, are
     * equal only if their uuids match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SymbolEntity other = (SymbolEntity) obj;
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        return Objects.equals(this.uuid, other.uuid);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals. Because the id is generated on persist, a new
        // entity's hash differs before and after persisting.
        int hash = 7;
        hash = 67 * hash + Objects.hashCode(this.id);
        hash = 67 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }

    /**
     * Scans the lazily loaded languages collection in order and returns the first entry whose
     * language equals lang. It returns null for a null lang or when no entry matches.
     */
    public String getTitle(LanguageEntity lang){
        if(lang == null){
            return null;
        }
        for(SymbolLanguageEntity langEntry : getLanguages()){
            if(langEntry.getLanguageEntity().equals(lang)){
                return langEntry.getTitle();
            }
        }
        return null;
    }

    /**
     * Finds the same entry as getTitle, but prefers its raw title and falls back to the title only
     * when the raw title is null.
     */
    public String getRawTitle(LanguageEntity lang){
        if(lang == null){
            return null;
        }
        for(SymbolLanguageEntity langEntry : getLanguages()){
            if(langEntry.getLanguageEntity().equals(lang)){
                String rawTitle = langEntry.getRawTitle();
                return rawTitle != null ? rawTitle : langEntry.getTitle();
            }
        }
        return null;
    }

    public boolean isLocked() {
        // 10 × 60 × 1000 = 600000 ms, which is ten minutes.
        final int LOCK_TIME = 10 * 60 * 1000;

        Instant now = Instant.now();
        // The lock holds strictly before expiry. Locked at 12:00:00, it reports true at 12:09:59
        // and false at exactly 12:10:00, because isAfter is false for an equal instant.
        return locked != null && locked.plus(LOCK_TIME, ChronoUnit.MILLIS).isAfter(now);
    }
}
