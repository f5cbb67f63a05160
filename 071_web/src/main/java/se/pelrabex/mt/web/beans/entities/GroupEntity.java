/*
 * Maps a customer_group row to a named group that has a constructor-assigned random UUID and a set
 * of member users. Identity rests on the UUID alone, and the user membership set is the inverse
 * side of a many-to-many owned by UserEntity.
 */
package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import se.pelrabex.mt.web.beans.EmptyString;

@Entity
@Table(name = "customer_group")
public class GroupEntity implements Serializable {

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getName() {
    return EmptyString.value(name);
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getUuid() {
    return EmptyString.value(uuid);
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public Set<UserEntity> getUserEntities() {
    return userEntities;
  }

  public void setUserEntities(Set<UserEntity> userEntities) {
    this.userEntities = userEntities;
  }

  public void addUserEntity(UserEntity userEntity) {
    this.userEntities.add(userEntity);
  }

  public void removeUserEntity(UserEntity userEntity) {
    this.userEntities.remove(userEntity);
  }

  /**
   * Compares only uuid, not the generated id, so an entity stays equal to itself, with a stable
   * hash, before and after it is persisted.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    GroupEntity that = (GroupEntity) o;
    return Objects.equals(uuid, that.uuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(uuid);
  }

  /**
   * Every new instance gets a random UUID, which a row loaded from the database then replaces.
   */
  public GroupEntity() {
    super();
    uuid = UUID.randomUUID().toString();
  }

  /**
   * The id comes from the CUSTOMER_GROUP row of the id_gen table and stays 0 until the entity is
   * persisted.
   */
  @Id
  @Column(name = "id")
  @TableGenerator(
      name = "Group",
      table = "id_gen",
      pkColumnName = "table_id",
      valueColumnName = "id",
      pkColumnValue = "CUSTOMER_GROUP",
      initialValue = 0)
  @GeneratedValue(generator = "Group")
  private long id;
  @Column(name = "uuid")
  private String uuid;
  @Column(name = "title")
  private String name = "";
  /**
   * UserEntity.groups owns this relation, so addUserEntity and removeUserEntity change only this
   * in-memory set; the join table changes only when the user's groups collection is updated too.
   */
  @ManyToMany(mappedBy = "groups")
  private Set<UserEntity> userEntities = new HashSet<UserEntity>();
}
