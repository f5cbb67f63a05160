/*
 * Records that a chart model breaks down either a symbol or an edge, as one row of model_breakdown
 * with an owning flag. Each foreign key is mapped twice: once as a lazy many-to-one relation that
 * JPA writes, and once as a read-only Long column, so the named queries can filter on plain ids
 * without joining the target. The constructors choose the kind of breakdown by setting only the
 * symbol relation or only the edge relation. Identity rests on the generated id together with a
 * random UUID given at construction.
 */
package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

@Entity
@Table(name = "model_breakdown")
@NamedQueries({
    // Each query name carries a service prefix. The snapshot variants join b.modelEntity to
    // m.snapshots and return DISTINCT model ids. symbolBreakdowns and edgeBreakdowns have no
    // DISTINCT, so a model that breaks down two symbols placed in the given model comes back
    // twice. brokenDownModelsInSnapshot runs the other way: for idList [3, 4] it returns the
    // snapshot's models that hold a vertex of a symbol, or the edge, that model 3 or 4 breaks
    // down. The DELETE queries are bulk JPQL, so they skip entity callbacks and leave already
    // loaded entities untouched.
    @NamedQuery(name = "EdgeService.breakdownModelIdsInSnapshot",
            query = "SELECT DISTINCT b.modelID FROM BreakDownEntity b JOIN b.modelEntity m JOIN "
                    + "m.snapshots sn WHERE b.edgeID = :edgeID AND sn.id = :snapshotID"),
    @NamedQuery(name = "EdgeService.removeBreakdowns",
            query = "DELETE FROM BreakDownEntity b WHERE b.edgeID = :edgeID"),
    @NamedQuery(name = "ModelService.brokenDownModelsInSnapshot",
            query = "SELECT DISTINCT m.id FROM BreakDownEntity b, ChartModelEntity m JOIN m.snapshots sn "
                    + "WHERE sn.id = :snapshotID AND b.modelID IN :idList AND (EXISTS (SELECT v FROM "
                    + "VertexEntity v WHERE v.modelID = m.id AND v.symbolID = b.symbolID) OR EXISTS (SELECT "
                    + "e FROM EdgeEntity e WHERE e.modelID = m.id AND e.id = b.edgeID))"),
    @NamedQuery(name = "ModelService.edgeBreakdowns",
            query = "SELECT b.modelID FROM BreakDownEntity b JOIN b.edgeEntity e WHERE e.modelID = "
                    + ":modelID"),
    @NamedQuery(name = "ModelService.edgeBreakdownsInSnapshot",
            query = "SELECT DISTINCT b.modelID FROM BreakDownEntity b JOIN b.modelEntity m JOIN "
                    + "m.snapshots sn JOIN b.edgeEntity e WHERE sn.id = :snapshotID AND e.modelID IN "
                    + ":idList"),
    @NamedQuery(name = "ModelService.removeEdgeBreakdown",
            query = "DELETE FROM BreakDownEntity b WHERE b.modelID = :modelID AND b.edgeID = :targetID"),
    @NamedQuery(name = "ModelService.removeSymbolBreakdown",
            query = "DELETE FROM BreakDownEntity b WHERE b.modelID = :modelID AND b.symbolID = :targetID"),
    @NamedQuery(name = "ModelService.symbolBreakdowns",
            query = "SELECT b.modelID FROM BreakDownEntity b WHERE b.symbolID IN (SELECT v.symbolID FROM "
                    + "VertexEntity v WHERE v.modelID = :modelID)"),
    @NamedQuery(name = "ModelService.symbolBreakdownsInSnapshot",
            query = "SELECT DISTINCT b.modelID FROM BreakDownEntity b JOIN b.modelEntity m JOIN "
                    + "m.snapshots sn WHERE sn.id = :snapshotID AND b.symbolID IN (SELECT v.symbolID FROM "
                    + "VertexEntity v WHERE v.modelID IN :idList)"),
    @NamedQuery(name = "QueryService.owningBreakdownsInSnapshot",
            query = "SELECT DISTINCT b.modelID FROM BreakDownEntity b JOIN b.modelEntity m JOIN "
                    + "m.snapshots sn WHERE sn.id = :snapshotID AND b.owning = true AND b.symbolID IN "
                    + "(SELECT v.symbolID FROM VertexEntity v WHERE v.modelID IN :idList)"),
    @NamedQuery(name = "SymbolService.breakdownModelIdsInSnapshot",
            query = "SELECT DISTINCT b.modelID FROM BreakDownEntity b JOIN b.modelEntity m JOIN "
                    + "m.snapshots sn WHERE b.symbolID = :symbolID AND sn.id = :snapshotID"),
    @NamedQuery(name = "SymbolService.breakdownModelUuids",
            query = "SELECT DISTINCT m.uuid FROM BreakDownEntity b JOIN b.modelEntity m WHERE b.symbolID "
                    + "= :symbolID"),
    @NamedQuery(name = "SymbolService.removeBreakdowns",
            query = "DELETE FROM BreakDownEntity b WHERE b.symbolID = :symbolID")
})
public class BreakDownEntity implements Serializable {

    // Values come from the MODEL_BREAKDOWN row of the shared id_gen table. The field starts at 0L
    // rather than null, and hashCode calls id.hashCode() directly, so id must not be set to null.
    @Id
    @Column(name = "model_breakdown_id")
    @TableGenerator(
            name = "BreakDown",
            table = "id_gen",
            pkColumnName = "table_id",
            valueColumnName = "id",
            pkColumnValue = "MODEL_BREAKDOWN",
            initialValue = 0)
    @GeneratedValue(generator = "BreakDown")
    private Long id = 0L;
    @Column(name = "uuid")
    private String uuid;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_symbol")
    private SymbolEntity symbolEntity;
    // Read-only copy of fk_symbol, so the stored key changes only through symbolEntity. The same
    // holds for modelID through modelEntity and edgeID through edgeEntity.
    @Column(name = "fk_symbol", insertable = false, updatable = false)
    private Long symbolID;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_model")
    private ChartModelEntity modelEntity;
    @Column(name = "fk_model", insertable = false, updatable = false)
    private Long modelID;
    // Left null by the symbol constructor; only the edge constructor or setEdgeEntity fills it.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_edge")
    private EdgeEntity edgeEntity;
    @Column(name = "fk_edge", insertable = false, updatable = false)
    private Long edgeID;
    // Defaults to true, so a breakdown made by the no-arg constructor counts as owning;
    // owningBreakdownsInSnapshot returns only rows where this is true.
    @Column(name = "is_owning")
    private boolean owning = true;

    // Every instance gets a fresh random UUID here, and both other constructors call this() first
    // so they get one too.
    public BreakDownEntity() {
        this.uuid = UUID.randomUUID().toString();
    }

    // Symbol breakdown: the edge relation stays null, and owning comes from the caller instead of
    // the default true.
    public BreakDownEntity(ChartModelEntity model, SymbolEntity symbol, boolean owning) {
        this();
        this.modelEntity = model;
        this.symbolEntity = symbol;
        this.owning = owning;
    }

    // Edge breakdown: the symbol relation stays null.
    public BreakDownEntity(ChartModelEntity model, EdgeEntity edge, boolean owning) {
        this();
        this.modelEntity = model;
        this.edgeEntity = edge;
        this.owning = owning;
    }

    public EdgeEntity getEdgeEntity() {
        return edgeEntity;
    }

    public void setEdgeEntity(EdgeEntity edgeEntity) {
        this.edgeEntity = edgeEntity;
    }

    /**
     * Get the value of id
     *
     * @return the value of id
     */
    public Long getId() {
        return id;
    }

    /**
     * Set the value of id
     *
     * @param id new value of id
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Get the value of modelEntity
     *
     * @return the value of modelEntity
     */
    public ChartModelEntity getModelEntity() {
        return modelEntity;
    }

    /**
     * Set the value of modelEntity
     *
     * @param modelEntity new value of modelEntity
     */
    public void setModelEntity(ChartModelEntity modelEntity) {
        this.modelEntity = modelEntity;
    }

    /**
     * Get the value of owning
     *
     * @return the value of owning
     */
    public boolean isOwning() {
        return owning;
    }

    /**
     * Set the value of owning
     *
     * @param owning new value of owning
     */
    public void setOwning(boolean owning) {
        this.owning = owning;
    }

    /**
     * Get the value of symbolEntity
     *
     * @return the value of symbolEntity
     */
    public SymbolEntity getSymbolEntity() {
        return symbolEntity;
    }

    /**
     * Set the value of symbolEntity
     *
     * @param symbolEntity new value of symbolEntity
     */
    public void setSymbolEntity(SymbolEntity symbolEntity) {
        this.symbolEntity = symbolEntity;
    }

    /**
     * Get the value of uuid
     *
     * @return the value of uuid
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * Set the value of uuid
     *
     * @param uuid new value of uuid
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    // Two instances are equal only when both id and uuid match. Two unsaved breakdowns that both
    // still have id 0L therefore still differ by their random UUIDs. The getClass check keeps
    // subclass instances unequal to this class.
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BreakDownEntity other = (BreakDownEntity) obj;
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        return Objects.equals(this.uuid, other.uuid);
    }

    // Mixes id and uuid with multiplier 83 from seed 5, the same fields equals compares, so equal
    // instances hash alike; the value changes once the generator assigns an id.
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 83 * hash + this.id.hashCode();
        hash = 83 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }
}
