/*
 * Maps rows of description_type_entry, each placing an object type string at a list position under
 * one description type, with a hidden value kept as text. The fk_type column is mapped twice: the
 * lazy relation writes it, and the read-only descriptionTypeID lets the queries filter without a
 * join. The three queries find the entry for an object type, position and type; the highest
 * position used by a type; and every entry at a position of a type. Ids come from the id_gen row
 * keyed DESCRIPTION_TYPE_ENTRY.
 */
package se.pelrabex.mt.backend.web.db.entities;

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

/**
 * Connects a description type to an object type, at a position in its list.
 */
@NamedQueries({
        // MAX over no rows gives null, so the max-position query returns null rather than 0 for a
        // type without entries. All three queries compare position with =, so an entry whose
        // position is still null matches none of them.
        @NamedQuery(name = "descriptiontype.getDescriptionTypeEntry",
                query = "SELECT e "
                + "FROM DescriptionTypeEntryEntity e "
                + "WHERE e.objectType = :objectType "
                + "AND e.position = :position "
                + "AND e.descriptionTypeID = :descriptionTypeId"),
        @NamedQuery(name = "descriptiontype.getDescriptionTypeEntryMaxPosition",
                query = "SELECT MAX(e.position) "
                + "FROM DescriptionTypeEntryEntity e "
                + "WHERE e.descriptionTypeID = :descriptionTypeId"),
        @NamedQuery(name = "descriptiontype.getDescriptionTypeEntryPosition",
                query = "SELECT e "
                + "FROM DescriptionTypeEntryEntity e "
                + "WHERE e.position = :position "
                + "AND e.descriptionTypeID = :descriptionTypeId")
})
@Entity
@Table(name = "description_type_entry")
public class DescriptionTypeEntryEntity implements Serializable {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "DescriptionTypeEntry", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id",
        pkColumnValue = "DESCRIPTION_TYPE_ENTRY", initialValue = 0)
    @GeneratedValue(generator = "DescriptionTypeEntry")
    private Long id;

    @Column(name = "object_type")
    private String objectType;

    @Column(name = "list_pos")
    private Integer position;

    @Column(name = "hidden")
    private String hidden;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_type")
    private DescriptionTypeEntity descriptionTypeEntity;

    // This is a read-only copy of fk_type. Setting descriptionTypeEntity does not update it in
    // memory, so it reads null on a new entry until the row is loaded again.
    @Column(name = "fk_type", insertable = false, updatable = false)
    private Long descriptionTypeID;

    public DescriptionTypeEntryEntity() {
    }

    // Position and hidden stay null; setPosition must be called before the entry can be found by
    // position.
    public DescriptionTypeEntryEntity(String objectType, DescriptionTypeEntity descriptionTypeEntity) {
        this.objectType = objectType;
        this.descriptionTypeEntity = descriptionTypeEntity;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getObjectType() {
        return objectType;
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
        return hidden;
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

    public Long getDescriptionTypeID() {
        return descriptionTypeID;
    }
}
