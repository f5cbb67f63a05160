/*
 * Stores one language's texts for a description type and owns both foreign keys of that link,
 * fk_description_type and fk_language; DescriptionTypeEntity reaches these rows through its
 * mappedBy languages collection. The getters return non-null strings, but the named queries select
 * raw fields, so tuples from listTypeTitles can contain nulls. descriptionTypeEntryIds lists the
 * ids of all rows for one language, and descriptionTypeEntries loads the entities for a list of
 * ids.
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

/**
 * This entity is used to store the presentation text of a descriptionType in
 * one language.
 *
 */
@Entity
@Table(name="language_description_type")
@NamedQueries({
    @NamedQuery(name = "DescriptionService.listTypeTitles",
            query = "SELECT tl.descriptionTypeID, tl.title, tl.summary, tl.languageID, tl.refinement FROM "
                    + "DescriptionTypeLanguageEntity tl WHERE tl.descriptionTypeID IN :idList"),
    @NamedQuery(name = "LanguageService.descriptionTypeEntries",
            query = "SELECT e FROM DescriptionTypeLanguageEntity e WHERE e.id IN :idList"),
    @NamedQuery(name = "LanguageService.descriptionTypeEntryIds",
            query = "SELECT e.id FROM DescriptionTypeLanguageEntity e WHERE e.languageID = :languageID")
})
public class DescriptionTypeLanguageEntity implements Serializable {
    
    // Ids come from the row LANGUAGE_DESCRIPTION_TYPE in id_gen and stay null until persist.
    @Id
    @Column(name="id")
    @TableGenerator(name="DescriptionTypeLanguage",table="id_gen",pkColumnName="table_id",
    valueColumnName="id", pkColumnValue = "LANGUAGE_DESCRIPTION_TYPE", initialValue = 0)
    @GeneratedValue(generator="DescriptionTypeLanguage")
    private Long id;
    
    // The uuid is set at declaration, so both constructors produce a random uuid. Loading a row
    // replaces it with the stored value.
    @Column(name="uuid")
    private String uuid = UUID.randomUUID().toString();
    
    @Column(name="title")
    private String title;
    
    @Column(name="summary")
    private String summary;
    
    // This is the owning side: fk_description_type is written from this field, not from the
    // parent's languages collection.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_description_type")
    private DescriptionTypeEntity descriptionTypeEntity;
    
    // This is a read-only copy of fk_description_type, used by listTypeTitles.
    // setDescriptionTypeEntity does not update it in memory.
    @Column(name = "fk_description_type", insertable = false, updatable = false)
    private Long descriptionTypeID;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="fk_language")
    private LanguageEntity languageEntity;
    
     // Same read-only rule for fk_language, used by descriptionTypeEntryIds.
     @Column(name= "fk_language", insertable = false, updatable = false)
    private Long languageID;
    
    @Column(name="translated")
    private boolean translated;
    
    // It defaults to an empty string. getRefinement also maps a stored null to an empty string, so
    // callers never see null from it.
    @Column(name="refinement")
    private String refinement = "";
    
    public DescriptionTypeLanguageEntity() {
    }

    // Sets only this side of both links. The instance still has to be added to the type's
    // languages collection for that collection, and its cascade, to include it. translated stays
    // false.
    public DescriptionTypeLanguageEntity(String title,
            String summary,
            DescriptionTypeEntity descriptionType,
            LanguageEntity language) {

        this();
        this.title = title;
        this.summary = summary;
        this.descriptionTypeEntity = descriptionType;
        this.languageEntity = language;

    }
    
    public DescriptionTypeEntity getDescriptionTypeEntity() {
        return descriptionTypeEntity;
    }

    public void setDescriptionTypeEntity(DescriptionTypeEntity descriptionTypeEntity) {
        this.descriptionTypeEntity = descriptionTypeEntity;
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

    public String getSummary() {
        return EmptyString.value (summary);
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getTitle() {
        return EmptyString.value (title);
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

    public String getUuid() {
        return EmptyString.value (uuid);
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getRefinement() {
        return refinement==null ? "" : refinement;
    }

    public void setRefinement(String refinement) {
        this.refinement = refinement;
    }

    // Needs the same runtime class and matching id and uuid, so two unsaved rows with null ids are
    // equal only when their uuids are equal.
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DescriptionTypeLanguageEntity other = (DescriptionTypeLanguageEntity) obj;
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        return Objects.equals(this.uuid, other.uuid);
    }

    // With id and uuid both null the hash is 19 * (19 * 5) = 1805. It changes when the id is
    // assigned at persist.
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 19 * hash + (this.id != null ? this.id.hashCode() : 0);
        hash = 19 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }
    
}
