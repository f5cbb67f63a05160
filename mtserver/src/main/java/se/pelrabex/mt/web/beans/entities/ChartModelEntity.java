/*
 * JPA entity for one stored chart model: its vertices and edges, titled language entries, owner
 * and group, six access flags, revision and history data, workflow state, lock timestamp and
 * subscribers. Services elsewhere run the named JPQL and native queries declared here by name, and
 * most of them pick models through their link to a snapshot. getPermissions and setPermissions
 * turn the six flags into an int bitmask and back. Subscribers are split by subtype across three
 * collections that share one join table; addSubscriber and removeSubscriber also update the
 * subscriber's side in memory, while setSubscribers changes only this side. Identity rests on id
 * plus uuid, and a lock counts only for five minutes after its timestamp.
 */
package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedNativeQueries;
import jakarta.persistence.NamedNativeQuery;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.util.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import se.pelrabex.mt.web.beans.EmptyString;

/**
 *
 * Model presents a list of objects - vertices (nodes) and edges (links).
 */
@Entity
@Table(name = "model")
@DiscriminatorColumn(name = "discriminator")
@DiscriminatorValue("DEFAULT_MODEL")
@NamedQueries({
    // Most of these queries join m.snapshots and filter on one snapshot id, so a model is found
    // only while it is linked to that snapshot. Several rows can share a uuid and differ by
    // revision, which is why modelIdByUuidAndRevision needs both values. Queries that select
    // several fields, such as removedModels, return Object[] rows in the order given. In
    // draftModelByCode the IS NULL test is needed because a SQL <> comparison against a null
    // workflowState is not true, so those rows would be dropped without it. lockedModelRevisions
    // sorts by revision descending, so its first row is the highest locked revision.
    @NamedQuery(name = "HistoryService.modelInSnapshot",
            query = "SELECT m.id FROM ChartModelEntity m JOIN m.snapshots sn WHERE sn.id = ?1 AND m.uuid "
                    + "= ?2"),
    @NamedQuery(name = "HistoryService.removedModels",
            query = "SELECT m.id, m.uuid, m.revision, m.historyPath FROM ChartModelEntity m WHERE m.uuid "
                    + "IN :uuidList"),
    @NamedQuery(name = "ModelService.countPerModelType",
            query = "SELECT m.modelType, COUNT(m) FROM ChartModelEntity m JOIN m.snapshots sn WHERE sn.id "
                    + "= :snapshotID GROUP BY m.modelType"),
    @NamedQuery(name = "ModelService.modelByUuid",
            query = "SELECT m.id FROM ChartModelEntity m JOIN m.snapshots sn WHERE sn.id = :snapshotID "
                    + "AND m.uuid = :uuid"),
    @NamedQuery(name = "ModelService.modelIdByPrefixInSnapshot",
            query = "SELECT m.id FROM ChartModelEntity m JOIN m.snapshots sn WHERE sn.id = :snapshotID "
                    + "AND m.prefix = :prefix"),
    @NamedQuery(name = "ModelService.modelIdByReferenceInSnapshot",
            query = "SELECT m.id FROM ChartModelEntity m JOIN m.snapshots sn WHERE sn.id = :snapshotID "
                    + "AND m.referenceID = :referenceID"),
    @NamedQuery(name = "ModelService.modelIdByUuidAndRevision",
            query = "SELECT m.id FROM ChartModelEntity m WHERE m.uuid = :uuid AND m.revision = :revision"),
    @NamedQuery(name = "ModelService.modelsByIds",
            query = "SELECT m FROM ChartModelEntity m WHERE m.id IN :idList"),
    @NamedQuery(name = "ModelService.modelsByUuidsInSnapshot",
            query = "SELECT m FROM ChartModelEntity m JOIN m.snapshots sn WHERE sn.id = :snapshotID AND "
                    + "m.uuid IN :uuidList"),
    @NamedQuery(name = "ModelService.modelsInSnapshot",
            query = "SELECT m FROM ChartModelEntity m JOIN m.snapshots sn WHERE sn.id = :snapshotID"),
    @NamedQuery(name = "ModelService.modelsInSnapshotByModelType",
            query = "SELECT m FROM ChartModelEntity m JOIN m.snapshots sn WHERE sn.id = :snapshotID AND "
                    + "m.modelType = :modelType"),
    @NamedQuery(name = "ModelService.snapshotModelIds",
            query = "SELECT m.id FROM ChartModelEntity m JOIN m.snapshots sn WHERE sn.id = :snapshotID"),
    @NamedQuery(name = "ModelService.snapshotModelIdsByModelType",
            query = "SELECT m.id FROM ChartModelEntity m JOIN m.snapshots sn WHERE sn.id = :snapshotID "
                    + "AND m.modelType = :modelType"),
    @NamedQuery(name = "ModelService.snapshotModelUuids",
            query = "SELECT m.uuid FROM ChartModelEntity m JOIN m.snapshots sn WHERE sn.id = :snapshotID"),
    @NamedQuery(name = "PluginDataService.modelsLastModified",
            query = "SELECT m.id, m.lastModified FROM ChartModelEntity m WHERE m.id IN :idList"),
    @NamedQuery(name = "QueryService.lockedModelRevisions",
            query = "SELECT m FROM ChartModelEntity m WHERE m.repositoryID = :repositoryID AND m.uuid = "
                    + ":uuid AND m.revisionLocked = true ORDER BY m.revision DESC"),
    @NamedQuery(name = "RepositoryService.draftModelByCode",
            query = "SELECT m.id FROM ChartModelEntity m WHERE m.referenceID = :code AND "
                    + "m.repositoryEntity.draft = true AND (m.workflowState IS NULL OR m.workflowState <> "
                    + ":archived) ORDER BY m.id DESC"),
    @NamedQuery(name = "RepositoryService.modelCount",
            query = "SELECT COUNT(m) FROM ChartModelEntity m JOIN m.snapshots sn WHERE sn.repositoryID = "
                    + ":repositoryID AND sn.active = true"),
    @NamedQuery(name = "RevisionService.modelRevisions",
            query = "SELECT m FROM ChartModelEntity m WHERE m.repositoryID = :repositoryID AND m.uuid = "
                    + ":uuid ORDER BY m.revision")
})
@NamedNativeQueries({
    // Native queries use raw table and column names and only positional parameters. Apart from
    // usersByWorkflowRole, they declare no result class, so the find queries return untyped rows
    // and the count queries return a single scalar. The find queries inner-join language_model: a
    // model with two language rows yields two rows, and a model with none is left out.
    // customer_group is left-joined, so a model without a group still appears, with a null group
    // uuid. api.model.count counts join rows, so a model linked to two active snapshots of the
    // repository is counted twice.
    @NamedNativeQuery(name = "ModelService.usersByWorkflowRole",
            query = "SELECT u.* FROM users u JOIN maintainers r ON r.fk_user = u.user_id WHERE r.fk_model "
                    + "= ?1 AND r.workflow_role = ?2 ORDER BY u.user_id",
            resultClass = UserEntity.class),
    @NamedNativeQuery(name = "api.model.count",
            query = "SELECT COUNT(*) FROM model m JOIN snapshot_model sm ON sm.fk_model = m.model_id JOIN "
                    + "snapshot s ON s.id = sm.fk_snapshot WHERE s.fk_repository = ?1 AND s.active = 1"),
    @NamedNativeQuery(name = "api.model.countCtx",
            query = "SELECT COUNT(*) FROM model_context_entry e WHERE e.fk_context = ?1"),
    @NamedNativeQuery(name = "api.model.find",
            query = "SELECT m.model_id, m.uuid, m.model_type, m.rev, m.rev_from, m.rev_locked, m.alt_id, "
                    + "m.short_id, m.workflow_state, m.last_modified, m.created, m.fk_owner, m.fk_group, "
                    + "m.fk_last_modified_by, l.ikon, lm.title, m.owner_read, m.owner_write, m.group_read, "
                    + "m.group_write, m.all_read, m.all_write, g.uuid, m.fk_owner FROM model m JOIN "
                    + "language_model lm ON lm.fk_model = m.model_id JOIN user_language l ON l.id = "
                    + "lm.fk_language LEFT JOIN customer_group g ON g.id = m.fk_group JOIN snapshot_model "
                    + "sm ON sm.fk_model = m.model_id JOIN snapshot s ON s.id = sm.fk_snapshot WHERE "
                    + "s.fk_repository = ?1 AND s.active = 1 ORDER BY m.model_id"),
    @NamedNativeQuery(name = "api.model.findCtx",
            query = "SELECT m.model_id, m.uuid, m.model_type, m.rev, m.rev_from, m.rev_locked, m.alt_id, "
                    + "m.short_id, m.workflow_state, m.last_modified, m.created, m.fk_owner, m.fk_group, "
                    + "m.fk_last_modified_by, l.ikon, lm.title, m.owner_read, m.owner_write, m.group_read, "
                    + "m.group_write, m.all_read, m.all_write, g.uuid, m.fk_owner FROM model m JOIN "
                    + "language_model lm ON lm.fk_model = m.model_id JOIN user_language l ON l.id = "
                    + "lm.fk_language LEFT JOIN customer_group g ON g.id = m.fk_group JOIN "
                    + "model_context_entry e ON e.fk_model = m.model_id WHERE e.fk_context = ?1 ORDER BY "
                    + "m.model_id"),
    @NamedNativeQuery(name = "api.model.findSingle",
            query = "SELECT m.model_id, m.uuid, m.model_type, m.rev, m.rev_from, m.rev_locked, m.alt_id, "
                    + "m.short_id, m.workflow_state, m.last_modified, m.created, m.fk_owner, m.fk_group, "
                    + "m.fk_last_modified_by, l.ikon, lm.title, m.owner_read, m.owner_write, m.group_read, "
                    + "m.group_write, m.all_read, m.all_write, g.uuid, m.fk_owner FROM model m JOIN "
                    + "language_model lm ON lm.fk_model = m.model_id JOIN user_language l ON l.id = "
                    + "lm.fk_language LEFT JOIN customer_group g ON g.id = m.fk_group WHERE m.model_id = ?1")
})
public class ChartModelEntity implements Serializable, HistoryEnabled {

    /**
     * Generated from the "MODEL" row of the id_gen table. The field starts at 0L rather than null
     * because hashCode dereferences id.
     */
    @Id
    @Column(name = "model_id")
    @TableGenerator(name = "Model", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "MODEL", initialValue = 0)
    @GeneratedValue(generator = "Model")
    private Long id = 0L;

    // Identifies the model across its revisions. Queries match rows by uuid and revision together,
    // and equals and hashCode read this raw field rather than getUuid.
    @Column(name = "uuid")
    private String uuid;

    /**
     * Vertices are ordered by zOrder when loaded; items added in memory stay in insertion order
     * until reloaded.
     */
    @OneToMany(mappedBy = "modelEntity", cascade = CascadeType.ALL)
    @OrderBy(value = "zOrder")
    protected List<VertexEntity> vertexEntities = new ArrayList<>();

    // The edge's modelEntity field owns the foreign key, so an edge added here is stored with this
    // model only when its own back-reference points here too. There is no @OrderBy, so the load
    // order is whatever the database returns.
    @OneToMany(mappedBy = "modelEntity", cascade = CascadeType.ALL)
    protected List<EdgeEntity> edgeEntities = new ArrayList<>();

    // Set by the one-argument constructor. countPerModelType groups on it and two queries filter
    // by it.
    @Column(name = "model_type")
    protected String modelType;

    // Cascade ALL, so persisting or removing the model does the same to these rows.
    @OneToMany(mappedBy = "modelEntity", cascade = CascadeType.ALL)
    private List<BreakDownEntity> brokenDownFromEntities = new ArrayList<>();

    // Lazy, so the repository row is fetched on first access. draftModelByCode reaches through
    // this relation to the repository's draft flag.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_repository")
    private RepositoryEntity repositoryEntity;

    /**
     * This column and the other insertable = false, updatable = false mirrors expose the foreign
     * key of the relation declared beside them. They are read-only, so write through the relation
     * field. The mirror holds the value as loaded and does not follow a relation changed in
     * memory.
     */
    @Column(name = "fk_repository", insertable = false, updatable = false)
    private Long repositoryID;

    // Set to the current time by the constructor. In this class only setLastModified changes it
    // afterwards. PluginDataService.modelsLastModified reads it by id.
    @Temporal(TemporalType.TIMESTAMP)

    @Column(name = "last_modified")
    private Date lastModified;

    /**
     * created and lastModified are truncated to whole seconds, so both stamps of a new entity fall
     * on the same second boundary.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created")
    private Date created = new Date();

    // Each of the six access flags is its own boolean column, read directly by the native api
    // queries, and corresponds to one bit in getPermissions.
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

    // The only flag that defaults to false, which is why the default mask is 31 and not 63.
    @Column(name = "all_write")
    private boolean allWrite = false;

    // Each entry pairs a language with a title. getTitle and getDefaultTitle scan this collection
    // in order and return the first match.
    @OneToMany(mappedBy = "modelEntity", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private Collection<ModelLanguageEntity> languages = new ArrayList<>();

    // The owner's key is stored as a string, which is why ownerID is a String.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_owner")
    private UserEntity owner;

    @Column(name = "fk_owner", insertable = false, updatable = false)
    private String ownerID;

    // Exposed as getGroup and setGroup.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_group")
    private GroupEntity _group;

    @Column(name = "fk_group", insertable = false, updatable = false)
    private Long groupID;

    // Written through this relation; lastModifiedByID below mirrors its foreign key.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_last_modified_by")
    private UserEntity lastModifiedBy;

    @Column(name = "fk_last_modified_by", insertable = false, updatable = false)
    private String lastModifiedByID;

    // No default, so it stays null until setCreatedBy is called.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_created_by")
    private UserEntity createdBy;

    @Column(name = "fk_created_by", insertable = false, updatable = false)
    private String createdByID;

    // Start of the current lock. isLocked treats it as expired five minutes later, and null means
    // no lock.
    @Temporal(TemporalType.TIMESTAMP)

    @Column(name = "locked_date")
    private Date locked;

    @Column(name = "locked_by")
    private String lockedBy = null;

    // Starts at 0 for a new model. Revision queries sort on it.
    @Column(name = "rev")
    private Integer revision = 0;

    // Has no default, so it is null unless setParentRevision is called.
    @Column(name = "rev_from")
    private Integer parentRevision;

    // QueryService.lockedModelRevisions returns only rows where this is true.
    @Column(name = "rev_locked")
    private boolean revisionLocked = false;

    // Part of the HistoryEnabled contract. removedModels returns it with id, uuid and revision.
    @Column(name = "history_path")
    private String historyPath;

    // Defaults to true, so a new model starts out marked as edited.
    @Column(name = "history_edited")
    private boolean historyEdited = true;

    /**
     * Cascades only REMOVE. Layers are deleted with the model, but new layers must be persisted on
     * their own.
     */
    @OneToMany(mappedBy = "model", cascade = CascadeType.REMOVE)
    private Collection<LayerEntity> layers = new ArrayList<>();

    // Loaded in ascending timestamp order. Cascade ALL persists new log entries with the model.
    @OneToMany(mappedBy = "model", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @OrderBy("timestamp ASC")
    private Collection<RevisionLogEntity> revisionLog = new ArrayList<>();

    // Loaded in ascending position order.
    @OneToMany(mappedBy = "modelEntity", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @OrderBy("position ASC")
    private Collection<ExternalDocLinkEntity> externalDocLinks = new ArrayList<>();

    /**
     * Inverse side of both many-to-many links. Adding or removing elements here is not written to
     * the database, because the owning collections sit on the other entities.
     */
    @ManyToMany(mappedBy = "models")
    private Collection<SnapshotEntity> snapshots = new ArrayList<>();

    /**
     * Has no initializer, so this is null on an instance that was not loaded from the database.
     */
    @ManyToMany(mappedBy = "models")
    private Collection<ModelContextEntity> modelContexts;

    /**
     * Has no cascade, so description entities are persisted and removed separately from the model.
     */
    @OneToMany(mappedBy = "modelEntity", fetch = FetchType.LAZY)
    private Collection<DescriptionEntity> attributes = new ArrayList<>();

    /**
     * All three subscriber kinds share the model_subscriber join table and differ only in which
     * inverse column they fill.
     */
    @ManyToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinTable(name = "model_subscriber",
            joinColumns = @JoinColumn(name = "fk_model"),
            inverseJoinColumns = @JoinColumn(name = "fk_email_subscriber"))
    private Collection<EmailSubscriberEntity> emailSubscribers = new ArrayList<>();

    // Same join table as email subscribers, but filling fk_user_subscriber.
    @ManyToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinTable(name = "model_subscriber",
            joinColumns = @JoinColumn(name = "fk_model"),
            inverseJoinColumns = @JoinColumn(name = "fk_user_subscriber"))
    private Collection<UserSubscriberEntity> userSubscribers = new ArrayList<>();

    // Same join table, but filling fk_group_subscriber.
    @ManyToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinTable(name = "model_subscriber",
            joinColumns = @JoinColumn(name = "fk_model"),
            inverseJoinColumns = @JoinColumn(name = "fk_group_subscriber"))
    private Collection<GroupSubscriberEntity> groupSubscribers = new ArrayList<>();

    // getWebID returns this in preference to uuid when it is non-null. draftModelByCode matches
    // its code parameter against this column.
    @Column(name = "alt_id")
    private String referenceID;

    // modelIdByPrefixInSnapshot looks a model up by this value within one snapshot.
    @Column(name = "short_id")
    private String prefix;

    // Primitive field, so it is false unless set.
    @Column(name = "short_id_locked")
    private boolean prefixLocked;

    /**
     * New models start in the "EDITABLE" workflow state.
     */
    @Column(name = "workflow_state")
    protected String workflowState = "EDITABLE";

    // Defaults to true.
    @Column(name = "notify")
    private boolean notify = true;

    // Each constant is a distinct power of two, so the six flags occupy bits 0 to 5 of the mask
    // without overlap.
    private static final int OWNER_READ_BIT = 1;

    private static final int OWNER_WRITE_BIT = 2;

    private static final int GROUP_READ_BIT = 4;

    private static final int GROUP_WRITE_BIT = 8;

    private static final int ALL_READ_BIT = 16;

    private static final int ALL_WRITE_BIT = 32;

    // The no-argument constructor is the one JPA uses to create instances before filling in the
    // stored columns.
    public ChartModelEntity() {
        // Every new instance gets a fresh random uuid, which the JPA provider then overwrites with
        // the stored value when loading.
        uuid = UUID.randomUUID().toString();
        // The created field initializer has already run, so created is assigned first and
        // lastModified just after it, from a separate new Date() call.
        lastModified = new Date();
    }

    // Chains to the no-argument constructor, so a fresh uuid and lastModified are set before
    // modelType.
    public ChartModelEntity(String modelType) {
        this();
        this.modelType = modelType;
    }

    public Collection<DescriptionEntity> getAttributes() {
        return attributes;
    }

    public void setAttributes(Collection<DescriptionEntity> attributes) {
        this.attributes = attributes;
    }

    public GroupEntity getGroup() {
        return _group;
    }

    public void setGroup(GroupEntity group) {
        _group = group;
    }

    // For example, a model with referenceID "R1" returns "R1". A model with a null referenceID
    // returns getUuid, which goes through EmptyString.value.
    public String getWebID() {
        // Prefers referenceID whenever it is non-null, even if it is empty, and falls back to uuid
        // only when it is null.
        return Optional.ofNullable(getReferenceID()).orElse(getUuid());
    }

    public String getReferenceID() {
        return referenceID;
    }

    public void setReferenceID(String referenceID) {
        this.referenceID = referenceID;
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

    public List<BreakDownEntity> getBrokenDownFromEntities() {
        return brokenDownFromEntities;
    }

    public void setBrokenDownFromEntities(List<BreakDownEntity> brokenDownFromEntities) {
        this.brokenDownFromEntities = brokenDownFromEntities;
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

    public List<EdgeEntity> getEdgeEntities() {
        return edgeEntities;
    }

    public void setEdgeEntities(List<EdgeEntity> edgeEntities) {
        this.edgeEntities = edgeEntities;
    }

    // The HistoryEnabled accessors are plain reads and writes of historyEdited and historyPath.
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

    public Collection<ModelLanguageEntity> getLanguages() {
        return languages;
    }

    public void setLanguages(Collection<ModelLanguageEntity> languages) {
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

    public Collection<LayerEntity> getLayers() {
        return layers;
    }

    public void setLayers(Collection<LayerEntity> layers) {
        this.layers = layers;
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

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getWorkflowState() {
        return workflowState;
    }

    public void setWorkflowState(String workflowState) {
        this.workflowState = workflowState;
    }

    public boolean isNotify() {
        return notify;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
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
     * Packs the six flags into bits 1, 2, 4, 8, 16 and 32. With the field defaults (all true
     * except allWrite) this gives 1+2+4+8+16 = 31.
     */
    public int getPermissions() {
        // Built up with OR, one flag at a time. For example, ownerRead and groupRead alone give 1
        // | 4 = 5.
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
     * Inverse of getPermissions. Bits above 32 are ignored, so setPermissions(31) restores the
     * defaults.
     */
    public void setPermissions(int permissions) {
        // Each flag takes its bit from the mask. For example, 36 = 32 + 4 sets groupRead and
        // allWrite and clears the other four.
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

    /**
     * revision is an Integer column read as int, so a null value in the column fails on unboxing
     * here.
     */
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

    public Collection<ExternalDocLinkEntity> getExternalDocLinks() {
        return externalDocLinks;
    }

    public void setExternalDocLinks(Collection<ExternalDocLinkEntity> externalDocLinks) {
        this.externalDocLinks = externalDocLinks;
    }

    public Collection<SnapshotEntity> getSnapshots() {
        return snapshots;
    }

    public void setSnapshots(Collection<SnapshotEntity> snapshots) {
        this.snapshots = snapshots;
    }

    // Three separate checks, not else-if. There is no duplicate check, so adding the same
    // subscriber twice can store it twice in the collection.
    public void addSubscriber(SubscriberEntity subscriber) {
        if (subscriber instanceof EmailSubscriberEntity) {
            this.emailSubscribers.add((EmailSubscriberEntity) subscriber);
        }
        if (subscriber instanceof UserSubscriberEntity) {
            this.userSubscribers.add((UserSubscriberEntity) subscriber);
        }
        if (subscriber instanceof GroupSubscriberEntity) {
            this.groupSubscribers.add((GroupSubscriberEntity) subscriber);
        }

        // Keeps the subscriber's side of the link in step in memory. A subscriber matching more
        // than one subtype is added to each matching collection. A null subscriber fails here.
        subscriber.getModels().add(this);
    }

    public Collection<ModelContextEntity> getModelContexts() {
        return modelContexts;
    }

    // Collection.remove drops one element equal to the argument. A subscriber that is not present
    // leaves the collection unchanged.
    public void removeSubscriber(SubscriberEntity subscriber) {
        if (subscriber instanceof EmailSubscriberEntity) {
            emailSubscribers.remove((EmailSubscriberEntity) subscriber);
        }
        if (subscriber instanceof UserSubscriberEntity) {
            userSubscribers.remove((UserSubscriberEntity) subscriber);
        }
        if (subscriber instanceof GroupSubscriberEntity) {
            groupSubscribers.remove((GroupSubscriberEntity) subscriber);
        }

        // Removes this model from the subscriber's side in memory. A null subscriber fails here,
        // after the instanceof checks have all been false.
        subscriber.getModels().remove(this);
    }

    /**
     * Returns a fresh set merged by equals. Changing it does not change the model's subscribers.
     */
    public Collection<SubscriberEntity> getSubscribers() {
        // Uses the subscribers' equals and hashCode, so an element present in two collections
        // appears once.
        Set<SubscriberEntity> subscribers = new HashSet<>();
        subscribers.addAll(emailSubscribers);
        subscribers.addAll(userSubscribers);
        subscribers.addAll(groupSubscribers);

        return subscribers;
    }

    /**
     * Replaces all three collections in place and sorts each element by subtype. Null elements
     * match no subtype and are skipped. Unlike addSubscriber, this does not touch the subscribers'
     * own model collections.
     */
    public void setSubscribers(Collection<SubscriberEntity> subscribers) {
        // The three collections are cleared before the argument is read. Passing one of this
        // entity's own collections would therefore empty it before the loop runs. A null argument
        // fails at the forEach, after clearing.
        this.emailSubscribers.clear();
        this.userSubscribers.clear();
        this.groupSubscribers.clear();

        subscribers.forEach(subscriber -> {
            if (subscriber instanceof EmailSubscriberEntity) {
                this.emailSubscribers.add((EmailSubscriberEntity) subscriber);
            }
            if (subscriber instanceof UserSubscriberEntity) {
                this.userSubscribers.add((UserSubscriberEntity) subscriber);
            }
            if (subscriber instanceof GroupSubscriberEntity) {
                this.groupSubscribers.add((GroupSubscriberEntity) subscriber);
            }
        });
    }

    /**
     * User subscribers contribute getUserId, the others getUuid. Duplicates are dropped, the order
     * is unspecified, and the returned list cannot be modified.
     */
    public List<String> getSubscribersUuids() {
        // A user subscriber with no user adds null. The set keeps one null at most, and
        // Stream.toList accepts it, so the result can hold a single null.
        Set<String> subscribersUuids = new HashSet<>();
        emailSubscribers.forEach(subscriber -> subscribersUuids.add(subscriber.getUuid()));
        userSubscribers.forEach(subscriber -> subscribersUuids.add(subscriber.getUser() == null ? null : subscriber.getUser().getUserId()));
        groupSubscribers.forEach(subscriber -> subscribersUuids.add(subscriber.getUuid()));

        return subscribersUuids.stream().toList();
    }

    public String getUuid() {
        // Unlike equals and hashCode, which use the raw field, this getter returns the value after
        // passing it through EmptyString.value.
        return EmptyString.value(uuid);
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public List<VertexEntity> getVertexEntities() {
        return vertexEntities;
    }

    public void setVertexEntities(List<VertexEntity> vertexEntities) {
        this.vertexEntities = vertexEntities;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Comparing getClass rather than using instanceof keeps equality symmetric between the
        // base class and subclasses.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ChartModelEntity other = (ChartModelEntity) obj;
        // Equal only when both id and uuid match and the runtime classes are identical, so a
        // subclass instance never equals a base-class instance.
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        return Objects.equals(this.uuid, other.uuid);
    }

    @Override
    public int hashCode() {
        // Worked example: with id 0L, 61 * 3 + 0 = 183, and 61 * 183 = 11163, so the hash is 11163
        // plus the uuid's hash. If setId(null) was called, this line throws NullPointerException.
        int hash = 3;
        // Includes id, which the generator replaces when the entity is persisted, so the hash code
        // changes at that point. An unsaved instance kept in a hash-based set is not found by the
        // same reference after persist.
        hash = 61 * hash + this.id.hashCode();
        hash = 61 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }

    /**
     * Get model title in specific language
     *
     * @param lang the language
     * @return Title in a specific language or null if language not supported
     */
    public String getTitle(LanguageEntity lang) {
        // Compares with LanguageEntity.equals, and the first matching entry wins. An entry with a
        // null language entity throws here.
        for (ModelLanguageEntity langEntry : getLanguages()) {
            if (langEntry.getLanguageEntity().equals(lang)) {
                return langEntry.getTitle();
            }
        }
        return null;
    }

    /**
     * @return Title of model in default language
     */
    public String getDefaultTitle() {
        for (ModelLanguageEntity lang : getLanguages()) {
            // Returns the title of the first entry whose language is flagged as default, or null
            // if none is flagged.
            if (lang.getLanguageEntity().isDefaultLanguage()) {
                return lang.getTitle();
            }
        }
        return null;
    }

    /**
     * A lock lasts 1000 * 60 * 5 = 300000 ms, i.e. five minutes after the locked timestamp. A null
     * timestamp means unlocked. lockedBy is not consulted.
     */
    public boolean isLocked() {
        // 300000 fits easily in an int, so the product does not overflow.
        int LOCK_TIME = 1000 * 60 * 5;

        // The comparison is strict. With locked at time t, a check at t + 299999 ms gives true and
        // a check at t + 300000 ms gives false.
        return locked != null && locked.getTime() + LOCK_TIME > System.currentTimeMillis();
    }

}
