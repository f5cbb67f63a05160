/*
 * Maps rows of language_document_type, each holding the title of one document type in one language
 * and whether it is translated. Both foreign keys are mapped twice, as a lazy relation that writes
 * the column and a read-only Long that the queries filter on. The filter queries take a list of
 * document type ids and return each matching id once. A type matches if it has an untranslated
 * row, or if its title in one language matches a LIKE pattern, lowercased or as stored. Another
 * query lists all rows of a language by id. Each new object gets a random uuid, and ids come from
 * the id_gen row keyed LANGUAGE_DOCUMENT_TYPE.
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
import java.util.UUID;

/**
 * Title of a document type in one language.
 */
@NamedQueries({
        // One untranslated language is enough. With idList [5, 7], where type 5 is translated in
        // one language but not in another and type 7 is translated everywhere, the first query
        // returns [5]. A type with no rows is never returned. The lowercased title filter needs a
        // lowercase pattern, as only the stored title is lowered.
        @NamedQuery(name = "QueryService.filterDocumentTypesMissingTranslations",
                query = "SELECT DISTINCT l.documentTypeID "
                + "FROM DocumentTypeLanguageEntity l "
                + "WHERE l.translated = false "
                + "AND l.documentTypeID IN :idList"),
        @NamedQuery(name = "QueryService.filterDocumentTypesTitle",
                query = "SELECT DISTINCT l.documentTypeID "
                + "FROM DocumentTypeLanguageEntity l "
                + "WHERE l.languageID = :languageID "
                + "AND LOWER(l.title) LIKE :pattern "
                + "AND l.documentTypeID IN :idList"),
        @NamedQuery(name = "QueryService.filterDocumentTypesTitleCS",
                query = "SELECT DISTINCT l.documentTypeID "
                + "FROM DocumentTypeLanguageEntity l "
                + "WHERE l.languageID = :languageID "
                + "AND l.title LIKE :pattern "
                + "AND l.documentTypeID IN :idList"),
        @NamedQuery(name = "language.getDocumentTypeLanguagesByLanguageId",
                query = "SELECT l "
                + "FROM DocumentTypeLanguageEntity l "
                + "WHERE l.languageID = :languageId "
                + "ORDER BY l.id")
})
@Entity
@Table(name = "language_document_type")
public class DocumentTypeLanguageEntity implements Serializable {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "DocumentTypeLanguage", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id",
        pkColumnValue = "LANGUAGE_DOCUMENT_TYPE", initialValue = 0)
    @GeneratedValue(generator = "DocumentTypeLanguage")
    private Long id;

    @Column(name = "uuid")
    private String uuid;

    @Column(name = "title")
    private String title;

    // Primitive boolean, so a new row counts as untranslated, and is found by the
    // missing-translations query, until setTranslated(true) is called.
    @Column(name = "translated")
    private boolean translated;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_document_type")
    private DocumentTypeEntity documentTypeEntity;

    // The Long copies of the foreign keys are read-only, and setting the relations does not change
    // them in memory.
    @Column(name = "fk_document_type", insertable = false, updatable = false)
    private Long documentTypeID;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_language")
    private LanguageEntity languageEntity;

    @Column(name = "fk_language", insertable = false, updatable = false)
    private Long languageID;

    public DocumentTypeLanguageEntity() {
        uuid = UUID.randomUUID().toString();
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isTranslated() {
        return translated;
    }

    public void setTranslated(boolean translated) {
        this.translated = translated;
    }

    public DocumentTypeEntity getDocumentTypeEntity() {
        return documentTypeEntity;
    }

    public void setDocumentTypeEntity(DocumentTypeEntity documentTypeEntity) {
        this.documentTypeEntity = documentTypeEntity;
    }

    public Long getDocumentTypeID() {
        return documentTypeID;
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
}
