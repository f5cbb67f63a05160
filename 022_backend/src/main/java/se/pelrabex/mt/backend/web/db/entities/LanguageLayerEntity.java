/*
 * Maps a language_layer row: the title of one layer type in one language, plus a translated flag.
 * Each row is joined to a required LayerTypeEntity and a required LanguageEntity, both fetched
 * lazily. The foreign-key columns are written through those two relations. Separately, layerTypeID
 * and languageID read the same columns back as plain keys.
 */
package se.pelrabex.mt.backend.web.db.entities;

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
import java.util.Objects;

import se.pelrabex.mt.backend.web.utils.EmptyString;

@Entity
@Table(name = "language_layer")
public class LanguageLayerEntity implements Serializable {

    /**
     * Draws ids from the LANGUAGE_LAYER row of the shared id_gen table; null until the entity is
     * persisted.
     */
    @Id
    @Column(name = "id", nullable = false)
    @TableGenerator(name = "LanguageLayer", table = "id_gen", pkColumnName = "table_id",
        valueColumnName = "id", pkColumnValue = "LANGUAGE_LAYER", initialValue = 0)
    @GeneratedValue(generator = "LanguageLayer")
    private Long id;

    @Basic(optional = false)
    @Column(name = "title")
    private String title;

    @JoinColumn(name = "fk_layer_type")
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    private LayerTypeEntity layerType;
    
    /**
     * Read-only copy of fk_layer_type, filled when the row is loaded; setting layerType changes
     * the column on flush but not this field in the same instance.
     */
    @Column(name = "fk_layer_type", insertable = false, updatable = false)
    private long layerTypeID;

    @JoinColumn(name = "fk_language")
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    private LanguageEntity language;
    
    /**
     * Same for fk_language; being a Long it stays null on a new instance, while layerTypeID above
     * is a primitive that starts at 0.
     */
    @Column(name = "fk_language", insertable = false, updatable = false)
    private Long languageID;

    @Column(name = "translated")
    private boolean translated;

    public LanguageLayerEntity() {
    }

    /**
     * Sets only the relations and title; id stays null until persisted and translated starts
     * false.
     */
    public LanguageLayerEntity(String title, LayerTypeEntity layerType, LanguageEntity language) {
        this.title = title;
        this.language = language;
        this.layerType = layerType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public LanguageEntity getLanguage() {
        return language;
    }

    /**
     * Gives the language key from the mapped column without going through the lazy language
     * relation.
     */
    public Long getLanguageID() {
		return languageID;
	}
    
    public void setLanguage(LanguageEntity language) {
        this.language = language;
    }

    public LayerTypeEntity getLayerType() {
        return layerType;
    }

    public void setLayerType(LayerTypeEntity layerType) {
        this.layerType = layerType;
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

    /**
     * Equal only when id, layerType and language all match; the last two use the related entities'
     * own equals, which can reach lazily fetched objects.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LanguageLayerEntity other = (LanguageLayerEntity) obj;
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        if (!Objects.equals(this.layerType, other.layerType)) {
            return false;
        }
        return Objects.equals(this.language, other.language);
    }

    /**
     * Mixes the same three fields as equals from seed 7 with multiplier 97; with every field null
     * the result is 7·97³ = 6,388,711. The hash changes once an id is assigned, so re-add entries
     * to hash-based collections after persisting.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.id);
        hash = 97 * hash + (this.layerType != null ? this.layerType.hashCode() : 0);
        hash = 97 * hash + (this.language != null ? this.language.hashCode() : 0);
        return hash;
    }
}
