/*
 * Carries a user between the REST layer and its entity. The entity constructor copies the scalar
 * fields and joins the uuids of the user's groups with commas. For example, groups with uuids a1
 * and b2 give "a1,b2", and a user without groups gives "". The administrator and disabled flags
 * each have a getter and setter bound to their JSON key, plus an Optional accessor hidden from
 * JSON, so code can tell a flag left out of the body (empty) from one sent as false.
 */
package se.pelrabex.mt.web.beans.pojos;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Optional;
import java.util.stream.Collectors;

import se.pelrabex.mt.web.beans.entities.GroupEntity;
import se.pelrabex.mt.web.beans.entities.UserEntity;

/**
 * A user as the REST API shows it. On update, fields left null keep the stored values, so the
 * administrator and disabled flags are optional. groups is a comma separated list of group uuids.
 */
public class User implements Serializable {

    private String userId;
    private String firstName;
    private String lastName;
    private String globalId;
    private Boolean administrator;
    private Boolean disabled;
    /**
     * Boxed so that a body without it leaves null, and an update can keep the stored value.
     */
    private Long privilege;
    private String groups;

    public User() {
    }

    public User(UserEntity entity) {
        this.userId = entity.getUserId();
        this.firstName = entity.getFirstName();
        this.lastName = entity.getLastName();
        this.globalId = entity.getGlobalID();
        this.administrator = entity.isAdministrator();
        this.disabled = entity.isDisabled();
        this.privilege = entity.getPrivilege();
        // The uuids follow the iteration order of the entity's group collection and are joined
        // without spaces, so readers should split on "," alone.
        this.groups = entity.getGroups().stream().map(GroupEntity::getUuid).collect(Collectors.joining(","));
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getGlobalId() {
        return globalId;
    }

    public void setGlobalId(String globalId) {
        this.globalId = globalId;
    }

    /**
     * Hidden from JSON so that the administrator key is bound only through the getter and setter
     * below.
     */
    @JsonIgnore
    public Optional<Boolean> isAdministrator() {
        return Optional.ofNullable(administrator);
    }

    @JsonProperty("administrator")
    public Boolean getAdministrator() {
        return administrator;
    }

    @JsonProperty("administrator")
    public void setAdministrator(Boolean administrator) {
        this.administrator = administrator;
    }

    /**
     * Empty when the body omitted the flag, which lets an update leave the stored disabled state
     * unchanged.
     */
    @JsonIgnore
    public Optional<Boolean> isDisabled() {
        return Optional.ofNullable(disabled);
    }

    @JsonProperty("disabled")
    public Boolean getDisabled() {
        return disabled;
    }

    @JsonProperty("disabled")
    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public Long getPrivilege() {
        return privilege;
    }

    public void setPrivilege(Long privilege) {
        this.privilege = privilege;
    }

    public String getGroups() {
        return groups;
    }

    public void setGroups(String groups) {
        this.groups = groups;
    }
}
