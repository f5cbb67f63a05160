/*
 * Works out which permission group and permission bits a new chart model, symbol or external
 * document gets, then stamps them onto that entity. A group uuid from the request body wins over
 * one from a header, and the default group id is used when neither is given. The chosen group is
 * checked against the caller's access before it is looked up within the repository. The group
 * entity and its permissions found there are returned as a record, which the template-based apply
 * overloads copy onto an entity.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.inject.Inject;

import java.util.Optional;
import java.util.UUID;

import se.pelrabex.mt.backend.BadRequestAppException;
import se.pelrabex.mt.backend.ForbiddenAppException;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocEntity;
import se.pelrabex.mt.backend.web.db.entities.GroupEntity;
import se.pelrabex.mt.backend.web.db.entities.PermissionGroupEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity;

@Stateless
public class PermissionTemplateBean {

    @Inject
    private PermissionGroupBean permissionGroupBean;

    @Inject
    private AccessBean accessBean;

    /**
     * The three overloads that take a UUID turn a non-null UUID into its string form and pass null
     * through, so every path ends in the String, String variant.
     */
    public ResolvedPermissionTemplate resolve(RepositoryEntity repositoryEntity,
        UUID bodyGroupUuid, UUID headerGroupUuid) {
        return resolve(repositoryEntity, bodyGroupUuid,
            Optional.ofNullable(headerGroupUuid).map(UUID::toString).orElse(null));
    }

    public ResolvedPermissionTemplate resolve(RepositoryEntity repositoryEntity,
        String bodyGroupUuid, UUID headerGroupUuid) {
        return resolve(repositoryEntity, bodyGroupUuid,
            Optional.ofNullable(headerGroupUuid).map(UUID::toString).orElse(null));
    }

    public ResolvedPermissionTemplate resolve(RepositoryEntity repositoryEntity,
        UUID bodyGroupUuid, String headerGroupUuid) {
        return resolve(repositoryEntity,
            Optional.ofNullable(bodyGroupUuid).map(UUID::toString).orElse(null), headerGroupUuid);
    }

    public ResolvedPermissionTemplate resolve(RepositoryEntity repositoryEntity,
        String bodyGroupUuid, String headerGroupUuid) {
        // The body value is taken as given, even if blank; the header is read only when the body
        // value is null. Example: body null and header "NULL" normalize to null, so the default
        // group id is chosen.
        String selectedGroupUuid = Optional.ofNullable(bodyGroupUuid)
            .orElseGet(() -> normalizeHeaderGroup(headerGroupUuid));

        if (selectedGroupUuid == null) {
            selectedGroupUuid = PermissionGroupEntity.getDefaultGroupId();
        }

        // This runs before the lookup, so a caller who is not in the group gets Forbidden even
        // when the group does not exist in this repository.
        validateSelectedGroupAllowed(selectedGroupUuid);

        // Lookup is scoped to the repository, so a group uuid valid elsewhere is rejected with
        // BadRequest here, and the default id too needs a permission group in this repository.
        PermissionGroupEntity permissionGroupEntity =
            permissionGroupBean.getPermissionGroupByRepositoryAndGroupUuid(repositoryEntity,
                    selectedGroupUuid)
                .orElseThrow(() -> new BadRequestAppException(
                    "No permission group found with the provided group uuid."));

        return new ResolvedPermissionTemplate(
            permissionGroupEntity.getGroupEntity(),
            permissionGroupEntity.getPermissions());
    }

    /**
     * The template overloads copy both values from a resolved template; the overloads taking a
     * group and an int set the values directly, with no resolution or access check.
     */
    public void apply(ChartModelEntity entity, ResolvedPermissionTemplate template) {
        entity.setGroup(template.groupEntity());
        entity.setPermissions(template.permissions());
    }

    public void apply(SymbolEntity entity, ResolvedPermissionTemplate template) {
        entity.setGroup(template.groupEntity());
        entity.setPermissions(template.permissions());
    }

    public void apply(ExternalDocEntity entity, ResolvedPermissionTemplate template) {
        entity.setGroup(template.groupEntity());
        entity.setPermissions(template.permissions());
    }

    public void apply(ChartModelEntity entity, GroupEntity groupEntity, int permissions) {
        entity.setGroup(groupEntity);
        entity.setPermissions(permissions);
    }

    public void apply(SymbolEntity entity, GroupEntity groupEntity, int permissions) {
        entity.setGroup(groupEntity);
        entity.setPermissions(permissions);
    }

    public void apply(ExternalDocEntity entity, GroupEntity groupEntity, int permissions) {
        entity.setGroup(groupEntity);
        entity.setPermissions(permissions);
    }

    /**
     * Null, blank or the literal text "null" in any case counts as no header. Any other value must
     * parse as a UUID and is returned in UUID.toString form, so an upper-case header becomes lower
     * case.
     */
    private String normalizeHeaderGroup(String headerGroupUuid) {
        if (headerGroupUuid == null || headerGroupUuid.isBlank() || "null".equalsIgnoreCase(headerGroupUuid)) {
            return null;
        }
        try {
            return UUID.fromString(headerGroupUuid).toString();
        } catch (IllegalArgumentException e) {
            throw new BadRequestAppException("Invalid group UUID format: " + headerGroupUuid);
        }
    }

    /**
     * The default group is open to every caller, and admins may use any group; other callers must
     * be members of the chosen group.
     */
    private void validateSelectedGroupAllowed(String selectedGroupUuid) {
        if (selectedGroupUuid == null || PermissionGroupEntity.getDefaultGroupId().equals(selectedGroupUuid)) {
            return;
        }
        if (accessBean.isAdminAccess()) {
            return;
        }
        if (!accessBean.isUserInGroup(selectedGroupUuid)) {
            throw new ForbiddenAppException("Not allowed to use the provided group.");
        }
    }

    public record ResolvedPermissionTemplate(GroupEntity groupEntity, int permissions) {
    }
}
