/*
 * Maps one row of repository_variable: a keyed, typed value that belongs to a repository by its
 * ID, plus per-language titles kept as child VariableLanguageEntity rows. The titles collection is
 * the inverse side of that link (mappedBy), so each child's variable field decides the foreign
 * key, and cascade ALL saves and removes the children with the parent. getTitle and setTitle
 * search that collection by language ID, and setTitle creates and attaches a child when none
 * matches. A new entity starts with historyEdited true and lastModified set to its construction
 * time.
 */
package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

import se.pelrabex.mt.web.beans.EmptyString;

@Entity
@Table(name = "repository_variable")
public class VariableEntity implements Serializable, HistoryEnabled {

    /**
     * Ids come from the shared id_gen table, using the row whose table_id holds
     * REPOSITORY_VARIABLE, so this entity keeps its own counter there.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "Variable", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "REPOSITORY_VARIABLE", initialValue = 0)
    @GeneratedValue(generator = "Variable")
    private long id;

    @Column(name = "uuid")
    private String uuid;

    @Column(name = "var_key")
    private String key;

    @Column(name = "var_value")
    private String value;

    @Column(name = "var_type")
    private String type;

    /**
     * A plain ID column rather than a relation, so the repository itself is never loaded through
     * this entity.
     */
    @Column(name = "fk_repository")
    private Long repositoryID;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_modified")
    private Date lastModified = new Date();

    @Column(name = "history_path")
    private String historyPath;

    @Column(name = "history_edited")
    private boolean historyEdited = true;

    @OneToMany(mappedBy = "variable", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private Collection<VariableLanguageEntity> language = new ArrayList<VariableLanguageEntity>();

    public VariableEntity() {
        // Every instance gets a fresh random UUID here, including instances the provider builds
        // when loading; with field access, the stored uuid column then replaces it.
        uuid = UUID.randomUUID().toString();
    }

    /**
     * Sets repository and key only; id stays 0 until the generator assigns one on persist.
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

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public String getType() {
        return EmptyString.value(type);
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Like getType and getValue, this passes through EmptyString.value, while the field keeps
     * whatever was set and equals and hashCode read the raw field.
     */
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
        return language;
    }

    public void setLanguages(Collection<VariableLanguageEntity> languages) {
        this.language = languages;
    }

    /**
     * Equal when id, key and repositoryID all match, with key and repositoryID compared
     * null-safely; comparing getClass keeps a subclass instance from matching this class.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final VariableEntity other = (VariableEntity) obj;
        if (this.id != other.id) {
            return false;
        }
        if ((this.key == null) ? (other.key != null) : !this.key.equals(other.key)) {
            return false;
        }
        // The reference test first covers both being null or sharing one boxed Long; otherwise a
        // null on this side, or an unequal value, returns false. For example, null against 5 and 5
        // against null both end here with false.
        if (this.repositoryID != other.repositoryID && (this.repositoryID == null || !this.repositoryID.equals(other.repositoryID))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Folds the 64-bit id into an int the same way Long.hashCode does; for id 5 with a null
        // key and a null repositoryID, hash goes 3, 242, 19118, 1510322.
        hash = 79 * hash + (int) (this.id ^ (this.id >>> 32));
        hash = 79 * hash + (this.key != null ? this.key.hashCode() : 0);
        hash = 79 * hash + (this.repositoryID != null ? this.repositoryID.hashCode() : 0);
        return hash;
    }

    /**
     * A linear scan of the loaded titles that returns the title of the first child whose language
     * matches, or null when the variable has no title for that language.
     */
    public String getTitle(long languageID) {
        for (VariableLanguageEntity lang : language) {
            if (languageID == lang.getLanguageID()) {
                return lang.getTitle();
            }
        }

        return null;
    }

    /**
     * The loop does not stop at a match, so if several children share the language, the last one
     * is updated. A new child is linked to this variable through its constructor and then added
     * here, so both sides of the relation agree before the parent is saved.
     */
    public void setTitle(long languageID, String title) {
        VariableLanguageEntity lang = null;
        for (VariableLanguageEntity le : language) {
            if (languageID == le.getLanguageID()) {
                lang = le;
            }
        }

        if (lang == null) {
            lang = new VariableLanguageEntity(this, languageID);
            language.add(lang);
        }

        lang.setTitle(title);
    }
}
