/*
 * Creates, updates and deletes external documents within a repository, with each change paired
 * with a validate method that checks the repository, languages, document types, group, owner and
 * responsible symbol first. The mutating methods load the repository through repositoryBean and
 * the document through a named query scoped by repository UUID. They copy only the provided
 * InputField values onto the entity, apply a permission template for the group, stamp the
 * repository's last-modified time and log through loggingBean. updateMTDocument calls getFirst on
 * the lookup result without a size check, so the document must exist, which
 * validateUpdateMTDocumentRequest checks.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.EJBException;
import jakarta.ejb.Stateless;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.SecurityContext;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import se.pelrabex.mt.backend.dto.MtbDocumentDto;
import se.pelrabex.mt.backend.dto.MtbLanguageContentDto;
import se.pelrabex.mt.backend.dto.MtbTitleDto;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.utils.EjbExceptionUtils;
import se.pelrabex.mt.backend.web.db.InternalDocumentSource;
import se.pelrabex.mt.backend.web.db.entities.DocumentTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity;
import se.pelrabex.mt.backend.web.db.entities.UserEntity;
import se.pelrabex.mt.backend.web.utils.IconUrlHelper;

@Stateless
public class MTDocumentBean {
    @Inject
    private LoggingBean loggingBean;

    @PersistenceContext(unitName = "mt-backend")
    private EntityManager entityManager;

    /**
     * Supplies the request's permission group, used as the group fallback when creating a
     * document.
     */
    @Inject
    RequestInfo requestInfo;

    /**
     * Answers whether the caller has admin access and who the calling user is; owner and group
     * changes depend on both.
     */
    @Inject
    AccessBean accessBean;

    @Inject
    private MTDocumentTypeBean mtDocumentTypeBean;

    @Inject
    private UserBean userBean;

    @Inject
    private PermissionTemplateBean permissionTemplateBean;

    @Inject
    private SymbolBean symbolBean;

    @Inject
    private RepositoryBean repositoryBean;

    @Inject
    private LanguageBean languageBean;

    @Inject
    private ExternalDocLanguageBean externalDocLanguageBean;

    /**
     * Rejects a create request before anything is persisted. Languages are mandatory here, because
     * validateLanguages throws on an empty map. The group is resolved with the request-group
     * fallback, and the resolved group UUID is written back into the DTO.
     */
    public void validateCreateMTDocumentRequest(ContainerRequestContext ctx, SecurityContext securityContext, MtbDocumentDto mtbDocumentsDto, UUID repositoryUuid) {

        var repository = repositoryBean.validateAndGetRepository(repositoryUuid);

        validateLanguages(mtbDocumentsDto, repositoryUuid);
        validateDocumentTypes(mtbDocumentsDto, repositoryUuid);
        validateGroup(repository, mtbDocumentsDto, true);

        // Only checks that the owner user exists; the admin requirement for naming an owner is
        // enforced in createMTDocument.
        mtbDocumentsDto.getOwner().ifProvided(ownerUuid ->
                userBean.getUserBy(ownerUuid.toString()).orElseThrow(() -> new NotFoundException("Owner user not found."))
        );

        mtbDocumentsDto.getResponsible().ifProvided(symbolUuid ->
                symbolBean.getSymbolByUuid(mtbDocumentsDto.getResponsible().getValue(), repository.getId()).orElseThrow(() ->
                        new NotFoundException("Symbol with uuid %s does not exist.".formatted(symbolUuid)))
        );
    }

    /**
     * Builds and persists a new entity from the DTO and returns the same DTO, now carrying the
     * generated UUID, the applied group and the public icon URL.
     */
    public MtbDocumentDto createMTDocument(SecurityContext securityContext, MtbDocumentDto mtbDocumentsDto, UUID repositoryUuid) {

        RepositoryEntity repository = repositoryBean.validateAndGetRepository(repositoryUuid);

        ExternalDocEntity externalDocEntity = new ExternalDocEntity();

        // Document types are looked up by UUID within the repository and re-fetched with find to
        // get managed instances; UUIDs not found are silently dropped here, since
        // validateDocumentTypes rejects them beforehand.
        if (mtbDocumentsDto.getDocumentTypes() != null && !mtbDocumentsDto.getDocumentTypes().isEmpty()) {

            var documentTypeEntities = mtDocumentTypeBean.getDocumentTypes(repositoryUuid, mtbDocumentsDto.getDocumentTypes().stream().map(UUID::toString).toList());

            if (!documentTypeEntities.isEmpty()) {
                externalDocEntity.setDocumentTypeEntities(documentTypeEntities.stream().map(dto -> entityManager.find(DocumentTypeEntity.class, dto.getId())).toList());
            }
        }

        // The type is required: its value is upper-cased and must match an InternalDocumentSource
        // constant name (e.g. "abc" is looked up as "ABC"), otherwise valueOf throws
        // IllegalArgumentException.
        externalDocEntity.setDocumentSource(InternalDocumentSource.valueOf(mtbDocumentsDto.getType().getValue().toUpperCase()));

        // Only fields present in the request are copied; absent ones keep the entity's defaults.
        mtbDocumentsDto.getPrefix().ifProvided(externalDocEntity::setPrefix);
        mtbDocumentsDto.getPrefixLocked().ifProvided(externalDocEntity::setPrefixLocked);
        // The icon is stored as a name derived from the URL and converted back to a public URL
        // before returning.
        mtbDocumentsDto.getIcon().ifProvided(iconUrl -> externalDocEntity.setIcon(IconUrlHelper.toStoredIconName(iconUrl)));
        mtbDocumentsDto.getCopyOnPublish().ifProvided(externalDocEntity::setCopyOnPublish);
        mtbDocumentsDto.getShowInPanel().ifProvided(externalDocEntity::setShowInPanel);

        mtbDocumentsDto.getResponsible().map(symbolUuid ->
                        symbolBean.getSymbolByUuid(symbolUuid, repository.getId()).orElseThrow(() -> new NotFoundException("Symbol with uuid %s does not exist.".formatted(symbolUuid))))
                .ifProvided(externalDocEntity::setResponsible);

        // An explicit null owner gives 400, and a provided owner requires admin access and an
        // existing user. An absent owner defaults to the calling user.
        var ownerEntity = mtbDocumentsDto.getOwner().ifExplicitNullThrow(() -> new BadRequestException("Owner can not be null."))
                .map(ownerUuid -> {
                    if (!accessBean.isAdminAccess()) {
                        throw new ForbiddenException("Admin privileges needed to specify owner.");
                    }
                    return userBean.getUserBy(ownerUuid.toString()).orElseThrow(() -> new NotFoundException("No user found with the provided owner id."));
                }).orElse(() -> accessBean.getCallingUser());

        externalDocEntity.setOwner(ownerEntity);

        // Group comes from the DTO, or from the request's permission group if the DTO has none;
        // apply then sets the document's group and permissions from the resolved template.
        permissionTemplateBean.apply(externalDocEntity,
                permissionTemplateBean.resolve(repository, mtbDocumentsDto.getGroup().toOptional().orElse(null), requestInfo.getPermissionGroup()));

        externalDocEntity.setRepositoryEntity(repository);
        externalDocEntity.setCreatedBy(accessBean.getCallingUser());
        externalDocEntity.setLastModifiedBy(accessBean.getCallingUser());

        // Persist must come before the UUID is read back, because the DTO's UUID is taken from the
        // entity.
        entityManager.persist(externalDocEntity);

        mtbDocumentsDto.setUuid(UUID.fromString(externalDocEntity.getUuid()));
        // Replaces whatever group the caller sent with the group actually applied by the template.
        mtbDocumentsDto.setGroup(InputField.ofNullable(UUID.fromString(externalDocEntity.getGroup().getUuid())));
        mtbDocumentsDto.getIcon().ifProvided(icon -> mtbDocumentsDto.setIcon(InputField.ofNullable(IconUrlHelper.toPublicIconUrl(externalDocEntity.getIcon()))));

        loggingBean.logCreate(ExternalDocEntity.class.getName(), externalDocEntity.getUuid());

        // Languages are created after persisting because createExternalDocLanguages needs the new
        // document's UUID.
        if (mtbDocumentsDto.getLanguages() != null && !mtbDocumentsDto.getLanguages().isEmpty()) {
            createExternalDocLanguages(mtbDocumentsDto, repositoryUuid, externalDocEntity.getUuid());
        }

        LastModifiedUpdater.touchRepository(repository, Instant.now());

        return mtbDocumentsDto;
    }

    /**
     * Unlike create, languages are checked only when non-empty, and the group is resolved only
     * when provided, with no request-group fallback.
     */
    public void validateUpdateMTDocumentRequest(ContainerRequestContext ctx, UUID repositoryUuid, MtbDocumentDto mtbDocumentsDto) {

        var repository = repositoryBean.validateAndGetRepository(repositoryUuid);

        List<ExternalDocEntity> externalDocResultList = getExternalDocumentsListForDocumentUuids(repositoryUuid, List.of(mtbDocumentsDto.getUuid().toString()));

        if (externalDocResultList.size() != 1) {
            throw new NotFoundException("Matching External document with UUID " + mtbDocumentsDto.getUuid() + " was not found in the repository.");
        }

        if (mtbDocumentsDto.getLanguages() != null && !mtbDocumentsDto.getLanguages().isEmpty()) {
            validateLanguages(mtbDocumentsDto, repositoryUuid);
        }

        validateDocumentTypes(mtbDocumentsDto, repositoryUuid);
        mtbDocumentsDto.getResponsible().ifProvided(symbolUuid ->
                symbolBean.getSymbolByUuid(symbolUuid, repository.getId()).orElseThrow(() ->
                        new NotFoundException("Symbol with uuid %s does not exist.".formatted(symbolUuid)))
        );
        validateGroup(repository, mtbDocumentsDto, false);
    }


    /**
     * Applies a partial update: only provided fields change, and the document must already exist
     * in the repository.
     */
    public void updateMTDocument(MtbDocumentDto mtbDocumentDto, UUID repositoryUuid) {

        var repository = repositoryBean.validateAndGetRepository(repositoryUuid);

        var externalDocEntity = getExternalDocumentsListForDocumentUuids(repositoryUuid, List.of(mtbDocumentDto.getUuid().toString())).getFirst();

        if (mtbDocumentDto.getLanguages() != null && !mtbDocumentDto.getLanguages().isEmpty()) {
            externalDocLanguageBean.updateExternalDocLanguages(mtbDocumentDto, repositoryUuid, externalDocEntity.getId());
        }

        // Type is optional on update, but a provided value follows the same upper-case enum
        // mapping as on create.
        mtbDocumentDto.getType().map(s -> InternalDocumentSource.valueOf(s.toUpperCase())).ifProvided(externalDocEntity::setDocumentSource);

        // Document types are only ever added, never removed. For example, current {A,B} with
        // request {B,C} looks up only C and leaves {A,B,C}.
        if (mtbDocumentDto.getDocumentTypes() != null && !mtbDocumentDto.getDocumentTypes().isEmpty()) {
            List<DocumentTypeEntity> current = externalDocEntity.getDocumentTypeEntities();
            Set<UUID> existing = current.stream()
                    .map(dt -> UUID.fromString(dt.getUuid()))
                    .collect(Collectors.toSet());

            List<String> toAdd = mtbDocumentDto.getDocumentTypes().stream()
                    .filter(uuid -> !existing.contains(uuid))
                    .map(UUID::toString)
                    .toList();
            if (!toAdd.isEmpty()) {
                List<DocumentTypeEntity> documentTypeEntities = mtDocumentTypeBean.getDocumentTypes(repositoryUuid, toAdd);
                // Requested UUIDs that the repository-scoped lookup did not return have no id here
                // and are skipped.
                Map<String, Long> idByUuid = documentTypeEntities.stream()
                        .collect(Collectors.toMap(DocumentTypeEntity::getUuid, DocumentTypeEntity::getId));
                toAdd.forEach(uuid -> {
                    Long id = idByUuid.get(uuid);
                    if (id != null) {
                        current.add(entityManager.find(DocumentTypeEntity.class, id));
                    }
                });
            }
        }

        mtbDocumentDto.getPrefix().ifProvided(externalDocEntity::setPrefix);
        mtbDocumentDto.getPrefixLocked().ifProvided(externalDocEntity::setPrefixLocked);
        mtbDocumentDto.getIcon().ifProvided(iconUrl -> externalDocEntity.setIcon(IconUrlHelper.toStoredIconName(iconUrl)));
        mtbDocumentDto.getCopyOnPublish().ifProvided(externalDocEntity::setCopyOnPublish);
        mtbDocumentDto.getShowInPanel().ifProvided(externalDocEntity::setShowInPanel);

        // An unknown responsible symbol gives 400 here, whereas the validate methods report it as
        // 404.
        mtbDocumentDto.getResponsible().map(symbolUuid ->
                        symbolBean.getSymbolByUuid(symbolUuid, repository.getId()).orElseThrow(() -> new BadRequestException("Symbol with uuid %s does not exist.".formatted(symbolUuid))))
                .ifProvided(externalDocEntity::setResponsible);

        // Explicit null is rejected. Replacing an existing owner needs admin access, but a
        // document with no owner can be given one by any caller.
        mtbDocumentDto.getOwner().ifExplicitNullThrow(() -> new BadRequestException("Owner can not be null."))
                .ifProvided(ownerUuid -> {
                    if (externalDocEntity.getOwner() != null && !accessBean.isAdminAccess()) {
                        throw new ForbiddenException("Admin privileges needed to change the owner.");
                    }
                    var ownerEntity = userBean.getUserBy(ownerUuid.toString()).orElseThrow(() -> new NotFoundException("No user found with the provided owner id."));
                    externalDocEntity.setOwner(ownerEntity);
                });

        // Runs for both an explicit null and a provided group. The owner/admin check comes first,
        // so a non-owner sending null gets 403 rather than 400.
        mtbDocumentDto.getGroup().ifExplicitNullOrProvided(groupUuid -> {
            if (!accessBean.isAdminAccess() && externalDocEntity.getOwner() != null && !externalDocEntity.getOwner().equals(accessBean.getCallingUser())) {
                throw new ForbiddenException("Only the owner of the document or someone with admin privileges can change the group.");
            }

            if (groupUuid == null) {
                throw new BadRequestException("Group cannot be null");
            }

            // No request-group fallback on update, so the explicitly given group UUID alone
            // selects the template.
            permissionTemplateBean.apply(externalDocEntity, permissionTemplateBean.resolve(repository, groupUuid.toString(), (String) null));
        });

        // The same instant is used for the document and the repository so their timestamps match.
        var now = Instant.now();
        externalDocEntity.setLastModified(now);
        externalDocEntity.setLastModifiedBy(accessBean.getCallingUser());
        LastModifiedUpdater.touchRepository(repository, now);

        loggingBean.logUpdate(ExternalDocEntity.class.getName(), externalDocEntity.getUuid());
    }

    /**
     * Checks that the repository exists and that exactly one document with the UUID belongs to it.
     */
    public void validateDeleteMTDocumentRequest(UUID repositoryUuid, UUID mtbDocumentUuid) {

        repositoryBean.validateAndGetRepository(repositoryUuid);

        List<ExternalDocEntity> externalDocResultList = getExternalDocumentsListForDocumentUuids(repositoryUuid, List.of(mtbDocumentUuid.toString()));

        if (externalDocResultList.size() != 1) {
            throw new NotFoundException("Matching External document with UUID " + mtbDocumentUuid + " was not found in the repository.");
        }
    }

    /**
     * Removes the document and stamps the repository; the UUID is logged from the removed entity
     * instance.
     */
    public void deleteMTDocument(UUID repositoryUuid, UUID mtbDocumentUuid) {
        var repository = repositoryBean.validateAndGetRepository(repositoryUuid);

        List<ExternalDocEntity> externalDocResultList = getExternalDocumentsListForDocumentUuids(repositoryUuid, List.of(mtbDocumentUuid.toString()));

        if (externalDocResultList.isEmpty()) {
            throw new NotFoundException("External document with UUID " + mtbDocumentUuid + " not found in the repository.");
        }

        entityManager.remove(externalDocResultList.getFirst());
        LastModifiedUpdater.touchRepository(repository, Instant.now());
        loggingBean.logDelete(ExternalDocEntity.class.getName(), externalDocResultList.getFirst().getUuid());

    }

    /**
     * Looks up one document by UUID strings, returning the first match or empty when the named
     * query finds none.
     */
    public Optional<ExternalDocEntity> getExternalDocByUuidAndRepositoryUuid(String externalDocUuid, String repositoryUuid) {
        List<ExternalDocEntity> externalDocEntities = entityManager.createNamedQuery("QueryService.getExternalDocumentByUuidAndRepositoryUuid", ExternalDocEntity.class)
                .setParameter("repositoryUuid", repositoryUuid)
                .setParameter("externalDocUuid", externalDocUuid)
                .getResultList();
        return externalDocEntities.isEmpty() ? Optional.empty() : Optional.ofNullable(externalDocEntities.getFirst());
    }

    /**
     * Compares counts rather than identities. A request listing [A, A] yields two UUIDs but only
     * one entity, so it is rejected, as is any UUID not in the repository.
     */
    private void validateDocumentTypes(MtbDocumentDto mtbDocumentsDto, UUID repositoryUuid) {
        if (mtbDocumentsDto.getDocumentTypes() != null && !mtbDocumentsDto.getDocumentTypes().isEmpty()) {
            List<String> documentTypes = mtbDocumentsDto.getDocumentTypes().stream().map(UUID::toString).toList();

            List<DocumentTypeEntity> documentTypeEntities = mtDocumentTypeBean.getDocumentTypes(repositoryUuid, documentTypes);

            if (documentTypeEntities.isEmpty() || documentTypeEntities.size() != documentTypes.size()) {
                throw new BadRequestException("One or more document types are not valid for the repository.");
            }
        }
    }

    /**
     * An explicit null group is always rejected. On update an absent group is skipped. Otherwise
     * the resolved template's group UUID is written back into the DTO, so later steps resolve it
     * again by that UUID.
     */
    private void validateGroup(RepositoryEntity repository, MtbDocumentDto mtbDocumentsDto, boolean useHeaderFallback) {
        if (mtbDocumentsDto.getGroup().isExplicitNull()) {
            throw new BadRequestException("Group cannot be null");
        }

        if (!useHeaderFallback && mtbDocumentsDto.getGroup().isNotProvided()) {
            return;
        }

        var resolvedPermissionTemplate = permissionTemplateBean.resolve(
                repository,
                mtbDocumentsDto.getGroup().toOptional().orElse(null),
                useHeaderFallback ? requestInfo.getPermissionGroup() : null
        );

        mtbDocumentsDto.setGroup(InputField.ofNullable(UUID.fromString(resolvedPermissionTemplate.groupEntity().getUuid())));
    }

    /**
     * Each language key must resolve within the repository. A null result or NoResultException
     * gives 404, and an IllegalArgumentException from the lookup gives 400.
     */
    private void validateLanguages(MtbDocumentDto mtbDocumentsDto, UUID repositoryUuid) {
        Map<UUID, MtbLanguageContentDto> languages = mtbDocumentsDto.getLanguages();

        if (languages == null || languages.isEmpty()) {
            throw new BadRequestException("Languages cannot be empty.");
        }
        List<String> languageUuids = languages.keySet().stream()
                .map(UUID::toString)
                .toList();

        for (String langUuid : languageUuids) {
            try {
                LanguageEntity le = languageBean.getLanguageByUuid(UUID.fromString(langUuid), repositoryUuid);
                if (le == null) {
                    throw new NotFoundException("One or more languages are not valid for the repository.");
                }
            } catch (NoResultException ex) {
                throw new NotFoundException("One or more languages are not valid for the repository.");
            } catch (IllegalArgumentException ex) {
                throw new BadRequestException("Invalid language UUID format: " + langUuid);
            }
        }
    }

    /**
     * Copies each requested title and translated flag into title DTOs keyed by language UUID and
     * lets languageBean.hydrateTitles complete them. Then one document-language row is created per
     * returned entry.
     */
    private void createExternalDocLanguages(MtbDocumentDto mtbDocumentsDto, UUID repositoryUuid, String externalDocUuid) {
        Map<UUID, MtbTitleDto> inputTitles = new HashMap<>();
        if (mtbDocumentsDto.getLanguages() != null) {
            mtbDocumentsDto.getLanguages().forEach((k, v) -> {
                MtbTitleDto titleDto = new MtbTitleDto();
                titleDto.setTitle(v.getTitle());
                titleDto.setTranslated(v.getTranslated());
                inputTitles.put(k, titleDto);
            });
        }

        Map<UUID, MtbTitleDto> completedTitles;
        try {
            completedTitles = languageBean.hydrateTitles(repositoryUuid, inputTitles);
        } catch (EJBException e) {
            EjbExceptionUtils.rethrowKnownCause(e);
            throw e;
        }

        // Entries with no matching request language get no content, and translated is set only
        // when the completed title has a value.
        completedTitles.forEach((languageUuid, titleDto) -> {
            MtbLanguageContentDto originalDto = mtbDocumentsDto.getLanguages() != null
                    ? mtbDocumentsDto.getLanguages().get(languageUuid)
                    : null;

            MtbLanguageContentDto contentDto = new MtbLanguageContentDto();
            contentDto.setTitle(titleDto.getTitle());
            if (titleDto.getTranslated() != null) {
                contentDto.setTranslated(titleDto.getTranslated());
            }
            if (originalDto != null) {
                contentDto.setContent(originalDto.getContent());
            }
            externalDocLanguageBean.createExternalDocLanguage(contentDto, UUID.fromString(externalDocUuid), languageUuid, repositoryUuid);
        });
    }

    /**
     * Returns every document whose UUID is in the list and that belongs to the repository; missing
     * UUIDs simply have no row, so callers check the size.
     */
    private List<ExternalDocEntity> getExternalDocumentsListForDocumentUuids(UUID repositoryUuid, List<String> mtbDocumentUuidList) {
        return entityManager.createNamedQuery("QueryService.getExternalDocumentsByUuidsAndRepositoryUuid", ExternalDocEntity.class)
                .setParameter("repositoryUuid", repositoryUuid.toString())
                .setParameter("uuids", mtbDocumentUuidList)
                .getResultList();
    }
}
