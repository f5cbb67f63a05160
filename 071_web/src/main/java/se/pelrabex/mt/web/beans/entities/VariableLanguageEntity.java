/*
 * Maps one row of language_repository_variable: the title of a VariableEntity in one language. The
 * variable field owns the fk_repository_variable foreign key, while variableID maps the same
 * column read-only so the ID can be read without loading the lazy parent. Equality and hashing
 * depend only on the parent variable and the language ID.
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
import java.util.Objects;
import java.util.UUID;

import se.pelrabex.mt.web.beans.EmptyString;

@Entity
@Table(name = "language_repository_variable")
public class VariableLanguageEntity implements Serializable {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "VariableLanguage", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "LANGUAGE_REPOSITORY_VARIABLE", initialValue = 0)
    @GeneratedValue(generator = "VariableLanguage")
    private long id;

    @Column(name = "uuid")
    private String uuid;

    @JoinColumn(name = "fk_repository_variable")
    @ManyToOne(fetch = FetchType.LAZY)
    private VariableEntity variable;

    /**
     * insertable and updatable are false because the variable relation already writes this column;
     * the value reflects what was loaded, not an unsaved change to variable.
     */
    @Column(name = "fk_repository_variable", insertable = false, updatable = false)
    private Long variableID;

    @Column(name = "fk_language")
    private Long languageID;

    @Column(name = "title")
    private String title;

    public VariableLanguageEntity() {
        uuid = UUID.randomUUID().toString();
    }

    /**
     * Used by VariableEntity.setTitle; it sets only this owning side, so the caller adds the
     * result to the parent's collection itself.
     */
    public VariableLanguageEntity(VariableEntity variable, long languageID) {
        this();
        this.variable = variable;
        this.languageID = languageID;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getLanguageID() {
        return languageID;
    }

    public void setLanguageID(long languageID) {
        this.languageID = languageID;
    }

    public String getTitle() {
        return EmptyString.value(title);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public VariableEntity getVariable() {
        return variable;
    }

    public void setVariable(VariableEntity variable) {
        this.variable = variable;
    }

    /**
     * Two titles are equal when their parent variables are equal by VariableEntity.equals and
     * their language IDs match; variable must be set on this instance because it is dereferenced.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final VariableLanguageEntity other = (VariableLanguageEntity) obj;
        if (!this.variable.equals(other.variable)) {
            return false;
        }
        if (!Objects.equals(this.languageID, other.languageID)) {
            return false;
        }
        return true;
    }

    /**
     * Hashes the parent's id rather than its full hash, which stays consistent with equals because
     * equal variables always share an id.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 83 * hash + (int) (this.variable.getId() ^ (this.variable.getId() >>> 32));
        hash = 83 * hash + (int) (this.languageID ^ (this.languageID >>> 32));
        return hash;
    }
}
