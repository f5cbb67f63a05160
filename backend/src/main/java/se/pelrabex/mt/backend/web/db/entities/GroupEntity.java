package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * A customer group that users belong to. The table is shared with the MTServer-WEB application.
 */
@NamedQueries({
        @NamedQuery(name = "CustomerGroupEntity.byGroupUuid",
                query = "SELECT g "
                + "FROM GroupEntity g "
                + "WHERE g.uuid = :groupUuid"),
        @NamedQuery(name = "live.groups",
                query = "SELECT g "
                + "FROM GroupEntity g "
                + "ORDER BY g.name")
})
@Entity
@Table(name = "customer_group")
public class GroupEntity implements Serializable {

    private static final String DEFAULT_GROUP_NAME = "All users";

    @Id
    @Column(name = "id")
    @TableGenerator(name = "Group", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id",
        pkColumnValue = "CUSTOMER_GROUP", initialValue = 0)
    @GeneratedValue(generator = "Group")
    private Long id;

    @Column(name = "uuid")
    private String uuid;

    @Column(name = "title")
    private String name = "";

    /**
     * Inverse side of UserEntity.groups, which owns the join.
     */
    @ManyToMany(mappedBy = "groups")
    private Set<UserEntity> userEntities = new HashSet<>();

    /**
     * A new group gets a random uuid; loading a stored group replaces it.
     */
    public GroupEntity() {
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<UserEntity> getUserEntities() {
        return userEntities;
    }

    public void addUserEntity(UserEntity userEntity) {
        userEntities.add(userEntity);
    }

    /**
     * The group of all users. It has no row; references to it are stored as null.
     */
    public static GroupEntity getDefault() {
        GroupEntity group = new GroupEntity();
        group.id = -1L;
        group.uuid = getDefaultGroupId();
        group.name = DEFAULT_GROUP_NAME;
        return group;
    }

    public static String getDefaultGroupId() {
        return PermissionGroupEntity.getDefaultGroupId();
    }

    /**
     * Equality and hash use the uuid only.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(uuid, ((GroupEntity) o).uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }
}
