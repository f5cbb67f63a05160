/*
 * Manages the permission groups of a repository; each one ties a repository to a group and carries
 * six read/write flags. A default "All-Users" group, known by
 * PermissionGroupEntity.getDefaultGroupId, is built by PermissionGroupEntity.getDefault when read
 * and is refused for update and delete. Request DTOs use InputField values that tell apart
 * provided, explicit null and not provided, and create and update check these states field by
 * field. Every operation first checks the repository through RepositoryBean, and create, update
 * and delete record the change through LoggingBean.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import se.pelrabex.mt.backend.dto.MtbGroupDto;
import se.pelrabex.mt.backend.dto.MtbPermissionGroupDto;
import se.pelrabex.mt.backend.dto.MtbPermissionsDto;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.web.db.entities.GroupEntity;
import se.pelrabex.mt.backend.web.db.entities.PermissionGroupEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class PermissionGroupBean {
    @PersistenceContext(unitName = "mt-backend")
    private EntityManager entityManager;
    @Inject
    private LoggingBean loggingBean;
    @Inject
    private RepositoryBean repositoryBean;
    @Inject
    private GroupBean groupBean;

    public MtbPermissionGroupDto getPermissionGroup(UUID repositoryUuid, UUID permissionGroupUuid) {
        // The repository is needed here for its ID, which the default group is built from.
        RepositoryEntity repository = repositoryBean.validateAndGetRepository(repositoryUuid);
        // The default group has no stored row, so it is matched by its ID string before any query
        // and built on the fly.
        if (permissionGroupUuid.toString()
                .equals(PermissionGroupEntity.getDefaultGroupId())) {
            return convertEntityToDto(PermissionGroupEntity.getDefault(repository.getId()));
        }
        return convertEntityToDto(validateAndGetPermissionGroup(repositoryUuid, permissionGroupUuid));
    }

    public List<MtbPermissionGroupDto> getPermissionGroups(UUID repositoryUuid) {
        RepositoryEntity repository = repositoryBean.validateAndGetRepository(repositoryUuid);
        var entities = validateAndGetPermissionGroups(repositoryUuid);
        // The default group always comes first in the list, followed by the stored groups in query
        // order.
        return Stream.concat(
                        Stream.of(convertEntityToDto(PermissionGroupEntity.getDefault(repository.getId()))),
                        entities.stream()
                                .map(this::convertEntityToDto))
                .toList();
    }

    public Optional<PermissionGroupEntity> getPermissionGroupByRepositoryAndGroupUuid(RepositoryEntity repositoryEntity, String groupUuid) {
        // A null groupUuid is also treated as the default group, so this branch always returns a
        // present Optional.
        if (groupUuid == null || groupUuid.equals(PermissionGroupEntity.getDefaultGroupId())) {
            return Optional.of(PermissionGroupEntity.getDefault(repositoryEntity.getId()));
        }

        // getResultStream().findFirst() gives an empty Optional when no row matches, instead of
        // throwing as getSingleResult would.
        return entityManager.createNamedQuery("PermissionGroupService.getPermissionGroupByGroupUuidAndRepositoryUuid",
                        PermissionGroupEntity.class)
                .setParameter("groupUuid", groupUuid)
                .setParameter("repositoryUuid", repositoryEntity.getUuid())
                .getResultStream()
                .findFirst();
    }

    public MtbPermissionGroupDto createPermissionGroup(MtbPermissionGroupDto mtbPermissionGroupDto, UUID repositoryUuid) {
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);

        // Ensure group is always entirely provided when creating permission groups
        if (mtbPermissionGroupDto.getGroup() == null) {
            throw new BadRequestException("Group cannot be null while creating permission group");
        }

        // The group UUID must carry a value: explicit null and not provided are each rejected with
        // their own message.
        mtbPermissionGroupDto.getGroup().getUuid()
                .ifExplicitNullThrow(() -> new BadRequestException("Group UUID cannot be null while creating permission group"))
                .ifNotProvidedThrow(() -> new BadRequestException("Group UUID cannot be empty while creating permission group"));

        // The name must be left out entirely, because it comes from the referenced group; both a
        // value and an explicit null are rejected.
        mtbPermissionGroupDto.getGroup().getName()
                .ifProvidedThrow(() -> new BadRequestException("Group name cannot be provided while creating a permission group. The name comes from the referenced group."))
                .ifExplicitNullThrow(() -> new BadRequestException("Group name cannot be provided while creating a permission group. The name comes from the referenced group."));

        // Get the permissions
        MtbPermissionsDto mtbPermissionsDto = mtbPermissionGroupDto.getPermissions();

        // Ensure group exist and get it
        String groupUUID = mtbPermissionGroupDto.getGroup().getUuid().map(UUID::toString).getValue();
        // A missing referenced group is reported as a bad request (400) rather than not found,
        // because it is an error in the request body.
        GroupEntity groupEntity = groupBean.getGroupBy(groupUUID).orElseThrow(() -> new BadRequestException("Group not found for UUID : %s".formatted(groupUUID)));

        PermissionGroupEntity permissionGroupEntity = new PermissionGroupEntity();
        permissionGroupEntity.setRepositoryEntity(repositoryEntity);
        permissionGroupEntity.setGroupEntity(groupEntity);

        // Permissions are optional on create; without them the entity keeps whatever flag values
        // it starts with.
        if (mtbPermissionsDto != null) setPermissions(mtbPermissionsDto, permissionGroupEntity);

        entityManager.persist(permissionGroupEntity);
        // Adding the new group to the repository's collection keeps the in-memory association in
        // step within the same transaction.
        repositoryEntity.getPermissionGroups().add(permissionGroupEntity);

        loggingBean.logCreate(PermissionGroupEntity.class.getSimpleName(), permissionGroupEntity.getUuid());
        return convertEntityToDto(permissionGroupEntity);
    }

    public void updatePermissionGroup(UUID repositoryUuid, UUID permissionGroupUuid, MtbPermissionGroupDto mtbPermissionGroupDto) {
        // The default group is refused before any lookup, since it has no stored row to change.
        if (permissionGroupUuid.equals(UUID.fromString(PermissionGroupEntity.getDefaultGroupId()))) {
            throw new BadRequestException("You cannot update the All-Users group");
        }

        // A group block is optional on update, but if present neither the UUID nor the name may be
        // sent in any form, so the referenced group cannot change.
        if (mtbPermissionGroupDto.getGroup() != null) {
            mtbPermissionGroupDto.getGroup().getUuid()
                    .ifProvidedThrow(() -> new BadRequestException("Cannot update the Group (UUID) of an existing permission group"))
                    .ifExplicitNullThrow(() -> new BadRequestException("Cannot update the Group (UUID) of an existing permission group"));

            mtbPermissionGroupDto.getGroup().getName()
                    .ifProvidedThrow(() -> new BadRequestException("Group name cannot be provided while updating a permission group. The name comes from the referenced group."))
                    .ifExplicitNullThrow(() -> new BadRequestException("Group name cannot be provided while updating a permission group. The name comes from the referenced group."));
        }

        // Ensure group exist
        PermissionGroupEntity permissionGroupEntity = validateAndGetPermissionGroup(repositoryUuid, permissionGroupUuid);

        MtbPermissionsDto permissionsDto = mtbPermissionGroupDto.getPermissions();
        // The entity is managed, so the flags set here are written at commit without an explicit
        // merge.
        if (permissionsDto != null) setPermissions(permissionsDto, permissionGroupEntity);

        loggingBean.logUpdate(PermissionGroupEntity.class.getSimpleName(), permissionGroupEntity.getUuid());
    }

    public void deletePermissionGroup(UUID repositoryUuid, UUID permissionGroupUuid) {
        if (permissionGroupUuid.equals(UUID.fromString(PermissionGroupEntity.getDefaultGroupId()))) {
            throw new BadRequestException("You cannot delete the All-Users group");
        }
        // Ensure group exist
        PermissionGroupEntity permissionGroupEntity = validateAndGetPermissionGroup(repositoryUuid, permissionGroupUuid);

        entityManager.remove(permissionGroupEntity);
        loggingBean.logDelete(PermissionGroupEntity.class.getSimpleName(), permissionGroupEntity.getUuid());
    }

    /**
     * Each flag is copied only through ifProvided, so a request that omits a flag leaves its
     * stored value unchanged.
     */
    private void setPermissions(MtbPermissionsDto mtbPermissionsDto, PermissionGroupEntity permissionGroupEntity) {
        mtbPermissionsDto.getOwnerRead().ifProvided(permissionGroupEntity::setOwnerRead);
        mtbPermissionsDto.getOwnerWrite().ifProvided(permissionGroupEntity::setOwnerWrite);
        mtbPermissionsDto.getGroupRead().ifProvided(permissionGroupEntity::setGroupRead);
        mtbPermissionsDto.getGroupWrite().ifProvided(permissionGroupEntity::setGroupWrite);
        mtbPermissionsDto.getAllRead().ifProvided(permissionGroupEntity::setAllRead);
        mtbPermissionsDto.getAllWrite().ifProvided(permissionGroupEntity::setAllWrite);
    }

    private MtbPermissionGroupDto convertEntityToDto(PermissionGroupEntity permissionGroupEntity) {
        MtbPermissionGroupDto mtbPermissionGroupDto = new MtbPermissionGroupDto();
        mtbPermissionGroupDto.setUuid(UUID.fromString(permissionGroupEntity.getUuid()));

        MtbGroupDto groupDto = new MtbGroupDto();

        // The default group has no referenced group entity, so its UUID is sent as explicit null
        // and its name comes from getDefaultGroupName. Other groups take both UUID and name from
        // their GroupEntity.
        if (PermissionGroupEntity.getDefaultGroupId().equals(permissionGroupEntity.getUuid())) {
            groupDto.setUuid(InputField.explicitNull());
            groupDto.setName(InputField.provided(PermissionGroupEntity.getDefaultGroupName()));
        } else {
            GroupEntity groupEntity = permissionGroupEntity.getGroupEntity();
            groupDto.setUuid(InputField.provided(UUID.fromString(groupEntity.getUuid())));
            groupDto.setName(InputField.provided(groupEntity.getName()));
        }
        mtbPermissionGroupDto.setGroup(groupDto);

        MtbPermissionsDto permissionsDto = new MtbPermissionsDto();
        permissionsDto.setOwnerRead(InputField.ofNullable(permissionGroupEntity.isOwnerRead()));
        permissionsDto.setOwnerWrite(InputField.ofNullable(permissionGroupEntity.isOwnerWrite()));
        permissionsDto.setGroupRead(InputField.ofNullable(permissionGroupEntity.isGroupRead()));
        permissionsDto.setGroupWrite(InputField.ofNullable(permissionGroupEntity.isGroupWrite()));
        permissionsDto.setAllRead(InputField.ofNullable(permissionGroupEntity.isAllRead()));
        permissionsDto.setAllWrite(InputField.ofNullable(permissionGroupEntity.isAllWrite()));
        mtbPermissionGroupDto.setPermissions(permissionsDto);
        return mtbPermissionGroupDto;
    }

    /**
     * Lists only stored groups; getPermissionGroups adds the default group in front.
     */
    private List<PermissionGroupEntity> validateAndGetPermissionGroups(UUID repositoryUuid) {
        repositoryBean.validateAndGetRepository(repositoryUuid);
        return entityManager.createNamedQuery("PermissionGroupService.getPermissionGroupsByRepositoryUuid", PermissionGroupEntity.class)
                .setParameter("repositoryUuid", repositoryUuid.toString())
                .getResultStream().toList();
    }

    /**
     * Throws JAX-RS NotFoundException (404) when no group with this UUID exists in the given
     * repository.
     */
    private PermissionGroupEntity validateAndGetPermissionGroup(UUID repositoryUuid, UUID permissionGroupUuid) {
        repositoryBean.validateAndGetRepository(repositoryUuid);
        return entityManager.createNamedQuery("PermissionGroupService.getPermissionGroupByUuidAndRepositoryUuid", PermissionGroupEntity.class)
                .setParameter("uuid", permissionGroupUuid.toString())
                .setParameter("repositoryUuid", repositoryUuid.toString())
                .getResultStream()
                .findFirst().orElseThrow(() -> new NotFoundException(String.format("Permission group with UUID %s not found in repository %s", permissionGroupUuid, repositoryUuid)));
    }
}
