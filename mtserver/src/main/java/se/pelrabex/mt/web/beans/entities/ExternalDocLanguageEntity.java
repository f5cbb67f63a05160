/*
 * Maps one row of language_external_doc, which holds an external document's title and XML body in
 * one language plus a translated flag. Each row links an ExternalDocEntity and a LanguageEntity
 * through lazy many-to-one associations, with the same foreign keys mirrored as read-only Long
 * fields that the named queries filter on. Repository-wide queries reach the document through a
 * join on externalDocEntity and filter by its repositoryID. The id comes from the id_gen table
 * generator and the uuid is drawn at construction, and equals and hashCode use both.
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
@Table(name = "language_external_doc")
@NamedQueries({
    // textsInRepository returns rows for one repository and one language; titlesInLanguages
    // matches externalDocID against the list bound as languageIDs; documentEntries and
    // documentEntryIds mirror the edge-language pair; documentTextsInRepository returns only
    // xmlData strings, for every language in the repository.
    @NamedQuery(name = "DocumentService.textsInRepository",
            query = "SELECT dl FROM ExternalDocLanguageEntity dl JOIN dl.externalDocEntity d WHERE "
                    + "d.repositoryID = :repositoryID AND dl.languageID = :languageID"),
    @NamedQuery(name = "DocumentService.titlesInLanguages",
            query = "SELECT dl FROM ExternalDocLanguageEntity dl WHERE dl.externalDocID IN :languageIDs"),
    @NamedQuery(name = "LanguageService.documentEntries",
            query = "SELECT e FROM ExternalDocLanguageEntity e WHERE e.id IN :idList"),
    @NamedQuery(name = "LanguageService.documentEntryIds",
            query = "SELECT e.id FROM ExternalDocLanguageEntity e WHERE e.languageID = :languageID"),
    @NamedQuery(name = "QueryService.documentTextsInRepository",
            query = "SELECT dl.xmlData FROM ExternalDocLanguageEntity dl JOIN dl.externalDocEntity d "
                    + "WHERE d.repositoryID = :repositoryID")
})
public class ExternalDocLanguageEntity implements Serializable{

    // Values come from the id_gen row keyed LANGUAGE_EXTERNAL_DOC, starting at 0; the field is
    // null before persist.
    @Id
    @Column(name = "id")
    @TableGenerator(name = "ExternalDocLanguage", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id",
            pkColumnValue = "LANGUAGE_EXTERNAL_DOC", initialValue = 0)
    @GeneratedValue(generator = "ExternalDocLanguage")
    private Long id;

    // Every new instance gets a random uuid, which a loaded row's stored value overwrites.
    @Column(name = "uuid")
    private String uuid = UUID.randomUUID().toString();

    @Column(name = "title")
    private String title;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_external_doc")
    private ExternalDocEntity externalDocEntity;

    // Shares fk_external_doc with externalDocEntity; only the association writes it, so
    // getExternalDocID returns null on a new instance until it is loaded.
    @Column(name = "fk_external_doc", insertable = false, updatable = false)
    private Long externalDocID;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_language")
    private LanguageEntity languageEntity;

    // Read-only like externalDocID; the queries above filter on it directly, so they do not need
    // to join to the language.
    @Column(name = "fk_language", insertable = false, updatable = false)
    private Long languageID;

    // Holds the whole document text; documentTextsInRepository selects this column alone.
    @Column(name = "xml_data")
    private String xmlData;

    @Column(name = "translated")
    private boolean translated;

    public ExternalDocLanguageEntity() {
    }

    // The no-arg constructor adds nothing, since the uuid is set by its field initializer;
    // translated stays false and xmlData null here.
    public ExternalDocLanguageEntity(String title, ExternalDocEntity externalDoc, LanguageEntity language) {
        this();
        this.title = title;
        this.externalDocEntity = externalDoc;
        this.languageEntity = language;
    }

    // Delegates to the three-argument constructor first, so title and both associations are set
    // before translated.
    public ExternalDocLanguageEntity(String title, ExternalDocEntity externalDocEntity, LanguageEntity languageEntity, boolean translated) {
        this(title,externalDocEntity,languageEntity);
        this.translated = translated;
    }

    public Long getExternalDocID() {
        return this.externalDocID;
    }

    public Long getLanguageID() {
        return this.languageID;
    }

    public ExternalDocEntity getExternalDocEntity() {
        return this.externalDocEntity;
    }

    public void setExternalDocEntity(ExternalDocEntity externalDocEntity) {
        this.externalDocEntity = externalDocEntity;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public LanguageEntity getLanguageEntity() {
        return this.languageEntity;
    }

    public void setLanguageEntity(LanguageEntity languageEntity) {
        this.languageEntity = languageEntity;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isTranslated() {
        return this.translated;
    }

    public void setTranslated(boolean translated) {
        this.translated = translated;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getXmlData() {
        return this.xmlData;
    }

    public void setXmlData(String xmlData) {
        this.xmlData = xmlData;
    }


    // Equality needs the same id and the same uuid, so two unsaved rows differ as long as their
    // generated uuids differ.
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ExternalDocLanguageEntity other = (ExternalDocLanguageEntity) obj;
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        return Objects.equals(this.uuid, other.uuid);
    }

    // With id and uuid both null the result is 41 * (41 * 7) = 11767; the value changes when
    // persist assigns the id.
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 41 * hash + (this.id != null ? this.id.hashCode() : 0);
        hash = 41 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }

    // Includes the complete xmlData text and the associated languageEntity, so the output grows
    // with the document, and the lazy language association is touched.
    @Override
    public String toString() {
        return "ExternalDocLanguageEntity{" + "id=" + this.id + ", uuid='" + this.uuid + "', title='" + this.title + "', externalDocID=" + this.externalDocID + ", languageEntity="
                + this.languageEntity + ", languageID=" + this.languageID + ", xmlData='" + this.xmlData + "', translated=" + this.translated + '}';
    }
}
