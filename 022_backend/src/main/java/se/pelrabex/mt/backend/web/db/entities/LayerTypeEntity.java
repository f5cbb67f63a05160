/*
 * Maps a layer_type row: a model type, object-types text, an icon, a zOrder and per-language
 * titles for one repository. The repository link is written through the plain repositoryID column,
 * while repositoryEntity only reads it back, so setRepositoryEntity copies the id across. Titles
 * live in LanguageLayerEntity rows that this type owns by cascade and looks up with getTitle.
 * compareTo orders types by descending zOrder, and LayerEntity sorting relies on it.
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.UUID;

import se.pelrabex.mt.backend.web.utils.EmptyString;

@Entity
@Table(name = "layer_type")
public class LayerTypeEntity implements Serializable, Comparable<LayerTypeEntity> {

    /**
     * Uses generator name Layer and the LAYER row of id_gen, exactly as LayerEntity does, so both
     * tables take ids from one sequence of values.
     */
    @Id
    @Column(name = "id", nullable = false)
    @TableGenerator(name = "Layer", table = "id_gen", pkColumnName = "table_id",
        valueColumnName = "id", pkColumnValue = "LAYER", initialValue = 0)
    @GeneratedValue(generator = "Layer")
    private Long id;

    @Column(name = "uuid")
    private String uuid;

    /**
     * Higher values sort first in compareTo; starts at 0 unless a constructor or setZOrder
     * supplies a value.
     */
    @Column(name = "zorder")
    private int zOrder = 0;

    @Column(name = "model_type")
    private String modelType;

    /**
     * Related types of objects
     */
    @Column(name = "object_types")
    private String objectTypes;

    /**
     * Writable owner of fk_repository; repositoryEntity below maps the same column read-only.
     */
    @Column(name = "fk_repository")
    private Long repositoryID;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_repository", updatable = false, insertable = false)
    private RepositoryEntity repositoryEntity;

    @Column(name = "ikon")
    private String ikon;

    /**
     * The foreign key lives on LanguageLayerEntity.layerType, so each entry added here also needs
     * its layerType set; persisting or removing this type cascades to the entries.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "layerType", fetch = FetchType.LAZY)
    private Collection<LanguageLayerEntity> languages = new ArrayList<>();

    /**
     * Only this constructor sets a random UUID; the others reach it through this(...). For loaded
     * rows the stored uuid overwrites it.
     */
    public LayerTypeEntity() {
        this.uuid = UUID.randomUUID().toString();
    }

    public LayerTypeEntity(String modelType, long repositoryID) {
        this();
        this.modelType = modelType;
        this.repositoryID = repositoryID;
    }

    /**
     * A null zOrder becomes 0 here, whereas setZOrder keeps the current value instead.
     */
    public LayerTypeEntity(String modelType, long repositoryID, String objectTypes, Integer zOrder, String ikon) {
        this(modelType, repositoryID);
        this.objectTypes = objectTypes;
        this.zOrder = zOrder == null ? 0 : zOrder;
        this.ikon = ikon;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Falls back to the icon reference icon:16/layers.png when no icon is stored, so
     * setIconURL(null) brings the fallback back.
     */
    public String getIconURL() {
        return ikon == null ? "icon:16/layers.png" : ikon;
    }

    public void setIconURL(String ikon) {
        this.ikon = ikon;
    }

    public Collection<LanguageLayerEntity> getLanguages() {
        return languages;
    }

    public void setLanguages(Collection<LanguageLayerEntity> languages) {
        this.languages = languages;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getObjectTypes() {
        return objectTypes;
    }

    public void setObjectTypes(String objectTypes) {
        this.objectTypes = objectTypes;
    }

    public void setRepositoryID(Long repositoryID) {
        this.repositoryID = repositoryID;
    }

    /**
     * Returns a primitive, so repositoryID must be set before calling; a null value throws
     * NullPointerException on unboxing.
     */
    public long getRepositoryID() {
        return repositoryID;
    }

    public String getUuid() {
        return EmptyString.value(uuid);
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getZOrder() {
        return zOrder;
    }

    /**
     * Null leaves zOrder unchanged; e.g. with zOrder 4, setZOrder(null) keeps 4 and setZOrder(9)
     * stores 9.
     */
    public void setZOrder(Integer zOrder) {
        this.zOrder = zOrder == null ? this.zOrder : zOrder;
    }

    public RepositoryEntity getRepositoryEntity() {
        return repositoryEntity;
    }

    /**
     * Keeps both mappings in step: the relation is not written to the database, so the id copied
     * into repositoryID is what gets stored. A null argument throws NullPointerException.
     */
    public void setRepositoryEntity(RepositoryEntity repositoryEntity) {
        this.repositoryEntity = repositoryEntity;
        this.repositoryID = repositoryEntity.getId();
    }

    /**
     * Needs both id and uuid to match, like LayerEntity; two unsaved types with the same uuid and
     * null ids are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LayerTypeEntity other = (LayerTypeEntity) obj;
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        return Objects.equals(this.uuid, other.uuid);
    }

    /**
     * Seed 3 with multiplier 11 over id and uuid, the same fields as equals; assigning an id
     * changes the hash.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 11 * hash + Objects.hashCode(this.id);
        hash = 11 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }

    /**
     *
     * @param lang
     * @return null if language does not exists
     */
    public String getTitle(LanguageEntity lang) {
        // Scans languages in collection order and returns the title of the first entry whose
        // language equals lang by LanguageEntity.equals; iterating may load the lazy collection.
        for (LanguageLayerEntity langEntry : getLanguages()) {
            if (langEntry.getLanguage().equals(lang)) {
                return langEntry.getTitle();
            }
        }
        return null;
    }

    /**
     * Sorts by descending zOrder: zOrder 5 against 2 gives -1, so 5 comes first. Equal values give
     * 0, and a null argument gives 1, placing this instance after null.
     */
    @Override
    public int compareTo(LayerTypeEntity o) {
        if (o == null) {
            return 1;
        } else {
            if (zOrder > o.zOrder) {
                return -1;
            } else if (zOrder == o.zOrder) {
                return 0;
            } else {
                return 1;
            }
        }
    }
}
