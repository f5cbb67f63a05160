/*
 * Maps one row of edge_user_data, a string of user data attached to an EdgeEntity through a lazy
 * many-to-one on fk_edge. The id comes from the id_gen table generator, but the uuid has no
 * default and is set only by the three-argument constructor or by setUuid. equals and hashCode
 * combine id and uuid.
 */
package se.pelrabex.mt.web.beans.entities;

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

@Entity
@Table(name = "edge_user_data")
public class EdgeUserDataEntity implements Serializable {

    /**
     * Taken from the id_gen row keyed EDGE_USER_DATA; the field is null until the entity is
     * persisted.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name="EdgeUserData", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "EDGE_USER_DATA", initialValue = 0)
    @GeneratedValue(generator = "EdgeUserData")
    private Long id;

    /**
     * Stays null on an instance built with the no-arg constructor unless setUuid is called.
     */
    @Column(name = "uuid")
    private String uuid;

    @Column(name = "user_data")
    private String data;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_edge")
    private EdgeEntity edgeEntity;

    /**
     * Mirrors fk_edge read-only; the column is written only through edgeEntity, and no getter
     * exposes this field.
     */
    @Column(name = "fk_edge", insertable = false, updatable = false)
    private Long edgeID;

    public EdgeUserDataEntity() {
    }

    /**
     * The content argument is stored in the user_data column.
     */
    public EdgeUserDataEntity(EdgeEntity edge, String uuid, String content) {
        this.edgeEntity = edge;
        this.uuid = uuid;
        this.data = content;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public EdgeEntity getEdgeEntity() {
        return edgeEntity;
    }

    public void setEdgeEntity(EdgeEntity edgeEntity) {
        this.edgeEntity = edgeEntity;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * When id and uuid are both null on two instances, as after the no-arg constructor, they
     * compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final EdgeUserDataEntity other = (EdgeUserDataEntity) obj;
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        return Objects.equals(this.uuid, other.uuid);
    }

    /**
     * With both fields null the result is 73 * (73 * 5) = 26645; assigning an id on persist
     * changes the value.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 73 * hash + (this.id != null ? this.id.hashCode() : 0);
        hash = 73 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }

}
