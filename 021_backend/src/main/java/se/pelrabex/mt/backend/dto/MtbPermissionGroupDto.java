/*
 * Ties a UUID to a group and a permissions object held as plain, unwrapped properties.
 * Serialization needs a filter registered under the id inputFieldFilter, which the class
 * annotation names.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;

import java.util.UUID;

@JsonFilter("inputFieldFilter")
public class MtbPermissionGroupDto {

    private UUID uuid;

    private MtbGroupDto group;

    private MtbPermissionsDto permissions;

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public MtbGroupDto getGroup() {
        return group;
    }

    public void setGroup(MtbGroupDto group) {
        this.group = group;
    }

    public MtbPermissionsDto getPermissions() {
        return permissions;
    }

    public void setPermissions(MtbPermissionsDto permissions) {
        this.permissions = permissions;
    }
}
