/*
 * Maps a layer_type row, which holds a model type, object types, a z-order, an icon URL and the id
 * of its repository, together with its per-language titles kept as LanguageLayerEntity rows.
 * getTitle looks up a title by language, and compareTo orders layers by z-order with the highest
 * first. Each new instance gets a random UUID, and equality rests on the id plus that UUID.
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import se.pelrabex.mt.web.beans.EmptyString;

/**
 * Layer entity
 */
@Entity
@Table(name = "layer_type")
public class LayerTypeEntity implements Serializable, Comparable<LayerTypeEntity> {

    @Id
    @Column(name = "id", nullable = false)
    @TableGenerator(name = "Layer", 
                    table = "id_gen", pkColumnName = "table_id",
                    valueColumnName = "id", pkColumnValue = "LAYER",
                    initialValue = 0)
    @GeneratedValue(generator = "Layer")
    private long id;
    
    @Column(name = "uuid")
    private String uuid;

    @Column(name = "zorder")
    private int zOrder = 0;

    @Column(name = "model_type")
    private String modelType;

    @Column(name = "object_types")
    private String objectTypes;

    /**
     * Mapped as a plain column rather than a relation, so setting this id writes it directly.
     */
    @Column(name = "fk_repository")
    private Long repositoryID;
    
    /**
     * Exposed as the icon URL; a null value is replaced on read by a default icon path.
     */
    @Column(name = "ikon")
    private String ikon;
    
    /**
     * Mapped by LanguageLayerEntity.layerType, so that side owns the foreign key: adding an entry
     * here without setting its layerType does not link it in the database. Cascade ALL means
     * persisting or removing a layer type does the same to its language rows.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "layerType", fetch = FetchType.LAZY)
    private Collection<LanguageLayerEntity> languages = new ArrayList<>();

    public LayerTypeEntity() {
        uuid = UUID.randomUUID().toString();
    }
    
    /**
     * Calls the no-argument constructor so a UUID is assigned before the model type and repository
     * are set.
     */
    public LayerTypeEntity(String modelType, long repositoryID) {
        this();
        this.modelType = modelType;
        this.repositoryID = repositoryID;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIconURL() {
        return ikon==null ? "icon:16/layers.png" : ikon;
    }

    public void setIconURL(String iconURL) {
        this.ikon = iconURL;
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

    public long getRepositoryID() {
        return repositoryID;
    }

    public String getUuid() {
        return EmptyString.value(uuid);
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }       

    public int getzOrder() {
        return zOrder;
    }

    public void setzOrder(int zOrderIdx) {
        this.zOrder = zOrderIdx;
    } 

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LayerTypeEntity other = (LayerTypeEntity) obj;
        if (this.id != other.id) {
            return false;
        }
        if ((this.uuid == null) ? (other.uuid != null) : !this.uuid.equals(other.uuid)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 11 * hash + (int) (this.id ^ (this.id >>> 32));
        hash = 11 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }      

    /**
     * Scans the language rows in collection order and returns the title of the first one whose
     * language is equal to the argument by id and uuid; returns null when none matches.
     */
    public String getTitle(LanguageEntity lang) {
        for (LanguageLayerEntity langEntry : getLanguages()) {
            if (langEntry.getLanguage().equals(lang)) {
                return langEntry.getTitle();
            }
        }
        return null;
    }

    /**
     * Orders by descending zOrder: a layer with zOrder 5 compared with one at 2 gives -1, so the
     * layer at 5 sorts first. Equal zOrder gives 0 whatever the other fields hold, and a null
     * argument gives 1.
     */
    @Override
    public int compareTo(LayerTypeEntity o) {
        if (o == null) {
            return 1;
        }
        if (zOrder > o.zOrder) {
            return -1;
        } else if (zOrder == o.zOrder) {
            return 0;
        } else {
            return 1;
        }
    }
    
}
