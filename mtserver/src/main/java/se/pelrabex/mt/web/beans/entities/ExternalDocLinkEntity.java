/*
 * Maps the object_link table, where each row links either a symbol or a chart model to an external
 * document named by the pair sourceId and docId. The named JPQL queries find links by model,
 * symbol, snapshot or repository, and several join to ExternalDocEntity by matching its uuid
 * against docId. The native queries answer similar questions straight from the tables, limited to
 * active snapshots or to one context. The foreign key columns are written only through the
 * symbolEntity and modelEntity relations and read back through the read-only symbolID and modelID
 * mirrors, which is what the queries filter on.
 */
package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedNativeQueries;
import jakarta.persistence.NamedNativeQuery;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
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
@NamedQueries({
    // The documentIds queries join a link to a document only where the document's uuid equals
    // docId, and they return rows in link position order. In sameLink, COALESCE turns a null owner
    // id into -1, so the caller passes -1 for the side the link does not use. For example, a
    // symbol link with modelID null and symbolID 12 matches modelID = -1 and symbolID = 12.
    @NamedQuery(name = "DocumentService.documentIdsForSymbols",
            query = "SELECT l.symbolID, d.id FROM ExternalDocLinkEntity l, ExternalDocEntity d WHERE "
                    + "l.symbolID IN :idList AND l.sourceId = :sourceID AND d.uuid = l.docId ORDER BY "
                    + "l.position"),
    @NamedQuery(name = "DocumentService.linksToDocument",
            query = "SELECT l FROM ExternalDocLinkEntity l WHERE l.sourceId = :sourceID AND l.docId = "
                    + ":docID"),
    @NamedQuery(name = "DocumentService.modelsUsingDocumentInSnapshot",
            query = "SELECT DISTINCT l.modelID FROM ExternalDocLinkEntity l JOIN l.modelEntity m JOIN "
                    + "m.snapshots sn WHERE sn.id = :snapshotID AND l.sourceId = :sourceID AND l.docId = "
                    + ":docID"),
    @NamedQuery(name = "DocumentService.removeLinks",
            query = "DELETE FROM ExternalDocLinkEntity l WHERE l.sourceId = :sourceID AND l.docId = "
                    + ":docID"),
    @NamedQuery(name = "DocumentService.sameLink",
            query = "SELECT l FROM ExternalDocLinkEntity l WHERE l.sourceId = :sourceID AND l.docId = "
                    + ":docID AND COALESCE(l.modelID, -1) = :modelID AND COALESCE(l.symbolID, -1) = "
                    + ":symbolID"),
    @NamedQuery(name = "DocumentService.symbolsUsingDocumentInSnapshot",
            query = "SELECT DISTINCT l.symbolID FROM ExternalDocLinkEntity l JOIN l.symbolEntity s JOIN "
                    + "s.snapshots sn WHERE sn.id = :snapshotID AND l.sourceId = :sourceID AND l.docId = "
                    + ":docID"),
    @NamedQuery(name = "ModelService.countDocumentLinks",
            query = "SELECT COUNT(l) FROM ExternalDocLinkEntity l WHERE l.modelID = :modelID"),
    @NamedQuery(name = "ModelService.documentIds",
            query = "SELECT d.id FROM ExternalDocLinkEntity l, ExternalDocEntity d WHERE l.modelID = "
                    + ":modelID AND l.sourceId = :sourceID AND d.uuid = l.docId ORDER BY l.position"),
    @NamedQuery(name = "ModelService.documentLink",
            query = "SELECT l FROM ExternalDocLinkEntity l WHERE l.modelID = :modelID AND l.sourceId = "
                    + ":sourceID AND l.docId = :docID"),
    @NamedQuery(name = "QueryService.documentIdsOfModels",
            query = "SELECT DISTINCT l.docId FROM ExternalDocLinkEntity l WHERE l.sourceId = :sourceID "
                    + "AND l.modelID IN :idList"),
    @NamedQuery(name = "QueryService.documentIdsOfSymbols",
            query = "SELECT DISTINCT l.docId FROM ExternalDocLinkEntity l WHERE l.sourceId = :sourceID "
                    + "AND l.symbolID IN :idList"),
    @NamedQuery(name = "QueryService.documentLinksInSnapshot",
            query = "SELECT l.modelID, l.symbolID, l.docId FROM ExternalDocLinkEntity l WHERE l.sourceId "
                    + "= :sourceID AND (l.modelID IN (SELECT m.id FROM ChartModelEntity m JOIN m.snapshots "
                    + "ms WHERE ms.id = :snapshotID) OR l.symbolID IN (SELECT s.id FROM SymbolEntity s JOIN "
                    + "s.snapshots ss WHERE ss.id = :snapshotID))"),
    @NamedQuery(name = "QueryService.linkedDocumentIds",
            query = "SELECT DISTINCT l.docId FROM ExternalDocLinkEntity l WHERE l.sourceId = :sourceID"),
    @NamedQuery(name = "QueryService.modelsLinkedToDocument",
            query = "SELECT DISTINCT l.modelID FROM ExternalDocLinkEntity l WHERE l.sourceId = :sourceID "
                    + "AND l.docId = :docID AND l.modelID IS NOT NULL"),
    @NamedQuery(name = "QueryService.symbolsLinkedToDocument",
            query = "SELECT DISTINCT l.symbolID FROM ExternalDocLinkEntity l WHERE l.sourceId = :sourceID "
                    + "AND l.docId = :docID AND l.symbolID IS NOT NULL"),
    @NamedQuery(name = "QueryService.usedDocumentIdsInRepository",
            query = "SELECT DISTINCT l.docId FROM ExternalDocLinkEntity l LEFT JOIN l.modelEntity m LEFT "
                    + "JOIN l.symbolEntity s WHERE l.sourceId = :sourceID AND (m.repositoryID = "
                    + ":repositoryID OR s.repositoryID = :repositoryID)"),
    @NamedQuery(name = "SymbolService.countDocumentLinks",
            query = "SELECT COUNT(l) FROM ExternalDocLinkEntity l WHERE l.symbolID = :symbolID"),
    @NamedQuery(name = "SymbolService.documentIds",
            query = "SELECT d.id FROM ExternalDocLinkEntity l, ExternalDocEntity d WHERE l.symbolID = "
                    + ":symbolID AND l.sourceId = :sourceID AND d.uuid = l.docId ORDER BY l.position"),
    @NamedQuery(name = "SymbolService.documentLink",
            query = "SELECT l FROM ExternalDocLinkEntity l WHERE l.symbolID = :symbolID AND l.sourceId = "
                    + ":sourceID AND l.docId = :docID"),
    @NamedQuery(name = "SymbolService.documentLinks",
            query = "SELECT l FROM ExternalDocLinkEntity l WHERE l.symbolID = :symbolID ORDER BY "
                    + "l.position")
})
@NamedNativeQueries({
    // These queries use raw table and column names, so they must change with the schema as well as
    // with the mapping. They filter on s.active = 1 or on a context, and declare no result class,
    // so each row comes back as an Object array of the selected columns. findCtx has two
    // positional parameters, ?1 for the model branch and ?2 for the symbol branch, and both must
    // be bound.
    @NamedNativeQuery(name = "api.doc.find",
            query = "SELECT DISTINCT ol.source_id, ol.doc_id FROM object_link ol WHERE ol.fk_model IN "
                    + "(SELECT sm.fk_model FROM snapshot_model sm JOIN snapshot s ON s.id = sm.fk_snapshot "
                    + "WHERE s.fk_repository = ?1 AND s.active = 1) OR ol.fk_symbol IN (SELECT ss.fk_symbol "
                    + "FROM snapshot_symbol ss JOIN snapshot s ON s.id = ss.fk_snapshot WHERE "
                    + "s.fk_repository = ?1 AND s.active = 1) ORDER BY ol.source_id, ol.doc_id"),
    @NamedNativeQuery(name = "api.doc.findCtx",
            query = "SELECT DISTINCT ol.source_id, ol.doc_id FROM object_link ol WHERE ol.fk_model IN "
                    + "(SELECT e.fk_model FROM model_context_entry e WHERE e.fk_context = ?1) OR "
                    + "ol.fk_symbol IN (SELECT v.fk_symbol FROM vertex v JOIN model_context_entry e ON "
                    + "e.fk_model = v.fk_model WHERE e.fk_context = ?2) ORDER BY ol.source_id, ol.doc_id"),
    @NamedNativeQuery(name = "api.doc.findSingle",
            query = "SELECT DISTINCT ol.source_id, ol.doc_id FROM object_link ol WHERE ol.doc_id = ?1"),
    @NamedNativeQuery(name = "api.doc.modelUsages",
            query = "SELECT ol.source_id, ol.doc_id, ol.fk_model FROM object_link ol JOIN snapshot_model "
                    + "sm ON sm.fk_model = ol.fk_model JOIN snapshot s ON s.id = sm.fk_snapshot WHERE "
                    + "s.fk_repository = ?1 AND s.active = 1"),
    @NamedNativeQuery(name = "api.doc.modelUsagesCtx",
            query = "SELECT ol.source_id, ol.doc_id, ol.fk_model FROM object_link ol JOIN "
                    + "model_context_entry e ON e.fk_model = ol.fk_model WHERE e.fk_context = ?1"),
    @NamedNativeQuery(name = "api.doc.objectUsages",
            query = "SELECT ol.source_id, ol.doc_id, ol.fk_symbol FROM object_link ol JOIN "
                    + "snapshot_symbol ss ON ss.fk_symbol = ol.fk_symbol JOIN snapshot s ON s.id = "
                    + "ss.fk_snapshot WHERE s.fk_repository = ?1 AND s.active = 1"),
    @NamedNativeQuery(name = "api.doc.objectUsagesCtx",
            query = "SELECT ol.source_id, ol.doc_id, ol.fk_symbol FROM object_link ol WHERE ol.fk_symbol "
                    + "IN (SELECT v.fk_symbol FROM vertex v JOIN model_context_entry e ON e.fk_model = "
                    + "v.fk_model WHERE e.fk_context = ?1)")
})
public class ExternalDocLinkEntity implements Serializable{
    
    // Stays null until the entity is persisted, when the OBJECT_LINK row of the shared id_gen
    // table supplies the next value.
    @Id
    @Column(name = "id")
    @TableGenerator(name = "ObjectLink", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id",
            pkColumnValue = "OBJECT_LINK", initialValue = 0)
    @GeneratedValue(generator = "ObjectLink")
    private Long id;
    
    // Each new instance gets a random uuid, including instances the provider creates when loading,
    // where the stored column value then replaces it.
    @Column(name = "uuid")
    private String uuid = UUID.randomUUID().toString();
    
    // Lazy, so reading the symbol outside an open persistence context may fail to load it.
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

    // Read-only mirror of fk_model. Setting modelEntity does not update it, so it stays null on a
    // new link until the row is read again.
    @Column(name = "fk_model", insertable = false, updatable = false)
    private Long modelID;
    
    /**
     * Constructors never set this, so new links start at position 0.
     */
    @Column(name = "link_pos")
    private int position;
    
    // Every named JPQL query that filters by document matches sourceId together with docId, so a
    // docId means nothing without its sourceId.
    @Column(name = "source_id")
    private String sourceId;
    
    @Column(name = "doc_id")
    private String docId;

    // Leaves both owners, sourceId and docId null, and position 0.
    public ExternalDocLinkEntity() {
    }

    // Sets only the model side. symbolEntity stays null, so the symbol-based queries never return
    // this link.
    public ExternalDocLinkEntity(ChartModelEntity modelEntity, String sourceId, String docId) {
        this();
        this.modelEntity = modelEntity;
        this.sourceId = sourceId;
        this.docId = docId;
    }

    // Sets only the symbol side, so modelEntity and modelID stay null and the model queries skip
    // this link.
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

    // Sets only the model relation and leaves symbolEntity as it was.
    public void setModelEntity(ChartModelEntity modelEntity) {
        this.modelEntity = modelEntity;
    }

    public int getPosition() {
        return this.position;
    }

    // Sorts the results of the documentIds queries and of SymbolService.documentLinks. Links with
    // equal positions come back in whatever order the database picks.
    public void setPosition(int position) {
        this.position = position;
    }

    public SymbolEntity getSymbolEntity() {
        return this.symbolEntity;
    }

    // Sets only the symbol relation and leaves modelEntity as it was. A symbol passed here is not
    // persisted with the link, because this relation has no cascade.
    public void setSymbolEntity(SymbolEntity symbolEntity) {
        this.symbolEntity = symbolEntity;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    // Compared by value in the queries together with docId to name one document.
    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getDocId() {
        return docId;
    }

    // The documentIds queries find a document for this link only when this value equals that
    // document's uuid.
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
        // A link that is still unsaved has a null id. It therefore differs from the loaded copy of
        // its own row even when the two uuids are the same.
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
        // The hash includes id, so it changes once the generator assigns one. A link put into a
        // HashSet before it is persisted may not be found in that set afterwards.
        hash = 19 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }
}
