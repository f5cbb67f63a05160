/*
 * Manages repositories for the backend: lookup, creation from scratch or from a template, the
 * single draft ("lite") repository, updates, soft and hard deletion, and each user's privileges on
 * a repository. Requests arrive as MtbRepositoryDto objects whose InputField members tell apart a
 * value that is provided, an explicit null and an absent value. Validation runs before any entity
 * is changed. Entities are then persisted through the shared EntityManager, and each change is
 * reported to LoggingBean. Hard deletion bypasses JPA and removes rows over a plain JDBC
 * connection from the data source, walking the foreign-key graph rooted at the repository table.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.annotation.Resource;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;

import java.sql.Connection;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.db.DbSchema;
import se.pelrabex.db.GraphOperations;
import se.pelrabex.db.Table;
import se.pelrabex.db.TableGraph;
import se.pelrabex.mt.backend.ResourceNotFoundAppException;
import se.pelrabex.mt.backend.dto.MtbContentDto;
import se.pelrabex.mt.backend.dto.MtbDescriptionTypeDto;
import se.pelrabex.mt.backend.dto.MtbRepositoryDto;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.live.MtbLiveLanguageDto;
import se.pelrabex.mt.backend.ejb.DescriptionInputType;
import se.pelrabex.mt.backend.ejb.Privileges;
import se.pelrabex.mt.backend.ejb.beans.live.LiveLocales;
import se.pelrabex.mt.backend.web.db.RepositoryStatus;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.ColorSchemeEntity;
import se.pelrabex.mt.backend.web.db.entities.ConfigurationTemplateEntity;
import se.pelrabex.mt.backend.web.db.entities.DirectoryEntity;
import se.pelrabex.mt.backend.web.db.entities.GroupEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryAccessEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SnapshotEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity;
import se.pelrabex.mt.backend.web.db.entities.UserEntity;
import se.pelrabex.mt.backend.web.utils.JPQLResultSet;
import se.pelrabex.mt.backend.web.utils.ValidationUtils;

/**
 * Public methods join the caller's transaction or start one if none exists.
 * markRepositoryAsDeleted overrides this.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class RepositoryBean {

    public static final String DRAFT_REPOSITORY_ALIAS = "DRAFT";

    private final static String LITE_REPOSITORY_NAME = "lite";

    /**
     * Holds one lock per repository id, shared by every instance of this bean in the JVM.
     * Concurrent hard deletions of the same repository therefore run one after another, not
     * interleaved.
     */
    private final static ConcurrentMap<Long, ReentrantLock> lockMap = new ConcurrentHashMap<>();

    @PersistenceContext(unitName = "mt-backend")
    private EntityManager entityManager;

    @Resource(mappedName = "jdbc/mt-server")
    private DataSource dataSource;

    @Inject
    private AccessBean accessBean;

    @Inject
    private LoggingBean loggingBean;

    @Inject
    private UserBean userBean;

    @Inject
    private ColorSchemeBean colorSchemeBean;

    @Inject
    private ConfigurationTemplateBean configurationTemplateBean;

    @Inject
    private TemplateBean templateBean;

    @Inject
    private CopyRepositoryBean copyRepositoryBean;

    @Inject
    private ServerBean serverBean;

    @Inject
    private ModelBean modelBean;

    @Inject
    private SymbolBean symbolBean;

    /**
     * Returns one row per group access entry of the repository: the group's UUID first, then its
     * privilege value. getPrivileges reads the columns in that order.
     */
    private static final String SQL_GROUP_PRIVILEGES = """
        SELECT g.uuid, r.privilege
        FROM repository_access r
        JOIN customer_group g ON r.fk_group = g.id
        WHERE r.fk_repository = ?
        """;

    /**
     * Looks the repository up by its UUID string and gives an empty Optional when the named query
     * finds no row. Callers that need an error use validateAndGetRepository instead.
     */
    public Optional<RepositoryEntity> getRepository(UUID uuid) {

        try {
            return Optional.of(entityManager.createNamedQuery("repository.byUuid", RepositoryEntity.class)
                                            .setParameter("uuid", uuid.toString())
                                            .getSingleResult());
        } catch (NoResultException e) {
            return Optional.empty();
        }
    }

    /**
     * Builds a map from each of the repository's language UUIDs to a content DTO holding an empty
     * string. A repository with no languages yields an empty map, and an unknown repository
     * throws.
     */
    public Map<String, MtbContentDto> getEmptyTextForRepositoryLanguages(UUID repositoryUuid) {

        RepositoryEntity repository = validateAndGetRepository(repositoryUuid);

        Map<String, MtbContentDto> emptyTextByLanguage = new HashMap<>();
        repository.getLanguages().forEach(x -> {
            MtbContentDto dto = new MtbContentDto();
            dto.setValue(InputField.ofNullable(""));
            emptyTextByLanguage.put(x.getUuid(), dto);
        });

        return emptyTextByLanguage;

    }

    /**
     * A null or empty set returns an empty list without querying. UUIDs in the set that match no
     * repository are simply absent from the result.
     */
    public List<MtbRepositoryDto> getRepositories(Set<String> uuidSet) {
        if (uuidSet == null || uuidSet.isEmpty()) {
            return List.of();
        }

        // Each string is parsed and printed again so the query gets the canonical lowercase form;
        // for example "3F2504E0-4F89-11D3-9A0C-0305E82C3301" is sent as
        // "3f2504e0-4f89-11d3-9a0c-0305e82c3301". Any string that does not parse rejects the whole
        // request.
        List<String> normalizedUuids = new ArrayList<>(uuidSet.size());
        uuidSet.forEach(uuid -> {
            try {
                normalizedUuids.add(UUID.fromString(uuid).toString());
            } catch (IllegalArgumentException e) {
                throw new BadRequestException("Invalid UUID format: " + uuid);
            }
        });

        return entityManager.createNamedQuery("repository.byUuids", RepositoryEntity.class)
                            .setParameter("uuids", normalizedUuids)
                            .getResultStream()
                            .map(this::repositoryDtoFrom)
                            .toList();
    }

    /**
     * Throws ResourceNotFoundAppException when no repository matches. Most callers in this bean
     * rely on this as their existence check.
     */
    public RepositoryEntity validateAndGetRepository(UUID uuid) {
        return getRepository(uuid).orElseThrow(() -> new ResourceNotFoundAppException(
            "Repository with id %s not found".formatted(uuid.toString())));
    }

    public RepositoryEntity getOrCreateLiteRepository() {
        return getOrCreateLiteRepository(false);
    }

    /**
     * Returns the draft repository, creating it on first use with the calling user as owner. The
     * flag makes sure the calling user has an access entry on it, even when the repository already
     * existed.
     */
    public RepositoryEntity getOrCreateLiteRepository(boolean ensureCallingUserAccess) {
        List<RepositoryEntity> draftRepositories = entityManager.createNamedQuery("repository.draftRepositories",
                                                                                  RepositoryEntity.class)
                                                                .getResultList();
        // The draft repository is a singleton. Finding two or more is treated as a server error
        // rather than picking one.
        if (draftRepositories.size() > 1) {
            throw new InternalServerErrorException("Expected at most one draft repository.");
        }

        if (!draftRepositories.isEmpty()) {
            RepositoryEntity repository = draftRepositories.getFirst();
            // The repository returned by the query is managed, so forcing permissions on here is
            // written at commit without an explicit merge.
            if (!repository.isEnablePermissions()) {
                repository.setEnablePermissions(true);
            }

            if (ensureCallingUserAccess) {
                ensureCallingUserAccess(repository);
            }

            return repository;
        }

        // When creating it, the setup mirrors createRepository without a template: a default
        // colour scheme, or null when none is configured, one "Default" snapshot, and English
        // (en_GB) as the default language.
        UserEntity ownerEntity = accessBean.getCallingUser();
        RepositoryEntity repository = new RepositoryEntity();
        repository.setName(LITE_REPOSITORY_NAME);
        repository.setOwner(ownerEntity);
        repository.setTemplate(false);
        repository.setEnablePermissions(true);
        repository.setDraft(true);
        repository.setColorScheme(colorSchemeBean.getDefaultColorScheme().orElse(null));
        entityManager.persist(repository);
        loggingBean.logCreate("RepositoryEntity", repository.getUuid());

        // The snapshot is persisted after the repository, so the repository it points to is
        // already managed. It is also added to the repository's collection so reads later in the
        // same transaction see it.
        SnapshotEntity snapshot = new SnapshotEntity("Default");
        snapshot.setRepository(repository);
        repository.getSnapshots().add(snapshot);
        entityManager.persist(snapshot);
        loggingBean.logCreate("SnapshotEntity", snapshot.getId().toString());
        createLanguage(repository, "English", "en_GB", true);

        // The owner gets full owner privileges. Both sides of the relation are updated in memory
        // so the entity graph stays consistent until it is reloaded.
        RepositoryAccessEntity userAccess = new RepositoryAccessEntity(ownerEntity, repository);
        setOwnerUserAccess(userAccess);
        entityManager.persist(userAccess);
        loggingBean.logCreate("RepositoryAccessEntity", userAccess.getUuid());

        repository.getRepositoryAccess().add(userAccess);
        ownerEntity.getRepositories().add(userAccess);

        return repository;
    }

    /**
     * The model is looked up within the given repository first, so a model from another repository
     * fails there. One DTO is produced per description-type entry whose object type is "MODEL". A
     * description type with two such entries therefore appears twice.
     */
    public List<MtbDescriptionTypeDto> getDescriptionTypes(UUID repositoryUuid, UUID modelUuid) {
        ChartModelEntity model = modelBean.validateAndGetModel(modelUuid, repositoryUuid);
        return model.getRepositoryEntity()
                    .getDescriptionTypes()
                    .stream()
                    .flatMap(dt -> dt.getEntries().stream())
                    .filter(e -> ("MODEL".equals(e.getObjectType())))
                    .map(e -> {
                        MtbDescriptionTypeDto dto = new MtbDescriptionTypeDto();
                        dto.setUuid(UUID.fromString(e.getDescriptionTypeEntity().getUuid()));
                        return dto;
                    })
                    .toList();
    }

    /**
     * Like getDescriptionTypes, but only rich-text description types are considered. Entries must
     * match the symbol's own object type. The latest version of the symbol in that repository is
     * used, and a missing symbol gives NotFoundException.
     */
    public List<MtbDescriptionTypeDto> getDescriptionTypesForSymbol(UUID repositoryUuid, UUID symbolUuid) {

        SymbolEntity symbol = symbolBean.findLatestSymbolByUuidAndRepoUuid(symbolUuid,
                                                                           repositoryUuid)
                                        .orElseThrow(() -> new NotFoundException(
                                            "Symbol with id %s not found in repository %s".formatted(symbolUuid,
                                                                                                     repositoryUuid)));

        return symbol.getRepositoryEntity()
                     .getDescriptionTypes()
                     .stream()
                     .filter(dt -> DescriptionInputType.RICH_TEXT.toValue().equals(dt.getInputType()))
                     .flatMap(dt -> dt.getEntries().stream())
                     .filter(e -> symbol.getObjectType().equals(e.getObjectType()))
                     .map(e -> {
                         MtbDescriptionTypeDto dto = new MtbDescriptionTypeDto();
                         dto.setUuid(UUID.fromString(e.getDescriptionTypeEntity().getUuid()));
                         return dto;
                     })
                     .toList();
    }

    /**
     * Adds a plain access entry, without the owner flags from setOwnerUserAccess, for a calling
     * user who has none yet. Applications and user admins are skipped, so no access entry is
     * created for them.
     */
    private void ensureCallingUserAccess(RepositoryEntity repository) {
        if (accessBean.isApplication() || accessBean.isUserAdmin()) {
            return;
        }

        UserEntity callingUser = accessBean.getCallingUser();
        // A count query is used so an existing entry is detected without loading it. A count above
        // zero leaves the repository untouched.
        boolean hasAccess = entityManager.createNamedQuery("repository.userAccessCount", Long.class)
                                         .setParameter("repository", repository)
                                         .setParameter("user", callingUser)
                                         .getSingleResult() > 0;
        if (hasAccess) {
            return;
        }

        RepositoryAccessEntity userAccess = new RepositoryAccessEntity(callingUser, repository);
        entityManager.persist(userAccess);
        loggingBean.logCreate("RepositoryAccessEntity", userAccess.getUuid());
        repository.getRepositoryAccess().add(userAccess);
        callingUser.getRepositories().add(userAccess);
    }

    /**
     * Same pattern as getRepository: no match gives an empty Optional instead of an exception.
     */
    public Optional<DirectoryEntity> getDirectory(UUID uuid) {
        try {
            return Optional.of(entityManager.createNamedQuery("repository.directoryByUuid", DirectoryEntity.class)
                                            .setParameter("uuid", uuid.toString())
                                            .getSingleResult());
        } catch (NoResultException e) {
            return Optional.empty();
        }
    }

    /**
     * The count query returns 0 rather than no row when nothing matches; the NoResultException
     * branch is a fallback that also answers false. A null directory id is the root directory, as
     * the error text in validateNameInDirectory shows.
     */
    public boolean existsRepositoryWithNameInDirectory(final String repositoryName, final Long directoryId) {
        try {

            return entityManager.createNamedQuery("repository.existsRepositoryWithNameInDirectory", Long.class)
                                .setParameter("name", repositoryName)
                                .setParameter("directoryId", directoryId)
                                .getSingleResult() > 0;
        } catch (NoResultException e) {
            return false;
        }
    }

    /**
     * Order matters: the permission check runs first, then field validation, then the
     * configuration template and owner are resolved. Only after that are entities created, either
     * by copying a template repository or by building a new one with a snapshot, languages and
     * owner access. The result is read back from the created entity.
     */
    public MtbRepositoryDto createRepository(MtbRepositoryDto repositoryDto) {

        if (createRepositoryForbidden()) {
            throw new ForbiddenException();
        }

        validateCreateRepository(repositoryDto);

        // The configuration template is only used on the non-template path, where it supplies the
        // snapshot config. An id that matches no template is a bad request.
        ConfigurationTemplateEntity template = null;
        if (repositoryDto.getConfiguration().isValueProvided()) {
            template = configurationTemplateBean.getConfigurationTemplate(repositoryDto.getConfiguration().getValue())
                                                .orElseThrow(() -> new BadRequestException(
                                                    "No configuration template found for the provided id."));
        }

        // Owner resolution has three cases. An explicit null is rejected. A provided UUID is
        // allowed only for admins and must match an existing user. An absent owner falls back to
        // the calling user.
        final UserEntity ownerEntity = repositoryDto.getOwner()
                                                    .ifExplicitNullThrow(() -> new BadRequestException(
                                                        "Owner can not be null."))
                                                    .map(ownerUuid -> {
                                                        if (!accessBean.isAdminAccess()) {
                                                            throw new BadRequestException(
                                                                "Specifying owner is only allowed for admin.");
                                                        }

                                                        return userBean.getUserBy(ownerUuid)
                                                                       .orElseThrow(() -> new NotFoundException(
                                                                           "No user found with the provided owner id."));
                                                    })
                                                    .orElse(() -> accessBean.getCallingUser());

        RepositoryEntity repository;
        // A template repository id switches to the copy path. The requested languages must then be
        // a subset of the template's languages.
        final boolean fromTemplate = repositoryDto.getTemplateRepository().isValueProvided();
        if (fromTemplate) {
            UUID templateRepositoryUuid = repositoryDto.getTemplateRepository().getValue();
            RepositoryEntity templateRepository = validateAndGetRepository(templateRepositoryUuid);
            validateTemplateRepository(templateRepository);

            // -1 means no default language has been chosen yet. It can reach copyRepository
            // unchanged when no languages are requested and the template has no default.
            long defaultLanguageId = -1;
            if (repositoryDto.getLanguages() == null || repositoryDto.getLanguages().isEmpty()) {
                Optional<LanguageEntity> templateDefaultLanguage =
                    templateRepository.getLanguages().stream().filter(LanguageEntity::isDefaultLanguage).findFirst();
                if (templateDefaultLanguage.isPresent()) {
                    defaultLanguageId = templateDefaultLanguage.get().getId();
                }
            } else {

                List<MtbLiveLanguageDto> languages = repositoryDto.getLanguages().stream().toList();

                // Collects requested language UUIDs that match none of the template's languages.
                // Only the first such UUID is reported.
                List<UUID> unavailableLanguages = languages.stream()
                                                           .map(MtbLiveLanguageDto::getUuid)
                                                           .filter(uuid -> templateRepository.getLanguages()
                                                                                             .stream()
                                                                                             .noneMatch(lang -> UUID
                                                                                                 .fromString(
                                                                                                     lang.getUuid())
                                                                                                 .equals(uuid)))
                                                           .toList();
                if (!unavailableLanguages.isEmpty()) {
                    UUID uuid = unavailableLanguages.stream().findFirst().get();
                    throw new NotFoundException("Language with id %s does not exist".formatted(uuid));
                }

                // Finds the template's default language, but only if the request includes it
                // exactly once. For example, with template languages A (default, id 5) and B (id
                // 7), a request for [A, B] sets defaultLanguageId to 5, while a request for [B]
                // leaves it at -1.
                Optional<LanguageEntity> templateDefaultLanguage =
                    templateRepository.getLanguages()
                                      .stream()
                                      .filter(templateLang -> languages.stream()
                                                                      .filter(lang -> lang.getUuid()
                                                                                          .equals(UUID.fromString(
                                                                                              templateLang.getUuid())))
                                                                      .count() == 1)
                                      .filter(LanguageEntity::isDefaultLanguage)
                                      .findFirst();
                if (templateDefaultLanguage.isPresent()) {
                    defaultLanguageId = templateDefaultLanguage.get().getId();
                }

                // The requested default must agree with the template's default whenever that is
                // included. [A, B] with no default keeps 5. [A, B marked default] is rejected
                // because 7 differs from 5. [B marked default] is accepted with 7. [B] with no
                // default falls back to the first requested language's id. Two or more requested
                // defaults are always rejected.
                List<MtbLiveLanguageDto> defaultLanguages = languages.stream()
                                                                     .filter(MtbLiveLanguageDto::isDefaultLanguage)
                                                                     .toList();
                if (defaultLanguages.isEmpty()) {
                    if (defaultLanguageId == -1) {
                        defaultLanguageId = languages.getFirst().getId();
                    }

                } else {
                    if (defaultLanguages.size() != 1) {
                        throw new BadRequestException("Cannot have two or more default language");
                    } else if (defaultLanguages.getFirst().getId() != defaultLanguageId && defaultLanguageId != -1) {
                        throw new BadRequestException(
                            "The default language from the template repository is included and cannot be overridden");
                    } else {
                        defaultLanguageId = defaultLanguages.getFirst().getId();
                    }
                }
            }

            // A directory UUID that matches nothing gives null here, which copyRepository receives
            // as the target. validateCommon has already rejected unknown directory ids.
            DirectoryEntity targetDirectory = directoryFrom(repositoryDto).orElse(null);

            // The copy is built with the requested name, the resolved owner and the chosen default
            // language.
            repository = copyRepository(templateRepository,
                                        repositoryDto.getName().getValue(),
                                        ownerEntity,
                                        defaultLanguageId,
                                        targetDirectory);

        } else {
            
            // The template flag defaults to false when not provided. Persisting the repository
            // first gives it the identity that the snapshot, languages and access entry refer to.
            repository = new RepositoryEntity();
            repository.setName(repositoryDto.getName().getValue());
            repository.setOwner(ownerEntity);

            repository.setTemplate(repositoryDto.getTemplate().orElse(false));

            entityManager.persist(repository);
            loggingBean.logCreate("RepositoryEntity", repository.getUuid());

            SnapshotEntity snapshot = new SnapshotEntity("Default");
            snapshot.setRepository(repository);
            // Without a configuration template the snapshot config stays null. getConfiguration
            // then answers with the standard configuration.
            snapshot.setConfig(template != null ? template.getConfig() : null);
            repository.getSnapshots().add(snapshot);
            entityManager.persist(snapshot);
            loggingBean.logCreate("SnapshotEntity", snapshot.getId().toString());

            // The colour scheme has three cases. A provided UUID sets the found scheme;
            // validateCommon already rejected unknown ones. An explicit null clears it. An absent
            // value applies the server default, or null if none exists.
            repositoryDto.getColorScheme()
                         .flatMap(colorSchemeBean::getColorSchemeByUuid)
                         .ifProvided(repository::setColorScheme)
                         .ifExplicitNull(repository::setColorScheme)
                         .ifNotProvided(() -> repository.setColorScheme(colorSchemeBean.getDefaultColorScheme()
                                                                                       .orElse(null)));

            // Only a provided directory is applied. An explicit null and an absent value both
            // leave the new repository in the root directory.
            repositoryDto.getDirectory().map(UUID::fromString).flatMap(this::getDirectory)
                         .ifProvided(repository::setDirectory);

            // With languages given, exactly one must be marked default. An empty or missing list
            // falls back to a single default English language.
            validateLanguages(repositoryDto.getLanguages());

            if (ValidationUtils.nullOrEmpty(repositoryDto.getLanguages())) {
                createLanguage(repository, "English", "en_GB", true);
            } else {
                repositoryDto.getLanguages().forEach(
                    language -> createLanguage(repository, language.getName(),
                                               language.getLocale().name(),
                                               language.isDefaultLanguage()));
            }

            // The creator-designated owner gets the same full owner access as the draft
            // repository's owner.
            RepositoryAccessEntity userAccess = new RepositoryAccessEntity(ownerEntity, repository);
            setOwnerUserAccess(userAccess);
            entityManager.persist(userAccess);
            loggingBean.logCreate("RepositoryAccessEntity", userAccess.getUuid());

            repository.getRepositoryAccess().add(userAccess);
            ownerEntity.getRepositories().add(userAccess);
        }

        return repositoryDtoFrom(repository);
    }

    /**
     * Only an admin or the current owner may update. Each provided field is applied to the managed
     * entity and written at commit. Absent fields are left unchanged, and the last-modified date
     * is always refreshed.
     */
    public void updateRepository(UUID repositoryUuid, MtbRepositoryDto repositoryDto) {
        if (updateOrDeleteRepositoryForbidden(repositoryUuid)) {
            throw new ForbiddenException();
        }

        RepositoryEntity repository = validateUpdateRepository(repositoryUuid, repositoryDto);

        repositoryDto.getName().ifProvided(repository::setName);

        // Changing the owner needs admin access only when the repository already has one. An
        // ownerless repository can be claimed without admin rights.
        if (repositoryDto.getOwner().isValueProvided()) {
            if (repository.getOwner() != null && !accessBean.isAdminAccess()) {
                throw new ForbiddenException("Admin privileges needed to change the owner.");
            }

            String ownerUuid = repositoryDto.getOwner().getValue();
            UserEntity ownerEntity = userBean.getUserBy(ownerUuid)
                                             .orElseThrow(() -> new NotFoundException(
                                                 "No user found with the provided owner id."));

            repository.setOwner(ownerEntity);
        }

        // An explicit null template flag never gets here, because validateCommon rejects it.
        repositoryDto.getTemplate().ifProvided(repository::setTemplate);

        // Unlike creation, an absent colour scheme or directory leaves the current value as it is.
        // An explicit null clears it.
        repositoryDto.getColorScheme()
                     .flatMap(colorSchemeBean::getColorSchemeByUuid)
                     .ifExplicitNullOrProvided(repository::setColorScheme);

        repositoryDto.getDirectory().map(UUID::fromString).flatMap(this::getDirectory)
                     .ifExplicitNullOrProvided(repository::setDirectory);

        repository.setLastModifiedDate(Instant.now());
        loggingBean.logUpdate("RepositoryEntity", repositoryUuid.toString());
    }

    /**
     * Permanently removes the repository and everything reachable from it in the database, after
     * existence and owner-or-admin checks. markRepositoryAsDeleted is the soft alternative.
     */
    public void deleteRepository(UUID uuid) {

        RepositoryEntity repositoryEntity = getRepository(uuid).orElseThrow(() -> new NotFoundException(
            "Repository with id %s does not exist.".formatted(uuid)));

        if (updateOrDeleteRepositoryForbidden(repositoryEntity)) {
            throw new ForbiddenException();
        }

        // Deletion works on the numeric id because the graph deletion addresses rows by primary
        // key, not by UUID.
        deleteRepository(repositoryEntity.getId());
        loggingBean.logDelete("RepositoryEntity", uuid.toString());
    }

    /**
     * Deletes the repository row and all rows that depend on it through foreign keys, using a JDBC
     * connection from the data source rather than the EntityManager. The connection is closed by
     * try-with-resources and the lock is released in finally, whether the deletion succeeds or
     * fails.
     */
    private void deleteRepository(long repositoryId) {
        // computeIfAbsent gives every caller deleting the same id the same lock, so a second
        // deletion of that id waits until the first has finished.
        ReentrantLock lock = lockMap.computeIfAbsent(repositoryId, id -> new ReentrantLock());
        lock.lock(); 
        try (Connection conn = dataSource.getConnection()) {
            Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Starting deletion of repository: " + repositoryId);

            // The schema is read from the live connection, and the dependency graph is built
            // outward from the repository table. The rows to delete are those linked to the given
            // repository id.
            DbSchema schema = new DbSchema(conn);
            Table root = schema.getTable("repository");
            TableGraph tableGraph = new TableGraph(schema, root);
            GraphOperations copyOps = new GraphOperations(tableGraph, repositoryId);

            // Two foreign keys are marked as ignored before deleting. ifPresent makes each call a
            // no-op when that table is not part of the graph.
            copyOps.getTableOperations("object_link").ifPresent(tableOps -> tableOps.addIgnoredForeignKey("fk_doc"));
            copyOps.getTableOperations("plugin_relation").ifPresent(tableOps -> tableOps.addIgnoredForeignKey("fk_child"));

            // The callback receives each table as it is deleted, together with a running count.
            // The count is turned into a percentage of the total: 250 of 1000 logs 25%.
            copyOps.deleteTables((table, count) -> {
                double total = copyOps.getTotalCount();
                int progress = (int) ((count / total) * 100);
                Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Deleted " + table + ": " + progress + "% complete.");
            });
            Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Deleted repository: " + repositoryId);
        } catch (Exception ex) {
            // Any failure, from getting the connection to deleting rows, is logged with its cause
            // and turned into a server error that carries the repository id.
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Failed to delete repository with id " + repositoryId, ex);
            throw new InternalServerErrorException("Failed to delete repository with id " + repositoryId, ex);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs in its own new transaction, so the status change is committed on its own and does not
     * depend on the caller's transaction.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void markRepositoryAsDeleted(UUID uuid) {

        RepositoryEntity repository = getRepository(uuid).orElseThrow(() -> new NotFoundException(
            "Repository with id %s does not exist.".formatted(uuid)));

        if (updateOrDeleteRepositoryForbidden(repository)) {
            throw new ForbiddenException();
        }

        // The DELETED status only flags the repository. No rows are removed here.
        repository.setStatus(RepositoryStatus.DELETED);
        updateLastModified(repository);
        loggingBean.logUpdate("RepositoryEntity", uuid.toString());
    }

    /**
     * Applications and user admins may always create repositories. Any other caller needs the
     * canCreateRepository flag on their user entity.
     */
    public boolean createRepositoryForbidden() {
        return !accessBean.isApplication() && !accessBean.isUserAdmin() && !accessBean.getCallingUser()
                                                                                      .canCreateRepository();
    }

    /**
     * An unknown repository throws NotFoundException instead of answering true or false.
     */
    public boolean updateOrDeleteRepositoryForbidden(UUID repositoryUuid) {
        return getRepository(repositoryUuid).map(this::updateOrDeleteRepositoryForbidden)
                                            .orElseThrow(() -> new NotFoundException(
                                                "Repository with id %s does not exist.".formatted(repositoryUuid)));
    }

    /**
     * Allowed only for admin access or when the calling user equals the owner. A repository
     * without an owner is therefore forbidden to every non-admin.
     */
    private boolean updateOrDeleteRepositoryForbidden(RepositoryEntity repository) {
        return !accessBean.isAdminAccess() && !accessBean.getCallingUser().equals(repository.getOwner());
    }

    /**
     * Answers true only when no repository has this UUID; it never throws for a missing one.
     */
    public boolean repositoryDoesNotExist(UUID repositoryUuid) {
        return getRepository(repositoryUuid).isEmpty();
    }

    /**
     * Returns the default workspace's stored configuration. A null config, as left by a snapshot
     * created without a configuration template, falls back to the standard configuration.
     */
    public String getConfiguration(UUID repo) {

        RepositoryEntity repositoryEntity = validateAndGetRepository(repo);

        String config = repositoryEntity.getDefaultWorkspace().getConfig();

        if (config == null) {
            return RepositoryConfigurationFactory.getStandardConfiguration();
        }
        return config;
    }

    /**
     * Admin callers get every privilege once the repository is confirmed to exist. Everyone else
     * is looked up by their own user id.
     */
    public Optional<Privileges> getPrivileges(UUID repositoryUuid) {
        if (accessBean.isAdminAccess()) {
            validateAndGetRepository(repositoryUuid);

            return Optional.of(new Privileges(Privileges.Privilege.all()));
        }

        return getPrivileges(repositoryUuid, accessBean.getUserId());
    }

    /**
     * Collects the user's direct privilege value plus the value of each group of theirs that has
     * access. For example, a direct entry and one matching group give two values, and no matching
     * entries give an empty Optional. Unknown repositories and users throw, and administrators get
     * all privileges.
     */
    public Optional<Privileges> getPrivileges(UUID repositoryUuid, String userId) {
        RepositoryEntity repositoryEntity = validateAndGetRepository(repositoryUuid);

        Optional<UserEntity> userEntity = userBean.getUserBy(userId);
        if (userEntity.isEmpty()) {
            throw new NotFoundException("No user found with the provided id '%s'.".formatted(userId));
        }

        if (userEntity.get().isAdministrator()) {
            return Optional.of(new Privileges(Privileges.Privilege.all()));
        }

        // The direct privilege query is read with JPQLResultSet. Only the first row is consumed,
        // so at most one direct value is added.
        List<Long> privBits = new ArrayList<>();
        JPQLResultSet rs;
        rs = new JPQLResultSet(entityManager.createNamedQuery("repository.userPrivileges")
                                            .setParameter("userID", userId)
                                            .setParameter("repositoryID", repositoryEntity.getId())
                                            .getResultList());

        if (rs.nextRow()) {
            // skip the first column, only the privilege bits are used
            rs.nextString(); 
            privBits.add(rs.nextLong());
        }

        // A native query is needed here, and it returns every group access entry of the
        // repository. Membership is then checked in memory against the user's groups.
        rs = new JPQLResultSet(entityManager.createNativeQuery(SQL_GROUP_PRIVILEGES)
                                            .setParameter(1, repositoryEntity.getId())
                                            .getResultList());
        while (rs.nextRow()) {
            String groupId = rs.nextString(); 
            long groupPriv = rs.nextLong();
            if (isUserInGroup(userEntity.get(), groupId)) {
                privBits.add(groupPriv);
            }
        }

        // The collected values are handed to Privileges together. An empty list means the user has
        // no access at all, which the caller sees as an empty Optional.
        return privBits.isEmpty() ? Optional.empty() : Optional.of(new Privileges(privBits.toArray(Long[]::new)));
    }

    /**
     * Compares group UUID strings exactly, so a differently cased UUID would not match.
     */
    private boolean isUserInGroup(UserEntity userEntity, String groupUUID) {
        return userEntity.getGroups().stream()
                         .map(GroupEntity::getUuid)
                         .anyMatch(groupUUID::equals);
    }

    /**
     * On creation the name must be both present and non-null. The name and directory pair must be
     * free, and the shared field checks apply as well.
     */
    private void validateCreateRepository(MtbRepositoryDto repositoryDto) {
        if (repositoryDto.getName().isNotProvided()) {
            throw new BadRequestException("Missing name when creating repository.");
        }

        if (repositoryDto.getName().isExplicitNull()) {
            throw new BadRequestException("Repository name can not be null.");
        }

        validateNameInDirectoryWhenCreating(repositoryDto);
        validateCommon(repositoryDto);
    }

    /**
     * The source must be flagged as a template, and the server must have repository templates
     * enabled. Otherwise the copy is refused with a bad request.
     */
    private void validateTemplateRepository(RepositoryEntity repository) {
        if (!repository.isTemplate()) {
            throw new BadRequestException("Template repository given is not a template");
        }
        if (!serverBean.useRepositoryTemplates()) {
            throw new BadRequestException("Use of repository templates in the server is not supported");
        }
    }

    /**
     * On update the name may be absent but not explicitly null. The uniqueness check only runs
     * when the name or directory actually changes.
     */
    private RepositoryEntity validateUpdateRepository(UUID repositoryUuid, MtbRepositoryDto repositoryDto) {
        RepositoryEntity repositoryEntity = getRepository(repositoryUuid).orElseThrow(() -> new NotFoundException(
            "Repository with id %s does not exist.".formatted(repositoryUuid)));

        if (repositoryDto.getName().isExplicitNull()) {
            throw new BadRequestException("Repository name can not be null.");
        }

        validateNameInDirectoryWhenUpdating(repositoryDto, repositoryEntity);

        validateCommon(repositoryDto);

        return repositoryEntity;
    }

    private void validateCommon(MtbRepositoryDto repositoryDto) {
        // Checks that a provided owner UUID belongs to an existing user and that the owner is not
        // explicitly null. The same holds for the colour scheme and directory below.
        repositoryDto.getOwner()
                     .flatMap(userBean::getUserBy)
                     .ifUnmappedThrow(uuid -> new BadRequestException("No user found with the provided owner id: " + uuid))
                     .ifExplicitNullThrow(() -> new BadRequestException("Owner can not be null."));

        // An explicit null template flag is rejected, because the entity's template flag must be
        // true or false.
        repositoryDto.getTemplate().ifExplicitNullThrow(() -> new BadRequestException("Template can not be null."));

        repositoryDto.getColorScheme()
                     .flatMap(colorSchemeBean::getColorSchemeByUuid)
                     .ifUnmappedThrow(uuid -> new BadRequestException(
                         "A color scheme with the provided id %s does not exist.".formatted(uuid)));

        // A directory id that is not a valid UUID gets the same "does not exist" error as a
        // well-formed id with no directory.
        repositoryDto.getDirectory()
                     .mapCatch(UUID::fromString, IllegalArgumentException.class, (uuid, ex) -> new BadRequestException(
                         "A directory with the provided id %s does not exist.".formatted(uuid)))
                     .flatMap(this::getDirectory)
                     .ifUnmappedThrow(uuid -> new BadRequestException(
                         "A directory with the provided id %s does not exist.".formatted(uuid)));
    }

    /**
     * The directory resolved from the request, or the root directory when absent, is where the new
     * name must be free.
     */
    private void validateNameInDirectoryWhenCreating(MtbRepositoryDto repositoryDto) {
        validateNameInDirectory(repositoryDto.getName().getValue(), directoryFrom(repositoryDto));
    }

    /**
     * Works out the effective name and directory after the update, with absent fields falling back
     * to current values. It checks them only when they differ from the current pair. Otherwise
     * renaming to the same name in the same directory would find the repository itself and be
     * rejected.
     */
    private void validateNameInDirectoryWhenUpdating(MtbRepositoryDto repositoryDto, RepositoryEntity repository) {
        if (repositoryDto.getName().isValueProvided() || repositoryDto.getDirectory().isExplicitNullOrProvided()) {
            String candidateName = repositoryDto.getName().orElse(repository::getName);
            Optional<DirectoryEntity> candidateDir = repositoryDto.getDirectory().isExplicitNullOrProvided() ? directoryFrom(
                repositoryDto) : directoryFrom(repository);

            Long currentDirId = directoryFrom(repository).map(DirectoryEntity::getId).orElse(null);
            Long candidateDirId = candidateDir.map(DirectoryEntity::getId).orElse(null);
            if (!Objects.equals(candidateName, repository.getName()) || !Objects.equals(candidateDirId, currentDirId)) {
                validateNameInDirectory(candidateName, candidateDir);
            }

        }
    }

    /**
     * The error names the directory, or says "root directory" when the repository would sit at the
     * root.
     */
    private void validateNameInDirectory(String repositoryName, Optional<DirectoryEntity> directory) {
        if (existsRepositoryWithNameInDirectory(repositoryName, directory.map(DirectoryEntity::getId).orElse(null))) {
            throw new BadRequestException("There is already a repository named '%s' in the %s.".formatted(repositoryName,
                                                                                                          directory.map(
                                                                                                              directoryEntity -> "directory " + directoryEntity.getName())
                                                                                                                    .orElse(
                                                                                                                        "root directory")));
        }
    }

    /**
     * Null or empty lists pass, because the caller then creates the default English language. Zero
     * or two or more defaults are rejected.
     */
    private void validateLanguages(List<MtbLiveLanguageDto> languages) {
        if (languages == null || languages.isEmpty()) {
            return; 
        }

        long defaultCount = languages.stream().filter(MtbLiveLanguageDto::isDefaultLanguage).count();
        if (defaultCount != 1) {
            throw new BadRequestException("Exactly one language must be marked as default.");
        }
    }

    /**
     * Gives an empty Optional when the directory is absent, explicitly null or unknown.
     */
    private Optional<DirectoryEntity> directoryFrom(MtbRepositoryDto repositoryDto) {
        return repositoryDto.getDirectory().map(UUID::fromString).flatMap(this::getDirectory).toOptional();
    }

    private Optional<DirectoryEntity> directoryFrom(RepositoryEntity repository) {
        return Optional.ofNullable(repository.getDirectory());
    }

    /**
     * Derives the language flag from the locale string and links the language to the repository.
     * It is also added to the repository's in-memory collection so later reads in this transaction
     * include it.
     */
    private void createLanguage(RepositoryEntity repository, String languageName, String locale, boolean isDefault) {
        LanguageEntity languageEntity = new LanguageEntity(languageName, LiveLocales.flagFrom(locale), null);
        languageEntity.setRepositoryEntity(repository);
        languageEntity.setDefaultLanguage(isDefault);
        entityManager.persist(languageEntity);
        loggingBean.logCreate("LanguageEntity", languageEntity.getUuid());
        repository.getLanguages().add(languageEntity);
    }

    private void updateLastModified(RepositoryEntity repository) {
        repository.setLastModifiedDate(Instant.now());
    }

    /**
     * Copies in two steps. TemplateBean creates the new repository row and returns its id, and the
     * entity is then loaded by that id. CopyRepositoryBean then copies the template's content into
     * it using the chosen default language.
     */
    private RepositoryEntity copyRepository(RepositoryEntity template, String title, UserEntity owner, long defaultLanguageId, DirectoryEntity targetDirectory) {
     
        long repositoryId = templateBean.copyRepository(title, targetDirectory, template.getId(), owner.getUserId());

        RepositoryEntity repositoryEntity = entityManager.find(RepositoryEntity.class, repositoryId);

        copyRepositoryBean.copyFromTemplate(template, repositoryId, defaultLanguageId);

        return repositoryEntity;
    }

    /**
     * Turns on the eight permission flags given to a repository's owner. Access added by
     * ensureCallingUserAccess does not get them.
     */
    private void setOwnerUserAccess(RepositoryAccessEntity userAccess) {
        userAccess.setThrowOut(true);
        userAccess.setSnapshotLock(true);
        userAccess.setLanguageEdit(true);
        userAccess.setSnapshotCreate(true);
        userAccess.setManageUsers(true);
        userAccess.setManageLayers(true);
        userAccess.setManageLists(true);
        userAccess.setLockPrefix(true);
    }

    /**
     * A repository without an owner gives a null owner id. Null directory and color scheme become
     * null UUIDs.
     */
    private MtbRepositoryDto repositoryDtoFrom(RepositoryEntity repositoryEntity) {
        // Used both for query results in getRepositories and for the newly created repository in
        // createRepository. Every field is wrapped as a provided value, or an explicit null when
        // missing.
        MtbRepositoryDto mtbRepositoryDto = new MtbRepositoryDto();
        mtbRepositoryDto.setUuid(UUID.fromString(repositoryEntity.getUuid()));
        mtbRepositoryDto.setName(InputField.ofNullable(repositoryEntity.getName()));
        mtbRepositoryDto.setOwner(InputField.ofNullable(ValidationUtils.nullOrProperty(repositoryEntity.getOwner(),
                                                                                       UserEntity::getUserId)));
        mtbRepositoryDto.setDirectory(InputField.ofNullable(ValidationUtils.nullOrProperty(repositoryEntity.getDirectory(),
                                                                                           DirectoryEntity::getUuid)));
        mtbRepositoryDto.setColorScheme(InputField.ofNullable(ValidationUtils.nullOrProperty(repositoryEntity.getColorScheme(),
                                                                              ColorSchemeEntity::getUuid)));
        mtbRepositoryDto.setTemplate(InputField.ofNullable(repositoryEntity.isTemplate()));
        return mtbRepositoryDto;
    }

    private String prepareNativeSQL(String sql, String... params) {
        String[] parts = sql.split("\\?");

        StringBuilder builder = new StringBuilder();

        int paramIndex = 0;

        if (sql.startsWith("?")) {
            builder.append(params[0]);
            paramIndex++;
        }

        for (int i = paramIndex; i < parts.length; i++) {
            builder.append(parts[i]);

            if (paramIndex < params.length) {
                builder.append(params[i]);
            }

            paramIndex++;
        }

        return builder.toString();
    }

}
