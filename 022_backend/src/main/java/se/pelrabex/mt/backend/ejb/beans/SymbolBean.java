/*
 * Stateless EJB service that creates, updates and removes symbols in a repository's default
 * workspace snapshot, and reads symbol revisions, properties and deleted symbols. Each write
 * method first resolves the repository (and the symbol, for update and delete), then checks
 * repository access through AccessBean; update and delete also check write permission on the
 * symbol. Request values come as InputField wrappers on MtbSymbolDto, which separate an explicit
 * null, a given value and an absent field, and each field is checked and copied onto the managed
 * SymbolEntity. Prefix and reference id uniqueness, object types, title rows, document links and
 * model breakdowns are handled by shared helpers and by applyBreakdowns, which both create and
 * update call. Create persists the entity, links it into the default snapshot and returns a DTO
 * built from the entity; update changes the managed entity in place.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.EJBException;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.core.Response;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import se.pelrabex.config.repository.IRepositoryConfiguration;
import se.pelrabex.mt.backend.ConflictException;
import se.pelrabex.mt.backend.dto.MtbRawTitleDto;
import se.pelrabex.mt.backend.dto.MtbSymbolDto;
import se.pelrabex.mt.backend.dto.MtbTitleDto;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.AlternativeObjectType;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.ObjectType;
import se.pelrabex.mt.backend.dto.documents.MtbDocumentIdDto;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.ejb.Privileges;
import se.pelrabex.mt.backend.utils.EjbExceptionUtils;
import se.pelrabex.mt.backend.web.db.entities.BreakDownEntity;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocLinkEntity;
import se.pelrabex.mt.backend.web.db.entities.GroupEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.PermissionGroupEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SnapshotEntity;
import se.pelrabex.mt.backend.web.db.entities.SnapshotRemovalHistoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolLanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolPropertyEntity;
import se.pelrabex.mt.backend.web.db.entities.UserEntity;

/**
 * Container-managed transactions with REQUIRED: every public method joins the caller's transaction
 * or starts its own, so all entity changes one call makes are committed together.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class SymbolBean {

  /**
   * Injected entity manager for the "mt-backend" persistence unit; entities loaded through it stay
   * managed for the transaction, which is why updateSymbol changes fields without calling persist
   * or merge.
   */
  @PersistenceContext(unitName = "mt-backend")
  EntityManager entityManager;

  /**
   * Supplies the caller's permission group, which createSymbol passes to the permission template
   * resolver.
   */
  @Inject
  private RequestInfo requestInfo;

  @Inject
  private LoggingBean loggingBean;

  @Inject
  private RepositoryBean repositoryBean;

  /**
   * Source of every access decision below: repository access, symbol write permission, admin
   * status, privileges, the calling user and its repository access record.
   */
  @Inject
  private AccessBean accessBean;

  @Inject
  private LanguageBean languageBean;

  @Inject
  private UserBean userBean;

  @Inject
  private GroupBean groupBean;

  @Inject
  private PermissionTemplateBean permissionTemplateBean;

  /**
   * Links new symbols into the default workspace snapshot and removes deleted ones from it.
   */
  @Inject
  private SnapshotBean snapshotBean;

  /**
   * Resolves breakdown target models to their latest revision in applyBreakdowns.
   */
  @Inject
  private ModelBean modelBean;

  /**
   * Checks a parsed object type against the repository configuration that
   * repositoryConfigurationBean returns.
   */
  @Inject
  private RepositoryConfigurationValidator repositoryConfigurationValidator;

  @Inject
  private RepositoryConfigurationBean repositoryConfigurationBean;

  /**
   * Returns all revisions of a symbol based on the repository uuid and symbol
   * uuid, ordered with latest revision first.
   *
   * @param symbolUuid
   *        the symbol uuid to check for
   * @param repoUuid
   *        the repository uuid
   * @return a list of symbol revision, ordered descending on revision
   */
  public List<SymbolEntity> getSymbolRevisionsByUuidAndRepoUuid(final UUID symbolUuid, final UUID repoUuid) {
    // UUIDs are bound in string form; newest-first ordering comes from the named query, and
    // findLatestSymbolByUuidAndRepoUuid depends on it when it takes the first element.
    return entityManager.createNamedQuery("SymbolEntity.findSymbolsByUuidAndRepoUuid", SymbolEntity.class) //
        .setParameter("symbolUuid", symbolUuid.toString()) //
        .setParameter("repoUuid", repoUuid.toString()) //
        .getResultList();
  }

  /**
   * Treats the first row of the named query as the latest revision, so an empty result gives
   * Optional.empty; createSymbol uses it to continue the revision chain of a symbol removed
   * earlier from the snapshot.
   */
  public Optional<SymbolEntity> findLatestSymbolByUuidAndRepoId(final UUID symbolUuid, final long repoId) {
    return entityManager.createNamedQuery("SymbolEntity.findAllSymbolRevisionsByUuid", SymbolEntity.class)
        .setParameter("symbolUuid", symbolUuid.toString()) //
        .setParameter("repoId", repoId) //
        .getResultList() //
        .stream() //
        .findFirst();
  }

  /**
   * Same first-row rule over the ordered revision list, keyed by repository uuid instead of id.
   */
  public Optional<SymbolEntity> findLatestSymbolByUuidAndRepoUuid(final UUID symbolUuid, final UUID repoUuid) {
    return getSymbolRevisionsByUuidAndRepoUuid(symbolUuid, repoUuid).stream().findFirst();
  }

  /**
   * Turns a missing symbol into a 404; updateSymbol and deleteSymbol call it before their access
   * checks, so an unknown symbol yields 404 rather than 403.
   */
  public SymbolEntity validateAndGetSymbol(final UUID symbolUuid, final long repositoryId) {
    return getSymbolByUuid(symbolUuid, repositoryId)
        .orElseThrow(() -> new NotFoundException("Symbol with uuid %s does not exist.".formatted(symbolUuid)));
  }

  /**
   * Steps run in a fixed order: lookups, access and prefix-lock checks, object type, owner,
   * permissions, alternative type, reference id, prefix, titles, documents, revision continuation,
   * then persist, breakdowns and snapshot linking. addSymbolToSnapshot takes symbolEntity.getId(),
   * which is only read after persist.
   */
  public MtbSymbolDto createSymbol(final MtbSymbolDto symbolDto, final UUID repositoryUuid) {
    final RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
    final SnapshotEntity defaultSnapshot = repositoryEntity.getDefaultWorkspace();
    final IRepositoryConfiguration configuration = repositoryConfigurationBean
        .getRepositoryConfiguration(repositoryUuid);

    // Only repository access is checked here, since there is no symbol yet to hold a write
    // permission.
    if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
      throw new ForbiddenException("Access to repository with id %s is not permitted.".formatted(repositoryUuid));
    }

    // Only a request that gives prefixLocked a value needs the LOCK_PREFIX privilege.
    validateLockPrefixPrivilege(symbolDto, repositoryUuid);

    // Object type is mandatory on create: explicit null and an absent field both give 400, and a
    // given string must parse as an ObjectType and be allowed by the repository configuration.
    final ObjectType objectType = symbolDto.getObjectType() //
        .ifExplicitNullThrow(() -> new BadRequestException("Object type can not be null.")) //
        .ifNotProvidedThrow(() -> new BadRequestException("Object type must be provided.")) //
        .map(objectTypeString -> validateAndGetObjectType(objectTypeString, configuration)) //
        .getValue();

    // Create the new symbol
    final SymbolEntity symbolEntity = new SymbolEntity(objectType.name());
    symbolEntity.setRepositoryEntity(repositoryEntity);

    // Only admins may specify an owner; otherwise the calling user becomes the owner.
    final UserEntity ownerEntity = symbolDto.getOwner() //
        .ifExplicitNullThrow(() -> new BadRequestException("Owner can not be null.")) //
        .map(ownerUuid -> {
          // Non-admins get 403 for any owner value, even their own uuid; the user lookup runs only
          // after this check, and an unknown uuid gives 404.
          if (!accessBean.isAdminAccess()) {
            throw new ForbiddenException("Admin privileges needed to specify owner.");
          }
          return userBean.getUserBy(ownerUuid).orElseThrow(() -> new NotFoundException("No user found with the provided owner id."));
        }) //
        .orElse(() -> accessBean.getCallingUser());

    symbolEntity.setOwner(ownerEntity);

    // Resolve permission template — rejects explicit null with 400
    symbolDto.getGroup().ifExplicitNullThrow(() -> new BadRequestException("Group cannot be null"));
    // An absent group is passed as null, together with the request's permission group, and the
    // resolved template is applied to the new entity.
    permissionTemplateBean.apply(symbolEntity, permissionTemplateBean.resolve(
        repositoryEntity,
        symbolDto.getGroup().toOptional().orElse(null),
        requestInfo.getPermissionGroup()));

    // Handle alternative symbol - fallback if not provided, strict validation if provided
    symbolDto.getAlternativeSymbol() //
        .ifExplicitNullThrow(() -> new BadRequestException("Alternative type can not be null.")) //
        .ifNotProvided(()->{
          // Apply fallback
           final List<AlternativeObjectType> alternativeObjectTypes = objectType.getAlternativeObjectTypes();
           // Example: an object type listing alternatives [X, Y] gets X; one listing none stores
           // its own name as the alternative.
           symbolEntity.setAlternativeSymbol(
            alternativeObjectTypes.isEmpty() ? objectType.name() : alternativeObjectTypes.getFirst().name());
        }) //
        .ifProvided(alternativeObjectTypeString -> {
           // A given alternative must parse and be accepted by the chosen object type.
           final AlternativeObjectType alternativeObjectType = validateAndGetAlternativeObjectType(objectType, alternativeObjectTypeString);
           symbolEntity.setAlternativeSymbol(alternativeObjectType.name());
        });

    symbolDto.getReferenceId() //
        .ifExplicitNullOrProvided(referenceId -> {
          // An explicit null reference id skips the uniqueness check and is stored as null; a
          // given one already counted in the default snapshot gives 409.
          if (referenceId != null && isReferenceIdUsed(referenceId, defaultSnapshot.getId())) {
            throw new ConflictException("ReferenceId '%s' is in use by another symbol.".formatted(referenceId));
          }
          symbolEntity.setReferenceId(referenceId);
        });

    // Absent prefixLocked means unlocked; any given value already passed the privilege check
    // above.
    symbolEntity.setPrefixLocked(symbolDto.getPrefixLocked().orElse(false));

    symbolDto.getPrefix() //
        .ifExplicitNullOrProvided(prefix -> {
          // validateUniquePrefix ignores null, so an explicit null prefix is stored without a
          // query.
          validateUniquePrefix(prefix, defaultSnapshot.getId());
          symbolEntity.setPrefix(prefix);
        });

    // Titles are a plain map rather than an InputField, so null is the only missing case to
    // reject.
    if (symbolDto.getTitles() == null) {
      throw new BadRequestException("Titles can not be null.");
    }

    // Only title and translated are copied into fresh DTOs for hydrateTitles; raw titles are read
    // from the original input map later in the loop.
    final Map<UUID, MtbTitleDto> inputTitles = new HashMap<>();
    symbolDto.getTitles().forEach((k, v) -> {
      final MtbTitleDto titleDto = new MtbTitleDto();
      titleDto.setTitle(v.getTitle());
      titleDto.setTranslated(v.getTranslated());
      inputTitles.put(k, titleDto);
    });

    Map<UUID, MtbTitleDto> completedTitles = null;
    // Runtime exceptions from another bean arrive wrapped in EJBException; rethrowKnownCause may
    // rethrow the wrapped cause, and if it returns, the original exception propagates.
    try {
      completedTitles = languageBean.hydrateTitles(repositoryUuid, inputTitles);
    } catch (final EJBException e) {
      EjbExceptionUtils.rethrowKnownCause(e);
      throw e;
    }

    // Determine fallback title for when input map doesn't contain an entry for
    // certain languages.
    MtbRawTitleDto fallbackRawDto = symbolDto.getTitles().get(UUID.fromString(repositoryEntity.getDefaultLanguage().getUuid()));
    // If the repository's default language has no input entry, the first entry in the input map's
    // iteration order serves as raw-title fallback; an empty titles map leaves the fallback null.
    if (fallbackRawDto == null && !symbolDto.getTitles().isEmpty()) {
      // If fallback for repo default language is missing in input, just grab the
      // first one provided.
      fallbackRawDto = symbolDto.getTitles().values().iterator().next();
    }
    final MtbRawTitleDto finalFallbackRawDto = fallbackRawDto;

    final List<SymbolLanguageEntity> symbolLanguageEntities = new ArrayList<>();
    // One SymbolLanguageEntity per entry of the hydrated map, so a language missing from the input
    // still gets a row, its title coming from hydrateTitles and its raw title from the fallback
    // entry.
    for (final Map.Entry<UUID, MtbTitleDto> entry : completedTitles.entrySet()) {
      final UUID langUuid = entry.getKey();
      final MtbTitleDto titleDto = entry.getValue();

      // The language is looked up within this repository; an unknown uuid rejects the whole create
      // with 400.
      final LanguageEntity languageEntity = languageBean.getLanguageByUuid(langUuid, repositoryUuid);
      if (languageEntity == null) {
        throw new BadRequestException("Language not found for UUID: " + langUuid);
      }

      final SymbolLanguageEntity symbolLanguageEntity = new SymbolLanguageEntity();

      // A title still null or absent after hydration fails the create; a present one is stored.
      titleDto.getTitle() //
          .ifExplicitNullThrow(() -> new BadRequestException("Title cannot be null")) //
          .ifProvided(symbolLanguageEntity::setTitle) //
          .ifNotProvidedThrow(() -> new BadRequestException("Title not provided and fallback failed for language " + langUuid));

      // Raw Title: Look up in the original input DTO, otherwise use the fallback.
      final MtbRawTitleDto originalDto = symbolDto.getTitles().get(langUuid);
      // Example: input titles for sv (the default) and en; a hydrated de row takes sv's raw title.
      // With only en given, de takes en's raw title instead.
      if (originalDto != null) {
        originalDto.getRawTitle().ifExplicitNullOrProvided(symbolLanguageEntity::setRawTitle);
      } else if (finalFallbackRawDto != null) {
        finalFallbackRawDto.getRawTitle().ifExplicitNullOrProvided(symbolLanguageEntity::setRawTitle);
      }

      // Non-default languages store the given translated flag and fall back to false for null or
      // absent; the default language always stores true and only an explicit false is rejected.
      if (!languageEntity.isDefaultLanguage()) {
        titleDto.getTranslated() //
            .ifProvided(symbolLanguageEntity::setTranslated) //
            .ifExplicitNull(() -> symbolLanguageEntity.setTranslated(false)) //
            .ifNotProvided(() -> symbolLanguageEntity.setTranslated(false));
      } else {
        titleDto.getTranslated().ifProvided(translated -> {
          if (!translated) {
            throw new BadRequestException("The title for the default language cannot be set as not translated.");
          }
        });
        symbolLanguageEntity.setTranslated(true);
      }

      // Both sides of the relation are set: each row points at symbol and language, and
      // setLanguages hands the symbol the full list before persist.
      symbolLanguageEntity.setSymbolEntity(symbolEntity);
      symbolLanguageEntity.setLanguageEntity(languageEntity);
      symbolLanguageEntities.add(symbolLanguageEntity);
    }
    symbolEntity.setLanguages(symbolLanguageEntities);

    // Set external document IDs
    symbolDto.getDocuments() //
        .ifExplicitNullThrow(() -> new BadRequestException("Documents can not be null.")) //
        .ifProvided(documents -> {
          if (!documents.isEmpty()) {
            final List<ExternalDocLinkEntity> externalDocLinkEntities = new ArrayList<>();
            int position = 0;
            for (final MtbDocumentIdDto mtbDocumentIdDto : documents) {
              final ExternalDocLinkEntity externalDocLinkEntity = new ExternalDocLinkEntity();
              externalDocLinkEntity.setDocId(mtbDocumentIdDto.getId());
              externalDocLinkEntity.setSourceId(mtbDocumentIdDto.getSource());
              externalDocLinkEntity.setPosition(position++);
              externalDocLinkEntity.setSymbolEntity(symbolEntity);
              externalDocLinkEntities.add(externalDocLinkEntity);
            }
            symbolEntity.setExternalDocLinks(externalDocLinkEntities);
          }
        });

    // Check if object has been deleted from snapshot - if so, handle
    final SnapshotRemovalHistoryEntity.SnapshotRemovalHistoryID snapshotRemovalHistoryID = new SnapshotRemovalHistoryEntity.SnapshotRemovalHistoryID( //
        defaultSnapshot.getId(), //
        symbolEntity.getUuid());
    // The removal history is keyed by the default snapshot id and the uuid the new entity carries;
    // a record means a symbol with that uuid was removed from the snapshot before.
    final SnapshotRemovalHistoryEntity removalHistoryEntity = entityManager.find(SnapshotRemovalHistoryEntity.class,
        snapshotRemovalHistoryID);

    if (removalHistoryEntity != null) {
      final Optional<SymbolEntity> latestSymbolEntity = findLatestSymbolByUuidAndRepoId( //
          UUID.fromString(symbolEntity.getUuid()), //
          repositoryEntity.getId());

      // Example: latest stored revision 3 makes the new entity revision 4 with parent 3, and
      // revision 3 becomes locked. If no earlier revision exists the entity keeps its initial
      // revision, but the history record is still deleted.
      latestSymbolEntity.ifPresent(latestSymbolVersion -> {
        symbolEntity.setRevision(latestSymbolVersion.getRevision() + 1);
        symbolEntity.setParentRevision(latestSymbolVersion.getRevision());
        latestSymbolVersion.setRevisionLocked(true);
      });

      entityManager.remove(removalHistoryEntity);
    }

    // Creator and last modifier are always the caller, even when an admin named another owner.
    symbolEntity.setLastModifiedBy(accessBean.getCallingUser());
    symbolEntity.setCreatedBy(accessBean.getCallingUser());
    repositoryEntity.setLastModifiedDate(java.time.Instant.now());

    // Persisting first lets applyBreakdowns create BreakDownEntity rows that refer to this symbol.
    entityManager.persist(symbolEntity);

    // Absent breakdowns leave the new symbol with none; explicit null gives 400.
    applyBreakdowns(symbolEntity, repositoryUuid, symbolDto.getBreakdowns());

    snapshotBean.addSymbolToSnapshot(defaultSnapshot.getId(), symbolEntity.getId(), symbolEntity.getUuid());

    loggingBean.logCreate(SymbolEntity.class.getSimpleName(), symbolEntity.getUuid());

    // The returned DTO is built from the stored entity, so it shows defaults and fallbacks chosen
    // above rather than the raw input.
    return symbolDtoFromEntity(symbolEntity);
  }

  /**
   * Partial update of the latest revision: absent fields keep the stored value, explicit nulls
   * either clear a value (reference id, prefix, raw title) or are rejected. All checks that can
   * refuse the request as a whole run before any field is changed.
   */
  public void updateSymbol(final MtbSymbolDto symbolDto, final UUID repositoryUuid, final UUID symbolUuid) {
    final RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
    final SymbolEntity symbolEntity = validateAndGetSymbol(symbolUuid, repositoryEntity.getId());
    final IRepositoryConfiguration configuration = repositoryConfigurationBean
        .getRepositoryConfiguration(repositoryUuid);

    if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
      throw new ForbiddenException("Access to repository with id %s is not permitted.".formatted(repositoryUuid));
    }
    // Update needs both repository access and write permission on this particular symbol.
    if (!accessBean.isSymbolWritable(repositoryEntity.getId(), symbolEntity.getId())) {
      throw new ForbiddenException("Missing write permission on symbol with id %s.".formatted(symbolUuid));
    }

    // A revision-locked symbol may be edited only by a user whose repository access record is
    // edit-approved; no record also gives 403. When getUserId is null the check is skipped.
    if (symbolEntity.isRevisionLocked() && accessBean.getUserId() != null) {
      // Check repository access
      accessBean.loadRepositoryAccessForUser(repositoryUuid, UUID.fromString(accessBean.getUserId())).ifPresentOrElse(
          repositoryAccessEntity -> {
            if (!repositoryAccessEntity.isEditApproved()) {
              throw new ForbiddenException("Not allowed to edit locked symbol.");
            }
          }, () -> {
            throw new ForbiddenException("Not allowed to edit locked symbol.");
          });
    }

    validateLockPrefixPrivilege(symbolDto, repositoryUuid);
    // Refuses the update while any model this symbol breaks down into is revision-locked.
    validateLockedModelsUsingSymbol(symbolEntity);

    // Effective type is the validated new one if given, otherwise the stored type parsed back; the
    // alternative check below uses it in both cases.
    final ObjectType objectType = symbolDto.getObjectType() //
        .ifExplicitNullThrow(() -> new BadRequestException("Object type can not be null.")) //
        .map(objectTypeString -> validateAndGetObjectType(objectTypeString, configuration)) //
        .orElse(() -> ObjectType.fromValue(symbolEntity.getObjectType()));

    // The stored object type changes only when a value was given.
    symbolDto.getObjectType().ifProvided(objectTypeString -> symbolEntity.setObjectType(objectType.name()));

    // Fallback or strict validation
    if (symbolDto.getObjectType().isValueProvided() && symbolDto.getAlternativeSymbol().isNotProvided()) {
      final List<AlternativeObjectType> alternativeObjectTypes = objectType.getAlternativeObjectTypes();
      symbolEntity.setAlternativeSymbol(
          alternativeObjectTypes.isEmpty() ? objectType.name() : alternativeObjectTypes.getFirst().name());
    } else {
      symbolDto.getAlternativeSymbol() //
          .ifExplicitNullThrow(() -> new BadRequestException("Alternative type can not be null.")) //
          .ifProvided(alternativeObjectTypeString -> {
            // Validate that the new alternative is compatible with the CURRENT or NEW objectType
            final AlternativeObjectType alternativeObjectType = validateAndGetAlternativeObjectType(objectType, alternativeObjectTypeString);
            symbolEntity.setAlternativeSymbol(alternativeObjectType.name());
          });
    }

    final SnapshotEntity defaultSnapshot = repositoryEntity.getDefaultWorkspace();

    symbolDto.getReferenceId() //
        .ifExplicitNull(() -> symbolEntity.setReferenceId(null))
        .ifProvided(referenceId -> {
          // Given reference ids are trimmed, and a value equal to the stored one after trimming
          // skips both the uniqueness query and the write; explicit null clears it without a
          // check.
          final String normalizedReferenceId = referenceId.trim();
          if (!Objects.equals(symbolEntity.getReferenceId(), normalizedReferenceId)) {
            if (isReferenceIdUsed(normalizedReferenceId, defaultSnapshot.getId())) {
              throw new ConflictException("ReferenceId '%s' is in use by another symbol.".formatted(normalizedReferenceId));
            }
            symbolEntity.setReferenceId(normalizedReferenceId);
          }
        });

    // Computed from the stored lock before the new value is applied. Stored unlocked: true. Stored
    // locked with prefixLocked=false sent: true, so unlocking and changing the prefix can happen
    // in one request. Stored locked with the field absent or true: false.
    final boolean allowPrefixUpdate = !symbolDto.getPrefixLocked().orElse(symbolEntity.isPrefixLocked()) ||
        !symbolEntity.isPrefixLocked();

    symbolDto.getPrefixLocked() //
        .ifExplicitNullThrow(() -> new BadRequestException("PrefixLocked can not be null.")) //
        .ifProvided(symbolEntity::setPrefixLocked);

    symbolDto.getPrefix() //
        .ifExplicitNullOrProvided(prefix -> {
          // An unchanged prefix needs no lock or uniqueness check; a changed one is refused if
          // locked, then checked against the default snapshot (null passes) and stored.
          if (!Objects.equals(symbolEntity.getPrefix(), prefix)) {
            if (!allowPrefixUpdate) {
              throw new ForbiddenException("Prefix is locked and cannot be changed.");
            }
            validateUniquePrefix(prefix, defaultSnapshot.getId());
            symbolEntity.setPrefix(prefix);
          }
        });

    // Each title entry only updates an existing row; update never adds or removes language rows.
    if (symbolDto.getTitles() == null) {
      throw new BadRequestException("Titles can not be null.");
    }
    symbolDto.getTitles().forEach((uuid, mtbTitleDto) -> {
      final LanguageEntity languageEntity = languageBean.getLanguageByUuid(uuid, repositoryUuid);
      if (languageEntity == null) {
        throw new NotFoundException("No language found with the provided id: %s".formatted(uuid.toString()));
      }
      // Rows are matched by language id; a repository language the symbol has no row for gives
      // 404.
      final SymbolLanguageEntity symbolLanguageEntity = symbolEntity.getLanguages().stream()
          .filter(sl -> Objects.equals(sl.getLanguageID(), languageEntity.getId())) //
          .findAny() //
          .orElseThrow(() -> new NotFoundException("No symbol language found with the provided id: %s".formatted(uuid.toString())));

      // Title changes only when given, raw title can be cleared by explicit null, and an absent
      // translated flag leaves the stored one.
      mtbTitleDto.getTitle().ifProvided(symbolLanguageEntity::setTitle);
      mtbTitleDto.getRawTitle().ifExplicitNullOrProvided(symbolLanguageEntity::setRawTitle);
      mtbTitleDto.getTranslated().ifProvided(translated -> {
        if (!translated && languageEntity.isDefaultLanguage()) {
          throw new BadRequestException("The title for the default language cannot be set as not translated.");
        }
        symbolLanguageEntity.setTranslated(translated);
      });
    });

    // While the symbol has an owner only admins may change it; a symbol without an owner can be
    // given one by any caller with write permission.
    symbolDto.getOwner() //
        .ifExplicitNullThrow(() -> new BadRequestException("Owner can not be null.")) //
        .ifProvided(ownerUuid -> {
          if (symbolEntity.getOwner() != null && !accessBean.isAdminAccess()) {
            throw new ForbiddenException("Admin privileges needed to change the owner.");
          }

          final UserEntity ownerEntity = userBean.getUserBy(ownerUuid)
              .orElseThrow(() -> new NotFoundException("No user found with the provided owner id."));
          symbolEntity.setOwner(ownerEntity);
        });

    // Admins, the current owner, or anyone if there is no owner may change the group; the
    // permission check runs first, so a non-owner sending null gets 403, not 400. No request
    // permission group is passed, unlike createSymbol.
    symbolDto.getGroup().ifExplicitNullOrProvided(groupUuid -> {
      if (!accessBean.isAdminAccess() //
          && symbolEntity.getOwner() != null //
          && !symbolEntity.getOwner().equals(accessBean.getCallingUser())) {
        throw new ForbiddenException(
            "Only the owner of the symbol or someone with admin privileges can change the group.");
      }
      if (groupUuid == null) {
        throw new BadRequestException("Group cannot be null");
      }
      permissionTemplateBean.apply(symbolEntity,
          permissionTemplateBean.resolve(repositoryEntity, groupUuid, (String) null));
    });

    // A given list becomes the exact set and order of links; absent leaves them, explicit null
    // gives 400.
    symbolDto.getDocuments() //
        .ifExplicitNullThrow(() -> new BadRequestException("Documents can not be null.")) //
        .ifProvided(dtoDocuments -> {
          final Collection<ExternalDocLinkEntity> externalDocLinks = symbolEntity.getExternalDocLinks();
          if (!dtoDocuments.isEmpty()) {
            // Here we try to add the documents from the DTO 1st so the check for deletion below wont hit.

            for (int i = 0; i < dtoDocuments.size(); i++) {
              final MtbDocumentIdDto documentIdDto = dtoDocuments.get(i);
              if (externalDocLinks.stream().noneMatch(
                  externalDocLinkEntity -> externalDocLinkEntity.getDocId().equals(documentIdDto.getId()) //
                      && externalDocLinkEntity.getSourceId().equals(documentIdDto.getSource()))) {
                final ExternalDocLinkEntity externalDocLinkEntity = new ExternalDocLinkEntity();
                externalDocLinkEntity.setDocId(documentIdDto.getId());
                externalDocLinkEntity.setSourceId(documentIdDto.getSource());
                externalDocLinkEntity.setPosition(i);
                externalDocLinkEntity.setSymbolEntity(symbolEntity);

                externalDocLinks.add(externalDocLinkEntity);
              }
            }
          }

          if (!externalDocLinks.isEmpty()) {
            // Second pass deletes every link missing from the request and sets each kept link's
            // position to its request index. Example: stored [A@0, B@1], request [B, C]: C added
            // at 1, A deleted, B moved to 0. An empty list deletes all links; a pair sent twice
            // ends at its last index.
            for (final Iterator<ExternalDocLinkEntity> iterator = externalDocLinks.iterator(); iterator.hasNext(); ) {
              final ExternalDocLinkEntity externalDocLinkEntity = iterator.next();
              boolean remove = true;
              for (int i = 0; i < dtoDocuments.size(); i++) {
                final MtbDocumentIdDto documentIdDto = dtoDocuments.get(i);
                if (documentIdDto.getId().equals(externalDocLinkEntity.getDocId()) //
                    && documentIdDto.getSource().equals(externalDocLinkEntity.getSourceId())) {
                  remove = false;
                  if (externalDocLinkEntity.getPosition() != i) {
                    externalDocLinkEntity.setPosition(i);
                  }
                }
              }
              if (remove) {
                // Removing through the iterator keeps the loop valid, and entityManager.remove
                // deletes the row itself, not only its place in the collection.
                iterator.remove();
                entityManager.remove(externalDocLinkEntity);
              }
            }
          }
          symbolEntity.setExternalDocLinks(externalDocLinks);
        });

    // Breakdowns are reconciled after all other fields, with the same rules as on create.
    applyBreakdowns(symbolEntity, repositoryUuid, symbolDto.getBreakdowns());

    // One Instant is shared so the symbol and its repository get the same timestamp.
    final Instant now = Instant.now();
    symbolEntity.setLastModified(now);
    symbolEntity.setHistoryEdited(true);
    repositoryEntity.setLastModifiedDate(now);
    symbolEntity.setLastModifiedBy(accessBean.getCallingUser());

    loggingBean.logUpdate(SymbolEntity.class.getSimpleName(), symbolUuid.toString());
  }

  /**
   * Deletion removes the symbol from the default workspace snapshot via SnapshotBean, passing its
   * history path, rather than removing the entity here; the repository's modification time is
   * updated afterwards.
   */
  public void deleteSymbol(final UUID symbolUuid, final UUID repositoryUuid) {
    final RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
    final SymbolEntity symbolEntity = validateAndGetSymbol(symbolUuid, repositoryEntity.getId());
    final SnapshotEntity defaultSnapshot = repositoryEntity.getDefaultWorkspace();

    if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
      throw new ForbiddenException("Access to repository with id %s is not permitted.".formatted(repositoryUuid));
    }
    if (!accessBean.isSymbolWritable(repositoryEntity.getId(), symbolEntity.getId())) {
      throw new ForbiddenException("Missing write permission on symbol with id %s.".formatted(symbolUuid));
    }

    snapshotBean.removeSymbolFromSnapshot(defaultSnapshot.getId(), symbolEntity.getUuid(), symbolEntity.getHistoryPath());
    LastModifiedUpdater.touchRepository(repositoryEntity, Instant.now());

    loggingBean.logDelete(SymbolEntity.class.getSimpleName(), symbolUuid.toString());
  }

  /**
   * Retrieves the latest revision of the symbol by uuid and repository id.
   *
   * @param uuid
   *        symbol uuid
   * @param repoId
   *        repository id
   * @return the latest revision of symbol
   */
  public Optional<SymbolEntity> getSymbolByUuid(final UUID uuid, final long repoId) {

    // Same first-row-is-latest rule as findLatestSymbolByUuidAndRepoId, using the QuerySupport
    // named query.
    final List<SymbolEntity> symbols = entityManager
        .createNamedQuery("QuerySupport.findAllSymbolRevisionsByUuid", SymbolEntity.class)
        .setParameter("symbolUuid", uuid.toString()) //
        .setParameter("repoId", repoId) //
        .getResultList();

    return symbols.isEmpty() ? Optional.empty() : Optional.of(symbols.getFirst());
  }

  /**
   * A missing property turns getSingleResult's NoResultException into an EntityNotFoundException
   * naming all three keys.
   */
  public SymbolPropertyEntity getPropertyByKey(final long symbolId, final String providerId, final String key) {
    try {
      return entityManager.createNamedQuery("QuerySupport.getSymbolPropertyByKey", SymbolPropertyEntity.class) //
          .setParameter("symbolId", symbolId) //
          .setParameter("providerId", providerId) //
          .setParameter("key", key) //
          .getSingleResult();
    } catch (final NoResultException e) {
      throw new EntityNotFoundException(String
          .format("SymbolPropertyEntity not found for symbolId=%d, providerId=%s, key=%s", symbolId, providerId, key));
    }
  }

  /**
   * Returns a list of all symbols in the working snapshot that has been deleted
   */
  public List<String> getDeletedSymbolsIn(final UUID repoUuid) {
    // Fails through validateAndGetRepository for an unknown repository; only the default workspace
    // snapshot is queried.
    final long snapshotId = repositoryBean.validateAndGetRepository(repoUuid).getDefaultWorkspace().getId();

    final TypedQuery<String> q = entityManager.createNamedQuery("SymbolEntity.getDeleted", String.class)
        .setParameter("snapshotId", snapshotId)
        .setParameter("repositoryUuid", repoUuid.toString());

    return q.getResultList();
  }

  /**
   * Public so other callers can reuse it; null always passes, and a prefix in use gives 400,
   * whereas a reference id in use gives 409.
   */
  public void validateUniquePrefix(final String prefix, final long snapshotId) {
    if (prefix != null && isPrefixUsed(prefix, snapshotId)) {
      throw new BadRequestException("Prefix '%s' is in use by another symbol.".formatted(prefix));
    }
  }

  /**
   * Reconciles the symbol's breakdowns with a list of model uuid strings: absent leaves them,
   * explicit null gives 400, a given list becomes the exact set. Changes go to both the symbol's
   * and the model's collections so the in-memory relation matches the rows persisted or removed.
   */
  public void applyBreakdowns(final SymbolEntity symbolEntity,
                              final UUID repositoryUuid,
                              final InputField<List<String>> breakdownsField) {

    breakdownsField.ifExplicitNullThrow(() -> new BadRequestException("breakdowns cannot be null."));

    breakdownsField.ifProvided(breakdownUuids -> {
      // Guards against a value that is marked given but is still null.
      if (breakdownUuids == null) {
        throw new BadRequestException("breakdowns cannot be null.");
      }

      // uuid,entity - map
      final Map<UUID, BreakDownEntity> existing = symbolEntity.getBreakdowns().stream()
          .filter(b -> b.getModelEntity() != null)
          .collect(Collectors.toMap(b -> UUID.fromString(b.getModelEntity().getUuid()),
              b -> b,
              (a, b) -> a));

      // The whole list is checked before any breakdown changes: null, unparseable or repeated
      // uuids give 400; LinkedHashSet keeps request order for creation.
      final LinkedHashSet<UUID> targetModelUuids = new LinkedHashSet<>();
      for (final String modelUuidString : breakdownUuids) {
        if (modelUuidString == null) {
          throw new BadRequestException("breakdowns cannot contain null values.");
        }
        final UUID modelUuid;
        try {
          modelUuid = UUID.fromString(modelUuidString);
        } catch (final IllegalArgumentException e) {
          throw new BadRequestException("Invalid breakdown model uuid: %s.".formatted(modelUuidString));
        }
        if (!targetModelUuids.add(modelUuid)) {
          throw new BadRequestException("Breakdown model uuid %s is duplicated.".formatted(modelUuid));
        }
      }

      // Example: existing M1 and M2, request [M2, M3]: M2 is taken from the map and kept, M3 gets
      // a new breakdown to its latest revision, and M1 stays in the map to be deleted below.
      for (final UUID modelUuid : targetModelUuids) {
        final BreakDownEntity existingBreakdown = existing.remove(modelUuid);
        if (existingBreakdown != null) {
          continue;
        }

        // A model missing from the repository gives 400, not 404.
        final ChartModelEntity breakdownToModel = modelBean.findLatestModelByUuidAndRepoUuid(modelUuid, repositoryUuid)
            .orElseThrow(() -> new BadRequestException(
                "Model with uuid %s does not exist in the repository with uuid %s.".formatted(modelUuid, repositoryUuid)));

        final BreakDownEntity newBreakdown = new BreakDownEntity(breakdownToModel, symbolEntity, false);
        entityManager.persist(newBreakdown);
        symbolEntity.getBreakdowns().add(newBreakdown);
        // Keep both sides of the JPA relationship in sync.
        breakdownToModel.getBrokenDownFromEntities().add(newBreakdown);
      }

      // Whatever is left in the map was not requested; it is detached from both collections and
      // then deleted.
      for (final BreakDownEntity toRemove : existing.values()) {
        symbolEntity.getBreakdowns().remove(toRemove);
        final ChartModelEntity modelEntity = toRemove.getModelEntity();
        if (modelEntity != null) {
          modelEntity.getBrokenDownFromEntities().remove(toRemove);
        }
        entityManager.remove(toRemove);
      }
    });
  }

  /**
   * Refuses a prefixLocked value, including false, unless the caller holds LOCK_PREFIX in this
   * repository.
   */
  private void validateLockPrefixPrivilege(final MtbSymbolDto dto, final UUID repositoryUuid) {
    if (dto.getPrefixLocked().isValueProvided()) {
      if (!accessBean.hasPrivilege(repositoryUuid, Privileges.Privilege.LOCK_PREFIX)) {
        throw new ForbiddenException("User '%s' don't have permissions to manage prefix lock in repository '%s'"
            .formatted(accessBean.getUserId(), repositoryUuid));
      }
    }
  }

  /**
   * An unparseable string gives the "Unknown" 400 via the caught IllegalArgumentException; the
   * compatibility BadRequestException is not an IllegalArgumentException, so it leaves the try
   * with its own message.
   */
  private AlternativeObjectType validateAndGetAlternativeObjectType(final ObjectType objectType,
                                                                   final String alternativeObjectTypeString) {
    try {
      final AlternativeObjectType alternativeType = AlternativeObjectType.fromValue(alternativeObjectTypeString);
      
      // Always validate that the alternative type is compatible with the main type
      if (!objectType.hasAlternativeObjectType(alternativeType)) {
         throw new BadRequestException("Alternative object type %s can not be used with object type %s"
            .formatted(alternativeObjectTypeString, objectType.toValue()));
      }
      
      return alternativeType;
    } catch (final IllegalArgumentException e) {
      throw new BadRequestException("Unknown alternative object type: " + alternativeObjectTypeString);
    }
  }

  /**
   * Titles are keyed by language uuid, and Collectors.toMap throws IllegalStateException if two
   * rows share a language. The owner is dereferenced, so the entity must have one; a missing group
   * shows as the default group id, and permission flags are always marked given.
   */
  private MtbSymbolDto symbolDtoFromEntity(final SymbolEntity symbolEntity) {
    final MtbSymbolDto symbolDto = new MtbSymbolDto();

    final Map<UUID, MtbRawTitleDto> titles = symbolEntity.getLanguages().stream() //
        .collect(Collectors.toMap(sl -> UUID.fromString(sl.getLanguageEntity().getUuid()), this::symbolTitleDtoFromEntity));

    // Link order follows the entity's collection order, not the stored position field.
    final List<MtbDocumentIdDto> documentIdDtos = symbolEntity.getExternalDocLinks().stream() //
        .map(this::documentIdDtoFromEntity) //
        .toList();

    symbolDto.setUuid(UUID.fromString(symbolEntity.getUuid()));
    symbolDto.setTitles(titles);
    symbolDto.setObjectType(InputField.provided(symbolEntity.getObjectType()));
    symbolDto.setAlternativeSymbol(InputField.ofNullable(symbolEntity.getAlternativeSymbol()));
    symbolDto.setPrefix(InputField.ofNullable(symbolEntity.getPrefix()));
    symbolDto.setPrefixLocked(InputField.ofNullable(symbolEntity.isPrefixLocked()));
    symbolDto.setDocuments(InputField.ofNullable(documentIdDtos));
    symbolDto.setOwner(InputField.ofNullable(symbolEntity.getOwner().getUserId()));
    symbolDto.setGroup(InputField.ofNullable(Optional.ofNullable(symbolEntity.getGroup())
        .map(GroupEntity::getUuid).orElse(PermissionGroupEntity.getDefaultGroupId())));
    symbolDto.setOwnerRead(InputField.provided(symbolEntity.isOwnerRead()));
    symbolDto.setOwnerWrite(InputField.provided(symbolEntity.isOwnerWrite()));
    symbolDto.setGroupRead(InputField.provided(symbolEntity.isGroupRead()));
    symbolDto.setGroupWrite(InputField.provided(symbolEntity.isGroupWrite()));
    symbolDto.setAllRead(InputField.provided(symbolEntity.isAllRead()));
    symbolDto.setAllWrite(InputField.provided(symbolEntity.isAllWrite()));
    // Breakdowns are listed by model uuid, skipping any without a model, the same rule
    // applyBreakdowns uses.
    symbolDto.setBreakdowns(InputField.ofNullable(symbolEntity.getBreakdowns().stream() //
      .map(BreakDownEntity::getModelEntity) //
      .filter(Objects::nonNull) //
      .map(ChartModelEntity::getUuid) //
      .toList()));

    return symbolDto;
  }

  private MtbRawTitleDto symbolTitleDtoFromEntity(final SymbolLanguageEntity symbolLanguageEntity) {
    return new MtbRawTitleDto( //
        symbolLanguageEntity.getTitle(), //
        symbolLanguageEntity.getRawTitle(), //
        symbolLanguageEntity.isTranslated());
  }

  private MtbDocumentIdDto documentIdDtoFromEntity(final ExternalDocLinkEntity externalDocLinkEntity) {
    final MtbDocumentIdDto documentIdDto = new MtbDocumentIdDto();
    documentIdDto.setId(externalDocLinkEntity.getDocId());
    documentIdDto.setSource(externalDocLinkEntity.getSourceId());
    return documentIdDto;
  }

  /**
   * Both uniqueness checks read a count from their named query for the default snapshot and treat
   * any value above zero as used.
   */
  private boolean isPrefixUsed(final String prefix, final long snapshotId) {
    final Long result = entityManager.createNamedQuery("SymbolEntity.isPrefixUsed", Long.class)
        .setParameter("prefix", prefix) //
        .setParameter("snapshotId", snapshotId) //
        .getSingleResult();
    return result > 0;
  }

  private boolean isReferenceIdUsed(final String referenceId, final long snapshotId) {
    final Long result = entityManager.createNamedQuery("SymbolEntity.isReferenceIdUsed", Long.class)
        .setParameter("referenceId", referenceId) //
        .setParameter("snapshotId", snapshotId) //
        .getSingleResult();
    return result > 0;
  }

  /**
   * A null configuration only requires a known object type; otherwise the type's string value must
   * also be allowed by the repository configuration.
   */
  private ObjectType validateAndGetObjectType(final String objectTypeString, final IRepositoryConfiguration configuration) {
    final ObjectType objectType = validateAndGetObjectType(objectTypeString);
    if (configuration != null && !repositoryConfigurationValidator.isObjectTypeAllowed(configuration, objectType.toValue())) {
      throw new BadRequestException("%s is not allowed by the repository configuration".formatted(objectType.toValue()));
    }
    return objectType;
  }

  /**
   * Maps the IllegalArgumentException from ObjectType.fromValue to a 400 naming the rejected
   * string.
   */
  private ObjectType validateAndGetObjectType(final String objectTypeString) {
    try {
      return ObjectType.fromValue(objectTypeString);
    } catch (final IllegalArgumentException e) {
      throw new BadRequestException("No such object type exists: " + objectTypeString);
    }
  }

  /**
   * The 400 carries a JSON body with a message and the uuids of the locked models, so the client
   * sees which models block the update.
   */
  private void validateLockedModelsUsingSymbol(final SymbolEntity symbol) {
    final Set<UUID> lockedModels = getLockedModels(symbol);

    if (!lockedModels.isEmpty()) {
      final Map<String, Object> responseBody = Map.of(
          "message", "Symbol cannot be updated while it is used in locked models.",
          "lockedModels", lockedModels);

      throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST)
          .entity(responseBody)
          .type("application/json")
          .build());
    }
  }

  /**
   * Models this symbol breaks down into that are revision-locked; skips breakdowns without a
   * model, and the set drops repeats.
   */
  private Set<UUID> getLockedModels(final SymbolEntity symbol) {
    return symbol.getBreakdowns().stream()
        .map(BreakDownEntity::getModelEntity)
        .filter(Objects::nonNull)
        .filter(ChartModelEntity::isRevisionLocked)
        .map(model -> UUID.fromString(model.getUuid()))
        .collect(Collectors.toSet());
  }
}
