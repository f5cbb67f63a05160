/*
 * Maps a repository-scoped description type to the description_type table, holding its uuid, input
 * and data type strings, icon and history flags. Titles, summaries and refinements are not stored
 * here: they live in DescriptionTypeLanguageEntity rows in languages, and the language-keyed
 * getters and setters search that collection. The named JPQL queries work with ids and column
 * tuples. The two native queries join the language and language-text tables and return one row per
 * type and language. The repository foreign key is written through repositoryEntity and read back
 * through repositoryID.
 */
package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedNativeQueries;
import jakarta.persistence.NamedNativeQuery;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.util.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.UUID;

import se.pelrabex.mt.web.beans.EmptyString;

@Entity
@Table(name = "description_type")
@NamedQueries({
    // listTypeHeaders returns untyped tuples in its select order, so callers read fields by
    // position. removeDescriptionTypes is a bulk JPQL delete, and bulk deletes skip the entity
    // cascade, so it does not remove the type's language or entry rows.
    @NamedQuery(name = "DescriptionService.descriptionTypeByUuid",
            query = "SELECT t.id FROM DescriptionTypeEntity t WHERE t.repositoryID = :repositoryID AND "
                    + "t.uuid = :uuid"),
    @NamedQuery(name = "DescriptionService.listTypeHeaders",
            query = "SELECT t.id, t.uuid, t.lastModified, t.repositoryID, t.historyPath, t.historyEdited, "
                    + "t.inputType, t.dataType, t.icon FROM DescriptionTypeEntity t WHERE t.id IN :idList"),
    @NamedQuery(name = "DescriptionService.removeDescriptionTypes",
            query = "DELETE FROM DescriptionTypeEntity t WHERE t.id IN :idList"),
    @NamedQuery(name = "DescriptionService.typesInRepository",
            query = "SELECT t.id FROM DescriptionTypeEntity t WHERE t.repositoryID = :repositoryID"),
    @NamedQuery(name = "QueryService.descriptionTypesInRepository",
            query = "SELECT t FROM DescriptionTypeEntity t WHERE t.repositoryID = :repositoryID")
})
@NamedNativeQueries({
    // Both native queries take the repository id as positional parameter ?1, and findSingle also
    // takes the type id as ?2. The joins are inner joins, so a type with no language row yields no
    // rows, and a type with three language rows yields three. ORDER BY t.id keeps all rows of one
    // type next to each other.
    @NamedNativeQuery(name = "api.attribute.find",
            query = "SELECT t.id, t.uuid, t.data_type_descr_xml, t.input_type, t.icon, l.ikon, tl.title, "
                    + "tl.refinement FROM description_type t JOIN language_description_type tl ON "
                    + "tl.fk_description_type = t.id JOIN user_language l ON l.id = tl.fk_language WHERE "
                    + "t.fk_repository = ?1 ORDER BY t.id"),
    @NamedNativeQuery(name = "api.attribute.findSingle",
            query = "SELECT t.id, t.uuid, t.data_type_descr_xml, t.input_type, t.icon, l.ikon, tl.title, "
                    + "tl.refinement FROM description_type t JOIN language_description_type tl ON "
                    + "tl.fk_description_type = t.id JOIN user_language l ON l.id = tl.fk_language WHERE "
                    + "t.fk_repository = ?1 AND t.id = ?2")
})
public class DescriptionTypeEntity implements Serializable, HistoryEnabled {

	// These are fixed uuid strings, unlike the random uuids the constructors assign. Being static,
	// they are not persisted columns.
	@Transient
	public static final String DEFAULT_DESCRIPTION_UUID = "f21aef69-9772-49bd-b6c1-4f3e55fc3887";
	@Transient
	public static final String DEFAULT_STATUS_UUID = "24f0233a-a965-4fb9-8966-e2606eedb181";
	@Transient
	public static final String DEFAULT_CATEGORY_UUID = "bd896b28-e40f-48bb-af24-5228c9fc6a1c";
	
	// The no-argument constructor uses these as the input type and data type of a new type.
	@Transient
	public static final String DEFAULT_INPUT_TYPE = "rich-text-editor";
	@Transient
	public static final String DEFAULT_DATA_TYPE = "se.pelrabex.rich.text";
	
	// Ids come from the row DESCRIPTION_TYPE in table id_gen, value column id. The id stays null
	// until the entity is persisted, and equals and hashCode depend on it.
	@Id
	@Column(name = "id")
	@TableGenerator(name = "DescriptionType", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "DESCRIPTION_TYPE", initialValue = 0)
	@GeneratedValue(generator = "DescriptionType")
	private Long id;
	@Column(name = "uuid")
	private String uuid;

	// This is the owning side of the repository link: the fk_repository column is written from
	// this field.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_repository")
	private RepositoryEntity repositoryEntity;
	// This is a read-only copy of the same fk_repository column, used by the repository queries.
	// setRepositoryEntity does not change it in memory.
	@Column(name = "fk_repository", insertable = false, updatable = false)
	private Long repositoryID;

	// It starts at construction time and changes only through setLastModified.
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "last_modified")
	private Date lastModified = new Date();

	/**
	 * the path in the history
	 */
	@Column(name = "history_path")
	private String historyPath;

	@Column(name = "history_edited")
	private boolean historyEdited = true;
	
	// With cascade ALL, persisting, merging or removing the type through the entity manager does
	// the same to its language texts. The collection is mapped by the child's
	// descriptionTypeEntity field, so a child added here must also have that field set, or its
	// foreign key is not written.
	@OneToMany(mappedBy = "descriptionTypeEntity", cascade = { CascadeType.ALL }, fetch = FetchType.LAZY)
	private Collection<DescriptionTypeLanguageEntity> languages = new ArrayList<>();
	// Same cascade and ownership rule as languages.
	@OneToMany(mappedBy = "descriptionTypeEntity", cascade = { CascadeType.ALL }, fetch = FetchType.LAZY)
	private Collection<DescriptionTypeEntryEntity> entries = new ArrayList<>();

	@Column(name = "input_type")
	private String inputType;
	@Column(name = "data_type_descr_xml")
	private String dataType;
	@Column(name = "icon")
	private String icon = "icon:t16/object_ball.png";
	
    // There is no cascade, so descriptions are neither persisted nor removed together with their
    // type.
    @OneToMany(mappedBy = "descriptionTypeEntity", fetch = FetchType.LAZY)
    private Collection<DescriptionEntity> descriptions = new ArrayList<>();
	
	// JPA also calls this constructor when loading a row, and then replaces the random uuid and
	// the defaults with the stored column values.
	public DescriptionTypeEntity() {
		this(DEFAULT_INPUT_TYPE, DEFAULT_DATA_TYPE);
	}

	// Each new instance gets a fresh random uuid. The icon, history flag and timestamp keep their
	// field defaults.
	public DescriptionTypeEntity(String inputType, String dataType) {
		this.uuid = UUID.randomUUID().toString();
		this.inputType = inputType;
		this.dataType = dataType;
	}

	@Override
	public boolean isHistoryEdited() {
		return historyEdited;
	}

	@Override
	public void setHistoryEdited(boolean historyEdited) {
		this.historyEdited = historyEdited;
	}

	/**
	 * the path in the history
	 */
	@Override
	public String getHistoryPath() {
		return historyPath;
	}

	/**
	 * the path in the history
	 */
	@Override
	public void setHistoryPath(String historyPath) {
		this.historyPath = historyPath;
	}

	public String getDataType() {
		return dataType;
	}

	public String getIcon() {
		return icon;
	}

	public String getInputType() {
		return inputType;
	}

	public void setInputType(String string) {
		this.inputType = string;
	}

	public void setDataType(String string) {
		this.dataType = string;
	}

	public void setIconURL(String iconURL) {
		this.icon = iconURL;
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
	 * @return the languages
	 */
	public Collection<DescriptionTypeLanguageEntity> getLanguages() {
		return languages;
	}

	/**
	 * @param languages the languages to set
	 */
	public void setLanguages(Collection<DescriptionTypeLanguageEntity> languages) {
		this.languages = languages;
	}

	public Collection<DescriptionTypeEntryEntity> getEntries() {
		return entries;
	}

	public void setEntries(Collection<DescriptionTypeEntryEntity> entries) {
		this.entries = entries;
	}

	/**
	 * @return the lastModified
	 */
	public Date getLastModified() {
		return lastModified;
	}

	/**
	 * @param lastModified the lastModified to set
	 */
	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * @return the repositoryEntity
	 */
	public RepositoryEntity getRepositoryEntity() {
		return repositoryEntity;
	}

	/**
	 * @param repositoryEntity the repositoryEntity to set
	 */
	public void setRepositoryEntity(RepositoryEntity repositoryEntity) {
		this.repositoryEntity = repositoryEntity;
	}

	/**
	 * @return the uuid
	 */
	public String getUuid() {
		return EmptyString.value(uuid);
	}

	/**
	 * @param uuid the uuid to set
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	
    /**
     * @return the descriptions
     */
    public Collection<DescriptionEntity> getDescriptions() {
        return descriptions;
    }

    /**
     * @param descriptions the descriptions to set
     */
    public void setDescriptions(Collection<DescriptionEntity> descriptions) {
        this.descriptions = descriptions;
    }

	// Both objects must have the same runtime class, and both id and uuid must match. Two unsaved
	// instances (null ids) are equal only when their uuids are equal. A saved instance and an
	// unsaved one with the same uuid are not equal, because a null id never matches a set id.
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final DescriptionTypeEntity other = (DescriptionTypeEntity) obj;
		if (!Objects.equals(this.id, other.id)) {
			return false;
		}
		return Objects.equals(this.uuid, other.uuid);
	}

	// For example, with both id and uuid null the hash is 79 * (79 * 7) = 43687. The hash changes
	// once the generator assigns the id at persist time.
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 79 * hash + (this.id != null ? this.id.hashCode() : 0);
		hash = 79 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
		return hash;
	}

	// Returns the title of the first entry whose language equals lang, or null when no entry
	// matches. Reading languages loads the lazy collection. Every entry needs a non-null language,
	// because equals is called on it.
	public String getTitle(LanguageEntity lang) {
		for (DescriptionTypeLanguageEntity langEntry : getLanguages()) {
			if (langEntry.getLanguageEntity().equals(lang)) {
				return langEntry.getTitle();
			}
		}
		return null;
	}

	// Only an existing entry for lang is changed. When none matches, nothing is stored, so rows
	// for a new language have to be added to languages first.
	public void setTitle(LanguageEntity lang, String title) {
		for (DescriptionTypeLanguageEntity langEntry : getLanguages()) {
			if (langEntry.getLanguageEntity().equals(lang)) {
				langEntry.setTitle(title);
				break;
			}
		}
	}

	// Uses the same first-match search as getTitle and returns null when the language has no
	// entry.
	public String getSummary(LanguageEntity lang) {
		for (DescriptionTypeLanguageEntity langEntry : getLanguages()) {
			if (langEntry.getLanguageEntity().equals(lang)) {
				return langEntry.getSummary();
			}
		}
		return null;
	}

	// Follows the same rule as setTitle: nothing happens when no entry exists for lang.
	public void setSummary(LanguageEntity lang, String summary) {
		for (DescriptionTypeLanguageEntity langEntry : getLanguages()) {
			if (langEntry.getLanguageEntity().equals(lang)) {
				langEntry.setSummary(summary);
				break;
			}
		}
	}

	// Returns null only when no entry matches. A matching entry never yields null, because its
	// getter turns null into an empty string.
	public String getRefinement(LanguageEntity lang) {
		for (DescriptionTypeLanguageEntity langEntry : getLanguages()) {
			if (langEntry.getLanguageEntity().equals(lang)) {
				return langEntry.getRefinement();
			}
		}
		return null;

	}

	// Like setTitle, this does nothing when no entry exists for the language.
	public void setRefinement(LanguageEntity lang, String refinement) {
		for (DescriptionTypeLanguageEntity langEntry : getLanguages()) {
			if (langEntry.getLanguageEntity().equals(lang)) {
				langEntry.setRefinement(refinement);
				break;
			}
		}
	}
}
