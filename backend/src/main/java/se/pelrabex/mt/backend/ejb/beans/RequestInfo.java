package se.pelrabex.mt.backend.ejb.beans;

import jakarta.enterprise.context.RequestScoped;

import java.util.Set;

/**
 * Who is calling in the current request: the user id, the roles and the permission group header.
 * PermissionFilter fills it in.
 */
@RequestScoped
public class RequestInfo {

    private String userId;
    private Set<String> roles = Set.of();
    private String permissionGroup;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setRoles(Set<String> roles) {
        this.roles = roles == null ? Set.of() : roles;
    }

    public boolean isUserInRole(String role) {
        return roles.contains(role);
    }

    public String getPermissionGroup() {
        return permissionGroup;
    }

    public void setPermissionGroup(String permissionGroup) {
        this.permissionGroup = permissionGroup;
    }
}
