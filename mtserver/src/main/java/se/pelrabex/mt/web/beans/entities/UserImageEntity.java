/*
 * Maps an image uploaded into a repository, holding a file name, binary data and a random uuid
 * given at construction. The JPQL queries read column rows by id list or by repository and uuid
 * list, the uuids of a repository, or whole entities ordered by id. A native query fetches one
 * image by repository and uuid. The foreign key is written through repositoryEntity, while
 * repositoryID mirrors the column read-only. No equals or hashCode is declared, so instances
 * compare by identity.
 */
package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedNativeQueries;
import jakarta.persistence.NamedNativeQuery;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.util.UUID;

import se.pelrabex.mt.web.beans.EmptyString;

/**
 * An image uploaded by a user into a repository, stored with its file name.
 */
@Entity
@Table(name = "user_image")
@NamedQueries({
    // These select the image bytes as a column, so each row carries the full data, not a lazy
    // reference.
    @NamedQuery(name = "ImageService.listByIds",
            query = "SELECT i.id, i.uuid, i.imageName, i.imageData, i.repositoryID FROM UserImageEntity i "
                    + "WHERE i.id IN :idList"),
    @NamedQuery(name = "ImageService.listByUuids",
            query = "SELECT i.id, i.uuid, i.imageName, i.imageData, i.repositoryID FROM UserImageEntity i "
                    + "WHERE i.repositoryID = :repositoryID AND i.uuid IN :uuidList"),
    @NamedQuery(name = "ImageService.uuidsInRepository",
            query = "SELECT i.uuid FROM UserImageEntity i WHERE i.repositoryID = :repositoryID"),
    @NamedQuery(name = "QueryService.imagesInRepository",
            query = "SELECT i FROM UserImageEntity i WHERE i.repositoryID = :repositoryID ORDER BY i.id")
})
@NamedNativeQueries({
    // Positional parameters: ?1 is the repository id and ?2 the uuid. Rows hold raw column values,
    // not entities.
    @NamedNativeQuery(name = "api.image.findSingle",
            query = "SELECT i.id, i.uuid, i.image_name, i.image_data FROM user_image i WHERE "
                    + "i.fk_repository = ?1 AND i.uuid = ?2")
})
public class UserImageEntity implements Serializable {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "UserImage", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "USER_IMAGE", initialValue = 0)
    @GeneratedValue(generator = "UserImage")
    private Long id;

    @Column(name = "uuid")
    private String uuid;

    @Column(name = "image_name")
    private String imageName;

    // Lazy fetch of a basic field is only a hint in JPA, and the provider may still load the bytes
    // with the row.
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Column(name = "image_data")
    private byte[] imageData;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_repository")
    private RepositoryEntity repositoryEntity;

    // Reflects the column as read from the database, not a repositoryEntity just assigned in
    // memory.
    @Column(name = "fk_repository", insertable = false, updatable = false)
    private Long repositoryID;

    // JPA also uses this constructor when loading, then replaces the random uuid with the stored
    // one.
    public UserImageEntity() {
        uuid = UUID.randomUUID().toString();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return EmptyString.value(uuid);
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getImageName() {
        return EmptyString.value(imageName);
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    // Returns the stored array itself, so changes to it change the entity's data.
    public byte[] getImageData() {
        return imageData;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public RepositoryEntity getRepositoryEntity() {
        return repositoryEntity;
    }

    public void setRepositoryEntity(RepositoryEntity repositoryEntity) {
        this.repositoryEntity = repositoryEntity;
    }

    public Long getRepositoryID() {
        return repositoryID;
    }
}
