/*
 * Maps one row of language_repository_variable, holding a title for one variable in one language.
 * Each row links a VariableEntity and a LanguageEntity through lazy many-to-one joins. Each
 * foreign key is also mirrored in a read-only Long column, so the key can be read without loading
 * the related entity. equals compares the generated id and a random UUID, so rows not yet
 * persisted still compare by UUID.
 */
package se.pelrabex.mt.backend.web.db.entities;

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
import java.util.Objects;
import java.util.UUID;

import se.pelrabex.mt.backend.web.utils.EmptyString;

/**
 * Internationalization of variable content.
 */
@Entity
@Table(name = "language_repository_variable")
public class VariableLanguageEntity implements Serializable
{
    /**
     * Ids come from the id_gen row whose table_id is LANGUAGE_REPOSITORY_VARIABLE, so the value is
     * null until the entity is persisted.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "VariableLanguage", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "LANGUAGE_REPOSITORY_VARIABLE", initialValue = 0)
    @GeneratedValue(generator = "VariableLanguage")
    private Long id;
    
    /**
     * Every instance draws a fresh random UUID, including those the provider builds when loading;
     * the stored column value replaces it when a row is read.
     */
    @Column(name = "uuid")
    private String uuid = UUID.randomUUID().toString();

    @JoinColumn(name = "fk_repository_variable")
    @ManyToOne(fetch = FetchType.LAZY)
    private VariableEntity variable;
    
    /**
     * Read-only copy of fk_repository_variable: write through variable instead; this field changes
     * only when the row is read, and the constructor leaves it unset.
     */
    @Column(name = "fk_repository_variable", insertable = false, updatable = false)
    private Long variableID;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_language")
    private LanguageEntity languageEntity;
    
    /**
     * Same pattern for the language: set languageEntity to change it, and languageID only reflects
     * the stored row, or the language given to the constructor.
     */
    @Column(name = "fk_language", insertable = false, updatable = false)
    private Long languageID;
    
    @Column(name = "title")
    private String title;

    public VariableLanguageEntity()
    {
    }

    /**
     * Sets languageID by hand so getLanguageID works before the entity is stored; language must
     * not be null.
     */
    public VariableLanguageEntity(VariableEntity variable,
            LanguageEntity language)
    {
        this();
        this.variable = variable;
        this.languageEntity = language;
        this.languageID = language.getId();
    }

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public String getUuid()
    {
        return EmptyString.value(uuid);
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    /**
     * Unboxes languageID, so it must already hold a value, from a loaded row or the two-argument
     * constructor, or the call throws.
     */
    public long getLanguageID()
    {
        return languageID;
    }

    public String getTitle()
    {
        return EmptyString.value(title);
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public VariableEntity getVariable()
    {
        return variable;
    }

    public void setVariable(VariableEntity variable)
    {
        this.variable = variable;
    }

    public LanguageEntity getLanguageEntity()
    {
        return languageEntity;
    }

    public void setLanguageEntity(LanguageEntity languageEntity)
    {
        this.languageEntity = languageEntity;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if(obj == null || getClass() != obj.getClass())
            return false;
        
        VariableLanguageEntity other = (VariableLanguageEntity)obj;
        return Objects.equals(this.id, other.id) &&
                Objects.equals(this.uuid, other.uuid);
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        // Mixes in the variable's id rather than this row's id; with a null variable and a null
        // uuid, 7 becomes 83 * 7 = 581, then 83 * 581 = 48223.
        hash = 83 * hash + (this.variable != null ? Objects.hashCode(this.variable.getId()) : 0);
        hash = 83 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }
    
}
