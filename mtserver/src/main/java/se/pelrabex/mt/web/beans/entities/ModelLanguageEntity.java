package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import se.pelrabex.mt.web.beans.EmptyString;

/**
 * Title of one chart model in one language, with a flag for whether it has been translated.
 */
@Entity
@Table(name = "language_model")
@NamedQueries({
    @NamedQuery(name = "LanguageService.modelEntries",
            query = "SELECT e FROM ModelLanguageEntity e WHERE e.id IN :idList"),
    @NamedQuery(name = "LanguageService.modelEntryIds",
            query = "SELECT e.id FROM ModelLanguageEntity e WHERE e.languageID = :languageID"),
    @NamedQuery(name = "ModelService.titlesInSnapshot",
            query = "SELECT ml.modelID, ml.title FROM ModelLanguageEntity ml JOIN ml.modelEntity m JOIN "
                    + "m.snapshots sn WHERE sn.id = :snapshotID AND ml.languageID IN :languageIDs")
})
public class ModelLanguageEntity implements Serializable {

    /**
     * Ids come from the id_gen row keyed LANGUAGE_MODEL.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "ModelLanguage", table = "id_gen",
        pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "LANGUAGE_MODEL", initialValue = 0)
    @GeneratedValue(generator = "ModelLanguage")
    private Long id;

    @Column(name = "uuid")
    private String uuid;

    @Column(name = "title")
    private String title;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_model")
    private ChartModelEntity modelEntity;

    /**
     * Read-only mirror of fk_model. It is written through modelEntity and stays null on a new
     * instance until the row is read back.
     */
    @Column(name = "fk_model", insertable = false, updatable = false)
    private Long modelID;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_language")
    private LanguageEntity languageEntity;

    /**
     * Read-only mirror of fk_language, written through languageEntity, with the same rule as
     * modelID.
     */
    @Column(name = "fk_language", insertable = false, updatable = false)
    private Long languageID;

    @Column(name = "translated")
    private boolean translated;

    public ModelLanguageEntity() {
        uuid = UUID.randomUUID().toString();
    }

    public ModelLanguageEntity(final String title, final ChartModelEntity model, final LanguageEntity language) {
        // Chains to the no-argument constructor so this path also gets a random uuid.
        this();
        this.title = title;
        modelEntity = model;
        languageEntity = language;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public LanguageEntity getLanguageEntity() {
        return languageEntity;
    }

    public Long getLanguageID() {
        return languageID;
    }

    public void setLanguageEntity(LanguageEntity languageEntity) {
        this.languageEntity = languageEntity;
    }

    public ChartModelEntity getModelEntity() {
        return modelEntity;
    }

    public Long getModelID() {
        return modelID;
    }

    public void setModelEntity(ChartModelEntity modelEntity) {
        this.modelEntity = modelEntity;
    }

    public String getTitle() {
        return EmptyString.value(this.title);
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

    public String getUuid() {
        return EmptyString.value(this.uuid);
    }

    /**
     * Overwrites the generated uuid, which equals and hashCode both depend on.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Both id and uuid must match. Two unsaved instances both have a null id, so they compare by
     * uuid alone.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ModelLanguageEntity other = (ModelLanguageEntity) obj;
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        return Objects.equals(this.uuid, other.uuid);
    }

    /**
     * Uses the same two fields as equals. The hash of a new instance changes once its id is
     * generated, so it should not sit in a hash set across persist.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 79 * hash + Objects.hashCode(this.id);
        hash = 79 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }
}
