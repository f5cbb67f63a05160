/*
 * Maps rows of language_bounds, each holding a rectangle as x, y, width and height for one vertex
 * or one edge in one language, plus an optional cpindex. Every foreign key column is mapped twice:
 * a lazy relation writes the column, and a read-only Long shows the stored id without loading the
 * related entity. The one named query filters on such a Long, so it needs no join. Ids come from
 * the shared id_gen table, and each constructor gives the row a fresh random uuid.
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

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.UUID;

/**
 * Position and size of the label of a vertex or an edge in one language.
 */
@NamedQueries({
        // Sorting by id returns the rows of one language in the same order on every call.
        @NamedQuery(name = "language.getBoundsByLanguageId",
                query = "SELECT b "
                + "FROM BoundsEntity b "
                + "WHERE b.languageID = :languageId "
                + "ORDER BY b.id")
})
@Entity
@Table(name = "language_bounds")
public class BoundsEntity implements Serializable {

    // Ids are taken from the id_gen row keyed LANGUAGE_BOUNDS, whose id column holds the next
    // value. Other entities use the same table under their own keys, so this key must stay unique
    // to this entity.
    @Id
    @Column(name = "id")
    @TableGenerator(name = "Bounds", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id",
        pkColumnValue = "LANGUAGE_BOUNDS", initialValue = 0)
    @GeneratedValue(generator = "Bounds")
    private Long id;

    @Column(name = "uuid")
    private String uuid;

    @Column(name = "x")
    private int x;

    @Column(name = "y")
    private int y;

    @Column(name = "width")
    private int width;

    @Column(name = "height")
    private int height;

    @Column(name = "cpindex")
    private Integer _cpindex;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_language")
    private LanguageEntity languageEntity;

    // This is a read-only copy of fk_language. Setting languageEntity does not change this field
    // in memory, so on a new object it stays null until the row is read back from the database.
    @Column(name = "fk_language", insertable = false, updatable = false)
    private Long languageID;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_vertex")
    private VertexEntity vertexEntity;

    @Column(name = "fk_vertex", insertable = false, updatable = false)
    private Long vertexID;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_edge")
    private EdgeEntity edgeEntity;

    @Column(name = "fk_edge", insertable = false, updatable = false)
    private Long edgeID;

    public BoundsEntity() {
        uuid = UUID.randomUUID().toString();
    }

    // Bounds for a vertex; the edge relation stays null.
    public BoundsEntity(VertexEntity vertexEntity, LanguageEntity languageEntity) {
        this();
        this.vertexEntity = vertexEntity;
        this.languageEntity = languageEntity;
    }

    // Bounds for an edge; the vertex relation stays null.
    public BoundsEntity(EdgeEntity edgeEntity, LanguageEntity languageEntity) {
        this();
        this.edgeEntity = edgeEntity;
        this.languageEntity = languageEntity;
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

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Integer getCpindex() {
        return _cpindex;
    }

    public void setCpindex(Integer cpindex) {
        this._cpindex = cpindex;
    }

    public LanguageEntity getLanguageEntity() {
        return languageEntity;
    }

    public void setLanguageEntity(LanguageEntity languageEntity) {
        this.languageEntity = languageEntity;
    }

    public Long getLanguageID() {
        return languageID;
    }

    public VertexEntity getVertexEntity() {
        return vertexEntity;
    }

    public void setVertexEntity(VertexEntity vertexEntity) {
        this.vertexEntity = vertexEntity;
    }

    public Long getVertexID() {
        return vertexID;
    }

    public EdgeEntity getEdgeEntity() {
        return edgeEntity;
    }

    public void setEdgeEntity(EdgeEntity edgeEntity) {
        this.edgeEntity = edgeEntity;
    }

    public Long getEdgeID() {
        return edgeID;
    }
    // Builds a new Rectangle on every call, so changing the returned object does not change the
    // entity; x 10, y 20, width 100 and height 30 give Rectangle(10, 20, 100, 30).
    public Rectangle getBounds() {
        return new Rectangle(x, y, width, height);
    }

    // Copies the four fields one by one without checks, so a null argument throws
    // NullPointerException and negative sizes are stored as given.
    public void setBounds(Rectangle bounds) {
        x = bounds.x;
        y = bounds.y;
        width = bounds.width;
        height = bounds.height;
    }
}
