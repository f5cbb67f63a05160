/*
 * Maps a language_layer row, which gives the title of one layer type in one language together with
 * a translated flag. Each row links one LayerTypeEntity and one LanguageEntity; both links are
 * required and load lazily. This side owns the foreign keys that the languages collection of
 * LayerTypeEntity is mapped by. Equality and hash code combine the id with the two related
 * entities, whose own equals compare id and uuid.
 */
package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.Basic;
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

import se.pelrabex.mt.web.beans.EmptyString;

/**
 * Entity for language specific layer.
 * Layers can be translated into multiple languages.
 */
@Entity
@Table(name = "language_layer")
public class LanguageLayerEntity implements Serializable {

    @Id
    @Column(name = "id", nullable = false)
    @TableGenerator(name = "LanguageLayer", 
                    table = "id_gen", pkColumnName = "table_id",
                    valueColumnName = "id", pkColumnValue = "LANGUAGE_LAYER",
                    initialValue = 0)
    @GeneratedValue(generator = "LanguageLayer")
    private long id;

    @Basic(optional = false)
    @Column(name = "title")
    private String title;
    
    /**
     * This is the owning side of the relation: setting this field is what writes fk_layer_type,
     * and the field must be non-null because the relation is not optional.
     */
    @JoinColumn(name = "fk_layer_type")
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private LayerTypeEntity layerType;
    
    /**
     * Read-only copy of fk_layer_type, filled when the row is loaded and never written by JPA;
     * languageID below works the same way for fk_language.
     */
    @Column(name = "fk_layer_type", insertable = false, updatable = false)
    private long layerTypeID;
    
    @JoinColumn(name = "fk_language")
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private LanguageEntity language;
    
    @Column(name = "fk_language", insertable = false, updatable = false)
    private long languageID;    
    
    @Column(name = "translated")
    private boolean translated;

    public LanguageLayerEntity() {
    }       
    
    /**
     * Leaves id for the generator and translated false. The mapping marks title as not optional,
     * so it must be non-null before the entity is persisted.
     */
    public LanguageLayerEntity(String title, LayerTypeEntity layerType, LanguageEntity language) {
        this.title = title;
        this.language = language;
        this.layerType = layerType;
    }        

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public LanguageEntity getLanguage() {
        return language;
    }

    public void setLanguage(LanguageEntity language) {
        this.language = language;
    }

    public LayerTypeEntity getLayerType() {
        return layerType;
    }

    public void setLayerType(LayerTypeEntity layermodelType) {
        this.layerType = layermodelType;
    }       

    public String getTitle() {
        return EmptyString.value(title);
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

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LanguageLayerEntity other = (LanguageLayerEntity) obj;
        if (this.id != other.id) {
            return false;
        }
        // Checks for the same reference first, then calls equals on the related layer type with a
        // null guard; the language check below follows the same pattern.
        if (this.layerType != other.layerType && (this.layerType == null || !this.layerType.equals(other.layerType))) {
            return false;
        }
        if (this.language != other.language && (this.language == null || !this.language.equals(other.language))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Mixes in the id, then the hash codes of layerType and language, using 0 for a null one,
        // so the hash covers the same fields that equals compares.
        hash = 97 * hash + (int) (this.id ^ (this.id >>> 32));
        hash = 97 * hash + (this.layerType != null ? this.layerType.hashCode() : 0);
        hash = 97 * hash + (this.language != null ? this.language.hashCode() : 0);
        return hash;
    }
    
}
