/*
 * Maps one row of language_bounds: a label rectangle stored as four int columns, a nullable
 * control point index, and many-to-one links to a language and to a vertex or an edge. Each link
 * has a second read-only Long field on the same foreign key column, so ids can be read without
 * loading the lazy entity, while only the entity field writes the column. Two named queries select
 * a language's row ids and the rows for a list of ids.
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

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.UUID;

import se.pelrabex.mt.web.beans.EmptyString;

/**
 * Label bounds of one vertex or one edge in one language. An edge row also carries the index of
 * the control point the label belongs to.
 */
@Entity
@Table(name = "language_bounds")
@NamedQueries({
    @NamedQuery(name = "LanguageService.labelBoundsEntries",
            query = "SELECT e FROM BoundsEntity e WHERE e.id IN :idList"),
    @NamedQuery(name = "LanguageService.labelBoundsEntryIds",
            query = "SELECT e.id FROM BoundsEntity e WHERE e.languageID = :languageID")
})
public class BoundsEntity implements Serializable {

    // The id is null until the entity is persisted; it is then drawn from the LANGUAGE_BOUNDS row
    // of the id_gen table.
    @Id
    @Column(name = "id")
    @TableGenerator(name = "Bounds", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "LANGUAGE_BOUNDS", initialValue = 0)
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

    // This field is never assigned here; it is filled only when the row is loaded, so after
    // setLanguageEntity it keeps its old value until a reload.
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

    // The vertex constructor leaves edgeEntity null and the edge one leaves vertexEntity null; the
    // bounds stay 0, 0, 0, 0 until setBounds is called.
    public BoundsEntity(VertexEntity vertex, LanguageEntity language) {
        this();
        this.vertexEntity = vertex;
        this.languageEntity = language;
    }

    public BoundsEntity(EdgeEntity edge, LanguageEntity language) {
        this();
        this.edgeEntity = edge;
        this.languageEntity = language;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        // A null uuid, set through setUuid or read from a null column, comes back as the empty
        // string.
        return EmptyString.value(uuid);
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Rectangle getBounds() {
        // A new Rectangle is built on each call, so editing it does not change the entity;
        // setBounds must be called to store changes.
        return new Rectangle(x, y, width, height);
    }

    public void setBounds(Rectangle bounds) {
        // The four values are copied out of the rectangle, and a null rectangle throws
        // NullPointerException.
        setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The control point index of an edge label, 0 when none is stored.
     */
    public int getCpIndex() {
        // A null column and a stored 0 both read as 0, so callers cannot tell them apart.
        return _cpindex == null ? 0 : _cpindex;
    }

    public void setCpIndex(int cpIndex) {
        // Once set, the column cannot become null again through this class.
        this._cpindex = cpIndex;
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
}
