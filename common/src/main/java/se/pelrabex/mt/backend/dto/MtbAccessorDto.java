/*
 * Holds one accessor of a repository as a mutable bean that Jackson fills through its setters and
 * reads through its getters. NON_NULL leaves out every field that is null, so an accessor with
 * only user set is written without group, and the reverse.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.UUID;

import se.pelrabex.mt.backend.dto.enums.AccessorType;

/**
 * A user or a group with access to a repository, and its privileges there.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MtbAccessorDto {

    private UUID uuid;
    private AccessorType type;
    /**
     * user and group are separate fields. Nothing here ties either one to type, so the caller
     * decides which one is filled.
     */
    private UUID user;
    private UUID group;
    /**
     * The nested privileges object is stored as given and is left out when null.
     */
    private MtbPrivilegesDto privileges;

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public AccessorType getType() {
        return type;
    }

    public void setType(AccessorType type) {
        this.type = type;
    }

    public UUID getUser() {
        return user;
    }

    public void setUser(UUID user) {
        this.user = user;
    }

    public UUID getGroup() {
        return group;
    }

    public void setGroup(UUID group) {
        this.group = group;
    }

    public MtbPrivilegesDto getPrivileges() {
        return privileges;
    }

    public void setPrivileges(MtbPrivilegesDto privileges) {
        this.privileges = privileges;
    }
}
