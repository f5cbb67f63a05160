/*
 * Manages installed-plugin records through JPA. Each operation pairs a validate method, which
 * looks the plugin up by its plugin ID, with a method that then creates, updates or deletes the
 * entity. Create and update turn the incoming DTO into an InstalledPluginEntity, fill defaults for
 * absent optional fields, and attach RepositoryEntity rows resolved through RepositoryBean. Every
 * write is reported to LoggingBean, and convertInstalledPluginEntityToDTo maps an entity back to a
 * DTO. The update path expects its validate call to run first, since that call fills missing
 * version parts with 0 and sets the DTO ID from the stored entity.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.mt.backend.dto.MtbInstalledPluginDto;
import se.pelrabex.mt.backend.dto.MtbPluginApiVersionDto;
import se.pelrabex.mt.backend.dto.MtbPluginVersionDto;
import se.pelrabex.mt.backend.dto.MtbRepositoryDto;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.web.db.PluginApiVersion;
import se.pelrabex.mt.backend.web.db.PluginVersion;
import se.pelrabex.mt.backend.web.db.entities.InstalledPluginEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.UserEntity;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * Because the bean is stateless with REQUIRED, every public method runs inside a container
 * transaction and joins the caller's transaction if one is active, so entities loaded here stay
 * managed and their changes are written at commit.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class InstalledPluginsBean {
    @PersistenceContext(unitName = "mt-backend")
    EntityManager entityManager;

    @Inject
    LoggingBean loggingBean;

    @Inject
    private RepositoryBean repositoryBean;

    /**
     * Builds a new entity from the DTO, persists it and returns its DTO form. It does no existence
     * check itself, so validateCreateInstalledPluginRequest should run first to reject a plugin ID
     * that is already stored.
     */
    public MtbInstalledPluginDto createInstalledPlugin(MtbInstalledPluginDto mtbInstalledPluginDto){
        InstalledPluginEntity installedPlugin = new InstalledPluginEntity();

        // The ID value is stored as its string form, which is the same value later used as the
        // pluginId query parameter.
        installedPlugin.setPluginId(String.valueOf(mtbInstalledPluginDto.getId().getValue()));

        MtbPluginVersionDto versionData = mtbInstalledPluginDto.getVersion();

        // Only the first two version parts are required; missing third and fourth parts become 0,
        // so a DTO version of 1, 2, null, null is stored as 1.2.0.0.
        installedPlugin.setVersion(new PluginVersion(
                versionData.getFirst(),
                versionData.getSecond(),
                versionData.getThird() != null ? versionData.getThird() : 0,
                versionData.getFourth() != null ? versionData.getFourth() : 0
        ));

        MtbPluginApiVersionDto minApiVersion = mtbInstalledPluginDto.getMinApiVersion();

        installedPlugin.setMinApiVersion(
                new PluginApiVersion(
                        minApiVersion.getMajor(),
                        minApiVersion.getMinor()
                )
        );

        MtbPluginApiVersionDto maxApiVersionExclusive = mtbInstalledPluginDto.getMaxApiVersionExclusive();

        installedPlugin.setMaxApiVersionExclusive(
                new PluginApiVersion(
                        maxApiVersionExclusive.getMajor(),
                        maxApiVersionExclusive.getMinor()
                )
        );

        installedPlugin.setData(mtbInstalledPluginDto.getData().getValue());

        // An absent autoUpgrade defaults to true, while an absent userRestricted or repoRestricted
        // defaults to false; a provided value is taken as given.
        installedPlugin.setAutoUpgrade(
                !(mtbInstalledPluginDto.getAutoUpgrade().isValueProvided()) || mtbInstalledPluginDto.getAutoUpgrade().getValue());

        installedPlugin.setRepoRestricted(mtbInstalledPluginDto.getRepoRestricted().orElse(false));
        installedPlugin.setUserRestricted(
                mtbInstalledPluginDto.getUserRestricted().isValueProvided() && mtbInstalledPluginDto.getUserRestricted().getValue()
        );

        installedPlugin.setLogo(
                mtbInstalledPluginDto.getLogo().isValueProvided() ? mtbInstalledPluginDto.getLogo().getValue() : null
        );

        installedPlugin.setTargetVersion(
                mtbInstalledPluginDto.getTargetVersion().isValueProvided() ? mtbInstalledPluginDto.getTargetVersion().getValue() : null
        );

        // Client compatibility defaults to true when absent, and server compatibility defaults to
        // false.
        installedPlugin.setClientCompatible(
                !mtbInstalledPluginDto.getClientCompatible().isValueProvided() || mtbInstalledPluginDto.getClientCompatible().getValue()

        );

        installedPlugin.setServerCompatible(
                mtbInstalledPluginDto.getServerCompatible().isValueProvided() && mtbInstalledPluginDto.getServerCompatible().getValue()
        );

        // Each UUID is first resolved to a DTO by RepositoryBean, then each DTO's UUID is looked
        // up again as an entity, so only repositories that RepositoryBean returns are attached.
        if (mtbInstalledPluginDto.getRepositories().isValueProvided()) {
           var repos = repositoryBean.getRepositories(mtbInstalledPluginDto.getRepositories().getValue());

            for (var repoDto : repos) {
                var repoEntity = repositoryBean.validateAndGetRepository(repoDto.getUuid());
                installedPlugin.getRepositories().add(repoEntity);
            }
        }

        // The entity is persisted in the current transaction, and the insert itself may be
        // deferred until flush or commit.
        entityManager.persist(installedPlugin);
        loggingBean.logCreate(InstalledPluginEntity.class.getSimpleName(), installedPlugin.getPluginId());

        return convertInstalledPluginEntityToDTo(installedPlugin);
    }

    /**
     * Copies the entity into a fresh DTO, wrapping optional fields with InputField.ofNullable so
     * that null entity values come back as absent fields. Users and repositories are reduced to
     * sets of their user IDs and UUIDs.
     */
    private MtbInstalledPluginDto convertInstalledPluginEntityToDTo(InstalledPluginEntity installedPluginEntity){
        MtbInstalledPluginDto installedPluginDto = new MtbInstalledPluginDto();
        installedPluginDto.setId(InputField.ofNullable(installedPluginEntity.getPluginId()));

        MtbPluginVersionDto mtbPluginVersionDto = new MtbPluginVersionDto();
        mtbPluginVersionDto.setFirst(installedPluginEntity.getVersion().getFirst());
        mtbPluginVersionDto.setSecond(installedPluginEntity.getVersion().getSecond());
        mtbPluginVersionDto.setThird(installedPluginEntity.getVersion().getThird());
        mtbPluginVersionDto.setFourth(installedPluginEntity.getVersion().getFourth());
        installedPluginDto.setVersion(mtbPluginVersionDto);

        installedPluginDto.setAutoUpgrade(InputField.ofNullable(installedPluginEntity.isAutoUpgrade()));
        installedPluginDto.setLogo(InputField.ofNullable(installedPluginEntity.getLogo()));
        installedPluginDto.setTargetVersion(InputField.ofNullable(installedPluginEntity.getTargetVersion()));
        installedPluginDto.setInstalledUsers(InputField.ofNullable(installedPluginEntity.getUsers().stream().map(UserEntity::getUserId).collect(Collectors.toSet())));
        installedPluginDto.setClientCompatible(InputField.ofNullable(installedPluginEntity.isClientCompatible()));
        installedPluginDto.setServerCompatible(InputField.ofNullable(installedPluginEntity.isServerCompatible()));

        MtbPluginApiVersionDto minApiVersion = new MtbPluginApiVersionDto();
        minApiVersion.setMajor(installedPluginEntity.getMinApiVersion().getMajor());
        minApiVersion.setMinor(installedPluginEntity.getMinApiVersion().getMinor());
        installedPluginDto.setMinApiVersion(minApiVersion);

        MtbPluginApiVersionDto maxApiVersionExclusive = new MtbPluginApiVersionDto();
        maxApiVersionExclusive.setMajor(installedPluginEntity.getMaxApiVersionExclusive().getMajor());
        maxApiVersionExclusive.setMinor(installedPluginEntity.getMaxApiVersionExclusive().getMinor());
        installedPluginDto.setMaxApiVersionExclusive(maxApiVersionExclusive);

        installedPluginDto.setData(InputField.ofNullable(installedPluginEntity.getData()));
        installedPluginDto.setMinApiVersion(minApiVersion);
        installedPluginDto.setMaxApiVersionExclusive(maxApiVersionExclusive);
        installedPluginDto.setRepositories(
                InputField.ofNullable(
                        installedPluginEntity.getRepositories().stream()
                                .map(RepositoryEntity::getUuid)
                                .collect(Collectors.toSet())
                )
        );
        return installedPluginDto;
    }

    /**
     * Applies only the fields present in the DTO to the stored entity: repositories, version and
     * autoUpgrade; all other fields keep their stored values. Changes are made on the managed
     * entity, so they are saved when the transaction commits, with no explicit merge.
     */
    public void updateInstalledPlugin(MtbInstalledPluginDto mtbInstalledPluginDto) {
        List<InstalledPluginEntity>  resultEntities  =
                entityManager.createNamedQuery("QuerySupport.findInstalledPluginByPluginId", InstalledPluginEntity.class)
                        .setParameter("pluginId", mtbInstalledPluginDto.getId().getValue())
                        .getResultList();

        // A missing plugin becomes a 400 BadRequestException here, whereas the validate methods
        // report it as 404.
        if (resultEntities.isEmpty()) {
            throw new BadRequestException("Installed plugin with ID " + mtbInstalledPluginDto.getId().getValue() + " not found.");
        }

        InstalledPluginEntity installedPluginEntity = resultEntities.getFirst();

        // update repository mappings
        if (mtbInstalledPluginDto.getRepositories().isValueProvided()) {
            // The provided list replaces the current mapping: for a stored set A, B and a request
            // of B, C, A is removed and C is added, leaving B, C. The removals are collected into
            // a separate set before removing, so the collection is not changed while it is being
            // streamed.
            var repoUuids = mtbInstalledPluginDto.getRepositories().getValue();

            // remove repositories that are not in the provided list
            installedPluginEntity.getRepositories().stream()
                    .filter(repository -> !repoUuids.contains(repository.getUuid()))
                    .collect(Collectors.toSet())
                    .forEach(
                            x -> installedPluginEntity.getRepositories().remove(x));

            // add repositories that are not already in the installed plugin
            var repositoriesToAdd = repositoryBean.getRepositories(repoUuids);


            // A repository is added only when no stored mapping has the same UUID string, so
            // repositories that are already mapped are not added twice.
            repositoriesToAdd.stream()
                    .filter(repoDto ->
                            installedPluginEntity.getRepositories().stream()
                                    .noneMatch(existing -> existing.getUuid().equals(repoDto.getUuid().toString())))
                    .forEach(repoDto -> {
                        var repoEntity = repositoryBean.validateAndGetRepository(repoDto.getUuid());
                        installedPluginEntity.getRepositories().add(repoEntity);
                    });
        }

        //update installedPluginEntity
        if (mtbInstalledPluginDto.getVersion() != null) {
            var mtbPluginVersionDto = mtbInstalledPluginDto.getVersion();
            // The third and fourth parts are passed as given; their zero defaults come from
            // validateUpdateInstalledPluginRequest, which must run before this.
            PluginVersion pluginVersion = new PluginVersion(
                    mtbPluginVersionDto.getFirst(),
                    mtbPluginVersionDto.getSecond(),
                    mtbPluginVersionDto.getThird(),
                    mtbPluginVersionDto.getFourth()
            );
            installedPluginEntity.setVersion(pluginVersion);
        }

        if (mtbInstalledPluginDto.getAutoUpgrade().isValueProvided()) {
            installedPluginEntity.setAutoUpgrade(mtbInstalledPluginDto.getAutoUpgrade().getValue());
        }

        loggingBean.logUpdate(InstalledPluginEntity.class.getSimpleName(), installedPluginEntity.getPluginId());
       convertInstalledPluginEntityToDTo(installedPluginEntity);
    }

    /**
     * Checks that exactly one installed plugin matches the path ID and, on success, overwrites the
     * DTO's ID with the stored plugin ID so that updateInstalledPlugin finds the same row. The
     * version defaults are written into the DTO before the lookup, so the DTO is changed even when
     * validation fails.
     */
    public RequestValidation validateUpdateInstalledPluginRequest(MtbInstalledPluginDto mtbInstalledPluginDto,
            String pluginId) {
        // If third and fourth version values are null, set them to 0 to avoid null pointer exceptions
        var versionDto = mtbInstalledPluginDto.getVersion();
        if (versionDto != null) {
            if (versionDto.getThird() == null) {
                versionDto.setThird(0);
            }
            if (versionDto.getFourth() == null) {
                versionDto.setFourth(0);
            }
        }

        var installedPluginEntities =
                entityManager.createNamedQuery("QuerySupport.findInstalledPluginByPluginId", InstalledPluginEntity.class)
                        .setParameter("pluginId", pluginId)
                        .getResultList();

        // Zero matches and more than one match both give 404 Not Found.
        if (installedPluginEntities.size() != 1) {
            return RequestValidation.failed(Response.Status.NOT_FOUND,
                    "Installed plugin with ID " + pluginId + " not found.");
        }

        mtbInstalledPluginDto.setId(InputField.ofNullable(installedPluginEntities.get(0).getPluginId()));

        return RequestValidation.ok();
    }

    /**
     * Removes the row matching the ID. getFirst throws NoSuchElementException on an empty list, so
     * validateDeleteInstalledPluginRequest should confirm exactly one match beforehand.
     */
    public void deleteInstalledPlugin(String pluginId) {
        var installedPluginEntities =
                entityManager.createNamedQuery("QuerySupport.findInstalledPluginByPluginId", InstalledPluginEntity.class)
                        .setParameter("pluginId", pluginId)
                        .getResultList();

        var installedPlugin = installedPluginEntities.getFirst();
        entityManager.remove(installedPlugin);

        loggingBean.logDelete(InstalledPluginEntity.class.getSimpleName(), installedPlugin.getPluginId());
    }

    /**
     * Uses the same lookup as the delete and passes only when exactly one row has the ID.
     */
    public RequestValidation validateDeleteInstalledPluginRequest(String pluginId) {
        var installedPluginEntities =
                entityManager.createNamedQuery("QuerySupport.findInstalledPluginByPluginId", InstalledPluginEntity.class)
                        .setParameter("pluginId", pluginId)
                        .getResultList();
        if (installedPluginEntities.size() != 1) {
            return RequestValidation.failed(Response.Status.NOT_FOUND,
                    "Installed plugin with ID " + pluginId + " not found.");
        }

        return  RequestValidation.ok();
    }

    /**
     * Rejects a create when the plugin ID already exists or when the requested repository UUIDs do
     * not all resolve.
     */
    public RequestValidation validateCreateInstalledPluginRequest(MtbInstalledPluginDto mtbInstalledPluginDto) {
        var installedPluginEntities =
                entityManager.createNamedQuery("QuerySupport.findInstalledPluginByPluginId", InstalledPluginEntity.class)
                        .setParameter("pluginId", mtbInstalledPluginDto.getId().getValue())
                        .getResultList();

        if (!installedPluginEntities.isEmpty()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST,
                    "Installed plugin with ID " + mtbInstalledPluginDto.getId().getValue() + " already exists.");
        }

        var repositoryDTOs =
                repositoryBean.getRepositories(mtbInstalledPluginDto.getRepositories().getValue());

        // An empty result fails outright; otherwise the counts must match, so a request for three
        // UUIDs that finds only two repositories also fails.
        if (repositoryDTOs.isEmpty()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "No repositories found for the provided UUIDs.");
        } else if (repositoryDTOs.size() != mtbInstalledPluginDto.getRepositories().getValue().size()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST,
                    "One or more repositories not found for the provided UUIDs.");
        }

        return  RequestValidation.ok();
    }
}
