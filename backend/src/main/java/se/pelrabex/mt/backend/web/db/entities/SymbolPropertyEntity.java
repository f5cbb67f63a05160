/*
 * Maps one row of symbol_property and links it lazily and read-only to its SymbolEntity. The
 * fk_symbol column is written only through symbolId, which setSymbolEntity keeps in step with the
 * link. A property made with the three-argument constructor therefore has no symbol part in its
 * key until setSymbolEntity is given a symbol that already has an id.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * A string property on a symbol, keyed by symbol, provider and property name together.
 */
@NamedQueries({
        // The first query matches every key field, with its :key parameter binding the property
        // name, so it finds at most one row. The second takes the model id as positional parameter
        // 1. It returns rows of symbol id, provider id, name and value for each symbol used by a
        // vertex of that model. DISTINCT collapses repeats, so two vertices sharing symbol 7,
        // which has one property, yield one row, not two.
        @NamedQuery(name = "QuerySupport.getSymbolPropertyByKey",
                query = "SELECT p "
                + "FROM SymbolPropertyEntity p "
                + "WHERE p.symbolId = :symbolId "
                + "AND p.providerId = :providerId "
                + "AND p.propertyName = :key"),
        @NamedQuery(name = "live.model.objectProperties",
                query = "SELECT DISTINCT v.symbolID, p.providerId, p.propertyName, p.propertyValue "
                + "FROM VertexEntity v, SymbolPropertyEntity p "
                + "WHERE v.modelID = ?1 "
                + "AND p.symbolId = v.symbolID"),
        @NamedQuery(name = "symbolProperty.findBySymbolId",
                query = "SELECT p "
                + "FROM SymbolPropertyEntity p "
                + "WHERE p.symbolId = :symbolId")
})
@Entity
@Table(name = "symbol_property")
@IdClass(SymbolPropertyId.class)
public class SymbolPropertyEntity implements Serializable {

    @Id
    @Column(name = "fk_symbol")
    private Long symbolId;

    @Id
    @Column(name = "plugin_uuid")
    private String providerId;

    @Id
    @Column(name = "property_name")
    private String propertyName;

    @Column(name = "property_value")
    private String propertyValue;

    // Read-only on fk_symbol, so assigning this field alone writes nothing to the column.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_symbol", insertable = false, updatable = false)
    private SymbolEntity symbolEntity;

    public SymbolPropertyEntity() {
    }

    public SymbolPropertyEntity(String providerId, String propertyName, String propertyValue) {
        this.providerId = providerId;
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }

    public Long getSymbolId() {
        return symbolId;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    public SymbolEntity getSymbolEntity() {
        return symbolEntity;
    }

    /**
     * Also sets the symbol part of the key.
     */
    public void setSymbolEntity(SymbolEntity symbolEntity) {
        this.symbolEntity = symbolEntity;
        this.symbolId = symbolEntity != null ? symbolEntity.getId() : null;
    }
}
