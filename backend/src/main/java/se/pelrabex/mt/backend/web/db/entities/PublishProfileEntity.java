/*
 * Maps one row of publish_profile: a titled, typed profile of one repository whose content is an
 * opaque byte array. Ids come from the PUBLISH_PROFILE row of the shared id_gen table. The
 * repository is written through repositoryEntity, while repositoryID reads the same fk_repository
 * column back for the named queries. Four of the six queries return ids rather than entities.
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
 * A publishing profile of a repository; the profile itself is stored as data.
 */
@NamedQueries({
        // The first two queries narrow a given id list by a LIKE pattern on the title. The first
        // lower-cases the title, so '%plan%' matches both 'Plan A' and 'plan b'; the CS variant
        // compares the title as stored and matches only 'plan b'. Id lists per repository come
        // back in id order. The last query returns the repository's profiles of one type as
        // entities in title order, and its parameter is named repoID rather than repositoryID.
        @NamedQuery(name = "QueryService.filterPublishProfilesTitle",
                query = "SELECT e.id "
                + "FROM PublishProfileEntity e "
                + "WHERE LOWER(e.title) LIKE :pattern "
                + "AND e.id IN :idList"),
        @NamedQuery(name = "QueryService.filterPublishProfilesTitleCS",
                query = "SELECT e.id "
                + "FROM PublishProfileEntity e "
                + "WHERE e.title LIKE :pattern "
                + "AND e.id IN :idList"),
        @NamedQuery(name = "QueryService.publishProfileByUuid",
                query = "SELECT p "
                + "FROM PublishProfileEntity p "
                + "WHERE p.uuid = :uuid"),
        @NamedQuery(name = "QueryService.publishProfiles",
                query = "SELECT p.id "
                + "FROM PublishProfileEntity p "
                + "WHERE p.repositoryID = :repositoryID "
                + "ORDER BY p.id"),
        @NamedQuery(name = "QueryService.publishProfilesByTitle",
                query = "SELECT p.id "
                + "FROM PublishProfileEntity p "
                + "WHERE p.repositoryID = :repositoryID "
                + "AND p.title IN :titles "
                + "ORDER BY p.id"),
        @NamedQuery(name = "live.repositoryProfiles",
                query = "SELECT p "
                + "FROM PublishProfileEntity p "
                + "WHERE p.repositoryID = :repoID "
                + "AND p.type = :type "
                + "ORDER BY p.title")
})
@Entity
@Table(name = "publish_profile")
public class PublishProfileEntity implements Serializable {

    // The PUBLISH_PROFILE row in id_gen is this entity's own counter; the other entities here keep
    // separate rows in the same table.
    @Id
    @Column(name = "id")
    @TableGenerator(name = "PublishProfile", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id",
        pkColumnValue = "PUBLISH_PROFILE", initialValue = 0)
    @GeneratedValue(generator = "PublishProfile")
    private Long id;

    // Stored as a UUID rather than a string, and nothing here generates it, so it stays null until
    // setUuid is called.
    @Column(name = "uuid")
    private UUID uuid;

    @Column(name = "title")
    private String title;

    @Column(name = "description")
    private String description;

    @Column(name = "profile_type")
    private String type;

    // Large object holding the profile content; the getter and setter pass the array itself, so
    // changing its elements changes the entity's data.
    @Lob
    @Column(name = "profile_data")
    private byte[] profileData;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_repository")
    private RepositoryEntity repositoryEntity;

    // Read-only view of the fk_repository column: setRepositoryEntity does not change it, so on a
    // new profile it stays null until the row is read back from the database.
    @Column(name = "fk_repository", insertable = false, updatable = false)
    private Long repositoryID;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public byte[] getProfileData() {
        return profileData;
    }

    public void setProfileData(byte[] profileData) {
        this.profileData = profileData;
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
