package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * A link from either a symbol or a chart model to an external document, identified by sourceId
 * plus docId. Each constructor sets only one owner and leaves the other null.
 */
@Entity
@Table(name = "object_link")
public class ExternalDocLinkEntity implements Serializable{
    
    @Id
    @Column(name = "id")
    @TableGenerator(name = "ObjectLink", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id",
            pkColumnValue = "OBJECT_LINK", initialValue = 0)
    @GeneratedValue(generator = "ObjectLink")
    private Long id;
    
    @Column(name = "uuid")
    private String uuid = UUID.randomUUID().toString();
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_symbol")
    private SymbolEntity symbolEntity;

    /**
     * Read-only mirror of fk_symbol; only symbolEntity writes the column.
     */
    @Column(name = "fk_symbol", insertable = false, updatable = false)
    private Long symbolID;

    /**
     * Persisting a new link also persists a new model. The symbol relation has no cascade, so a
     * symbol must already be managed when the link is flushed.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
    @JoinColumn(name = "fk_model")
    private ChartModelEntity modelEntity;

    @Column(name = "fk_model", insertable = false, updatable = false)
    private Long modelID;
    
    /**
     * Constructors never set this, so new links start at position 0.
     */
    @Column(name = "link_pos")
    private int position;
    
    @Column(name = "source_id")
    private String sourceId;
    
    @Column(name = "doc_id")
    private String docId;

    public ExternalDocLinkEntity() {
    }

    public ExternalDocLinkEntity(ChartModelEntity modelEntity, String sourceId, String docId) {
        this();
        this.modelEntity = modelEntity;
        this.sourceId = sourceId;
        this.docId = docId;
    }

    public ExternalDocLinkEntity(SymbolEntity symbolEntity, String sourceId, String docId) {
        this();
        this.symbolEntity = symbolEntity;
        this.sourceId = sourceId;
        this.docId = docId;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ChartModelEntity getModelEntity() {
        return this.modelEntity;
    }

    public void setModelEntity(ChartModelEntity modelEntity) {
        this.modelEntity = modelEntity;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public SymbolEntity getSymbolEntity() {
        return this.symbolEntity;
    }

    public void setSymbolEntity(SymbolEntity symbolEntity) {
        this.symbolEntity = symbolEntity;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    /**
     * Same rule as the language entity: both id and uuid must match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ExternalDocLinkEntity other = (ExternalDocLinkEntity) obj;
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        return Objects.equals(this.uuid, other.uuid);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // With id and uuid both null: 7 → 19*7 = 133 → 19*133 = 2527.
        hash = 19 * hash + (this.id != null ? this.id.hashCode() : 0);
        hash = 19 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }
}
