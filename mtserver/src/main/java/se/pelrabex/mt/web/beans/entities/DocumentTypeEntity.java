/*
 * Maps a repository-scoped document type to the doc_type table, with per-language titles held as
 * DocumentTypeLanguageEntity rows in languages. ExternalDocEntity owns the many-to-many link to
 * it. setTitle is the one place here that creates language rows: it updates the row for a language
 * or builds and attaches a new one, and the cascade on languages then persists it together with
 * the type. The queries find a type by uuid within a repository, load types from an id list, or
 * list a repository's types ordered by id.
 */
package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.util.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Entity class representing metadata on group of {@linkplain
 * ExternalDocEntity}.
 *
 */
@Entity
@Table(name = "doc_type")
@NamedQueries({
    @NamedQuery(name = "DocumentService.documentTypeByUuid",
            query = "SELECT t FROM DocumentTypeEntity t WHERE t.repositoryID = :repositoryID AND t.uuid = "
                    + ":uuid"),
    @NamedQuery(name = "DocumentService.documentTypesByIds",
            query = "SELECT t FROM DocumentTypeEntity t WHERE t.id IN :idList"),
    @NamedQuery(name = "DocumentService.documentTypesInRepository",
            query = "SELECT t FROM DocumentTypeEntity t WHERE t.repositoryID = :repositoryID ORDER BY "
                    + "t.id")
})
public class DocumentTypeEntity implements Serializable, HistoryEnabled {

    // Ids come from the row DOC_TYPE in id_gen and stay null until persist.
    @Id
    @Column(name = "id")
    @TableGenerator(name = "DocumentType", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "DOC_TYPE", initialValue = 0)
    @GeneratedValue(generator = "DocumentType")
    private Long id;

    @Column(name = "uuid")
    private String uuid;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_modified")
    private Date lastModified = new Date();

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_repository")
    private RepositoryEntity repositoryEntity;

    // This is the inverse side of the link. Changes are stored only when made on
    // ExternalDocEntity's documentTypeEntities.
    @ManyToMany(mappedBy = "documentTypeEntities")
    private List<ExternalDocEntity> docEntities = new ArrayList<>();

    // This is a read-only copy of fk_repository, used by the uuid and repository queries.
    // setRepositoryEntity does not update it in memory.
    @Column(name = "fk_repository", insertable = false, updatable = false)
    private Long repositoryID;

    @Column(name = "history_path")
    private String historyPath;

    @Column(name = "history_edited")
    private boolean historyEdited = true;
    
    // With cascade ALL, rows that setTitle adds here are persisted and removed together with the
    // type.
    @OneToMany(mappedBy = "documentTypeEntity", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private Collection<DocumentTypeLanguageEntity> languages = new ArrayList<>();

    // Each new instance gets a random uuid, which JPA replaces when loading a row. getUuid returns
    // the raw field.
    public DocumentTypeEntity() {
        uuid = UUID.randomUUID().toString();
    }

    @Override
    public boolean isHistoryEdited() {
        return historyEdited;
    }

    @Override
    public void setHistoryEdited(boolean historyEdited) {
        this.historyEdited = historyEdited;
    }

    @Override
    public String getHistoryPath() {
        return historyPath;
    }

    @Override
    public void setHistoryPath(String historyPath) {
        this.historyPath = historyPath;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Collection<DocumentTypeLanguageEntity> getLanguages() {
        return languages;
    }

    public void setLanguages(Collection<DocumentTypeLanguageEntity> languages) {
        this.languages = languages;
    }   

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public RepositoryEntity getRepositoryEntity() {
        return repositoryEntity;
    }

    public void setRepositoryEntity(RepositoryEntity repositoryEntity) {
        this.repositoryEntity = repositoryEntity;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    // Needs the same runtime class and matching id and uuid. Unsaved instances with null ids are
    // equal only by uuid.
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DocumentTypeEntity other = (DocumentTypeEntity) obj;
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        return Objects.equals(this.uuid, other.uuid);
    }

    // With id and uuid null the hash is 67 * (67 * 7) = 31423. It changes once the id is
    // generated.
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 67 * hash + (this.id != null ? this.id.hashCode() : 0);
        hash = 67 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }
    
    // Returns the title of the first entry whose language equals lang, or null when there is none.
    // Each entry must have a language set.
    public String getTitle(LanguageEntity lang) {
        for (var langEntry : getLanguages()) {
            if (langEntry.getLanguageEntity().equals(lang)) {
                return langEntry.getTitle();
            }
        }
        return null;
    }
    
    // An existing entry for lang is updated and the method returns. Otherwise a new entry is
    // created. For example, a type with only a row for language A, given setTitle(B, "X"), ends up
    // with two rows.
    public void setTitle(LanguageEntity lang, String title) {
        for (var langEntry : getLanguages()) {
            if (langEntry.getLanguageEntity().equals(lang)) {
                langEntry.setTitle(title);
                return;
            }
        }
            
        // Both sides are wired: setDocumentTypeEntity(this) lets the foreign key be written, and
        // languages.add lets the cascade reach the new row.
        DocumentTypeLanguageEntity langEntry = new DocumentTypeLanguageEntity();            
        langEntry.setLanguageEntity(lang);
        langEntry.setDocumentTypeEntity(this);
        langEntry.setTitle(title);
        languages.add(langEntry);
    }

}
