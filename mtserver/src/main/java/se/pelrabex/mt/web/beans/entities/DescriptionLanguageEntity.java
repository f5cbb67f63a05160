/*
 * Holds one text of a description in one language, stored in language_description with a flag
 * telling whether the text is translated. The row carries the foreign keys to its description and
 * its language, each mapped as a lazy relation for writing and as a read-only Long for queries.
 * DescriptionEntity's languages collection is the inverse of descriptionEntity here. The named
 * queries read texts as Object[] rows, update them in bulk, or look entries up by id or by
 * language.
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
@Table(name = "language_description")
@NamedQueries({
    // listDescriptionTexts returns rows of description id, text, language id and translated flag.
    // The attribute-text queries return owner id, type id, type UUID and text for one language.
    // saveTexts is a bulk UPDATE matched on language and description ids: it changes only entries
    // that already exist, creates none, and does not refresh entities already loaded in the
    // persistence context.
    @NamedQuery(name = "DescriptionService.listDescriptionLanguagesByDescriptionType",
            query = "SELECT dl FROM DescriptionLanguageEntity dl JOIN dl.descriptionEntity d WHERE "
                    + "d.repositoryID = :repoID AND d.descriptionTypeID = :descriptionTypeID"),
    @NamedQuery(name = "DescriptionService.listDescriptionTexts",
            query = "SELECT dl.descriptionID, dl.text, dl.languageID, dl.translated FROM "
                    + "DescriptionLanguageEntity dl WHERE dl.descriptionID IN :idList"),
    @NamedQuery(name = "DescriptionService.saveTexts",
            query = "UPDATE DescriptionLanguageEntity dl SET dl.text = :text, dl.translated = :translated "
                    + "WHERE dl.languageID = :languageID AND dl.descriptionID = :descriptionID"),
    @NamedQuery(name = "LanguageService.descriptionEntries",
            query = "SELECT e FROM DescriptionLanguageEntity e WHERE e.id IN :idList"),
    @NamedQuery(name = "LanguageService.descriptionEntryIds",
            query = "SELECT e.id FROM DescriptionLanguageEntity e WHERE e.languageID = :languageID"),
    @NamedQuery(name = "QueryService.modelAttributeTexts",
            query = "SELECT d.modelID, d.descriptionTypeID, t.uuid, dl.text FROM "
                    + "DescriptionLanguageEntity dl JOIN dl.descriptionEntity d JOIN "
                    + "d.descriptionTypeEntity t WHERE d.modelID IN :idList AND dl.languageID = :languageID"),
    @NamedQuery(name = "QueryService.symbolAttributeTexts",
            query = "SELECT d.symbolID, d.descriptionTypeID, t.uuid, dl.text FROM "
                    + "DescriptionLanguageEntity dl JOIN dl.descriptionEntity d JOIN "
                    + "d.descriptionTypeEntity t WHERE d.symbolID IN :idList AND dl.languageID = "
                    + ":languageID")
})
public class DescriptionLanguageEntity implements Serializable {

	// Generated from the LANGUAGE_DESCRIPTION row of id_gen; starts null.
	@Id
	@Column(name = "id")
	@TableGenerator(name = "DescriptionLanguage", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "LANGUAGE_DESCRIPTION", initialValue = 0)
	@GeneratedValue(generator = "DescriptionLanguage")
	private Long id;
	@Column(name = "uuid")
	private String uuid;
	@Column(name = "description_text")
	private String text;

	// Owning side of DescriptionEntity.languages: this field decides the stored fk_description, so
	// it must be set for the entry to be linked to its description.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_description")
	private DescriptionEntity descriptionEntity;
	@Column(name = "fk_description", insertable = false, updatable = false)
	private Long descriptionID;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_language")
	private LanguageEntity languageEntity;
	// Read-only copy of fk_language, returned by getLanguageID; it changes only through
	// languageEntity.
	@Column(name = "fk_language", insertable = false, updatable = false)
	private Long languageID;

	// A primitive, so it defaults to false; the constructor leaves it false, and only
	// setTranslated or saveTexts sets it.
	@Column(name = "translated")
	private boolean translated;
	
	public DescriptionLanguageEntity() {
		this.uuid = UUID.randomUUID().toString();
	}
	
	// Sets the text and both relations; the UUID comes from this(), and translated stays false.
	public DescriptionLanguageEntity(String text,
									DescriptionEntity description,
									LanguageEntity language) {
		this();
		this.text = text;
		this.descriptionEntity = description;
		this.languageEntity = language; 
	}
	public DescriptionEntity getDescriptionEntity() {
		return descriptionEntity;
	}

	/**
	 * @param descriptionEntity the descriptionEntity to set
	 */
	public void setDescriptionEntity(DescriptionEntity descriptionEntity) {
		this.descriptionEntity = descriptionEntity;
	}

	/**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the languageEntity
	 */
	public LanguageEntity getLanguageEntity() {
		return languageEntity;
	}
	
	/**
	 * @return the languageID
	 */
	public Long getLanguageID() {
		return languageID;
	}

	/**
	 * @param languageEntity the languageEntity to set
	 */
	public void setLanguageEntity(LanguageEntity languageEntity) {
		this.languageEntity = languageEntity;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * @param text the text to set
	 */
	public void setText(String text) {
		this.text = text;
	}

	public boolean isTranslated() {
		return translated;
	}

	public void setTranslated(boolean translated) {
		this.translated = translated;
	}

	/**
	 * @return the uuid
	 */
	public String getUuid() {
		// Returns "" instead of null through EmptyString; equals and hashCode use the raw field.
		return EmptyString.value(uuid);
	}

	/**
	 * @param uuid the uuid to set
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	// Equal when id and uuid both match, so unsaved entries with null ids differ by their random
	// UUIDs.
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final DescriptionLanguageEntity other = (DescriptionLanguageEntity) obj;
		if (!Objects.equals(this.id, other.id)) {
			return false;
		}
		return Objects.equals(this.uuid, other.uuid);
	}

	// Null-safe over id and uuid, with seed 3 and multiplier 59; the hash changes when the id is
	// assigned.
	@Override
	public int hashCode() {
		int hash = 3;
		hash = 59 * hash + (this.id != null ? this.id.hashCode() : 0);
		hash = 59 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
		return hash;
	}
}
