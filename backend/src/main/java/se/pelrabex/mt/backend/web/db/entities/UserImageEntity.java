/*
 * Maps one row of user_image: a named image stored as a byte array and tied to one repository,
 * with ids from the USER_IMAGE row of id_gen. The constructor gives each new image a random uuid.
 * The named queries find images by uuid within a repository, list a repository's images, or narrow
 * an id list by name. All of them return ids except imageByUuid.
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
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.util.UUID;

/**
 * An image uploaded to a repository.
 */
@NamedQueries({
        // The filter queries narrow a given id list by a LIKE pattern on the image name. The first
        // lower-cases the name, so '%logo%' matches 'Logo.png' and 'logo2.png'; the CS variant
        // matches only 'logo2.png'. imageByUuid also requires the repository to match, so a uuid
        // from another repository finds nothing. Id lists come back in id order.
        @NamedQuery(name = "QueryService.filterImagesTitle",
                query = "SELECT e.id "
                + "FROM UserImageEntity e "
                + "WHERE LOWER(e.imageName) LIKE :pattern "
                + "AND e.id IN :idList"),
        @NamedQuery(name = "QueryService.filterImagesTitleCS",
                query = "SELECT e.id "
                + "FROM UserImageEntity e "
                + "WHERE e.imageName LIKE :pattern "
                + "AND e.id IN :idList"),
        @NamedQuery(name = "QueryService.imageByUuid",
                query = "SELECT i "
                + "FROM UserImageEntity i "
                + "WHERE i.repositoryID = :repositoryID "
                + "AND i.uuid = :imageUuid"),
        @NamedQuery(name = "QueryService.imagesByUuid",
                query = "SELECT i.id "
                + "FROM UserImageEntity i "
                + "WHERE i.repositoryID = :repositoryID "
                + "AND i.uuid IN :uuidList "
                + "ORDER BY i.id"),
        @NamedQuery(name = "QueryService.imagesInRepository",
                query = "SELECT i.id "
                + "FROM UserImageEntity i "
                + "WHERE i.repositoryID = :repositoryID "
                + "ORDER BY i.id")
})
@Entity
@Table(name = "user_image")
public class UserImageEntity implements Serializable {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "UserImage", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id",
        pkColumnValue = "USER_IMAGE", initialValue = 0)
    @GeneratedValue(generator = "UserImage")
    private Long id;

    // Random for each new instance; when a row is loaded, its stored value replaces it.
    @Column(name = "uuid")
    private String uuid;

    @Column(name = "image_name")
    private String imageName;

    // The getter and setter pass the array itself, not a copy.
    @Lob
    @Column(name = "image_data")
    private byte[] imageData;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_repository")
    private RepositoryEntity repositoryEntity;

    // Read-only view of fk_repository used by the queries. setRepositoryEntity does not change it,
    // so on a new image it stays null until the row is read back.
    @Column(name = "fk_repository", insertable = false, updatable = false)
    private Long repositoryID;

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
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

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
