/*
 * Creates, updates, deletes and looks up a repository's layer types, each with titles per
 * language. Each write first validates the request: the repository must exist and the caller must
 * hold the manage-layers privilege. Any titles that are checked must map to languages of that
 * repository, and creation also puts in a default icon. Creation builds one language entity per
 * repository language, persists the type with them, and returns the request dto overwritten with
 * the stored values. Update changes only the fields the dto carries, and each write stamps the
 * repository's last-modified time and logs the change.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotFoundException;

import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.MtbLayerTypeDto;
import se.pelrabex.mt.backend.dto.MtbTitleDto;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.ejb.Privileges;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageLayerEntity;
import se.pelrabex.mt.backend.web.db.entities.LayerTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.utils.IconUrlHelper;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class LayerTypeBean {

    /**
     * Icon reference used when a create request gives no icon or an explicit null; it is converted
     * by IconUrlHelper like any supplied icon.
     */
    public static final String DEFAULT_ICON_URL = "icon:t16/layers.png";

    @PersistenceContext(unitName = "mt-backend")
    EntityManager entityManager;

    @Inject
    LoggingBean loggingBean;

    @Inject
    private RepositoryBean repositoryBean;

    @Inject
    private AccessBean accessBean;

    @Inject
    private LanguageBean languageBean;

    /**
     * Finds a layer type by uuid within one repository and returns null when there is no match;
     * LayerBean uses it to scope its type lookups.
     */
    public LayerTypeEntity getLayerTypeByUuid(UUID layerTypeUuid,
        UUID repositoryUuid) {
        try {
            return entityManager
                .createNamedQuery("layerType.ByUuid", LayerTypeEntity.class)
                .setParameter("layerTypeUuid", layerTypeUuid.toString())
                .setParameter("repositoryUuid", repositoryUuid.toString())
                .getSingleResult();

        } catch (NoResultException e) {
            return null;
        }
    }

    /**
     * Validation runs before the repository is loaded, so a bad privilege or bad title languages
     * fail first. The same dto instance is returned, filled in with the new uuid and the stored
     * values.
     */
    public MtbLayerTypeDto createLayerType(MtbLayerTypeDto mtbLayerTypeDto,
        UUID repositoryUuid) {
        validateLayerTypeCreateRequest(mtbLayerTypeDto, repositoryUuid);
        final List<RepositoryEntity> repositoryEntities = entityManager
            .createNamedQuery(
                "QuerySupport.repositoryByUuid",
                RepositoryEntity.class)
            .setParameter("repositoryUuid", repositoryUuid.toString())
            .getResultList();

        if (repositoryEntities.isEmpty()) {
            throw new NotFoundException(
                "Repository with UUID " + repositoryUuid + " not found.");
        }

        // The first repository returned for the uuid is the one the new type is attached to.
        RepositoryEntity repository = repositoryEntities.getFirst();
        if (repository == null) {
            throw new NotFoundException(
                "Repository with UUID " + repositoryUuid + " not found.");
        }

        // Validation has already replaced a missing or explicitly null icon with DEFAULT_ICON_URL,
        // so getValue here reads that default when the request gave none.
        final LayerTypeEntity layerType = new LayerTypeEntity(
            mtbLayerTypeDto.getModelType(), repository.getId(),
            mtbLayerTypeDto.getObjectTypes(),
            mtbLayerTypeDto.getZOrder(),
            IconUrlHelper.toStoredIconName(
                mtbLayerTypeDto.getIkon().getValue()));

        final Collection<LanguageEntity> repositoryLanguages = repository
            .getLanguages().stream().toList();
        final Map<UUID, MtbTitleDto> titles = mtbLayerTypeDto.getTitles();
        // One LanguageLayerEntity is built per repository language, not per supplied title, so
        // each repository language is represented. For example, a repository with 3 languages and
        // titles for 1 gives 3 entities, only one of them titled.
        final List<LanguageLayerEntity> languageLayerEntities = repositoryLanguages
            .stream().map(languageEntity -> {
                final LanguageLayerEntity languageLayerEntity = new LanguageLayerEntity();
                if (titles != null && titles.containsKey(
                    UUID.fromString(languageEntity.getUuid()))) {
                    final MtbTitleDto titleDto = titles
                        .get(UUID.fromString(languageEntity.getUuid()));
                    titleDto.getTitle().ifProvided(languageLayerEntity::setTitle);
                    languageLayerEntity.setTitle(titleDto.getTitle().getValue());
                    // The default language's title is always marked translated; other languages
                    // take the translated flag only when the request provides it.
                    if (languageEntity.isDefaultLanguage()) {
                        languageLayerEntity.setTranslated(true);
                    } else if (titleDto.getTranslated() != null) {
                        titleDto.getTranslated()
                            .ifProvided(languageLayerEntity::setTranslated);
                    }
                }
                languageLayerEntity.setLayerType(layerType);
                languageLayerEntity.setLanguage(languageEntity);
                return languageLayerEntity;
            }).toList();

        // The language entities are attached before persisting, so convertLayerTypeEntityToDto can
        // read them back from the entity.
        layerType.setLanguages(languageLayerEntities);
        entityManager.persist(layerType);
        LastModifiedUpdater.touchRepository(repository, Instant.now());
        loggingBean.logCreate(LayerTypeEntity.class.getSimpleName(),
            layerType.getUuid());
        return convertLayerTypeEntityToDto(mtbLayerTypeDto, layerType);
    }

    /**
     * Partial update: null dto fields leave stored values unchanged, and languages absent from the
     * titles map keep their titles. A type that is not in the repository gives 404.
     */
    public void updateLayerType(MtbLayerTypeDto mtbLayerTypeDto,
        UUID layerTypeUuid,
        UUID repositoryUuid) {
        validateLayerTypeUpdateRequest(mtbLayerTypeDto, repositoryUuid);
        final LayerTypeEntity layerType = getLayerTypeByUuidAndRepositoryUuid(
            layerTypeUuid,
            repositoryUuid);

        if (mtbLayerTypeDto.getObjectTypes() != null) {
            layerType.setObjectTypes(
                mtbLayerTypeDto.getObjectTypes());
        }

        if (mtbLayerTypeDto.getModelType() != null) {
            layerType.setModelType(mtbLayerTypeDto.getModelType());
        }

        if (mtbLayerTypeDto.getZOrder() != null) {
            layerType.setZOrder(mtbLayerTypeDto.getZOrder());
        }

        if (mtbLayerTypeDto.getTitles() != null) {
            final Map<UUID, MtbTitleDto> titles = mtbLayerTypeDto
                .getTitles();
            final Collection<LanguageLayerEntity> languages = layerType
                .getLanguages();
            // Only language entities already on this type are updated; a title keyed by a
            // repository language the type has no entity for is ignored.
            for (LanguageLayerEntity languageLayerEntity : languages) {
                UUID languageUuid = UUID.fromString(
                    languageLayerEntity.getLanguage().getUuid());
                if (titles.containsKey(languageUuid)) {
                    final MtbTitleDto titleDto = titles.get(languageUuid);
                    languageLayerEntity.setTitle(titleDto.getTitle().getValue());
                    if (languageLayerEntity.getLanguage()
                        .isDefaultLanguage()) {
                        languageLayerEntity.setTranslated(true);
                    } else {
                        // For a non-default language, an omitted translated flag resets it to
                        // false. So resending a title without its flag marks it untranslated.
                        if (titleDto.getTranslated()
                            .isValueProvided()) {
                            languageLayerEntity.setTranslated(
                                titleDto.getTranslated().getValue());
                        } else {
                            languageLayerEntity.setTranslated(false);
                        }
                    }
                }
            }
        }
        mtbLayerTypeDto.getIkon()
            .ifProvided(iconUrl -> layerType
                .setIconURL(IconUrlHelper.toStoredIconName(iconUrl)));
        entityManager.merge(layerType);
        // The repository to stamp is taken from the layer type itself.
        LastModifiedUpdater.touchRepository(layerType.getRepositoryEntity(),
            Instant.now());
        loggingBean.logUpdate(LayerTypeEntity.class.getSimpleName(),
            layerType.getUuid());
    }

    /**
     * Deletes the type after checking the repository and privilege, and throws 404 when the type
     * is not in the repository.
     */
    public void deleteLayerType(UUID layerTypeUuid, UUID repositoryUuid) {
        validateLayerTypeDeleteRequest(repositoryUuid);
        final LayerTypeEntity layerType = getLayerTypeByUuidAndRepositoryUuid(
            layerTypeUuid,
            repositoryUuid);
        // The repository is read before removal so it can still be stamped once the type is gone.
        final RepositoryEntity repository = layerType.getRepositoryEntity();
        entityManager.remove(layerType);
        LastModifiedUpdater.touchRepository(repository, Instant.now());
        loggingBean.logDelete(LayerTypeEntity.class.getSimpleName(),
            layerType.getUuid());
    }

    private LayerTypeEntity getLayerTypeByUuidAndRepositoryUuid(
        UUID layerUuid, UUID repositoryUuid) {
        // The lookup matches on both uuids; the first result is used, and an empty result gives
        // 404.
        final List<LayerTypeEntity> layerTypes = entityManager.createNamedQuery(
            "QuerySupport.layerTypeByRepositoryUuidAndLayerUuid",
            LayerTypeEntity.class).setParameter("repositoryUuid",
            repositoryUuid.toString()).setParameter("layerUuid",
            layerUuid.toString()).getResultList();
        if (layerTypes.isEmpty()) {
            throw new NotFoundException(
                "Layer type for the repository was not found");
        }
        return layerTypes.getFirst();
    }

    /**
     * Titles are validated only when a non-empty map is given. Null or empty leaves them alone
     * here, whereas creation rejects them.
     */
    private void validateLayerTypeUpdateRequest(
        MtbLayerTypeDto mtbLayerTypeDto, UUID repositoryUuid) {
        // Validate repository
        this.validateRepository(repositoryUuid);

        // Validate privileges
        this.validatePrivileges(repositoryUuid);

        if (mtbLayerTypeDto.getTitles() != null
            && !mtbLayerTypeDto.getTitles().isEmpty()) {
            this.validateLanguage(mtbLayerTypeDto, repositoryUuid);
        }
    }

    private void validateLayerTypeDeleteRequest(UUID repositoryUuid) {
        // Validate repository
        this.validateRepository(repositoryUuid);

        // Validate privileges
        this.validatePrivileges(repositoryUuid);
    }

    /**
     * Writes the stored values onto the given dto, turning the stored icon name into its public
     * URL. It replaces the titles with a new map holding one entry per language uuid of the type's
     * language entities.
     */
    private MtbLayerTypeDto convertLayerTypeEntityToDto(
        MtbLayerTypeDto mtbLayerTypeDto, LayerTypeEntity layerType) {
        mtbLayerTypeDto.setModelType(layerType.getModelType());
        mtbLayerTypeDto.setZOrder(layerType.getZOrder());
        mtbLayerTypeDto.setIkon(InputField
            .ofNullable(IconUrlHelper.toPublicIconUrl(layerType.getIconURL())));
        mtbLayerTypeDto.setObjectTypes(layerType.getObjectTypes());
        mtbLayerTypeDto.setUuid(UUID.fromString(layerType.getUuid()));
        final Map<UUID, MtbTitleDto> titles = new HashMap<>();
        for (LanguageLayerEntity languageLayerEntity : layerType.getLanguages()) {
            LanguageEntity language = languageLayerEntity.getLanguage();
            MtbTitleDto titleDto = new MtbTitleDto(
                languageLayerEntity.getTitle(),
                languageLayerEntity.isTranslated());
            titles.put(UUID.fromString(language.getUuid()),
                titleDto);
        }
        mtbLayerTypeDto.setTitles(titles);
        return mtbLayerTypeDto;
    }

    /**
     * The checks run in order: repository, privilege, then languages. So a missing repository
     * gives 404 before any 403, and a missing icon gets the default only after all checks pass.
     */
    private void validateLayerTypeCreateRequest(MtbLayerTypeDto mtbLayerTypeDto,
        UUID repositoryUuid) {
        // Validate repository
        this.validateRepository(repositoryUuid);

        // Validate privileges
        this.validatePrivileges(repositoryUuid);

        // Each language in titles should belong to a valid repository language
        this.validateLanguage(mtbLayerTypeDto, repositoryUuid);

        mtbLayerTypeDto.getIkon()
            .ifExplicitNullOrNotProvided(() -> {
                mtbLayerTypeDto
                    .setIkon(InputField.ofNullable(DEFAULT_ICON_URL));
            });
    }

    /**
     * Throws 404 when no repository has this uuid.
     */
    private void validateRepository(UUID repositoryUuid) {
        final List<RepositoryEntity> repositoryEntities = entityManager
            .createNamedQuery(
                "QuerySupport.repositoryByUuid",
                RepositoryEntity.class)
            .setParameter("repositoryUuid", repositoryUuid.toString())
            .getResultList();

        if (repositoryEntities.isEmpty()) {
            throw new NotFoundException(
                "Repository with UUID " + repositoryUuid + " not found.");
        }
    }

    /**
     * Throws 403 naming the user id and repository when the caller lacks MANAGE_LAYERS on it.
     */
    private void validatePrivileges(UUID repositoryUuid) {
        if (!this.accessBean.hasPrivilege(repositoryUuid,
            Privileges.Privilege.MANAGE_LAYERS)) {
            throw new ForbiddenException(
                "User '%s' don't have permissions for this action on the repository '%s'".formatted(
                    accessBean.getUserId(), repositoryUuid));
        }
    }

    /**
     * Requires a non-empty titles map whose keys all resolve to languages of the repository. The
     * count check catches partial matches: 3 keys with 2 found gives 400, none found gives 404,
     * and a null or empty map gives 400.
     */
    private void validateLanguage(MtbLayerTypeDto mtbLayerTypeDto,
        UUID repositoryUuid) {
        Map<UUID, MtbTitleDto> uuidMtbTitleDtoMap = mtbLayerTypeDto.getTitles();
        if (uuidMtbTitleDtoMap != null && !uuidMtbTitleDtoMap.isEmpty()) {
            List<String> languageUuids = uuidMtbTitleDtoMap.keySet().stream()
                .map(UUID::toString)
                .toList();
            List<LanguageEntity> languageList = languageBean.getRepositoryLanguagesByUuids(
                repositoryUuid, languageUuids);

            if (languageList.isEmpty()) {
                throw new NotFoundException(
                    "No valid languages in titles found in the repository.");
            } else if (languageList.size() != uuidMtbTitleDtoMap.size()) {
                throw new BadRequestException(
                    "One or more languages in titles not found in the repository.");
            }
        } else {
            throw new BadRequestException(
                "At least one title with a valid language UUID must be provided.");
        }
    }
}
