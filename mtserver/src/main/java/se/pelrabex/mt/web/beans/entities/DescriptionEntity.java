/*
 * A description of a given type, attached to a chart model or to a symbol within a repository,
 * whose texts live in one DescriptionLanguageEntity per language. As in the other entities, each
 * foreign key has a lazy relation for writing and a read-only Long for id-based queries. The named
 * queries mostly return ids or Object[] rows rather than entities. The languages collection is the
 * inverse side of the language rows' descriptionEntity and cascades every operation, and getText
 * scans it for one language.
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
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.persistence.annotations.BatchFetch;
import org.eclipse.persistence.annotations.BatchFetchType;

import se.pelrabex.mt.web.beans.EmptyString;

@Entity
@Table(name = "description")
@NamedQueries({
    // The descriptionIdsFor queries return pairs of owner id and description id, e.g. [12, 40] for
    // description 40 of model 12. listDescriptionHeaders returns seven columns, with the type's
    // UUID taken through the join. removeForModelByDescriptionType deletes every model description
    // of the type in all repositories, since it only checks that modelID is not null. The deletes
    // are bulk JPQL, so they skip the cascade on languages and do not update loaded entities.
    @NamedQuery(name = "DescriptionService.descriptionIdsForModels",
            query = "SELECT d.modelID, d.id FROM DescriptionEntity d WHERE d.modelID IN :idList"),
    @NamedQuery(name = "DescriptionService.descriptionIdsForModelsByType",
            query = "SELECT d.modelID, d.id FROM DescriptionEntity d WHERE d.modelID IN :idList AND "
                    + "d.descriptionTypeID IN :typeList"),
    @NamedQuery(name = "DescriptionService.descriptionIdsForSymbols",
            query = "SELECT d.symbolID, d.id FROM DescriptionEntity d WHERE d.symbolID IN :idList"),
    @NamedQuery(name = "DescriptionService.descriptionIdsForSymbolsByType",
            query = "SELECT d.symbolID, d.id FROM DescriptionEntity d WHERE d.symbolID IN :idList AND "
                    + "d.descriptionTypeID IN :typeList"),
    @NamedQuery(name = "DescriptionService.listDescriptionHeaders",
            query = "SELECT d.id, d.uuid, d.descriptionTypeID, t.uuid, d.repositoryID, d.modelID, "
                    + "d.symbolID FROM DescriptionEntity d JOIN d.descriptionTypeEntity t WHERE d.id IN "
                    + ":idList"),
    @NamedQuery(name = "DescriptionService.listDescriptionIds",
            query = "SELECT d.id FROM DescriptionEntity d WHERE d.repositoryID = :repoID"),
    @NamedQuery(name = "DescriptionService.listDescriptionIdsByDescriptionType",
            query = "SELECT d.id FROM DescriptionEntity d WHERE d.repositoryID = :repoID AND "
                    + "d.descriptionTypeID = :descriptionTypeID"),
    @NamedQuery(name = "DescriptionService.modelDescriptions",
            query = "SELECT d.id FROM DescriptionEntity d WHERE d.modelID = :modelID"),
    @NamedQuery(name = "DescriptionService.removeDescriptions",
            query = "DELETE FROM DescriptionEntity d WHERE d.id IN :idList"),
    @NamedQuery(name = "DescriptionService.removeForModelByDescriptionType",
            query = "DELETE FROM DescriptionEntity d WHERE d.descriptionTypeID = :dTypeID AND d.modelID "
                    + "IS NOT NULL"),
    @NamedQuery(name = "DescriptionService.removeForSymbolByDescriptionType",
            query = "DELETE FROM DescriptionEntity d WHERE d.descriptionTypeID = :dTypeID AND d.symbolID "
                    + "IN (SELECT s.id FROM SymbolEntity s WHERE s.objectType IN :objectTypes)"),
    @NamedQuery(name = "DescriptionService.symbolDescriptions",
            query = "SELECT d.id FROM DescriptionEntity d WHERE d.symbolID = :symbolID"),
    @NamedQuery(name = "QueryService.usedDescriptionTypeIds",
            query = "SELECT DISTINCT d.descriptionTypeID FROM DescriptionEntity d WHERE d.repositoryID = "
                    + ":repositoryID")
})
public class DescriptionEntity implements Serializable {

	// Generated from the DESCRIPTION row of id_gen; it starts null until the generator fills it,
	// which hashCode allows for.
	@Id
	@Column(name = "id")
	@TableGenerator(name = "Description", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "DESCRIPTION", initialValue = 0)
	@GeneratedValue(generator = "Description")
	private Long id;
	@Column(name = "uuid")
	private String uuid;
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_symbol")
	private SymbolEntity symbolEntity;
	// Read-only copy of fk_symbol; the stored key changes only through symbolEntity. The same
	// holds for the model, type and repository ids below.
	@Column(name = "fk_symbol", insertable = false, updatable = false)
	private Long symbolID;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_model")
	private ChartModelEntity modelEntity;
	@Column(name = "fk_model", insertable = false, updatable = false)
	private Long modelID;

	// Batch fetching by IN means that reading the type of many loaded descriptions loads those
	// types in one query over an IN list of keys, instead of one query for each.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_type")
	@BatchFetch(BatchFetchType.IN)
	private DescriptionTypeEntity descriptionTypeEntity;
	@Column(name = "fk_type", insertable = false, updatable = false)
	private Long descriptionTypeID;

	// No constructor sets the repository; it comes only through setRepositoryEntity, while the
	// repository-scoped queries filter on repositoryID.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_repository")
	private RepositoryEntity repositoryEntity;
	@Column(name = "fk_repository", insertable = false, updatable = false)
	private Long repositoryID;

	// The language rows own the foreign key through mappedBy. Adding an entry here stores no link
	// unless the entry's own descriptionEntity is set as well. CascadeType.ALL carries persist,
	// merge and remove from this entity to its entries.
	@OneToMany(mappedBy = "descriptionEntity",cascade = { CascadeType.ALL }, fetch = FetchType.LAZY)
	private Collection<DescriptionLanguageEntity> languages = new ArrayList<>();

	// Gives each new description a random UUID; the model and symbol constructors call this first.
	public DescriptionEntity() {
		uuid = UUID.randomUUID().toString();
	}

	// Model description: symbolEntity stays null, and the type and repository are left to the
	// setters.
	public DescriptionEntity(ChartModelEntity model) {
		this();
		this.modelEntity = model;
	}

	public DescriptionEntity(SymbolEntity symbol) {
		this();
		this.symbolEntity = symbol;
	}

	public DescriptionTypeEntity getDescriptionTypeEntity() {
		return descriptionTypeEntity;
	}

	/**
	 * @param descriptionTypeEntity the descriptionTypeEntity to set
	 */
	public void setDescriptionTypeEntity(DescriptionTypeEntity descriptionTypeEntity) {
		this.descriptionTypeEntity = descriptionTypeEntity;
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
	public Collection<DescriptionLanguageEntity> getLanguages() {
		return languages;
	}

	/**
	 * @param languages the languages to set
	 */
	public void setLanguages(Collection<DescriptionLanguageEntity> languages) {
		this.languages = languages;
	}

	/**
	 * @return the modelEntity
	 */
	public ChartModelEntity getModelEntity() {
		return modelEntity;
	}

	/**
	 * @param modelEntity the modelEntity to set
	 */
	public void setModelEntity(ChartModelEntity modelEntity) {
		this.modelEntity = modelEntity;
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
	 * @return the symbolEntity
	 */
	public SymbolEntity getSymbolEntity() {
		return symbolEntity;
	}

	/**
	 * @param symbolEntity the symbolEntity to set
	 */
	public void setSymbolEntity(SymbolEntity symbolEntity) {
		this.symbolEntity = symbolEntity;
	}

	/**
	 * @return the uuid
	 */
	public String getUuid() {
		// Returns "" instead of null through EmptyString; equals and hashCode read the raw field.
		return EmptyString.value(uuid);
	}

	/**
	 * @param uuid the uuid to set
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	// Equal only when id and uuid both match, so unsaved descriptions with null ids are told apart
	// by their random UUIDs.
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final DescriptionEntity other = (DescriptionEntity) obj;
		if (!Objects.equals(this.id, other.id)) {
			return false;
		}
		return Objects.equals(this.uuid, other.uuid);
	}

	// Null-safe on both fields, with seed 7 and multiplier 41; the value changes when the
	// generator assigns the id.
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 41 * hash + (this.id != null ? this.id.hashCode() : 0);
		hash = 41 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
		return hash;
	}

	// Walks the lazily loaded languages, which fetches them on first use. It returns the text of
	// the first entry whose language equals lang, or null when none matches. It also returns null
	// for a matching entry whose stored text is null.
	public String getText(LanguageEntity lang) {
		for (DescriptionLanguageEntity langEntry : getLanguages()) {
			if (langEntry.getLanguageEntity().equals(lang)) {
				return langEntry.getText();
			}
		}
		return null;
	}
}
