/*
 * Maps a plugin_data row: a keyed piece of data stored for a plugin, as binary content, text
 * content or both. It can be attached to a model, symbol, document, repository or snapshot through
 * nullable foreign key ids. These ids are plain Long columns rather than relations, so nothing
 * related is loaded through this object. A random text uuid is set when the field is initialized,
 * and equality and hashing combine the generated numeric id with that uuid.
 */
package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.util.UUID;

@Entity
@Table(name = "plugin_data")
public class PluginDataEntity implements Serializable {

    /**
     * Drawn on persist from the PLUGIN_DATA row of the shared id_gen table, and 0 until then.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "PluginData", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "PLUGIN_DATA", initialValue = 0)
    @GeneratedValue(generator = "PluginData")
    private long id;
    @Column(name = "uuid")
    private String uuid = UUID.randomUUID().toString();
    @Column(name = "plugin_uuid")
    private String pluginUUID;
    /**
     * The table column is data_key, and the constructor fills it from its dataType argument.
     */
    @Column(name = "data_key")
    private String key;
    /**
     * content and textContent are separate large-object columns, and either may be null.
     */
    @Lob
    @Column(name = "content")
    private byte[] content;
    @Lob
    @Column(name = "text_content")
    private String textContent;
    /**
     * Each of these ids is nullable, and null means there is no link of that kind.
     */
    @Column(name = "fk_model")
    private Long modelID;
    @Column(name = "fk_symbol")
    private Long symbolID;
    @Column(name = "fk_document")
    private Long documentID;
    @Column(name = "fk_repository")
    private Long repositoryID;
    @Column(name = "fk_snapshot")
    private Long snapshotID;
    @Column(name = "is_root")
    private boolean root;

    public PluginDataEntity() {
    }

    /**
     * Stores each argument as given without any checks. The content array reference is kept, not
     * copied.
     */
    public PluginDataEntity(String pluginUUID, String dataType, byte[] content, String textContent, Long modelID, Long symbolID, Long documentID, Long repositoryID, Long snapshotID, boolean root) {
        this();
        this.pluginUUID = pluginUUID;
        this.key = dataType;
        this.content = content;
        this.textContent = textContent;
        this.modelID = modelID;
        this.symbolID = symbolID;
        this.documentID = documentID;
        this.repositoryID = repositoryID;
        this.snapshotID = snapshotID;
        this.root = root;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public Long getDocumentID() {
        return documentID;
    }

    public void setDocumentID(Long documentID) {
        this.documentID = documentID;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Long getModelID() {
        return modelID;
    }

    public void setModelID(Long modelID) {
        this.modelID = modelID;
    }

    public String getPluginUUID() {
        return pluginUUID;
    }

    public void setPluginUUID(String pluginUUID) {
        this.pluginUUID = pluginUUID;
    }

    public Long getRepositoryID() {
        return repositoryID;
    }

    public void setRepositoryID(Long repositoryID) {
        this.repositoryID = repositoryID;
    }

    public Long getSnapshotID() {
        return snapshotID;
    }

    public void setSnapshotID(Long snapshotID) {
        this.snapshotID = snapshotID;
    }

    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    public Long getSymbolID() {
        return symbolID;
    }

    public void setSymbolID(Long symbolID) {
        this.symbolID = symbolID;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Two instances are equal only if both id and uuid agree, so two unsaved instances with id 0
     * still differ by their random uuids.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PluginDataEntity other = (PluginDataEntity) obj;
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
        // The id is xored with its top 32 bits. For example, id 3 with a null uuid gives
        // 37*(37*7+3) = 37*262 = 9694.
        hash = 37 * hash + (int) (this.id ^ (this.id >>> 32));
        hash = 37 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }
}
