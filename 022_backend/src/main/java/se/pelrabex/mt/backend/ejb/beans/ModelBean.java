/*
 * Creates, patches, deletes and looks up chart models, the revisions that belong to a repository's
 * default workspace snapshot, and turns them into MtbModelDto objects. create and update first
 * check the repository, the caller's access and prefix-lock privilege, and (for update) write
 * permission, locked revisions and the edit lock. They then apply the dto's InputField values one
 * by one to a ChartModelEntity and record the change through loggingBean. Lookups go through a
 * named query that returns the single model with a uuid in the default snapshot. Two rows count as
 * a broken state. Uniqueness of prefix and reference id is checked by count queries scoped to the
 * same snapshot.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.EJBException;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;

import java.sql.SQLException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.config.repository.IRepositoryConfiguration;
import se.pelrabex.mt.backend.ConflictException;
import se.pelrabex.mt.backend.ForbiddenAppException;
import se.pelrabex.mt.backend.dto.MtbModelDto;
import se.pelrabex.mt.backend.dto.MtbSubscriberDto;
import se.pelrabex.mt.backend.dto.MtbTitleDto;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.ModelType;
import se.pelrabex.mt.backend.dto.documents.MtbDocumentIdDto;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.ejb.Privileges;
import se.pelrabex.mt.backend.ejb.beans.query.WorkflowState;
import se.pelrabex.mt.backend.utils.EjbExceptionUtils;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocLinkEntity;
import se.pelrabex.mt.backend.web.db.entities.GroupEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.ModelLanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.PermissionGroupEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SnapshotEntity;
import se.pelrabex.mt.backend.web.db.entities.SnapshotRemovalHistoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SubscriberEntity;
import se.pelrabex.mt.backend.web.db.entities.UserEntity;
import se.pelrabex.mt.backend.web.utils.ValidationUtils;

/**
 * Class-level REQUIRED means every public method joins the caller's transaction or starts one, so
 * changes made to entities loaded here are written at commit without an explicit merge, and a
 * thrown runtime exception rolls the whole operation back.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class ModelBean {
    private static final Logger LOG = Logger.getLogger(ModelBean.class.getName());
    /**
     * Written into the model's permissions only when the repository is a draft, after the
     * permission template has been applied in create.
     */
    private static final int PRIVATE_PERMISSIONS = 0x3;

    /**
     * Shared persistence context of the mt-backend unit, used for the named queries, finds,
     * persists and removals in this bean.
     */
    @PersistenceContext(unitName = "mt-backend")
    EntityManager entityManager;

    /**
     * Resolves and checks repositories by uuid; nearly every public method starts with it, so an
     * unknown repository fails before any other check.
     */
    @Inject
    RepositoryBean repositoryBean;
    /**
     * Supplies the calling user, admin flag, privileges, repository access records and model write
     * checks used by all authorization steps here.
     */
    @Inject
    AccessBean accessBean;

    @Inject
    UserBean userBean;
    @Inject
    GroupBean groupBean;

    @Inject
    PermissionTemplateBean permissionTemplateBean;
    @Inject
    SubscribersBean subscribersBean;

    @Inject
    LanguageBean languageBean;
    @Inject
    SnapshotBean snapshotBean;
    @Inject
    LoggingBean loggingBean;

    /**
     * Loads the repository configuration, which may be null; model type and locked-revision checks
     * skip or deny depending on that.
     */
    @Inject
    RepositoryConfigurationBean configurationBean;

    /**
     * Interprets the configuration for allowed model types and whether locked revisions may be
     * edited.
     */
    @Inject
    RepositoryConfigurationValidator configurationValidator;


    /**
     * Returns the dto built from the persisted entity; defaultGroup is the group used by
     * permissionTemplateBean.resolve when the dto carries no group.
     */
    public MtbModelDto create(MtbModelDto dto, UUID repositoryUuid, UUID defaultGroup) {
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
        SnapshotEntity defaultSnapshot = repositoryEntity.getDefaultWorkspace();
        IRepositoryConfiguration configuration = configurationBean.getRepositoryConfiguration(repositoryUuid);

        // Access and prefix-lock checks run after the repository lookup, so an unknown repository
        // gives NotFound before any Forbidden.
        validateAllowedAccess(repositoryUuid);
        validateLockPrefixPrivilege(dto, repositoryUuid);

        ChartModelEntity model = new ChartModelEntity();
        model.setRepositoryEntity(repositoryEntity);

        UserEntity callingUser = accessBean.getCallingUser();
        model.setLastModifiedBy(callingUser);
        model.setCreatedBy(callingUser);

        // Prepare titles with translations
        Map<UUID, MtbTitleDto> hydratedTitles = null;
        try {
            // If languageBean throws an EJBException, EjbExceptionUtils.rethrowKnownCause is given
            // the chance to rethrow the wrapped cause instead.
            hydratedTitles = languageBean.hydrateTitles(repositoryUuid, dto.getTitles());
        } catch (EJBException e) {
            EjbExceptionUtils.rethrowKnownCause(e);
        }
        List<ModelLanguageEntity> modelLanguages = new ArrayList<>();
        // Every title entry must name a language of this repository, or the request fails with
        // 400; the title is mandatory and non-null for each entry.
        for (Map.Entry<UUID, MtbTitleDto> entry : hydratedTitles.entrySet()) {
            LanguageEntity language = languageBean.getLanguageByUuid(entry.getKey(), repositoryUuid);
            if (language != null) {
                ModelLanguageEntity modelLanguageEntity = new ModelLanguageEntity();
                if (entry.getValue().getTitle() != null) {
                    entry.getValue().getTitle()
                            .ifExplicitNullThrow(() -> new BadRequestException("Title cannot be null"))
                            .ifProvided(modelLanguageEntity::setTitle)
                            .ifNotProvidedThrow(() -> new BadRequestException("Title not provided"));
                    // Translated defaults to false when absent, explicitly null or not provided;
                    // only a provided value is copied.
                    if (entry.getValue().getTranslated() != null) {
                        entry.getValue().getTranslated()
                                .ifProvided(modelLanguageEntity::setTranslated)
                                .ifExplicitNull(() -> modelLanguageEntity.setTranslated(false))
                                .ifNotProvided(() -> modelLanguageEntity.setTranslated(false));
                    } else {
                        modelLanguageEntity.setTranslated(false);
                    }
                    modelLanguageEntity.setModelEntity(model);
                    modelLanguageEntity.setLanguageEntity(language);
                    modelLanguages.add(modelLanguageEntity);
                } else {
                    throw new BadRequestException("Title not provided and fallback failed");
                }
            } else {
                throw new BadRequestException("Language with uuid %s not found".formatted(entry.getKey()));
            }
        }
        // The language rows point back at the model through setModelEntity and are added to its
        // collection before the model is persisted.
        model.getLanguages().addAll(modelLanguages);

        // Model type is required: explicit null and not provided both give 400; a provided string
        // must parse to a ModelType and, when the repository has a configuration, be allowed by
        // it.
        dto.getModelType()
                .ifExplicitNullThrow(() -> new BadRequestException("Model type cannot be null"))
                .ifNotProvidedThrow(() -> new BadRequestException("Model type is required"))
                .map(modelTypeString -> validateAndGetModelType(modelTypeString, configuration))
                .ifProvided(modelType -> model.setModelType(modelType.name()));

        dto.getAlternativeId()
                .ifExplicitNullOrNotProvided(() -> model.setReferenceID(null))
                .ifProvided(referenceId -> {
                    // The reference id is trimmed before the uniqueness check and before storing,
                    // so " R1 " and "R1" collide as the same id in the default snapshot.
                    String normalizedReferenceId = referenceId.trim();
                    if (isReferenceIdUsed(normalizedReferenceId, defaultSnapshot.getId())) {
                        throw new ConflictException("ReferenceId '%s' is in use by another model.".formatted(referenceId));
                    }

                    model.setReferenceID(normalizedReferenceId);
                });

        // when creating the model, the prefix is not locked if not specified
        model.setPrefixLocked(dto.getPrefixLocked().orElse(false));
        // An explicit null prefix reaches validateUniquePrefix, which skips null, and stores null;
        // only a non-null prefix is checked against the default snapshot.
        dto.getPrefix()
                .ifExplicitNullOrProvided(prefix -> {
                    // Note: check if prefix is in use over whole repository regardless of prefixLock status
                    validateUniquePrefix(prefix, defaultSnapshot.getId());
                    model.setPrefix(prefix);
                });

        // Documents keep the order of the dto list: the first link gets position 0, the next 1 and
        // so on; an empty list stores no links.
        dto.getDocuments()
                .ifExplicitNullThrow(() -> new BadRequestException("Documents cannot be null"))
                .ifProvided(documents -> {
                    if (!documents.isEmpty()) {
                        List<ExternalDocLinkEntity> externalDocLinkEntities = new ArrayList<>();
                        int position = 0;
                        for (MtbDocumentIdDto mtbDocumentIdDto : documents) {
                            ExternalDocLinkEntity externalDocLinkEntity = new ExternalDocLinkEntity();
                            externalDocLinkEntity.setDocId(mtbDocumentIdDto.getId());
                            externalDocLinkEntity.setSourceId(mtbDocumentIdDto.getSource());
                            externalDocLinkEntity.setPosition(position++);
                            externalDocLinkEntity.setModelEntity(model);
                            externalDocLinkEntities.add(externalDocLinkEntity);
                        }
                        model.setExternalDocLinks(externalDocLinkEntities);
                    }
                });

        // An explicit null owner gives 400; a provided owner needs admin access and an existing
        // user; without an owner the calling user becomes owner.
        UserEntity ownerEntity = dto.getOwner()
                .ifExplicitNullThrow(() -> new BadRequestException("Owner can not be null."))
                .map(ownerUuid -> {
                    if (!accessBean.isAdminAccess()) {
                        throw new BadRequestException("Specifying owner requires admin privileges.");
                    }
                    return userBean.getUserBy(ownerUuid).orElseThrow(() -> new NotFoundException("No user found with the provided owner id."));
                })
                .orElse(() -> callingUser);
        model.setOwner(ownerEntity);

        // Explicit null group is rejected here; a missing group becomes null for resolve, which
        // then has defaultGroup to work with.
        dto.getGroup()
                .ifExplicitNull(group -> {
                    throw new BadRequestException("Group cannot be null");
                });
        permissionTemplateBean.apply(model, permissionTemplateBean.resolve(repositoryEntity, dto.getGroup().toOptional().orElse(null), defaultGroup));

        // Notify is false unless a value is provided; explicit null gives 400.
        dto.getNotify()
                .ifProvided(model::setNotify)
                .ifExplicitNullThrow(() -> new BadRequestException("Notify cannot be null"))
                .ifNotProvided(() -> model.setNotify(false));

        // Each subscriber uuid is first resolved to a dto, where an SQLException becomes 400, then
        // mapped by its type to the matching subscriber entity and attached to the model.
        if (!ValidationUtils.nullOrEmpty(dto.getSubscribers())) {
            List<MtbSubscriberDto> subscribersDto = dto.getSubscribers().stream().map(uuid ->
                    {
                        try {
                            return subscribersBean.getSubscriberDtoByUuid(uuid);
                        } catch (SQLException e) {
                            throw new BadRequestException("Invalid subscriber uuid: " + uuid);
                        }
                    }
            ).toList();

            List<SubscriberEntity> subscribers = subscribersDto.stream().map(
                    subscriberDto -> switch (subscriberDto.getType().getValue()) {
                        case EMAIL -> subscribersBean.getEmailSubscriberBy(subscriberDto.getUuid());
                        case USER -> subscribersBean.getUserSubscriberBy(subscriberDto.getUuid());
                        case GROUP -> subscribersBean.getGroupSubscriberBy(subscriberDto.getUuid());
                        default -> null;
                    }).toList();
            subscribers.forEach(model::addSubscriber);
        }

        // Might we be restoring a deleted model?
        SnapshotRemovalHistoryEntity.SnapshotRemovalHistoryID snapshotRemovalHistoryID = new SnapshotRemovalHistoryEntity.SnapshotRemovalHistoryID(defaultSnapshot.getId(), model.getUuid());
        SnapshotRemovalHistoryEntity removalHistoryEntity = entityManager.find(SnapshotRemovalHistoryEntity.class, snapshotRemovalHistoryID);

        if (removalHistoryEntity != null) {
            // This is a restore operation: increment revision and lock now-previous version
            findLatestModelByUuidAndRepoUuid(UUID.fromString(model.getUuid()), repositoryUuid)
                    .ifPresent(latestModelVersion -> {
                        // Example: if the latest stored revision is 3, the restored model becomes
                        // revision 4 with parent revision 3, and revision 3 is marked
                        // revision-locked.
                        model.setRevision(latestModelVersion.getRevision() + 1);
                        model.setParentRevision(latestModelVersion.getRevision());
                        latestModelVersion.setRevisionLocked(true);
                    });

            // The removal history row is deleted in the same transaction, so the model no longer
            // shows as deleted once this commits.
            entityManager.remove(removalHistoryEntity);
        }


        repositoryEntity.setLastModifiedDate(Instant.now());

        // One instant is used for both created and last modified, so a new model starts with equal
        // timestamps.
        Instant now = Instant.now();
        model.setCreated(now);
        model.setLastModified(now);
        // Draft repositories give new models the DRAFT state plus PRIVATE_PERMISSIONS; active ones
        // start EDITABLE with the template's permissions.
        if (repositoryEntity.isDraft()) {
            model.setWorkflowState(WorkflowState.DRAFT.name());
            // setting all private permissions for the owner
            model.setPermissions(PRIVATE_PERMISSIONS);
        } else { // active
            model.setWorkflowState(WorkflowState.EDITABLE.name());
        }

        entityManager.persist(model);
        // Called after persist because it takes the model's id to link the model into the default
        // snapshot.
        snapshotBean.addModelToSnapshot(defaultSnapshot.getId(), model.getId(), model.getUuid());

        loggingBean.logCreate(ChartModelEntity.class.getSimpleName(), model.getUuid());

        return modelDtoFrom(model);
    }

    /**
     * Applies only the fields the patch provides; fields left not provided keep their current
     * values, and the model is a managed entity so no explicit save is needed.
     */
    public void update(UUID modelUuid, UUID repositoryUuid, MtbModelDto patch) {
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
        ChartModelEntity model = validateAndGetModel(modelUuid, repositoryUuid);
        SnapshotEntity defaultSnapshot = repositoryEntity.getDefaultWorkspace();
        IRepositoryConfiguration configuration = configurationBean.getRepositoryConfiguration(repositoryUuid);

        validateAllowedAccess(repositoryUuid);
        validateLockPrefixPrivilege(patch, repositoryUuid);
        // Write permission is checked on the latest revision in the default snapshot, after
        // repository access and the prefix-lock privilege.
        if (!accessBean.isModelWritable(repositoryEntity.getId(), model.getId())) {
            throw new ForbiddenException(
                    "Missing write permission on model with id %s.".formatted(modelUuid));
        }
        // Locked revisions are only checked for known users when the configuration doesn't allow editing them
        if (model.isRevisionLocked() && accessBean.getUserId() != null && configuration != null
                && !configurationValidator.isEditLockedRevisionsAllowed(configuration)) {
            // A revision-locked model passes only when the caller has a repository access record
            // that is edit-approved and the configuration reports isEditLockedRevisions; no access
            // record means Forbidden.
            accessBean.loadRepositoryAccessForUser(repositoryUuid, UUID.fromString(accessBean.getUserId()))
                    .ifPresentOrElse(
                            repositoryAccessEntity -> {
                                if (repositoryAccessEntity.isEditApproved()
                                        && configurationBean.getRepositoryConfiguration(repositoryUuid).isEditLockedRevisions()) {
                                    // User can edit locked revisions
                                } else {
                                    throw new ForbiddenException("Not allowed to edit locked model.");
                                }
                            },
                            () -> {
                                throw new ForbiddenException("Not allowed to edit locked model.");
                            }
                    );
        }

        // The edit lock is checked after the permission checks, so a caller without write access
        // gets that error rather than the lock message.
        validateLock(model); // Throws ForbiddenException if locked by another user

        if (!ValidationUtils.nullOrEmpty(patch.getTitles())) {
            Map<UUID, MtbTitleDto> languageMap = patch.getTitles();
            for (Map.Entry<UUID, MtbTitleDto> entry : languageMap.entrySet()) {
                UUID languageUuid = entry.getKey();
                InputField<String> title = entry.getValue().getTitle();
                InputField<Boolean> translated = entry.getValue().getTranslated();

                // An entry with neither title nor translated provided is skipped, so sending a
                // language key alone changes nothing.
                if (title.isNotProvided() && translated.isNotProvided()) {
                    continue;
                }

                LanguageEntity language = languageBean.getLanguageByUuid(languageUuid, repositoryUuid);
                if (language != null) {
                    ModelLanguageEntity modelLanguage = languageBean.getModelLanguage(language.getId(), model.getId());
                    // An existing language row is patched field by field; a language the model has
                    // no row for yet needs a provided, non-null title to create one.
                    if (modelLanguage != null) {
                        title.ifProvided(modelLanguage::setTitle);
                        translated.ifProvided(modelLanguage::setTranslated);
                    } else {
                        if (title.isNotProvided()) {
                            throw new BadRequestException("Title must be provided.");
                        }

                        if (title.getValue() == null) {
                            throw new BadRequestException("Title value cannot be null");
                        }

                        ModelLanguageEntity newTitle = new ModelLanguageEntity(title.getValue(), model, language);
                        model.getLanguages().add(newTitle);
                    }
                } else {
                    throw new BadRequestException("Language with uuid %s not found".formatted(languageUuid));
                }
            }
        }

        // Unlike create, a missing model type is allowed here and leaves the current type;
        // explicit null still gives 400.
        patch.getModelType()
                .ifExplicitNullThrow(() -> new BadRequestException("Model type cannot be null"))
                .map(modelTypeString -> validateAndGetModelType(modelTypeString, configuration))
                .ifProvided(modelType -> model.setModelType(modelType.name()));

        // Explicit null clears the reference id without a uniqueness check.
        patch.getAlternativeId().ifExplicitNull(() -> model.setReferenceID(null));
        patch.getAlternativeId().ifProvided(referenceId -> {
            String normalizedReferenceId = referenceId.trim();
            // The uniqueness query runs only when the trimmed id differs from the stored one, so
            // resending the model's own id does not conflict with itself.
            if (!Objects.equals(model.getReferenceID(), normalizedReferenceId)) {
                if (isReferenceIdUsed(normalizedReferenceId, defaultSnapshot.getId())) {
                    throw new ConflictException("ReferenceId '%s' is in use by another model.".formatted(normalizedReferenceId));
                }
                model.setReferenceID(normalizedReferenceId);
            }
        });

        // Uses the lock state from before this patch. Example: model locked and patch sets
        // prefixLocked false gives true, so unlocking and renaming in one patch works; model
        // locked and prefixLocked absent or true gives false.
        boolean allowPrefixUpdate = !patch.getPrefixLocked().orElse(model.isPrefixLocked()) || !model.isPrefixLocked();
        // The new lock state is stored only after allowPrefixUpdate has been computed, so locking
        // in this patch does not block a prefix change in the same patch.
        patch.getPrefixLocked()
                .ifExplicitNullThrow(() -> new BadRequestException("PrefixLocked can not be null."))
                .ifProvided(model::setPrefixLocked);

        patch.getPrefix().ifExplicitNullOrProvided(prefix -> {
            if (!Objects.equals(model.getPrefix(), prefix)) { // Only update and check uniqueness if prefix actually should change its value
                if (!allowPrefixUpdate) {
                    throw new ForbiddenException("Prefix is locked and cannot be changed.");
                }
                // Note: check if prefix is in use over whole repository regardless of prefixLock status
                validateUniquePrefix(prefix, defaultSnapshot.getId()); // Also check that the prefix is unique in the repository
                model.setPrefix(prefix);
            }
        });

        // Syncs the links to the dto list in two passes: add missing (docId, sourceId) pairs at
        // their list index, then drop links absent from the list and fix positions of the rest.
        patch.getDocuments()
                .ifExplicitNullThrow(() -> new BadRequestException("Documents can not be null."))
                .ifProvided(dtoDocuments -> {
                    Collection<ExternalDocLinkEntity> externalDocLinks = model.getExternalDocLinks();

                    if (!dtoDocuments.isEmpty()) {
                        // Add new external docs if it does not exists
                        for (int i = 0; i < dtoDocuments.size(); i++) {
                            MtbDocumentIdDto documentIdDto = dtoDocuments.get(i);
                            if (externalDocLinks.stream().noneMatch(externalDocLinkEntity -> externalDocLinkEntity.getDocId().equals(documentIdDto.getId()) &&
                                    externalDocLinkEntity.getSourceId().equals(documentIdDto.getSource()))) {
                                ExternalDocLinkEntity externalDocLinkEntity = new ExternalDocLinkEntity();
                                externalDocLinkEntity.setDocId(documentIdDto.getId());
                                externalDocLinkEntity.setSourceId(documentIdDto.getSource());
                                externalDocLinkEntity.setPosition(i);
                                externalDocLinkEntity.setModelEntity(model);

                                externalDocLinks.add(externalDocLinkEntity);
                            }
                        }
                    }

                    // Remove old external docs if it's not present in the list
                    if (!externalDocLinks.isEmpty()) {
                        Iterator<ExternalDocLinkEntity> iterator = externalDocLinks.iterator();

                        while (iterator.hasNext()) {
                            ExternalDocLinkEntity externalDocLinkEntity = iterator.next();
                            boolean remove = true;

                            for (int i = 0; i < dtoDocuments.size(); i++) {
                                MtbDocumentIdDto documentIdDto = dtoDocuments.get(i);
                                if (documentIdDto.getId().equals(externalDocLinkEntity.getDocId())
                                        && documentIdDto.getSource().equals(externalDocLinkEntity.getSourceId())) {

                                    remove = false;
                                    if (externalDocLinkEntity.getPosition() != i) {
                                        externalDocLinkEntity.setPosition(i);
                                    }
                                }
                            }

                            if (remove) {
                                // The link is taken out of the model's collection through the
                                // iterator, to avoid a concurrent modification, and also removed
                                // from the persistence context.
                                iterator.remove();
                                //Clean up removed externalDoc
                                entityManager.remove(externalDocLinkEntity);
                            }
                        }
                    }

                    model.setExternalDocLinks(externalDocLinks);
                });

        // Only a provided notify value is applied; explicit null and not provided both leave the
        // current value.
        patch.getNotify().ifProvided(model::setNotify);

        // Same resolution as in create; the listed subscribers are passed to addSubscriber and
        // nothing here removes existing ones.
        if (!ValidationUtils.nullOrEmpty(patch.getSubscribers())) {
            List<MtbSubscriberDto> subscribersDto = patch.getSubscribers().stream().map(uuid ->
                    {
                        try {
                            return subscribersBean.getSubscriberDtoByUuid(uuid);
                        } catch (SQLException e) {
                            throw new BadRequestException("Invalid subscriber uuid: " + uuid);
                        }
                    }
            ).toList();

            List<SubscriberEntity> subscribers = subscribersDto.stream().map(
                    subscriberDto -> switch (subscriberDto.getType().getValue()) {
                        case EMAIL -> subscribersBean.getEmailSubscriberBy(subscriberDto.getUuid());
                        case USER -> subscribersBean.getUserSubscriberBy(subscriberDto.getUuid());
                        case GROUP -> subscribersBean.getGroupSubscriberBy(subscriberDto.getUuid());
                        default -> null;
                    }).toList();
            subscribers.forEach(model::addSubscriber);
        }

        patch.getOwner()
                .ifExplicitNullThrow(() -> new BadRequestException("Owner cannot be set to null."))
                .ifProvided(ownerUuid -> {
                    // Changing the owner needs admin access only when the model already has an
                    // owner; an ownerless model can be given one by any caller with write access.
                    if (model.getOwner() != null && !accessBean.isAdminAccess()) {
                        throw new ForbiddenException("Admin privileges needed to change the owner.");
                    }

                    UserEntity ownerEntity = userBean.getUserBy(ownerUuid).orElseThrow(() -> new NotFoundException("No user found with the provided owner id."));
                    model.setOwner(ownerEntity);
                });

        patch.getGroup()
                .ifExplicitNullOrProvided(groupUuid -> {
                    // Non-admins may change the group only if the model has no owner or they are
                    // the owner; then a null group uuid gives 400.
                    if (!accessBean.isAdminAccess() && (model.getOwner() != null) && !model.getOwner().equals(accessBean.getCallingUser())) { // if owner is set, they must be the calling user
                        throw new ForbiddenException("Only the owner of the model or someone with admin privileges can change the group.");
                    } else if (groupUuid == null) {
                        throw new BadRequestException("Group UUID cannot be null.");
                    }

                    // The String cast chooses the resolve overload with no default group, so the
                    // group comes only from the patch.
                    permissionTemplateBean.apply(model, permissionTemplateBean.resolve(repositoryEntity, groupUuid, (String) null));
                }
        );

        // The same instant is written to the model and its repository, and the model is flagged as
        // history edited.
        Instant now = Instant.now();
        model.setLastModified(now);
        repositoryEntity.setLastModifiedDate(now);
        model.setHistoryEdited(true);

        model.setLastModifiedBy(accessBean.getCallingUser());

        loggingBean.logUpdate(ChartModelEntity.class.getSimpleName(), modelUuid.toString());
    }


    /**
     * Returns {@code true} if the user is not allowed to delete the model.
     */
    public boolean deleteForbidden(UUID modelUuid, UUID repositoryUuid) {
        // Repository and model are validated first, so unknown ids give NotFound rather than a
        // boolean answer.
        var repository = repositoryBean.validateAndGetRepository(repositoryUuid);
        var model = validateAndGetModel(modelUuid, repositoryUuid);

        return !accessBean.isAllowedAccessTo(repositoryUuid) ||
                !accessBean.isModelWritable(repository.getId(), model.getId());
    }

    /**
     * Runs the same checks as deleteForbidden, then loads repository and model again for the
     * removal itself.
     */
    public void delete(UUID modelUuid, UUID repositoryUuid) {
        if (deleteForbidden(modelUuid, repositoryUuid)) {
            throw new ForbiddenException();
        }

        RepositoryEntity repository = repositoryBean.validateAndGetRepository(repositoryUuid);
        ChartModelEntity model = validateAndGetModel(modelUuid, repositoryUuid);
        SnapshotEntity defaultSnapshot = repository.getDefaultWorkspace();

        // A model locked by another user within its lock window cannot be deleted.
        validateLock(model);

        // The model leaves only the default snapshot through snapshotBean; the entity itself is
        // not removed here.
        snapshotBean.removeModelFromSnapshot(defaultSnapshot.getId(), model.getUuid(), model.getHistoryPath());

        repository.setLastModifiedDate(Instant.now());

        loggingBean.logDelete(ChartModelEntity.class.getSimpleName(), modelUuid.toString());
    }

    /**
     * Validates if the current user is allowed to edit the content of the model, based on workflow state and current user access.
     *
     * @param model the model to check
     * @throws ForbiddenAppException if not allowed
     */
    public void validateModelContentUpdateAllowed(UUID repositoryUuid, ChartModelEntity model) {
        // Example: "draft" parses to DRAFT and may be edited; "archived" parses but is refused
        // below; an unmapped string is refused here.
        WorkflowState workflowState = parseWorkflowState(model.getWorkflowState());
        if (workflowState == null) { // Null will occur if the workflow state could not be mapped to a value in the enum, so that not allowed to edit such a model.
            throw new ForbiddenAppException("Not allowed to edit model with unknown workflow state.");
        }
        IRepositoryConfiguration repositoryConfiguration = configurationBean.getRepositoryConfiguration(repositoryUuid);

        // Any state other than these four, such as DRAFT or EDITABLE, passes this check.
        if (workflowState == WorkflowState.ARCHIVED ||
                workflowState == WorkflowState.NEW ||
                workflowState == WorkflowState.UNDER_APPROVAL ||
                workflowState == WorkflowState.UNDER_REVIEW) {
            throw new ForbiddenAppException("Not allowed to edit model in workflow state %s.".formatted(workflowState));
        }

        // Only check locked status if the user is known
        if (model.isRevisionLocked() && accessBean.getUserId() != null) {
            accessBean.loadRepositoryAccessForUser(repositoryUuid, UUID.fromString(accessBean.getUserId()))
                    .ifPresentOrElse(
                            repositoryAccessEntity -> {
                                if (repositoryAccessEntity.isEditApproved()
                                        && repositoryConfiguration != null
                                        && repositoryConfiguration.isEditLockedRevisions()) {
                                    // User is allowed to edit model (as approved editor with access to locked revisions)
                                } else {
                                    throw new ForbiddenException("Not allowed to edit locked model.");
                                }
                            },
                            () -> {
                                throw new ForbiddenException("Not allowed to edit locked model.");
                            }
                    );
        }
    }

    /**
     * Turns the empty result of the default-snapshot lookup into a 404 naming the model uuid.
     */
    public ChartModelEntity validateAndGetModel(UUID modelUuid, UUID repositoryUuid) {
        var model = findLatestModelByUuidAndRepoUuid(modelUuid, repositoryUuid).orElse(null);
        if (model == null) {
            throw new NotFoundException("Model with id %s does not exist.".formatted(modelUuid));
        }

        return model;
    }

    public MtbModelDto toDto(ChartModelEntity model) {
        return modelDtoFrom(model);
    }

    /**
     * Here "latest" means the single revision present in the repository's default snapshot, read
     * without a lock.
     */
    public Optional<ChartModelEntity> findLatestModelByUuidAndRepoUuid(UUID modelUuid, UUID repoUuid) {
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repoUuid);
        return findModelsByUuidInDefaultSnapshot(modelUuid, repositoryEntity, null);
    }

    /**
     * Get the latest locked model revision.
     *
     * @param modelUuid model uuid
     * @param repoUuid  repository uuid
     * @return locked model revision. Optional.empty if not found.
     */
    public Optional<ChartModelEntity> findLatestLockedModelByUuidAndRepoUuid(UUID modelUuid, UUID repoUuid) {
        repositoryBean.validateAndGetRepository(repoUuid);
        // The revision returned depends on the ordering defined by the named query; only its first
        // row is fetched.
        return entityManager.createNamedQuery("model.findLockedModelsByUuidAndRepoUuid", ChartModelEntity.class)
                .setParameter("modelUuid", modelUuid.toString())
                .setParameter("repoUuid", repoUuid.toString())
                .setMaxResults(1)
                .getResultStream()
                .findFirst();
    }


    /**
     * Return list of all revisions of a model.
     *
     * @param modelUuid model uuid
     * @param repoUuid  repository uuid
     * @return list of model revisions
     */
    public List<ChartModelEntity> getModelRevisionsByUuidAndRepoUuid(UUID modelUuid, UUID repoUuid) {
        repositoryBean.validateAndGetRepository(repoUuid);
        return entityManager.createNamedQuery("model.findModelsByUuidAndRepoUuid", ChartModelEntity.class)
                .setParameter("modelUuid", modelUuid.toString())
                .setParameter("repoUuid", repoUuid.toString())
                .getResultList();
    }

    /**
     * Takes the repository entity directly, skipping validation, and holds a PESSIMISTIC_WRITE row
     * lock until the surrounding transaction ends.
     */
    public Optional<ChartModelEntity> findLatestModelByUuidAndRepoUuidForUpdate(UUID modelUuid, RepositoryEntity repositoryEntity) {
        return findModelsByUuidInDefaultSnapshot(modelUuid, repositoryEntity, LockModeType.PESSIMISTIC_WRITE);
    }

    public List<String> getDeletedModelsIn(UUID repoUuid) {
        // Scoped to the repository's default snapshot; the named query returns model identifiers
        // as strings.
        long snapshotId = repositoryBean.validateAndGetRepository(repoUuid).getDefaultWorkspace().getId();
        return entityManager.createNamedQuery("ChartModelEntity.getDeleted", String.class)
                .setParameter("snapshotId", snapshotId)
                .setParameter("repositoryUuid", repoUuid.toString())
                .getResultList();
    }

    /**
     * True when the count query finds at least one model with this reference id in the snapshot.
     */
    private boolean isReferenceIdUsed(String referenceId, long snapshotId) {
        return entityManager.createNamedQuery("ChartModelEntity.isReferenceIdUsed", Long.class)
                .setParameter("referenceId", referenceId)
                .setParameter("snapshotId", snapshotId)
                .getSingleResult() > 0L;
    }

    /**
     * Raises 403 naming the repository when accessBean denies access to it.
     */
    private void validateAllowedAccess(UUID repositoryUuid) {
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenException("Access to repository with id %s is not permitted.".formatted(repositoryUuid));
        }
    }

    private void validateLockPrefixPrivilege(MtbModelDto dto, UUID repositoryUuid) {
        // Only a request that carries a prefixLocked value needs the LOCK_PREFIX privilege;
        // leaving it out needs no privilege.
        if (dto.getPrefixLocked().isValueProvided() && !accessBean.hasPrivilege(repositoryUuid, Privileges.Privilege.LOCK_PREFIX)) {
            throw new ForbiddenException("User '%s' don't have permissions to manage prefix lock in repository '%s'"
                    .formatted(accessBean.getUserId(), repositoryUuid));
        }
    }

    private Optional<ChartModelEntity> findModelsByUuidInDefaultSnapshot(UUID modelUuid, RepositoryEntity repositoryEntity, LockModeType lockModeType) {
        // Reading at most two rows is enough to tell one match from several without loading all
        // duplicates.
        TypedQuery<ChartModelEntity> query = entityManager.createNamedQuery("model.findModelsByUuidInDefaultSnapshot", ChartModelEntity.class)
                .setParameter("modelUuid", modelUuid.toString())
                .setParameter("snapshotId", repositoryEntity.getDefaultWorkspace().getId())
                .setMaxResults(2); // Used to check malformed state where multiple models exists in default snapshot with the same uuid

        if (lockModeType != null) {
            query.setLockMode(lockModeType);
        }

        List<ChartModelEntity> models = query.getResultList();

        // Two models with the same uuid in the default snapshot are logged as SEVERE and reported
        // as a 500 instead of picking one.
        if (models.size() > 1) {
            var message = "Inconsistent database state: multiple model revisions with uuid %s found in default snapshot %s for repository %s.".formatted(modelUuid,
                repositoryEntity.getDefaultWorkspace().getId(), repositoryEntity.getUuid());
            LOG.log(Level.SEVERE, message);
            throw new InternalServerErrorException(message);
        }

        return models.stream().findFirst();
    }

    /**
     * Has no effect when the model has no lock timestamp; the lock holder, matched by user id, is
     * never blocked by their own lock.
     */
    public void validateLock(ChartModelEntity model) {
        String userId = accessBean.getUserId();

        if (model.getLocked() == null) {
            return;
        }
        // a lock held by another user is only honored for five minutes after it was set
        boolean isWithinFiveMinutes = Instant.now()
                .isBefore(model.getLocked().plus(5, ChronoUnit.MINUTES));
        boolean isDifferentUser = !Objects.equals(userId, model.getLockedBy());

        if (isWithinFiveMinutes && isDifferentUser) {
            throw new ForbiddenException("The model is locked by '%s' until %s".formatted(model.getLockedBy(),
                    model.getLocked().toString()));
        }
    }

    public MtbModelDto modelDtoFrom(ChartModelEntity modelEntity) {
        MtbModelDto modelDto = new MtbModelDto();
        // Keyed by language uuid; Collectors.toMap throws IllegalStateException if two language
        // rows share a language uuid.
        Map<UUID, MtbTitleDto> titles = modelEntity.getLanguages().stream().collect(Collectors.toMap(
                modelLanguageEntity -> UUID.fromString(modelLanguageEntity.getLanguageEntity().getUuid()),
                this::modelTitleDtoFrom));
        List<MtbDocumentIdDto> documentIdDtos = modelEntity.getExternalDocLinks().stream().map(this::documentIdDtoFrom).toList();

        modelDto.setUuid(UUID.fromString(modelEntity.getUuid()));
        modelDto.setTitles(titles);
        modelDto.setModelType(InputField.provided(modelEntity.getModelType()));
        modelDto.setAlternativeId(InputField.ofNullable(modelEntity.getReferenceID()));
        modelDto.setPrefix(InputField.ofNullable(modelEntity.getPrefix()));
        modelDto.setPrefixLocked(InputField.ofNullable(modelEntity.isPrefixLocked()));
        modelDto.setDocuments(InputField.ofNullable(documentIdDtos));

        // Owner is exposed as the user's id, or null when the model has no owner.
        modelDto.setOwner(InputField.ofNullable(Optional.ofNullable(modelEntity.getOwner())
                .map(UserEntity::getUserId).orElse(null)));
        // A model without a group reports the default permission group id instead of null.
        modelDto.setGroup(InputField.ofNullable(Optional.ofNullable(modelEntity.getGroup())
                .map(GroupEntity::getUuid)
                .orElse(PermissionGroupEntity.getDefaultGroupId())));
        modelDto.setNotify(InputField.ofNullable(modelEntity.isNotify()));
        modelDto.setSubscribers(modelEntity.getSubscribersUuids());
        // The six permission flags are always provided, so clients see the full read and write
        // matrix.
        modelDto.setOwnerRead(InputField.provided(modelEntity.isOwnerRead()));
        modelDto.setOwnerWrite(InputField.provided(modelEntity.isOwnerWrite()));
        modelDto.setGroupRead(InputField.provided(modelEntity.isGroupRead()));
        modelDto.setGroupWrite(InputField.provided(modelEntity.isGroupWrite()));
        modelDto.setAllRead(InputField.provided(modelEntity.isAllRead()));
        modelDto.setAllWrite(InputField.provided(modelEntity.isAllWrite()));

        return modelDto;
    }

    public void validateUniquePrefix(String prefix, long snapshotId) {
        // Null prefixes are never checked, so several models may share a null prefix; prefix lock
        // state plays no part in the count.
        if (prefix != null && isPrefixUsed(prefix, snapshotId)) {
            throw new BadRequestException("Prefix '%s' is in use by another model.".formatted(prefix));
        }
    }

    private boolean isPrefixUsed(String prefix, long snapshotId) {
        return entityManager.createNamedQuery("ChartModelEntity.isPrefixUsed", Long.class)
                .setParameter("snapshotId", snapshotId)
                .setParameter("prefix", prefix)
                .getSingleResult() > 0L;
    }

    private MtbTitleDto modelTitleDtoFrom(ModelLanguageEntity modelLanguageEntity) {
        // Titles in the default language carry no translated flag; other languages include it.
        if (modelLanguageEntity.getLanguageEntity().isDefaultLanguage()) {
            return new MtbTitleDto(modelLanguageEntity.getTitle());
        } else {
            return new MtbTitleDto(modelLanguageEntity.getTitle(), modelLanguageEntity.isTranslated());
        }
    }

    private MtbDocumentIdDto documentIdDtoFrom(ExternalDocLinkEntity externalDocLinkEntity) {
        MtbDocumentIdDto documentIdDto = new MtbDocumentIdDto();
        documentIdDto.setId(externalDocLinkEntity.getDocId());
        documentIdDto.setSource(externalDocLinkEntity.getSourceId());
        return documentIdDto;
    }

    /**
     * Parses the workflow state string into a {@link WorkflowState} enum value.
     * Lenient about case, but returns null if the string cannot be mapped to an enum value.
     */
    private WorkflowState parseWorkflowState(String workflowState) {
        if (workflowState == null) {
            return null;
        }
        try {
            // Upper-casing makes the match case-insensitive; an unknown name yields null instead
            // of an exception.
            return WorkflowState.valueOf(workflowState.toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private ModelType validateAndGetModelType(String modelTypeString, IRepositoryConfiguration configuration) {
        var modelType = validateAndGetModelType(modelTypeString);
        // Without a configuration any parsable model type is accepted.
        if (configuration != null) {
            if (!configurationValidator.isModelTypeAllowed(configuration, modelType.toValue())) {
                throw new BadRequestException("%s is not allowed by the repository configuration".formatted(modelType.toValue()));
            }
        }

        return modelType;
    }

    private ModelType validateAndGetModelType(String modelTypeString) {
        ModelType modelType;
        try {
            // Converts the parse failure into a 400 that echoes the submitted string.
            modelType = ModelType.fromValue(modelTypeString);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("No such model type exists: " + modelTypeString);
        }
        return modelType;
    }
}
