/*
 * Maps one row of repository_variable: a keyed, typed value that belongs to a repository.
 * Per-language titles live in child VariableLanguageEntity rows, and history path and edit flags
 * come through HistoryEnabled. Titles are read and written through getTitle and setTitle, which
 * scan the languages collection by language id. Cascading saves the children together with the
 * variable.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.UUID;

import se.pelrabex.mt.backend.web.utils.EmptyString;

@Entity
@Table(name = "repository_variable")
public class VariableEntity implements Serializable, HistoryEnabled {

    /**
     * The id comes from id_gen, using the row with table_id REPOSITORY_VARIABLE.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "Variable",
            table = "id_gen",
            pkColumnName = "table_id",
            valueColumnName = "id",
            pkColumnValue = "REPOSITORY_VARIABLE",
            initialValue = 0)
    @GeneratedValue(generator = "Variable")
    private Long id;

    @Column(name = "uuid")
    private String uuid;

    @Column(name = "var_key")
    private String key;

    @Column(name = "var_value")
    private String value;

    @Column(name = "var_type")
    private String type;

    /**
     * repositoryID writes fk_repository. The repository relation below reads the same column and
     * is not insertable or updatable, and it has no setter.
     */
    @Column(name = "fk_repository")
    private Long repositoryID;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_repository", insertable = false, updatable = false)
    private RepositoryEntity repository;

    /**
     * This defaults to creation time cut to whole seconds. Nothing in this class updates it, so
     * callers must set it on change.
     */
    @Column(name = "last_modified")
    private Instant lastModified = Instant.now().truncatedTo(ChronoUnit.SECONDS);

    @Column(name = "history_path")
    private String historyPath;

    /**
     * A new variable starts out marked as edited for history purposes.
     */
    @Column(name = "history_edited")
    private boolean historyEdited = true;

    /**
     * With ALL cascade, language rows added by setTitle are persisted and removed along with the
     * variable.
     */
    @OneToMany(mappedBy = "variable", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private Collection<VariableLanguageEntity> languages = new ArrayList<>();

    public VariableEntity() {
        this.uuid = UUID.randomUUID().toString();
    }

    /**
     * Only the repository id and key are set here; value and type stay null until their setters
     * are called.
     */
    public VariableEntity(long repositoryID, String key) {
        this();
        this.repositoryID = repositoryID;
        this.key = key;
    }

    @Override
    public String getHistoryPath() {
        return historyPath;
    }

    @Override
    public void setHistoryPath(String historyPath) {
        this.historyPath = historyPath;
    }

    @Override
    public boolean isHistoryEdited() {
        return historyEdited;
    }

    @Override
    public void setHistoryEdited(boolean historyEdited) {
        this.historyEdited = historyEdited;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return EmptyString.value(uuid);
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Instant getLastModified() {
        return lastModified;
    }

    public void setLastModified(Instant lastModified) {
        this.lastModified = lastModified;
    }

    public String getType() {
        return EmptyString.value(type);
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getKey() {
        return EmptyString.value(key);
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return EmptyString.value(value);
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Long getRepositoryID() {
        return repositoryID;
    }

    public void setRepositoryID(Long repositoryID) {
        this.repositoryID = repositoryID;
    }

    public Collection<VariableLanguageEntity> getLanguages() {
        return languages;
    }

    public void setLanguages(Collection<VariableLanguageEntity> languages) {
        this.languages = languages;
    }

    public RepositoryEntity getRepository() {
        return repository;
    }

    @Override
    public boolean equals(Object obj) {
        // The id, key and uuid must all match. Because key has a setter, changing it also changes
        // equality and the hash of an object already placed in a hash-based collection.
        if (obj == null || getClass() != obj.getClass()) return false;
        final VariableEntity other = (VariableEntity) obj;

        return Objects.equals(this.id, other.id)
                && Objects.equals(this.key, other.key)
                && Objects.equals(this.uuid, other.uuid);
    }

    @Override
    public int hashCode() {
        // Example with all three fields null: 79*3 gives 237, then 79*237 gives 18723, then
        // 79*18723 gives 1479117.
        int hash = 3;
        hash = 79 * hash + (this.id != null ? this.id.hashCode() : 0);
        hash = 79 * hash + (this.key != null ? this.key.hashCode() : 0);
        hash = 79 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }

    public String getTitle(long languageID) {
        // Returns the title of the first language row whose id matches, or null when the variable
        // has no row for that language.
        for (VariableLanguageEntity lang : languages) {
            if (languageID == lang.getLanguageID()) {
                return lang.getTitle();
            }
        }
        return null;
    }

    /**
     * The language must have a non-null id, because longValue() unboxes it. If several rows match,
     * the last one found in the scan is updated.
     */
    public void setTitle(LanguageEntity language, String title) {
        VariableLanguageEntity lang = null;
        for (VariableLanguageEntity existing : languages) {
            if (language.getId().longValue() == existing.getLanguageID()) {
                lang = existing;
            }
        }
        if (lang == null) {
            // With no matching row, a new child is created and added to languages, and the cascade
            // on that collection then persists it.
            lang = new VariableLanguageEntity(this, language);
            languages.add(lang);
        }
        lang.setTitle(title);
    }
}
