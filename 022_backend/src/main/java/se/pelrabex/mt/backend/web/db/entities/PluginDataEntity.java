package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Persistence;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Entity class used to store JAR plugin output data from the server. Note, that
 * it can be linked to a model, symbol, document or nothing.
 * 
 */
@Entity
@Table(name = "plugin_data")
public class PluginDataEntity implements Serializable {    
    
    /**
     * IDs come from the PLUGIN_DATA row of the shared id_gen table.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "PluginData",
            table = "id_gen",
            pkColumnName = "table_id",
            valueColumnName = "id",
            pkColumnValue = "PLUGIN_DATA",
            initialValue = 0)
    @GeneratedValue(generator = "PluginData")    
    private Long id;

    /**
     * This stays null until the first persist, when onCreate fills it unless a uuid was set
     * already.
     */
    @Column(name = "uuid")
    private String uuid;
    
    @Column(name = "plugin_uuid")
    private String plugin;
    
    @Column(name = "data_key")
    private String key;
    
    /**
     * Binary payload. The constructor, getter and setter copy the array, so callers never share it
     * with the entity.
     */
    @Lob
    @Column(name = "content")    
    private byte[] content;
    
    @Lob
    @Column(name = "text_content")
    private String textContent;
    
    /**
     * This scalar writes fk_model. modelEntity is a read-only view of the same column.
     */
    @Column(name = "fk_model")
    private Long modelID;
    
    @Column(name = "fk_symbol")
    private Long symbolID;
    
    @Column(name = "fk_document")
    private Long documentID;
    
    /**
     * Read-only: fk_repository is written from repositoryEntity, not from this field. Setting only
     * repositoryID (as the constructor does) leaves the column null on insert.
     */
    @Column(name = "fk_repository", insertable = false, updatable = false)
    private Long repositoryID;
    
    @Column(name = "fk_snapshot")
    private Long snapshotID;
    
    @Column(name = "is_root")
    private boolean root;
    
    /**
     * This relation is the only mapping that writes fk_repository.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_repository")
    private RepositoryEntity repositoryEntity;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_model", insertable = false, updatable = false)
    private ChartModelEntity modelEntity;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_symbol", insertable = false, updatable = false)
    private SymbolEntity symbolEntity;
    
    /**
     * The inverse side of PluginRelationEntity. Relation rows are written from that entity's
     * parent/child IDs, never from these lists.
     */
    @OneToMany(mappedBy = "parentEntity", fetch = FetchType.LAZY)
    private List<PluginRelationEntity> children;

    @OneToMany(mappedBy = "childEntity", fetch = FetchType.LAZY)
    private List<PluginRelationEntity> parents;

    /**
     * Creates an empty data entity.
     */
    public PluginDataEntity() {
        // Do nothing
    }

    /**
     * Creates a plugin data entity with the requested properties.
     * 
     * @param plugin the plugin UUID to which the data entity is linked.
     * @param key the key used to identify the data entity.
     * @param content the actual content of the data entity as binary data.
     * @param textContent the text content of the data entity.
     * @param modelID the ID of the model that this entity is associated with.
     * @param symbolID the ID of the symbol that this entity is associated with.
     * @param documentID the ID of the document that this entity is associated with.
     * @param repositoryID the ID of the repository that this entity is working with.
     * @param snapshotID the ID of the snapshot that this entity is working with.
     * @param isRoot is this a root entity in the relation.
     */
    public PluginDataEntity(String plugin, String key, byte[] content, String textContent, Long modelID, 
            Long symbolID, Long documentID, Long repositoryID, Long snapshotID, boolean isRoot) {
        this.plugin = plugin;
        this.key = key;        
        // The array is copied, so later changes to the caller's array do not reach the entity.
        this.content = content == null ? null : content.clone();
        this.textContent = textContent;
        this.modelID = modelID;
        this.symbolID = symbolID;
        this.documentID = documentID;
        this.repositoryID = repositoryID;
        this.snapshotID = snapshotID;
        this.root = isRoot;
    }    

    /**
     * Ensures that a new UUID is generated for the entity prior to persist.
     */
    @PrePersist
    private void onCreate() {
        // A uuid set before persisting is kept; a new one is generated only when none exists.
        if (this.uuid == null) {
            this.uuid = UUID.randomUUID().toString();
        }
    }
    
    /**
     * Returns the byte content of the data entity object.
     * 
     * @return the byte content of the data entity.
     */
    public byte[] getContent() {
        // Returns a copy; changing it does not change the stored content.
        return content == null ? null : content.clone();
    }

    /**
     * Sets the byte content of the data entity object.
     * 
     * @param content the byte content of the data entity object.
     */
    public void setContent(byte[] content) {
        if (content == null) {
            this.content = null;
        } else {
            this.content = content.clone();
        }        
    }

    /**
     * Returns the document ID that this data entity is associated with.
     * 
     * @return the document ID, or null if not associated with a document.
     */
    public Long getDocumentID() {
        return documentID;
    }

    /**
     * Sets the document that this data entity is associated with.
     * 
     * @param documentID the ID of the document.
     */
    public void setDocumentID(Long documentID) {
        this.documentID = documentID;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Returns the key this data entity is associated with.
     * 
     * @return the data key.
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets the key for this data entity.
     * 
     * @param key the data key.
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Returns the model ID of the model that this data entity is linked with.
     * 
     * @return the model ID, or null if not linked with a model.
     */
    public Long getModelID() {
        return modelID;
    }

    /**
     * Sets the model ID of the model that this data entity is linked with.
     * 
     * @param modelID the model ID to set.
     */
    public void setModelID(Long modelID) {
        this.modelID = modelID;
    }

    /**
     * Returns the JAR plugin UUID to which this data entity is linked.
     * 
     * @return the plugin UUID
     */
    public String getPlugin() {
        return plugin;
    }

    /**
     * Sets the plugin UUID which created this data entity.
     * 
     * @param pluginId the plugin UUID which created this data entity.
     */
    public void setPlugin(String pluginId) {
        this.plugin = pluginId;
    }

    /**
     * Returns the repository ID of the repository that this data entity is linked with.
     * 
     * @return the repository ID.
     */
    public Long getRepositoryID() {
        return repositoryID;
    }

    /**
     * Sets the repository ID of the repository that this data entity is linked with.
     * 
     * @param repositoryID the repository ID.
     */
    public void setRepositoryID(Long repositoryID) {
        // This does not change the stored repository, because the column is not insertable or
        // updatable through this field. Use setRepositoryEntity.
        this.repositoryID = repositoryID;
    }

    /**
     * Returns the repository entity that this data entity is linked with.
     * 
     * @return the repository entity.
     */
    public RepositoryEntity getRepositoryEntity() {
        return repositoryEntity;
    }

    /**
     * Sets the repository entity that this data entity is linked with.
     * 
     * @param repositoryEntity the repository entity that this data entity is linked with.
     */
    public void setRepositoryEntity(RepositoryEntity repositoryEntity) {
        // This decides fk_repository on the next write. repositoryID is not updated here and stays
        // stale until the entity is reloaded.
        this.repositoryEntity = repositoryEntity;
    }

    /**
     * Returns the snapshot ID of the snapshot that this data entity is linked to.
     * 
     * @return the snapshot ID.
     */
    public Long getSnapshotID() {
        return snapshotID;
    }

    /**
     * Sets the snapshot ID of the snapshot that this data entity is linked to.
     * 
     * @param snapshotID the snapshot ID.
     */
    public void setSnapshotID(Long snapshotID) {
        this.snapshotID = snapshotID;
    }

    /**
     * Returns a list of relations in which this data entity is the parent.
     * 
     * @return the list of relations in which this data entity is the parent.
     */
    public List<PluginRelationEntity> getChildren() {
        return children;
    }

    /**
     * Sets a list of relations in which this data entity is the parent.
     * 
     * @param children the list of relations in which this data entity is the parent.
     */
    public void setChildren(List<PluginRelationEntity> children) {
        // This does not create or remove relation rows, since the list is the inverse side.
        this.children = children;
    }

    /**
     * Returns a list of relations in which this data entity is the child.
     * 
     * @return the list of relations in which this data entity is the child.
     */
    public List<PluginRelationEntity> getParents() {
        return parents;
    }

    /**
     * Sets a list of relations in which this data entity is the child.
     * 
     * @param parents the list of relations in which this data entity is the child.
     */
    public void setParents(List<PluginRelationEntity> parents) {
        this.parents = parents;
    }

    /**
     * Returns true if this entity is a root in the relation list, false otherwise.
     * 
     * @return if this entity is a root in the relation list.
     */
    public boolean isRoot() {
        return root;
    }

    /**
     * Sets if this entity is a root in the relation list.
     * 
     * @param root is this entity is a root in the relation list.
     */
    public void setRoot(boolean root) {
        this.root = root;
    }

    /**
     * Returns the symbol ID of the symbol that this data entity is linked to.
     * 
     * @return the symbol ID.
     */
    public Long getSymbolID() {
        return symbolID;
    }

    /**
     * Sets the symbol ID of the symbol that this data entity is linked to.
     * 
     * @param symbolID the symbol ID.
     */
    public void setSymbolID(Long symbolID) {
        this.symbolID = symbolID;
    }

    /**
     * Returns the text content of this data entity.
     * 
     * @return the text content of this data entity.
     */
    public String getTextContent() {
        return textContent;
    }

    /**
     * Sets the text content of this data entity.
     * 
     * @param textContent the text content of this data entity.
     */
    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    
    @Override
    public boolean equals(Object obj) {
        // Both id and uuid must match. An unsaved instance with null id and null uuid equals only
        // itself, and the hash changes once persisting assigns them.
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PluginDataEntity other = (PluginDataEntity) obj;
        if (this.id == null && this.uuid == null) {
            return this == obj;
        }
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        return Objects.equals(this.uuid, other.uuid);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 37 * hash + Objects.hashCode(this.id);
        hash = 37 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        // Lazy relations and collections are printed only when already loaded. The content is
        // printed byte by byte, so large payloads give very long strings.
        return "PluginDataEntity{" + "id=" + id
                + ", uuid='" + uuid + '\''
                + ", plugin='" + plugin + '\''
                + ", key='" + key + '\''
                + ", content=" + Arrays.toString(content)
                + ", textContent='" + textContent + '\''
                + ", modelID=" + modelID
                + ", symbolID=" + symbolID
                + ", documentID=" + documentID
                + ", repositoryID=" + repositoryID
                + ", snapshotID=" + snapshotID
                + ", root=" + root
                + ", repositoryEntity=" + loadedOrMarker(repositoryEntity)
                + ", modelEntity=" + loadedOrMarker(modelEntity)
                + ", symbolEntity=" + loadedOrMarker(symbolEntity)
                + ", parents=" + loadedOrMarker(parents)
                + ", children=" + loadedOrMarker(children)
                + '}';
    }  

    private static Object loadedOrMarker(Object value) {
        return value == null || Persistence.getPersistenceUtil().isLoaded(value) ? value : "<not loaded>";
    }
}
