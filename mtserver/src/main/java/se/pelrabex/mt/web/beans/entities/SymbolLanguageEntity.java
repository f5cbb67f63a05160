/*
 * Maps one symbol title in one language (language_symbol), linked lazily to its symbol and its
 * language, with a raw title and a translated flag alongside. Named queries fetch entries by id
 * list and list entry ids for a language through the read-only languageID column. A third returns
 * symbol id and title pairs for the symbols of a snapshot within a set of languages. Identity is
 * the id plus a random UUID made in the no-argument constructor.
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
@Table(name = "language_symbol")
@NamedQueries({
    @NamedQuery(name = "LanguageService.symbolEntries",
            query = "SELECT e FROM SymbolLanguageEntity e WHERE e.id IN :idList"),
    @NamedQuery(name = "LanguageService.symbolEntryIds",
            query = "SELECT e.id FROM SymbolLanguageEntity e WHERE e.languageID = :languageID"),
    @NamedQuery(name = "SymbolService.titlesInSnapshot",
            query = "SELECT sl.symbolID, sl.title FROM SymbolLanguageEntity sl JOIN sl.symbolEntity s "
                    + "JOIN s.snapshots sn WHERE sn.id = :snapshotID AND sl.languageID IN :languageIDs")
})
public class SymbolLanguageEntity implements Serializable {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "SymbolLanguage",
                    table = "id_gen",
                    pkColumnName = "table_id",
                    valueColumnName = "id",
                    pkColumnValue = "LANGUAGE_SYMBOL",
                    initialValue = 0)
    @GeneratedValue(generator = "SymbolLanguage")
    private Long id;

    @Column(name = "uuid")
    private String uuid;

    @Column(name = "title")
    private String title;

    @Column(name = "raw_title")
    private String rawTitle;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_symbol")
    private SymbolEntity symbolEntity;

    // Read-only copy of the fk_symbol column; only symbolEntity writes that column, and nothing in
    // this class sets this field, so a new instance holds null here until it is read back.
    @Column(name = "fk_symbol", insertable = false, updatable = false)
    private Long symbolID;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_language")
    private LanguageEntity languageEntity;

    // Same read-only pattern for fk_language; the symbolEntryIds query filters on this field.
    @Column(name = "fk_language", insertable = false, updatable = false)
    private Long languageID;

    @Column(name = "translated")
    private boolean translated;

    /* required */
    public SymbolLanguageEntity(){
        // Gives every new instance a fresh random UUID; when a row is loaded, its stored uuid is
        // written over this one.
        uuid = UUID.randomUUID().toString();
    }

    // Sets title, symbol and language on top of the new UUID; rawTitle stays null, translated
    // false and id null until persist.
    public SymbolLanguageEntity(String title, SymbolEntity symbol, LanguageEntity language){
        this();
        this.title = title;
        this.symbolEntity = symbol;
        this.languageEntity = language;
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

    public SymbolEntity getSymbolEntity() {
        return symbolEntity;
    }

    public void setSymbolEntity(SymbolEntity symbolEntity) {
        this.symbolEntity = symbolEntity;
    }

    // Title and UUID are returned through EmptyString.value, unlike rawTitle, which is returned as
    // stored.
    public String getTitle() {
        return EmptyString.value(title);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRawTitle() {
        return rawTitle;
    }

    public void setRawTitle(String raw){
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

    // Equal only when both id and uuid match; two unsaved instances, both with null ids, still
    // differ through their random UUIDs.
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SymbolLanguageEntity other = (SymbolLanguageEntity) obj;
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        return Objects.equals(this.uuid, other.uuid);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals. The generator sets the id on persist, so the hash of
        // a new instance changes then. With id and uuid both null the result is 47 * (47 * 7) =
        // 15463.
        int hash = 7;
        hash = 47 * hash + Objects.hashCode(this.id);
        hash = 47 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }
}
