/*
 * Maps a user_language row, which holds a display name, a locale code stored in the ikon column,
 * an optional hyphenation dictionary name, a default flag and a link to a repository. Every new
 * instance gets a random UUID. Equality and hash code combine that UUID with the generated id, so
 * two objects match only when both values agree.
 */
package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.util.UUID;

import se.pelrabex.mt.web.beans.EmptyString;

/**
 * Entity for language
 */
@Entity
@Table(name = "user_language")
public class LanguageEntity implements Serializable {

    /**
     * Drawn from the USER_LANGUAGE row of id_gen; it stays 0 until the entity is persisted.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "Language", 
                    table = "id_gen", pkColumnName = "table_id",
                    valueColumnName = "id", pkColumnValue = "USER_LANGUAGE",
                    initialValue = 0)
    @GeneratedValue(generator = "Language")
    private long id;
    
    @Column(name = "uuid")
    private String uuid;
    
    @Column(name = "language_name")
    private String name = "";
    
    /**
     * Holds the value exposed through getLocale and setLocale; a language built with the
     * no-argument constructor starts with FLAG_GREAT_BRITAIN.
     */
    @Column(name = "ikon")
    private String ikon = "FLAG_GREAT_BRITAIN";
    
    @Column(name = "iso")
    private String iso;
    
    @Column(name = "is_default")
    private boolean defaultLanguage = false;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_repository")
    private RepositoryEntity repositoryEntity;
    
    /**
     * Read-only copy of the same foreign key column that repositoryEntity maps. JPA writes the
     * column only through repositoryEntity, so moving a language to another repository means
     * changing that relation.
     */
    @Column(name = "fk_repository", insertable = false, updatable = false)
    private Long repositoryID;
    
    @Column(name = "hyphen_dict")
    private String hyphenationDictionary = null;

    /**
     * When a row is loaded, the provider writes the stored uuid over this random one after the
     * constructor runs.
     */
    public LanguageEntity() {
        uuid = UUID.randomUUID().toString();
    }
    
    /**
     * Runs the no-argument constructor first so a UUID is assigned; the locale argument goes into
     * ikon.
     */
    public LanguageEntity(String name, String locale, String hyphDict) {
        this();
        this.name = name;
        this.ikon = locale;
        this.hyphenationDictionary = hyphDict;
    }

    public boolean isDefaultLanguage() {
        return defaultLanguage;
    }

    public void setDefaultLanguage(boolean defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLocale() {
        return ikon;
    }

    public void setLocale(String locale) {
        this.ikon = locale;
    }

    public String getName() {
        return EmptyString.value(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public RepositoryEntity getRepositoryEntity() {
        return repositoryEntity;
    }

    public void setRepositoryEntity(RepositoryEntity repositoryEntity) {
        this.repositoryEntity = repositoryEntity;
    }

    public String getHyphenationDictionary() {
        return EmptyString.value(hyphenationDictionary);
    }

    public void setHyphenationDictionary(String hypDict) {
        this.hyphenationDictionary = hypDict;
    }       

    public String getUuid() {
        return EmptyString.value(uuid);
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }           
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LanguageEntity other = (LanguageEntity) obj;
        if (this.id != other.id) {
            return false;
        }
        // Compares uuids in a null-safe way: two null uuids count as equal, but one null and one
        // set do not.
        if ((this.uuid == null) ? (other.uuid != null) : !this.uuid.equals(other.uuid)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Folds the 64-bit id into an int by XORing its high and low halves, then mixes in the
        // uuid hash, so objects equal under equals hash alike.
        hash = 47 * hash + (int) (this.id ^ (this.id >>> 32));
        hash = 47 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }
    
}
