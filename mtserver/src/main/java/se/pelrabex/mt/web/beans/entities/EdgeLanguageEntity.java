/*
 * Maps one row of language_edge, which holds an edge's title in one language together with a raw
 * title and a translated flag. Each row links an EdgeEntity and a LanguageEntity through lazy
 * many-to-one associations. The same foreign-key columns are also mapped as read-only Long fields,
 * so the named queries can filter on them. The id comes from the shared id_gen table generator,
 * the uuid is drawn at construction, and equals and hashCode are built from both.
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

import se.pelrabex.mt.web.beans.EmptyString;

@Entity
@Table(name = "language_edge")
@NamedQueries({
    // edgeEntries binds a collection of ids to :idList, and edgeEntryIds selects only ids,
    // filtering on the read-only languageID column rather than on the association.
    @NamedQuery(name = "LanguageService.edgeEntries",
            query = "SELECT e FROM EdgeLanguageEntity e WHERE e.id IN :idList"),
    @NamedQuery(name = "LanguageService.edgeEntryIds",
            query = "SELECT e.id FROM EdgeLanguageEntity e WHERE e.languageID = :languageID")
})
public class EdgeLanguageEntity implements Serializable {

    // Values come from the id_gen row whose table_id is LANGUAGE_EDGE, starting from initialValue
    // 0; the field stays null until the entity is persisted.
    @Id
    @Column(name = "id")
    @TableGenerator(name="EdgeLanguage", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "LANGUAGE_EDGE", initialValue = 0)
    @GeneratedValue(generator = "EdgeLanguage")
    private Long id;

    // Each new instance gets a random uuid; when the provider builds an instance through the
    // no-arg constructor to load a row, the stored column value replaces it.
    @Column(name = "uuid")
    private String uuid = UUID.randomUUID().toString();

    @Column(name = "title")
    private String title;

    @Column(name = "raw_title")
    private String rawTitle;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_edge")
    private EdgeEntity edgeEntity;

    // Shares fk_edge with edgeEntity, and only the association writes that column; this field
    // holds what was read from the database and stays null on a new instance.
    @Column(name = "fk_edge", insertable = false, updatable = false)
    private Long edgeID;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_language")
    private LanguageEntity languageEntity;

    // Read-only in the same way as edgeID, so getLanguageID returns null until the row has been
    // loaded, even when languageEntity is already set.
    @Column(name = "fk_language", insertable = false, updatable = false)
    private Long languageID;

    @Column(name = "translated")
    private boolean translated;

    public EdgeLanguageEntity() {
    }

    // Leaves rawTitle null and translated false; the foreign keys are written from edge and
    // language when the entity is persisted.
    public EdgeLanguageEntity(String title, EdgeEntity edge, LanguageEntity language) {
        this.title = title;
        this.edgeEntity = edge;
        this.languageEntity = language;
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

    public LanguageEntity getLanguageEntity() {
        return languageEntity;
    }

    public Long getLanguageID() {
        return languageID;
    }

    public void setLanguageEntity(LanguageEntity languageEntity) {
        this.languageEntity = languageEntity;
    }

    // Unlike getRawTitle, which returns the stored field unchanged, the title is passed through
    // EmptyString.value.
    public String getTitle() {
        return EmptyString.value(title);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRawTitle() {
        return rawTitle;
    }

    public void setRawTitle(String raw) {
        this.rawTitle = raw;
    }

    public boolean isTranslated() {
        return translated;
    }

    public void setTranslated(boolean translated) {
        this.translated = translated;
    }

    public String getUuid() {
        return EmptyString.value(uuid);
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    // Two unsaved instances both have a null id, so for them equality rests on the uuid alone.
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final EdgeLanguageEntity other = (EdgeLanguageEntity) obj;
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        return Objects.equals(this.uuid, other.uuid);
    }

    // With id and uuid both null the result is 59 * (59 * 7) = 24367; the value changes once the
    // generator assigns an id on persist.
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 59 * hash + (this.id != null ? this.id.hashCode() : 0);
        hash = 59 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }


}
