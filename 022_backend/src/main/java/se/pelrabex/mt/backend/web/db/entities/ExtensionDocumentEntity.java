/*
 * Maps a document record attached to a chart model or a symbol, within a repository, onto the
 * extension_document table. Each lazy association sits beside a read-only Long that mirrors the
 * same foreign-key column, so ids can be read or queried without loading the related row. Identity
 * for equals and hashCode is the provider, uuid, model and symbol taken together, independent of
 * the generated id.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.Instant;

import se.pelrabex.mt.backend.web.utils.EmptyString;

/**
 * An extension document attached to a model or a symbol.
 */
@Entity
@Table(name = "extension_document")
public class ExtensionDocumentEntity implements Serializable {

    /**
     * Ids come from the DOC_TYPE row of the shared id_gen table rather than from a database
     * sequence.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(
        name = "DocumentType",
        table = "id_gen",
        pkColumnName = "table_id",
        valueColumnName = "id",
        pkColumnValue = "DOC_TYPE",
        initialValue = 0)
    @GeneratedValue(generator = "DocumentType")
    private Long id;

    /**
     * URL to the extension document.
     */
    @Column(name = "href", nullable = true)
    private String href;

    /**
     * The name of the extension document.
     */
    @Column(name = "name_", nullable = false)
    private String name;

    @Column(name = "provider", nullable = false)
    private String provider;

    /**
     * Nullable here; getUuid passes the value through EmptyString.value instead of returning the
     * raw field, while equals and hashCode use the raw field.
     */
    @Column(name = "uuid", nullable = true)
    private String uuid;

    @Column(name = "created", nullable = true)
    private Instant created;

    @Column(name = "is_leaf", nullable = false)
    private boolean isLeaf;

    @Column(name = "is_new", nullable = true)
    private Boolean isNew;

    /**
     * The position in the list.
     */
    @Column(name = "list_position", nullable = false)
    private int position;

    @Lob
    @Column(name = "icon", nullable = true)
    private byte[] icon;

    /**
     * Nullable join column, like fk_symbol below; only the repository join is declared non-null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_model")
    private ChartModelEntity model;

    //read-only view of the fk_model column
    @Column(name = "fk_model", insertable = false, updatable = false)
    private Long modelID;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_symbol")
    private SymbolEntity symbol;

    //read-only view of the fk_symbol column
    @Column(name = "fk_symbol", insertable = false, updatable = false)
    private Long symbolID;

    /**
     * Required: the join column is declared non-null, so a document is not meant to be saved
     * without a repository.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_repository", nullable = false)
    private RepositoryEntity repository;

    //read-only view of the fk_repository column
    @Column(name = "fk_repository", insertable = false, updatable = false)
    private Long repositoryID;

    public Instant getCreated() {
        return created;
    }

    public void setCreated(Instant created) {
        this.created = created;
    }

    public String getHref() {
        return EmptyString.value(this.href);
    }

    public void setHref(String href) {
        this.href = href;
    }

    /**
     * Returns the stored array itself, so changes to it alter the entity's state.
     */
    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    /**
     * May return null, since the is_new column is nullable and the field is boxed.
     */
    public Boolean getIsNew() {
        return isNew;
    }

    public void setIsNew(Boolean isNew) {
        this.isNew = isNew;
    }

    public ChartModelEntity getModel() {
        return model;
    }

    public void setModel(ChartModelEntity model) {
        this.model = model;
    }

    public String getName() {
        return EmptyString.value(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getProvider() {
        return EmptyString.value(provider);
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public RepositoryEntity getRepository() {
        return repository;
    }

    public void setRepository(RepositoryEntity repository) {
        this.repository = repository;
    }

    public SymbolEntity getSymbol() {
        return symbol;
    }

    public void setSymbol(SymbolEntity symbol) {
        this.symbol = symbol;
    }

    public String getUuid() {
        return EmptyString.value(this.uuid);
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /*
     * Object methods
     */

    @Override
    public boolean equals(Object obj) {

        // Documents match when provider, uuid, model and symbol all match, with null equalling
        // null. Id, name, position and the other columns are ignored, so two rows with different
        // ids can compare equal.
        if (obj == null) {
            return false;
        }

        // Exact class comparison, so an instance of a subclass never equals an instance of this
        // class.
        if (getClass() != obj.getClass()) {
            return false;
        }

        ExtensionDocumentEntity other = (ExtensionDocumentEntity) obj;

        if ((this.provider == null)
            ? (other.provider != null)
            : !this.provider.equals(other.provider)) {

            return false;
        }

        if ((this.uuid == null)
            ? (other.uuid != null)
            : !this.uuid.equals(other.uuid)) {

            return false;
        }

        // The identity test first lets two nulls or the same instance pass. Otherwise a null model
        // on this side fails, and a non-null one defers to ChartModelEntity.equals; the symbol
        // check below works the same way.
        if ((this.model != other.model) && ((this.model == null)
            || !this.model.equals(other.model))) {

            return false;
        }

        if ((this.symbol != other.symbol) && ((this.symbol == null)
            || !this.symbol.equals(other.symbol))) {

            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {

        // Mixes the same four fields that equals compares, so equal documents hash alike. A null
        // field adds 0, so with all four null the result is 7 * 47^4 = 34157767.
        int hash = 7;
        hash = 47 * hash + ((this.provider != null) ? this.provider.hashCode()
            : 0);

        hash = 47 * hash + ((this.uuid != null) ? this.uuid.hashCode()
            : 0);

        hash = 47 * hash + ((this.model != null) ? this.model.hashCode()
            : 0);

        hash = 47 * hash + ((this.symbol != null) ? this.symbol.hashCode()
            : 0);

        return hash;
    }
}
