/*
 * Maps one row of description_type_entry, which links a description type to an object type string
 * with a list position and a hidden string. The row's type link is written through
 * descriptionTypeEntity, while descriptionTypeID mirrors the same fk_type column for reading. The
 * named queries fetch the entries of one type ordered by position, the distinct type ids used for
 * an object type in a repository, and the raw entry columns for several types.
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

import se.pelrabex.mt.web.beans.EmptyString;

/**
 * Connects a description type to one object type (a symbol type or "MODEL"), with the position of
 * the description in that object's list and the semicolon separated names it is hidden for.
 */
@Entity
@Table(name = "description_type_entry")
@NamedQueries({
    // existingEntries selects four columns rather than the entity, so each result is an Object
    // array in the order descriptionTypeID, objectType, position, hidden.
    @NamedQuery(name = "DescriptionService.descriptionTypeEntries",
            query = "SELECT e FROM DescriptionTypeEntryEntity e WHERE e.descriptionTypeID = :dTypeID "
                    + "ORDER BY e.position"),
    @NamedQuery(name = "DescriptionService.descriptionTypeIdBySymbolType",
            query = "SELECT DISTINCT e.descriptionTypeID FROM DescriptionTypeEntryEntity e JOIN "
                    + "e.descriptionTypeEntity t WHERE t.repositoryID = :repo AND e.objectType = :type"),
    @NamedQuery(name = "DescriptionService.existingEntries",
            query = "SELECT e.descriptionTypeID, e.objectType, e.position, e.hidden FROM "
                    + "DescriptionTypeEntryEntity e WHERE e.descriptionTypeID IN :idList")
})
public class DescriptionTypeEntryEntity implements Serializable {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "DescriptionTypeEntry", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "DESCRIPTION_TYPE_ENTRY", initialValue = 0)
    @GeneratedValue(generator = "DescriptionTypeEntry")
    private Long id;

    @Column(name = "object_type")
    private String objectType;

    // Can be null, and getPosition returns it unchanged, unlike objectType and hidden, whose
    // getters go through EmptyString.value.
    @Column(name = "list_pos")
    private Integer position;

    @Column(name = "hidden")
    private String hidden;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_type")
    private DescriptionTypeEntity descriptionTypeEntity;

    // Read-only copy of fk_type, so it stays null after construction or setDescriptionTypeEntity
    // until the row is read back.
    @Column(name = "fk_type", insertable = false, updatable = false)
    private Long descriptionTypeID;

    public DescriptionTypeEntryEntity() {
    }

    // Does not add the entry to type.getEntries(), so the type's cascade will not reach it unless
    // the caller adds it; position and hidden stay null.
    public DescriptionTypeEntryEntity(String objectType, DescriptionTypeEntity type) {
        this.objectType = objectType;
        this.descriptionTypeEntity = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getObjectType() {
        return EmptyString.value(objectType);
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getHidden() {
        return EmptyString.value(hidden);
    }

    public void setHidden(String hidden) {
        this.hidden = hidden;
    }

    public DescriptionTypeEntity getDescriptionTypeEntity() {
        return descriptionTypeEntity;
    }

    public void setDescriptionTypeEntity(DescriptionTypeEntity descriptionTypeEntity) {
        this.descriptionTypeEntity = descriptionTypeEntity;
    }

    // Gives the type id without loading the lazy descriptionTypeEntity.
    public Long getDescriptionTypeID() {
        return descriptionTypeID;
    }
}
