/*
 * Manages the version lifecycle of chart models in three ways: it creates a new revision from an
 * approved, locked latest version; it moves the latest version through the review workflow or logs
 * a message on it; and it accepts a draft from a draft repository into a regular one. Each public
 * method first resolves and checks the repository and model. It then either deep-copies the model
 * graph or validates a state change against the caller's access and the model's maintainer,
 * reviewer and approver lists. Copies are built in memory and persisted. Dependents that need
 * database ids are written afterwards, so the order of steps matters. Workflow roles live in a
 * maintainers table reached with native SQL, while everything else goes through JPA entities.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import se.pelrabex.mt.backend.dto.MtbDraftAcceptDto;
import se.pelrabex.mt.backend.dto.MtbModelDto;
import se.pelrabex.mt.backend.dto.MtbModelVersionChangeDto;
import se.pelrabex.mt.backend.dto.MtbTitleDto;
import se.pelrabex.mt.backend.dto.MtbWorkflowState;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.ejb.Privileges;
import se.pelrabex.mt.backend.ejb.WorkflowRole;
import se.pelrabex.mt.backend.web.db.RevisionLogType;
import se.pelrabex.mt.backend.web.db.entities.BoundsEntity;
import se.pelrabex.mt.backend.web.db.entities.BreakDownEntity;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.DescriptionEntity;
import se.pelrabex.mt.backend.web.db.entities.DescriptionLanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntryEntity;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeLanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.EdgeEntity;
import se.pelrabex.mt.backend.web.db.entities.EdgeLanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.EdgeUserDataEntity;
import se.pelrabex.mt.backend.web.db.entities.ExtensionDocumentEntity;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocLinkEntity;
import se.pelrabex.mt.backend.web.db.entities.GroupEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.LayerEntity;
import se.pelrabex.mt.backend.web.db.entities.LayerTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.ModelLanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.ModelPropertyEntity;
import se.pelrabex.mt.backend.web.db.entities.ModelRemovalHistoryEntity;
import se.pelrabex.mt.backend.web.db.entities.PluginDataEntity;
import se.pelrabex.mt.backend.web.db.entities.PluginRelationEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.RevisionLogEntity;
import se.pelrabex.mt.backend.web.db.entities.SnapshotEntity;
import se.pelrabex.mt.backend.web.db.entities.SubscriberEntity;
import se.pelrabex.mt.backend.web.db.entities.SwimlaneModelEntity;
import se.pelrabex.mt.backend.web.db.entities.SwimlaneRelationEntity;
import se.pelrabex.mt.backend.web.db.entities.SwimlaneSettingsEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolLanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolPropertyEntity;
import se.pelrabex.mt.backend.web.db.entities.UserEntity;
import se.pelrabex.mt.backend.web.db.entities.VertexEntity;
import se.pelrabex.mt.backend.web.db.entities.VertexPropertyEntity;

/**
 * Stateless EJB whose methods all run with REQUIRED transactions. A call from a caller without a
 * transaction starts one, and all entity changes, native inserts and flushes made during that call
 * belong to the same transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class ModelVersionBean {

  /**
   * Permission value given to a model in a draft repository when it moves back to DRAFT, applied
   * in applyDraftWorkflowSideEffectsIfNeeded.
   */
  private static final int PRIVATE_PERMISSIONS = 3;
  /**
   * Permission value given to a model in a draft repository when it moves to NEW, applied in
   * applyDraftWorkflowSideEffectsIfNeeded.
   */
  private static final int DEFAULT_PERMISSIONS = 31;

  /**
   * Persistence context of the mt-backend unit. It persists copies, runs the named queries that
   * load dependent rows, and runs native SQL against the maintainers table.
   */
  @PersistenceContext(unitName = "mt-backend")
  EntityManager entityManager;

  @Inject
  AccessBean accessBean;

  @Inject
  ModelBean modelBean;

  @Inject
  SymbolBean symbolBean;

  @Inject
  RepositoryBean repositoryBean;

  @Inject
  SnapshotBean snapshotBean;

  @Inject
  UserBean userBean;

  @Inject
  PermissionTemplateBean permissionTemplateBean;

  /**
   * Creates the next revision of a model from its latest version and returns the new revision
   * number. The latest row is loaded with the for-update lookup and must be both APPROVED and
   * revision-locked, otherwise the call fails with 400. The copy is added to the repository's
   * default workspace snapshot, symbols used by it may get new revisions, and a NEW_MODEL_BY_USER
   * log entry with the normalized message (empty string when none) is attached to the new model.
   */
  public int createModelVersion(
      UUID repositoryUuid,
      UUID modelUuid,
      MtbModelVersionChangeDto dto) {
    RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
    ChartModelEntity latestModel = modelBean.findLatestModelByUuidAndRepoUuidForUpdate(
        modelUuid,
        repositoryEntity)
        .orElseThrow(() -> new NotFoundException(
            "Model with uuid %s does not exist in the repository with uuid %s.".formatted(
                modelUuid,
                repositoryUuid)));
    // This is the only access check in createModelVersion. It checks repository access first and
    // then write access to this model row, so a user with repository access but no write right
    // gets 403 here.
    ensureWritableModel(repositoryEntity, latestModel, modelUuid);

    // A stored state that fromJson rejects becomes a 400 before the APPROVED comparison is made.
    if (parseStoredWorkflowState(latestModel.getWorkflowState()) != MtbWorkflowState.APPROVED) {
      throw new BadRequestException(
          "A new version can only be created from an approved latest version.");
    }
    if (!latestModel.isRevisionLocked()) {
      throw new BadRequestException(
          "A new version can only be created from a locked latest version.");
    }

    String message = normalizeCreateVersionMessage(dto);

    // copyModelRevision persists the new model, so it has an id by the time it is registered in
    // the snapshot below.
    ChartModelEntity newModel = copyModelRevision(latestModel, repositoryEntity);
    SnapshotEntity defaultWorkspace = repositoryEntity.getDefaultWorkspace();
    snapshotBean.addModelToSnapshot(
        defaultWorkspace.getId(),
        newModel.getId(),
        newModel.getUuid());

    // Runs after the snapshot registration, so the new model is already in the default workspace
    // when symbol revisions are created and vertices in that snapshot are looked up and repointed.
    createSymbolRevisionsIfPossible(repositoryEntity, defaultWorkspace, latestModel, newModel,
        message);

    // Lock latest version
    latestModel.setRevisionLocked(true);

    // The entry is added to the new model's log list and persisted explicitly. It records the
    // calling user and the same message that was passed to the symbol revisions above.
    RevisionLogEntity logEntry = new RevisionLogEntity(
        accessBean.getCallingUser(),
        newModel,
        RevisionLogType.NEW_MODEL_BY_USER,
        message);
    newModel.getRevisionLog().add(logEntry);
    entityManager.persist(logEntry);
    repositoryEntity.setLastModifiedDate(Instant.now());

    // The revision comes from nextModelRevisionNumber; for example, existing revisions 0 to 2 give
    // 3.
    return newModel.getRevision();
  }

  /**
   * Either changes the workflow state of the latest version or, when no state is given, appends a
   * message to its revision log. Unlike createModelVersion, there is no upfront write check here:
   * permission depends on the transition rules or on canAddMessage.
   */
  public void updateLatestModelVersion(
      UUID repositoryUuid,
      UUID modelUuid,
      MtbModelVersionChangeDto dto) {
    RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
    if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
      throw new ForbiddenException("Access to repository with id %s is not permitted.".formatted(
          repositoryUuid));
    }

    ChartModelEntity latestModel = modelBean.findLatestModelByUuidAndRepoUuidForUpdate(
        modelUuid,
        repositoryEntity)
        .orElseThrow(() -> new NotFoundException(
            "Model with uuid %s does not exist in the repository with uuid %s.".formatted(
                modelUuid,
                repositoryUuid)));

    // The DTO fields tell absent apart from present. A present message is trimmed, and a blank one
    // becomes null, so messageProvided means a non-blank message. For example, a message of only
    // spaces with no state gives messageFieldProvided true and message null.
    boolean workflowStateProvided = dto.getWorkflowState().isValueProvided();
    boolean messageFieldProvided = dto.getMessage().isValueProvided();
    MtbWorkflowState requestedState =
        workflowStateProvided ? dto.getWorkflowState().getValue() : null;
    String message = messageFieldProvided ? normalizeMessage(dto.getMessage().getValue()) : null;
    boolean messageProvided = message != null;

    // Neither a state nor a usable message was sent. A blank but present message gets the more
    // specific error, and a fully empty request gets the generic one.
    if (!workflowStateProvided && !messageProvided) {
      if (messageFieldProvided) {
        throw new BadRequestException(
            "Message cannot be empty when no workflowState is provided.");
      }
      throw new BadRequestException(
          "At least one of message or workflowState must be provided.");
    }

    // A state change takes precedence over a message. Any message goes into the transition's log
    // entry, and no separate message entry is written. The message passed is null when the field
    // was absent and an empty string when it was present but blank.
    if (workflowStateProvided) {
      applyWorkflowTransition(
          repositoryEntity,
          latestModel,
          requestedState,
          normalizeTransitionMessage(messageFieldProvided, message));
      return;
    }

    // For message-only updates, admins, users with write access, reviewers during UNDER_REVIEW and
    // approvers during UNDER_APPROVAL may add an entry.
    if (!canAddMessage(repositoryEntity, latestModel)) {
      throw new ForbiddenException("Not allowed to add a message to the latest model version.");
    }

    // Logged as CHANGES_IN_REVISION with the trimmed message; then the model and repository
    // last-modified values are refreshed.
    addLogEntry(latestModel, RevisionLogType.CHANGES_IN_REVISION, message);
    touchModel(latestModel, repositoryEntity);
  }

  /**
   * Accept a draft in a draft repository and import it into a target repository.
   * <p>
   * The draft's symbols, layers, vertices, edges, documents, properties, plugin data and
   * descriptions are recreated in the target repository, and the source draft is archived.
   *
   * @return converted newly created model
   */
  public MtbModelDto acceptDraft(
      UUID sourceRepositoryUuid,
      UUID modelUuid,
      MtbDraftAcceptDto dto,
      UUID defaultGroup) {
    // The source checks run in this order: it must be a draft repository, the caller needs access
    // to it, and the caller must be an admin or a user allowed to import drafts.
    RepositoryEntity sourceRepository = repositoryBean.validateAndGetRepository(
        sourceRepositoryUuid);
    if (!sourceRepository.isDraft()) {
      throw new BadRequestException("Draft acceptance is only supported for draft repositories.");
    }
    if (!accessBean.isAllowedAccessTo(sourceRepositoryUuid)) {
      throw new ForbiddenException("Access to repository with id %s is not permitted.".formatted(
          sourceRepositoryUuid));
    }
    if (!canImportDrafts()) {
      throw new ForbiddenException("User is not allowed to accept drafts.");
    }

    // The draft is loaded with the for-update lookup and must be in state NEW, so versions still
    // in DRAFT cannot be accepted directly.
    ChartModelEntity sourceDraft = modelBean.findLatestModelByUuidAndRepoUuidForUpdate(
        modelUuid,
        sourceRepository).orElseThrow(() -> new NotFoundException(
        "Model with uuid %s does not exist in the repository with uuid %s.".formatted(
            modelUuid,
            sourceRepositoryUuid)));
    if (parseStoredWorkflowState(sourceDraft.getWorkflowState()) != MtbWorkflowState.NEW) {
      throw new BadRequestException("Only drafts in workflow state NEW can be accepted.");
    }

    // The target repository uuid must be present, non-blank and parseable. It must name an
    // existing repository that is not itself a draft repository, and the caller must have access
    // to it.
    UUID targetRepositoryUuid = parseRequiredUuid(dto.getRepository(), "repository");
    RepositoryEntity targetRepository = repositoryBean.validateAndGetRepository(
        targetRepositoryUuid);
    if (targetRepository.isDraft()) {
      throw new BadRequestException("Drafts cannot be accepted into a draft repository.");
    }
    if (!accessBean.isAllowedAccessTo(targetRepositoryUuid)) {
      throw new ForbiddenException(
          "Access to repository with id %s is not permitted.".formatted(targetRepositoryUuid));
    }

    // The model shell is created through modelBean.create, which returns a DTO. The managed entity
    // is then fetched again by uuid so the draft content can be attached to it, and failing to
    // find it right after creation is reported as 500.
    MtbModelDto createDto = createDraftImportDto(dto, targetRepository);
    MtbModelDto createdModel = modelBean.create(createDto, targetRepositoryUuid, defaultGroup);
    ChartModelEntity targetModel = modelBean.findLatestModelByUuidAndRepoUuid(
        createdModel.getUuid(),
        targetRepositoryUuid).orElseThrow(
        () -> new InternalServerErrorException(
            "Imported model could not be loaded after creation."));

    // Content is copied before roles are assigned; role assignment writes the target model's id
    // into native inserts.
    copyDraftContent(sourceDraft, targetModel, targetRepository);
    assignWorkflowRoles(targetModel, targetRepositoryUuid, dto.getMaintainers(),
        WorkflowRole.MAINTAINER);
    assignWorkflowRoles(targetModel, targetRepositoryUuid, dto.getReviewers(),
        WorkflowRole.REVIEWER);
    assignWorkflowRoles(targetModel, targetRepositoryUuid, dto.getApprovers(),
        WorkflowRole.APPROVER);

    // The source draft is kept but marked ARCHIVED, a state that later workflow updates refuse.
    // Both models and both repositories get fresh last-modified stamps.
    sourceDraft.setWorkflowState(MtbWorkflowState.ARCHIVED.name());
    touchModel(sourceDraft, sourceRepository);
    touchModel(targetModel, targetRepository);

    return modelBean.toDto(targetModel);
  }

  /**
   * Non-locking lookup of the latest version that turns an empty result into 404.
   */
  private ChartModelEntity getLatestModelVersion(UUID repositoryUuid, UUID modelUuid) {
    return modelBean.findLatestModelByUuidAndRepoUuid(modelUuid, repositoryUuid).orElseThrow(
        () -> new NotFoundException(
            "Model with uuid %s does not exist in the repository with uuid %s.".formatted(
                modelUuid,
                repositoryUuid)));
  }

  /**
   * Builds the creation request for the target model. title and modelType are required and
   * non-blank, the single title is used for every language of the target repository, and
   * notification is switched off. A group sent as explicit null is rejected; an absent group
   * leaves the field unset, and modelBean.create also receives the default group.
   */
  private MtbModelDto createDraftImportDto(MtbDraftAcceptDto dto,
      RepositoryEntity targetRepository) {
    String title = getRequiredValue(dto.getTitle(), "title");
    String modelType = getRequiredValue(dto.getModelType(), "modelType");

    MtbModelDto createDto = new MtbModelDto();
    createDto.setTitles(createTitlesForAllRepositoryLanguages(targetRepository, title));
    createDto.setModelType(InputField.provided(modelType));
    createDto.setNotify(InputField.provided(false));
    if (dto.getGroup().isExplicitNull()) {
      throw new BadRequestException("Group cannot be null");
    }
    if (dto.getGroup().isValueProvided()) {
      createDto.setGroup(InputField.provided(dto.getGroup().getValue()));
    }
    return createDto;
  }

  /**
   * Keys are the target repository's language uuids, parsed from their string form, and each gets
   * the same title with translated false. A repository without languages yields an empty map.
   */
  private Map<UUID, MtbTitleDto> createTitlesForAllRepositoryLanguages(
      RepositoryEntity repository,
      String title) {
    Map<UUID, MtbTitleDto> titles = new HashMap<>();
    repository.getLanguages().forEach(
        language -> titles.put(
            UUID.fromString(language.getUuid()),
            new MtbTitleDto(title, false)));
    return titles;
  }

  /**
   * Gives three separate 400 messages: field absent, field sent as null, and value blank. For
   * example, a value of only spaces passes the first two checks and fails isBlank.
   */
  private String getRequiredValue(InputField<String> field, String name) {
    if (field.isNotProvided()) {
      throw new BadRequestException("%s is required.".formatted(name));
    }
    if (field.isExplicitNull()) {
      throw new BadRequestException("%s cannot be null.".formatted(name));
    }
    String value = field.getValue();
    if (value == null || value.isBlank()) {
      throw new BadRequestException("%s cannot be blank.".formatted(name));
    }
    return value;
  }

  /**
   * Only the IllegalArgumentException from UUID.fromString is mapped to the invalid-UUID message.
   * The BadRequestException from getRequiredValue is not an IllegalArgumentException, so it passes
   * through with its own message.
   */
  private UUID parseRequiredUuid(InputField<String> field, String name) {
    try {
      return UUID.fromString(getRequiredValue(field, name));
    } catch (IllegalArgumentException e) {
      throw new BadRequestException("Invalid UUID for %s.".formatted(name));
    }
  }

  /**
   * Inserts one maintainers row (model id, user id, role name) per listed user, and a null or
   * empty list does nothing. Each user must exist and must be among the keys of the repository's
   * user access map. The first user that fails either check stops the loop with 400.
   */
  private void assignWorkflowRoles(
      ChartModelEntity targetModel,
      UUID repositoryUuid,
      List<String> userIds,
      WorkflowRole workflowRole) {
    if (userIds == null || userIds.isEmpty()) {
      return;
    }

    // The access map is loaded once for the whole list rather than once per user.
    Set<String> usersWithRepositoryAccess = accessBean.loadUserAccess(repositoryUuid).keySet();
    for (String userId : userIds) {
      userBean
          .getUserBy(userId)
          .orElseThrow(() -> new BadRequestException("User with id %s not found.".formatted(userId)));
      if (!usersWithRepositoryAccess.contains(userId)) {
        throw new BadRequestException(
            "User with id %s does not have access to the target repository.".formatted(userId));
      }
      // Positional insert, so the column order of the maintainers table must be model id, user id,
      // role; copyWorkflowRoles relies on the same order.
      entityManager.createNativeQuery("insert into maintainers values (?, ?, ?)")
          .setParameter(1, targetModel.getId())
          .setParameter(2, userId)
          .setParameter(3, workflowRole.name())
          .executeUpdate();
    }
  }

  /**
   * Recreates the draft's content inside the target model that was just created. Scalar model
   * fields come first: the prefix is checked for uniqueness in the target default workspace, and a
   * locked prefix requires LOCK_PREFIX there. Symbols, layers, vertices and edges follow in that
   * order, because each step needs the id maps produced by the earlier ones. Documents,
   * properties, plugin data, descriptions and vertex properties come last.
   */
  private void copyDraftContent(
      ChartModelEntity sourceDraft,
      ChartModelEntity targetModel,
      RepositoryEntity targetRepository) {
    targetModel.setReferenceID(sourceDraft.getReferenceID());

    modelBean.validateUniquePrefix(
        sourceDraft.getPrefix(),
        targetRepository.getDefaultWorkspace().getId());
    targetModel.setPrefix(sourceDraft.getPrefix());
    validateLockPrefixPrivilege(
        sourceDraft.isPrefixLocked(),
        UUID.fromString(targetRepository.getUuid()));
    targetModel.setPrefixLocked(sourceDraft.isPrefixLocked());

    targetModel.setNotify(sourceDraft.isNotify());

    SnapshotEntity targetSnapshot = targetRepository.getDefaultWorkspace();
    UserEntity callingUser = accessBean.getCallingUser();

    // Description-type cache keyed by type uuid. It is filled while symbols are imported and
    // reused for model descriptions, so a type missing in the target is created only once per
    // acceptance.
    Map<String, DescriptionTypeEntity> targetDescriptionTypesByUuid = new HashMap<>();
    // Each distinct source symbol is imported once, even if several vertices show it. For example,
    // vertices 10 and 11 both showing symbol 7 produce one new symbol, and both new vertices later
    // point to it through this map. Vertices without a symbol are skipped here.
    Map<Long, SymbolEntity> targetSymbolsBySourceId = new HashMap<>();
    for (VertexEntity sourceVertex : sourceDraft.getVertexEntities()) {
      SymbolEntity sourceSymbol = sourceVertex.getSymbolEntity();
      if (sourceSymbol == null) {
        continue;
      }
      if (!targetSymbolsBySourceId.containsKey(sourceSymbol.getId())) {
        SymbolEntity targetSymbol = importDraftSymbol(
            sourceSymbol,
            targetRepository,
            targetSnapshot,
            targetModel.getGroup(),
            callingUser,
            targetDescriptionTypesByUuid);
        targetSymbolsBySourceId.put(sourceSymbol.getId(), targetSymbol);
      }
    }

    // Layers are added to the target model's collection and then persisted by persistLayers before
    // any vertex refers to them.
    Map<Long, LayerEntity> targetLayersBySourceId = importDraftLayers(
        sourceDraft,
        targetModel,
        targetRepository);
    persistLayers(targetModel);

    // The returned map is keyed by source vertex id. Edges use it to find their new endpoints, and
    // copyVertexProperties uses its keys to query the source vertices' properties.
    Map<Long, VertexEntity> targetVerticesBySourceId = importDraftVertices(
        sourceDraft,
        targetModel,
        targetSymbolsBySourceId,
        targetLayersBySourceId,
        targetRepository);
    importDraftEdges(sourceDraft, targetModel, targetVerticesBySourceId, targetRepository);

    copyDocuments(sourceDraft, targetModel);
    copyModelExtensionDocuments(sourceDraft, targetModel);
    copyModelProperties(sourceDraft, targetModel);
    copyModelPluginData(sourceDraft, targetModel, targetRepository);
    copyDraftModelDescriptions(sourceDraft, targetModel, targetRepository,
        targetDescriptionTypesByUuid);
    copyVertexProperties(targetVerticesBySourceId);
  }

  /**
   * Maps each source layer to a new layer of the target model, looking up the layer type by uuid
   * among the target repository's layer types. If two target types share a uuid, the first one
   * seen is used; if none matches, the whole acceptance fails with 400. The new layer keeps the
   * source layer's uuid.
   */
  private Map<Long, LayerEntity> importDraftLayers(
      ChartModelEntity sourceDraft,
      ChartModelEntity targetModel,
      RepositoryEntity targetRepository) {
    Map<String, LayerTypeEntity> targetLayerTypesByUuid = targetRepository.getLayerTypes()
        .stream()
        .collect(Collectors.toMap(
            LayerTypeEntity::getUuid,
            Function.identity(),
            (first, second) -> first));
    Map<Long, LayerEntity> targetLayersBySourceId = new HashMap<>();

    for (LayerEntity sourceLayer : sourceDraft.getLayers()) {
      LayerTypeEntity targetLayerType = Optional.ofNullable(targetLayerTypesByUuid.get(
          sourceLayer.getLayerType().getUuid()))
          .orElseThrow(
              () -> new BadRequestException(
                  "Target repository is missing layer type with uuid %s required by the draft."
                      .formatted(sourceLayer.getLayerType().getUuid())));
      LayerEntity targetLayer = new LayerEntity(targetModel, targetLayerType);
      targetLayer.setUuid(sourceLayer.getUuid());
      targetModel.getLayers().add(targetLayer);
      targetLayersBySourceId.put(sourceLayer.getId(), targetLayer);
    }

    return targetLayersBySourceId;
  }

  /**
   * Creates a brand-new symbol in the target repository rather than a new revision of the draft
   * symbol. The caller becomes owner, creator and last modifier, both timestamps are now, and
   * permissions come from the permission template for the target model's group combined with the
   * source permissions. Prefix uniqueness is checked against the target snapshot, and a locked
   * prefix requires LOCK_PREFIX.
   */
  private SymbolEntity importDraftSymbol(
      SymbolEntity sourceSymbol,
      RepositoryEntity targetRepository,
      SnapshotEntity targetSnapshot,
      GroupEntity targetGroup,
      UserEntity callingUser,
      Map<String, DescriptionTypeEntity> targetDescriptionTypesByUuid) {
    SymbolEntity targetSymbol = new SymbolEntity(
        sourceSymbol.getObjectType(),
        sourceSymbol.getAlternativeSymbol());
    Instant now = Instant.now();

    targetSymbol.setRepositoryEntity(targetRepository);
    targetSymbol.setOwner(callingUser);
    permissionTemplateBean.apply(targetSymbol, targetGroup, sourceSymbol.getPermissions());
    targetSymbol.setCreated(now);
    targetSymbol.setLastModified(now);
    targetSymbol.setCreatedBy(callingUser);
    targetSymbol.setLastModifiedBy(callingUser);
    targetSymbol.setReferenceId(sourceSymbol.getReferenceId());
    symbolBean.validateUniquePrefix(sourceSymbol.getPrefix(), targetSnapshot.getId());
    targetSymbol.setPrefix(sourceSymbol.getPrefix());
    validateLockPrefixPrivilege(
        sourceSymbol.isPrefixLocked(),
        UUID.fromString(targetRepository.getUuid()));
    targetSymbol.setPrefixLocked(sourceSymbol.isPrefixLocked());
    targetSymbol.setHistoryEdited(sourceSymbol.isHistoryEdited());
    targetSymbol.setHistoryPath(sourceSymbol.getHistoryPath());

    // Only one title is carried over: the default-language title, else the first available, else
    // empty. The raw title falls back to that title, and both are written for every target
    // language as untranslated.
    String symbolTitle = getPreferredSymbolTitle(sourceSymbol);
    String symbolRawTitle = getPreferredSymbolRawTitle(sourceSymbol);
    addSymbolTitlesForAllRepositoryLanguages(
        targetSymbol,
        targetRepository,
        symbolTitle,
        symbolRawTitle);

    // Persisted before snapshot registration and before the copy helpers below, which use the new
    // symbol's id.
    entityManager.persist(targetSymbol);
    snapshotBean.addSymbolToSnapshot(
        targetSnapshot.getId(),
        targetSymbol.getId(),
        targetSymbol.getUuid());

    copySymbolDocuments(sourceSymbol, targetSymbol);
    copySymbolExtensionDocuments(sourceSymbol, targetSymbol);
    copySymbolProperties(sourceSymbol, targetSymbol);
    copySymbolPluginData(sourceSymbol, targetSymbol, targetRepository);
    copyDraftSymbolDescriptions(
        sourceSymbol,
        targetSymbol,
        targetRepository,
        targetDescriptionTypesByUuid);

    return targetSymbol;
  }

  /**
   * Copies the model's descriptions into the target repository, keeping each description uuid.
   * Each description type is resolved by uuid in the target and created if missing. One text,
   * preferably the default-language one, is written for every target language, and only the target
   * default language is marked translated.
   */
  private void copyDraftModelDescriptions(
      ChartModelEntity sourceModel,
      ChartModelEntity targetModel,
      RepositoryEntity targetRepository,
      Map<String, DescriptionTypeEntity> targetDescriptionTypesByUuid) {
    for (DescriptionEntity sourceDescription : sourceModel.getAttributes()) {
      DescriptionEntity targetDescription = new DescriptionEntity(targetModel);
      targetDescription.setUuid(sourceDescription.getUuid());
      targetDescription.setRepositoryEntity(targetRepository);
      targetDescription.setDescriptionTypeEntity(resolveDraftDescriptionType(
          sourceDescription.getDescriptionTypeEntity(),
          targetRepository,
          targetDescriptionTypesByUuid));

      addDescriptionLanguagesForAllRepositoryLanguages(
          targetDescription,
          targetRepository,
          getPreferredDescriptionText(sourceDescription));
      entityManager.persist(targetDescription);
    }
  }

  /**
   * Same as copyDraftModelDescriptions, but for a symbol's descriptions, which are loaded by named
   * query on the source symbol id instead of from an entity collection.
   */
  private void copyDraftSymbolDescriptions(
      SymbolEntity sourceSymbol,
      SymbolEntity targetSymbol,
      RepositoryEntity targetRepository,
      Map<String, DescriptionTypeEntity> targetDescriptionTypesByUuid) {
    List<DescriptionEntity> sourceDescriptions = entityManager.createNamedQuery(
        "description.findBySymbolId",
        DescriptionEntity.class)
        .setParameter("symbolId", sourceSymbol.getId())
        .getResultList();

    for (DescriptionEntity sourceDescription : sourceDescriptions) {
      DescriptionEntity targetDescription = new DescriptionEntity(targetSymbol);
      targetDescription.setUuid(sourceDescription.getUuid());
      targetDescription.setRepositoryEntity(targetRepository);
      targetDescription.setDescriptionTypeEntity(resolveDraftDescriptionType(
          sourceDescription.getDescriptionTypeEntity(),
          targetRepository,
          targetDescriptionTypesByUuid));

      addDescriptionLanguagesForAllRepositoryLanguages(
          targetDescription,
          targetRepository,
          getPreferredDescriptionText(sourceDescription));
      entityManager.persist(targetDescription);
    }
  }

  /**
   * Resolves in three steps: the per-acceptance cache, then a query for a type with the same uuid
   * in the target repository, then creation of a copy. A created copy keeps the source uuid, so
   * the cache key is both the source and the target uuid, and later lookups for the same type hit
   * the cache.
   */
  private DescriptionTypeEntity resolveDraftDescriptionType(
      DescriptionTypeEntity sourceDescriptionType,
      RepositoryEntity targetRepository,
      Map<String, DescriptionTypeEntity> targetDescriptionTypesByUuid) {
    String sourceTypeUuid = sourceDescriptionType.getUuid();
    DescriptionTypeEntity cachedTargetType = targetDescriptionTypesByUuid.get(sourceTypeUuid);
    if (cachedTargetType != null) {
      return cachedTargetType;
    }

    DescriptionTypeEntity targetType = entityManager.createNamedQuery(
        "descriptionType.byUuid",
        DescriptionTypeEntity.class)
        .setParameter("descriptionTypeUuid", sourceTypeUuid)
        .setParameter("repositoryUuid", targetRepository.getUuid())
        .getResultStream()
        .findFirst()
        .orElseGet(() -> createDraftDescriptionType(sourceDescriptionType, targetRepository));
    targetDescriptionTypesByUuid.put(sourceTypeUuid, targetType);
    return targetType;
  }

  /**
   * Copies a description type into the target repository with the same uuid, input and data type,
   * history fields, last-modified time and icon. Language texts come from one source language (the
   * default one, else any one, else empty strings) and are repeated for each target language,
   * marked translated only for the default. Entries keep position and hidden flag. The type is
   * persisted before its language and entry rows, which refer to it.
   */
  private DescriptionTypeEntity createDraftDescriptionType(
      DescriptionTypeEntity sourceDescriptionType,
      RepositoryEntity targetRepository) {
    DescriptionTypeEntity targetDescriptionType = new DescriptionTypeEntity(
        sourceDescriptionType.getInputType(),
        sourceDescriptionType.getDataType());
    targetDescriptionType.setUuid(sourceDescriptionType.getUuid());
    targetDescriptionType.setRepositoryEntity(targetRepository);
    targetDescriptionType.setHistoryPath(sourceDescriptionType.getHistoryPath());
    targetDescriptionType.setHistoryEdited(sourceDescriptionType.isHistoryEdited());
    targetDescriptionType.setLastModified(sourceDescriptionType.getLastModified());
    targetDescriptionType.setIconURL(sourceDescriptionType.getIcon());
    entityManager.persist(targetDescriptionType);

    DescriptionTypeLanguageEntity sourceLanguageToCopyFrom = sourceDescriptionType.getLanguages()
        .stream()
        .filter(language -> language.getLanguageEntity().isDefaultLanguage())
        .findFirst()
        .orElse(sourceDescriptionType.getLanguages().stream().findFirst().orElse(null));
    String title = sourceLanguageToCopyFrom == null ? "" : sourceLanguageToCopyFrom.getTitle();
    String summary = sourceLanguageToCopyFrom == null ? "" : sourceLanguageToCopyFrom.getSummary();
    String refinement = sourceLanguageToCopyFrom == null ? "" :
        sourceLanguageToCopyFrom.getRefinement();

    for (LanguageEntity targetLanguage : targetRepository.getLanguages()) {
      DescriptionTypeLanguageEntity targetTypeLanguage = new DescriptionTypeLanguageEntity(
          title,
          summary,
          targetDescriptionType,
          targetLanguage);
      targetTypeLanguage.setRefinement(refinement);
      targetTypeLanguage.setTranslated(targetLanguage.isDefaultLanguage());
      entityManager.persist(targetTypeLanguage);
      targetDescriptionType.getLanguages().add(targetTypeLanguage);
    }

    for (DescriptionTypeEntryEntity sourceEntry : sourceDescriptionType.getEntries()) {
      DescriptionTypeEntryEntity targetEntry = new DescriptionTypeEntryEntity(
          sourceEntry.getObjectType(),
          targetDescriptionType);
      targetEntry.setPosition(sourceEntry.getPosition());
      targetEntry.setHidden(sourceEntry.getHidden());
      entityManager.persist(targetEntry);
      targetDescriptionType.getEntries().add(targetEntry);
    }

    // A newly created type counts as a repository change, so the repository's last-modified date
    // is refreshed here as well.
    targetRepository.setLastModifiedDate(Instant.now());
    return targetDescriptionType;
  }

  /**
   * Picks the text of the default-language row, else of the first row, else an empty string. For
   * example, two rows where neither language is the default return the first row's text in the
   * collection's iteration order.
   */
  private String getPreferredDescriptionText(DescriptionEntity sourceDescription) {
    return sourceDescription.getLanguages().stream()
        .filter(language -> language.getLanguageEntity().isDefaultLanguage())
        .map(DescriptionLanguageEntity::getText)
        .findFirst()
        .or(
            () -> sourceDescription.getLanguages().stream()
                .map(DescriptionLanguageEntity::getText)
                .findFirst())
        .orElse("");
  }

  /**
   * Adds one language row per target language, all with the same text. The rows are only added to
   * the description's collection here; the caller persists the description afterwards.
   */
  private void addDescriptionLanguagesForAllRepositoryLanguages(
      DescriptionEntity targetDescription,
      RepositoryEntity targetRepository,
      String text) {
    for (LanguageEntity targetLanguage : targetRepository.getLanguages()) {
      DescriptionLanguageEntity targetDescriptionLanguage = new DescriptionLanguageEntity(
          text,
          targetDescription,
          targetLanguage);
      targetDescriptionLanguage.setTranslated(targetLanguage.isDefaultLanguage());
      targetDescription.getLanguages().add(targetDescriptionLanguage);
    }
  }

  /**
   * Only a locked prefix needs the LOCK_PREFIX privilege in the target repository; an unlocked
   * prefix passes without a privilege check.
   */
  private void validateLockPrefixPrivilege(boolean prefixLocked, UUID repositoryUuid) {
    if (prefixLocked && !accessBean.hasPrivilege(repositoryUuid, Privileges.Privilege.LOCK_PREFIX)) {
      throw new ForbiddenException(
          "User '%s' don't have permissions to manage prefix lock in repository '%s'"
              .formatted(accessBean.getUserId(), repositoryUuid));
    }
  }

  /**
   * Title of the default-language row, else of the first row, else an empty string.
   */
  private String getPreferredSymbolTitle(SymbolEntity sourceSymbol) {
    return sourceSymbol.getLanguages().stream()
        .filter(language -> language.getLanguageEntity().isDefaultLanguage())
        .map(SymbolLanguageEntity::getTitle)
        .findFirst()
        .or(
            () -> sourceSymbol.getLanguages().stream()
                .map(SymbolLanguageEntity::getTitle)
                .findFirst())
        .orElse("");
  }

  /**
   * Creates one target vertex per source vertex and copies all layout and label fields. The symbol
   * is replaced by the imported symbol from the map and the layer by the target layer created from
   * the source layer; a vertex without a symbol or layer keeps null. The source vertex uuid is not
   * carried over here.
   */
  private Map<Long, VertexEntity> importDraftVertices(
      ChartModelEntity sourceDraft,
      ChartModelEntity targetModel,
      Map<Long, SymbolEntity> targetSymbolsBySourceId,
      Map<Long, LayerEntity> targetLayersBySourceId,
      RepositoryEntity targetRepository) {
    Map<Long, VertexEntity> targetVerticesBySourceId = new HashMap<>();

    for (VertexEntity sourceVertex : sourceDraft.getVertexEntities()) {
      SymbolEntity sourceSymbol = sourceVertex.getSymbolEntity();
      SymbolEntity targetSymbol = sourceSymbol == null ? null :
          targetSymbolsBySourceId.get(sourceSymbol.getId());

      VertexEntity targetVertex = new VertexEntity(targetModel, targetSymbol);
      targetVertex.setX(sourceVertex.getX());
      targetVertex.setY(sourceVertex.getY());
      targetVertex.setWidth(sourceVertex.getWidth());
      targetVertex.setHeight(sourceVertex.getHeight());
      targetVertex.setLabelTextFont(sourceVertex.getLabelTextFont());
      targetVertex.setLabelTextStyle(sourceVertex.getLabelTextStyle());
      targetVertex.setLabelTextSize(sourceVertex.getLabelTextSize());
      targetVertex.setLabelTextColor(sourceVertex.getLabelTextColor());
      targetVertex.setOwningDataObject(sourceVertex.isOwningDataObject());
      targetVertex.setzOrder(sourceVertex.getzOrder());
      targetVertex.setBreakDownSymbol(sourceVertex.isBreakDownSymbol());
      targetVertex.setImageName(sourceVertex.getImageName());
      targetVertex.setShowLabel(sourceVertex.isShowLabel());
      targetVertex.setLockLabel(sourceVertex.isLockLabel());
      targetVertex.setCenterLabel(sourceVertex.isCenterLabel());
      targetVertex.setManualLabelColor(sourceVertex.isManualLabelColor());
      targetVertex.setLockProportions(sourceVertex.isLockProportions());
      targetVertex.setSizeRatio(sourceVertex.getSizeRatio());
      targetVertex.setTransformRGB(sourceVertex.getTransformRGB());
      targetVertex.setTransformHue(sourceVertex.getTransformHue());
      targetVertex.setTransformSat(sourceVertex.getTransformSat());
      targetVertex.setTransformBr(sourceVertex.getTransformBr());
      targetVertex.setElidable(sourceVertex.isElidable());
      targetVertex.setLocked(sourceVertex.isLocked());
      targetVertex.setBorder(sourceVertex.getBorder());
      targetVertex.setHistoryPath(sourceVertex.getHistoryPath());
      targetVertex.setHistoryEdited(sourceVertex.isHistoryEdited());
      targetVertex.setLayer(sourceVertex.getLayer() == null ?
          null :
          targetLayersBySourceId.get(sourceVertex.getLayer().getId()));

      // Only one bounds record is copied, preferably the default-language one, and it is repeated
      // for each target language. A vertex with no bounds gets none.
      BoundsEntity sourceBounds = getPreferredBounds(sourceVertex.getBoundsEntities());
      if (sourceBounds != null) {
        addVertexBoundsForAllRepositoryLanguages(targetVertex, targetRepository, sourceBounds);
      }

      targetModel.getVertexEntities().add(targetVertex);
      targetVerticesBySourceId.put(sourceVertex.getId(), targetVertex);
    }

    return targetVerticesBySourceId;
  }

  /**
   * Creates one target edge per source edge, connecting the target vertices that correspond to the
   * source endpoints. Layout fields and user data are copied, while bounds and titles are reduced
   * to one preferred value written for each target language.
   */
  private void importDraftEdges(
      ChartModelEntity sourceDraft,
      ChartModelEntity targetModel,
      Map<Long, VertexEntity> targetVerticesBySourceId,
      RepositoryEntity targetRepository) {
    for (EdgeEntity sourceEdge : sourceDraft.getEdgeEntities()) {
      EdgeEntity targetEdge = new EdgeEntity(
          targetModel,
          targetVerticesBySourceId.get(sourceEdge.getFromVertexEntity().getId()),
          targetVerticesBySourceId.get(sourceEdge.getToVertexEntity().getId()),
          sourceEdge.getEdgeType());
      targetEdge.setControlPoints(sourceEdge.getControlPoints());
      targetEdge.setRouterID(sourceEdge.getRouterID());
      targetEdge.setLabelTextFont(sourceEdge.getLabelTextFont());
      targetEdge.setLabelTextStyle(sourceEdge.getLabelTextStyle());
      targetEdge.setLabelTextSize(sourceEdge.getLabelTextSize());
      targetEdge.setLabelTextColor(sourceEdge.getLabelTextColor());
      targetEdge.setManualLabelColor(sourceEdge.isManualLabelColor());
      targetEdge.setZOrder(sourceEdge.getZOrder());
      targetEdge.setHistoryPath(sourceEdge.getHistoryPath());
      targetEdge.setHistoryEdited(sourceEdge.isHistoryEdited());
      targetEdge.setHideArrows(sourceEdge.isHideArrows());
      targetEdge.setRotateLabel(sourceEdge.isRotateLabel());
      targetEdge.setStroke(sourceEdge.getStroke());

      BoundsEntity sourceBounds = getPreferredBounds(sourceEdge.getBoundsEntities());
      if (sourceBounds != null) {
        addEdgeBoundsForAllRepositoryLanguages(targetEdge, targetRepository, sourceBounds);
      }

      // getPreferredEdgeTitle returns null only when the edge has no language rows at all, and
      // then no titles are written.
      String edgeTitle = getPreferredEdgeTitle(sourceEdge);
      if (edgeTitle != null) {
        String edgeRawTitle = getPreferredEdgeRawTitle(sourceEdge);
        addEdgeTitlesForAllRepositoryLanguages(targetEdge, targetRepository, edgeTitle,
            edgeRawTitle);
      }

      for (EdgeUserDataEntity sourceUserData : sourceEdge.getUserDataEntities()) {
        targetEdge.getUserDataEntities().add(new EdgeUserDataEntity(
            targetEdge,
            sourceUserData.getUuid(),
            sourceUserData.getData()));
      }

      targetModel.getEdgeEntities().add(targetEdge);
    }
  }

  /**
   * Each target language gets a row with the same title and raw title, marked untranslated.
   */
  private void addSymbolTitlesForAllRepositoryLanguages(
      SymbolEntity targetSymbol,
      RepositoryEntity targetRepository,
      String title,
      String rawTitle) {
    targetRepository.getLanguages().forEach(
        language -> {
          SymbolLanguageEntity symbolLanguage = new SymbolLanguageEntity(
              title,
              targetSymbol,
              language);
          symbolLanguage.setRawTitle(rawTitle);
          symbolLanguage.setTranslated(false);
          targetSymbol.getLanguages().add(symbolLanguage);
        });
  }

  /**
   * One bounds row per target language, each with the x, y, width and height of the chosen source
   * bounds.
   */
  private void addVertexBoundsForAllRepositoryLanguages(
      VertexEntity targetVertex,
      RepositoryEntity targetRepository,
      BoundsEntity sourceBounds) {
    targetRepository.getLanguages().forEach(
        language -> {
          BoundsEntity targetBounds = new BoundsEntity(targetVertex, language);
          copyBounds(sourceBounds, targetBounds);
          targetVertex.getBoundsEntities().add(targetBounds);
        });
  }

  /**
   * Edge counterpart of addVertexBoundsForAllRepositoryLanguages.
   */
  private void addEdgeBoundsForAllRepositoryLanguages(
      EdgeEntity targetEdge,
      RepositoryEntity targetRepository,
      BoundsEntity sourceBounds) {
    targetRepository.getLanguages().forEach(
        language -> {
          BoundsEntity targetBounds = new BoundsEntity(targetEdge, language);
          copyBounds(sourceBounds, targetBounds);
          targetEdge.getBoundsEntities().add(targetBounds);
        });
  }

  /**
   * Edge counterpart of addSymbolTitlesForAllRepositoryLanguages.
   */
  private void addEdgeTitlesForAllRepositoryLanguages(
      EdgeEntity targetEdge,
      RepositoryEntity targetRepository,
      String title,
      String rawTitle) {
    targetRepository.getLanguages().forEach(
        language -> {
          EdgeLanguageEntity edgeLanguage = new EdgeLanguageEntity(title, targetEdge, language);
          edgeLanguage.setRawTitle(rawTitle);
          edgeLanguage.setTranslated(false);
          targetEdge.getLanguages().add(edgeLanguage);
        });
  }

  private void copyBounds(BoundsEntity sourceBounds, BoundsEntity targetBounds) {
    targetBounds.setX(sourceBounds.getX());
    targetBounds.setY(sourceBounds.getY());
    targetBounds.setWidth(sourceBounds.getWidth());
    targetBounds.setHeight(sourceBounds.getHeight());
  }

  /**
   * Returns the default-language bounds, else the first bounds, else null when the collection is
   * empty.
   */
  private BoundsEntity getPreferredBounds(Collection<BoundsEntity> sourceBounds) {
    return sourceBounds.stream()
        .filter(bounds -> bounds.getLanguageEntity().isDefaultLanguage())
        .findFirst()
        .or(() -> sourceBounds.stream().findFirst())
        .orElse(null);
  }

  /**
   * Takes the first non-null raw title of a default-language row, then of any row. If every raw
   * title is null, it falls back to the preferred title; for example, a symbol whose only raw
   * title is null gets its title as raw title.
   */
  private String getPreferredSymbolRawTitle(SymbolEntity sourceSymbol) {
    return sourceSymbol.getLanguages().stream()
        .filter(language -> language.getLanguageEntity().isDefaultLanguage())
        .map(SymbolLanguageEntity::getRawTitle)
        .filter(Objects::nonNull)
        .findFirst()
        .or(
            () -> sourceSymbol.getLanguages().stream()
                .map(SymbolLanguageEntity::getRawTitle)
                .filter(Objects::nonNull)
                .findFirst())
        .orElseGet(() -> getPreferredSymbolTitle(sourceSymbol));
  }

  /**
   * Like getPreferredSymbolTitle, but yields null instead of an empty string when there are no
   * language rows.
   */
  private String getPreferredEdgeTitle(EdgeEntity sourceEdge) {
    return sourceEdge.getLanguages().stream()
        .filter(language -> language.getLanguageEntity().isDefaultLanguage())
        .map(EdgeLanguageEntity::getTitle)
        .findFirst()
        .or(
            () -> sourceEdge.getLanguages().stream()
                .map(EdgeLanguageEntity::getTitle)
                .findFirst())
        .orElse(null);
  }

  /**
   * Raw-title lookup like getPreferredSymbolRawTitle, falling back to the edge title, which may be
   * null.
   */
  private String getPreferredEdgeRawTitle(EdgeEntity sourceEdge) {
    return sourceEdge.getLanguages().stream()
        .filter(language -> language.getLanguageEntity().isDefaultLanguage())
        .map(EdgeLanguageEntity::getRawTitle)
        .filter(Objects::nonNull)
        .findFirst()
        .or(
            () -> sourceEdge.getLanguages().stream()
                .map(EdgeLanguageEntity::getRawTitle)
                .filter(Objects::nonNull)
                .findFirst())
        .orElseGet(() -> getPreferredEdgeTitle(sourceEdge));
  }

  /**
   * Throws 403 unless the caller may access the repository and may write the given model; the uuid
   * is used only in the message.
   */
  private void ensureWritableModel(
      RepositoryEntity repositoryEntity,
      ChartModelEntity modelEntity,
      UUID modelUuid) {
    if (!accessBean.isAllowedAccessTo(UUID.fromString(repositoryEntity.getUuid()))) {
      throw new ForbiddenException("Access to repository with id %s is not permitted.".formatted(
          repositoryEntity.getUuid()));
    }
    if (!accessBean.isModelWritable(repositoryEntity.getId(), modelEntity.getId())) {
      throw new ForbiddenException("No write access to the model with uuid %s.".formatted(
          modelUuid));
    }
  }

  /**
   * Admins and users with write access may always add a message. Otherwise the answer depends on
   * the stored state and the maintainers table: a listed reviewer may add one during UNDER_REVIEW,
   * and a listed approver during UNDER_APPROVAL. A caller without a user id gets false.
   */
  private boolean canAddMessage(
      RepositoryEntity repositoryEntity,
      ChartModelEntity modelEntity) {
    if (accessBean.isAdminAccess()) {
      return true;
    }
    if (accessBean.isModelWritable(repositoryEntity.getId(), modelEntity.getId())) {
      return true;
    }

    WorkflowRoleData workflowRoleData = loadWorkflowRoleData(modelEntity.getId());
    String userId = accessBean.getUserId();
    // The state is parsed before the null-user check, so an unparseable stored state raises 400
    // even for a caller without a user id.
    MtbWorkflowState workflowState = parseStoredWorkflowState(modelEntity.getWorkflowState());
    if (userId == null) {
      return false;
    }

    return switch (workflowState) {
      case UNDER_REVIEW -> workflowRoleData.reviewers.contains(userId);
      case UNDER_APPROVAL -> workflowRoleData.approvers.contains(userId);
      default -> false;
    };
  }

  /**
   * Validates and applies a state change on the latest version. Requesting the current state is
   * rejected. Role flags for the calling user come from the maintainers table, and a null user id
   * has no roles.
   */
  private void applyWorkflowTransition(
      RepositoryEntity repositoryEntity,
      ChartModelEntity latestModel,
      MtbWorkflowState requestedState,
      String message) {
    MtbWorkflowState currentState = parseStoredWorkflowState(latestModel.getWorkflowState());
    if (requestedState == currentState) {
      throw new BadRequestException("Latest model version is already in workflow state %s."
          .formatted(currentState));
    }

    String userId = accessBean.getUserId();
    boolean admin = accessBean.isAdminAccess();
    boolean writable = accessBean.isModelWritable(repositoryEntity.getId(), latestModel.getId());
    WorkflowRoleData workflowRoleData = loadWorkflowRoleData(latestModel.getId());
    boolean maintainer = userId != null && workflowRoleData.maintainers.contains(userId);
    boolean reviewer = userId != null && workflowRoleData.reviewers.contains(userId);
    boolean approver = userId != null && workflowRoleData.approvers.contains(userId);

    validateWorkflowTransition(
        repositoryEntity.isDraft(),
        latestModel,
        currentState,
        requestedState,
        writable,
        admin,
        maintainer,
        reviewer,
        approver,
        workflowRoleData.hasReviewers(),
        workflowRoleData.hasApprovers());

    // The state is written only after validation has passed; in draft repositories the permissions
    // are then adjusted to the new state.
    latestModel.setWorkflowState(requestedState.name());
    applyDraftWorkflowSideEffectsIfNeeded(repositoryEntity.isDraft(), requestedState, latestModel);

    // Moving to APPROVED locks the revision and records LOCKED_MODEL_BY_USER; every other
    // transition records CHANGES_IN_REVISION.
    RevisionLogType logType = RevisionLogType.CHANGES_IN_REVISION;
    if (requestedState == MtbWorkflowState.APPROVED) {
      latestModel.setRevisionLocked(true);
      logType = RevisionLogType.LOCKED_MODEL_BY_USER;
    }

    // The model entry is created first because the symbol log entries written by
    // lockOpenSymbolsInModel point to it as their trigger.
    RevisionLogEntity logEntry = addLogEntry(latestModel, logType, message);
    if (requestedState == MtbWorkflowState.APPROVED) {
      lockOpenSymbolsInModel(latestModel, logEntry);
    }
    touchModel(latestModel, repositoryEntity);
  }

  /**
   * Throws unless the transition from currentState to requestedState is allowed for this caller,
   * and returns normally otherwise. DRAFT and ARCHIVED are handled before the repository kind is
   * checked, and draft repositories then follow their own rules. Regular repositories use the
   * switch below, where the next state after NEW or a revision step depends on whether reviewers
   * or approvers are assigned.
   */
  private void validateWorkflowTransition(
      boolean draftRepository,
      ChartModelEntity latestModel,
      MtbWorkflowState currentState,
      MtbWorkflowState requestedState,
      boolean writable,
      boolean admin,
      boolean maintainer,
      boolean reviewer,
      boolean approver,
      boolean hasReviewers,
      boolean hasApprovers) {
    // DRAFT may go only to NEW and only with write access, in any repository.
    if (currentState == MtbWorkflowState.DRAFT) {
      requireWrite(writable);
      requireState(requestedState, MtbWorkflowState.NEW);
      return;
    }
    if (currentState == MtbWorkflowState.ARCHIVED) {
      throw new BadRequestException("Archived versions cannot be updated.");
    }

    if (draftRepository) {
      validateDraftWorkflowTransition(latestModel, currentState, requestedState, admin);
      return;
    }

    switch (currentState) {
      // From NEW, the target is fixed by the roles: reviewers present gives UNDER_REVIEW, else
      // approvers present gives UNDER_APPROVAL, else APPROVED. For example, a model with approvers
      // but no reviewers can only go from NEW to UNDER_APPROVAL.
      case NEW -> {
        requireWrite(writable);
        if (hasReviewers) {
          requireState(requestedState, MtbWorkflowState.UNDER_REVIEW);
        } else if (hasApprovers) {
          requireState(requestedState, MtbWorkflowState.UNDER_APPROVAL);
        } else {
          requireState(requestedState, MtbWorkflowState.APPROVED);
        }
      }
      // Write access is needed first. Direct approval is accepted only when there are no reviewers
      // and no approvers; with roles present, a caller who is neither admin nor maintainer gets
      // 403, and an admin or maintainer gets 400. Any other requested state needs admin or
      // maintainer and must match the same role-based next state as NEW.
      case EDITABLE, UNDER_REVISION -> {
        requireWrite(writable);
        if (requestedState == MtbWorkflowState.APPROVED) {
          if (hasReviewers || hasApprovers) {
            if (!admin && !maintainer) {
              throw new ForbiddenException(
                  "Only an admin or maintainer can move the model to the requested workflow state.");
            }
            if (hasReviewers) {
              throw invalidTransition();
            }
            if (hasApprovers) {
              throw invalidTransition();
            }
          }
        } else {
          if (!admin && !maintainer) {
            throw new ForbiddenException(
                "Only an admin or maintainer can move the model to the requested workflow state.");
          }
          if (hasReviewers) {
            requireState(requestedState, MtbWorkflowState.UNDER_REVIEW);
          } else if (hasApprovers) {
            requireState(requestedState, MtbWorkflowState.UNDER_APPROVAL);
          } else {
            requireState(requestedState, MtbWorkflowState.APPROVED);
          }
        }
      }
      // Without any roles, the review step is skipped and writers may only approve. With roles,
      // admins and reviewers may send the model back to UNDER_REVISION, forward it to
      // UNDER_APPROVAL if approvers exist, or approve it directly. Direct approval also needs
      // admin or approver rights when approvers exist; for example, a reviewer who is not an
      // approver gets 403 for APPROVED but may request UNDER_APPROVAL.
      case UNDER_REVIEW -> {
        if (!hasReviewers && !hasApprovers) {
          requireWrite(writable);
          requireState(requestedState, MtbWorkflowState.APPROVED);
          return;
        }
        if (!admin && !reviewer) {
          throw new ForbiddenException("User is not a reviewer.");
        }
        if (requestedState == MtbWorkflowState.UNDER_REVISION) {
          return;
        }
        if (requestedState == MtbWorkflowState.UNDER_APPROVAL) {
          if (!hasApprovers) {
            throw new BadRequestException("Model does not have approvers.");
          }
          return;
        }
        if (requestedState == MtbWorkflowState.APPROVED) {
          if (hasApprovers && !admin && !approver) {
            throw new ForbiddenException("User is not an approver.");
          }
          return;
        }
        throw invalidTransition();
      }
      // Without roles, writers may only approve. With roles, only admins and approvers act,
      // choosing between UNDER_REVISION and APPROVED.
      case UNDER_APPROVAL -> {
        if (!hasReviewers && !hasApprovers) {
          requireWrite(writable);
          requireState(requestedState, MtbWorkflowState.APPROVED);
          return;
        }
        if (!admin && !approver) {
          throw new ForbiddenException("User is not an approver.");
        }
        if (requestedState == MtbWorkflowState.UNDER_REVISION
            || requestedState == MtbWorkflowState.APPROVED) {
          return;
        }
        throw invalidTransition();
      }
      // An approved version is final; further changes need a new version from createModelVersion,
      // which requires this state.
      case APPROVED -> throw new BadRequestException(
          "Approved versions cannot be updated to a new workflow state. Create a new version instead.");
      default -> throw new BadRequestException("Model is not in a valid workflow state.");
    }
  }

  /**
   * In draft repositories, the only transition handled here is NEW back to DRAFT. It is allowed
   * for admins, the model's creator and users allowed to import drafts. The opposite step, DRAFT
   * to NEW, is handled earlier in validateWorkflowTransition.
   */
  private void validateDraftWorkflowTransition(
      ChartModelEntity latestModel,
      MtbWorkflowState currentState,
      MtbWorkflowState requestedState,
      boolean admin) {
    switch (currentState) {
      case NEW -> {
        if (requestedState != MtbWorkflowState.DRAFT) {
          throw invalidTransition();
        }
        if (!admin
            && !isDraftCreator(latestModel)
            && !canImportDrafts()) {
          throw new ForbiddenException("User is not allowed to reject drafts.");
        }
      }
      default -> throw invalidTransition();
    }
  }

  /**
   * Shared 403 for transitions that need write access to the latest version.
   */
  private void requireWrite(boolean writable) {
    if (!writable) {
      throw new ForbiddenException("No write access to the latest model version.");
    }
  }

  /**
   * Only draft repositories change permissions with the state: NEW sets DEFAULT_PERMISSIONS, DRAFT
   * sets PRIVATE_PERMISSIONS, and other states leave permissions untouched.
   */
  private void applyDraftWorkflowSideEffectsIfNeeded(
      boolean draftRepository,
      MtbWorkflowState requestedState,
      ChartModelEntity latestModel) {
    if (!draftRepository) {
      return;
    }

    if (requestedState == MtbWorkflowState.NEW) {
      // Public permissions
      latestModel.setPermissions(DEFAULT_PERMISSIONS);
    } else if (requestedState == MtbWorkflowState.DRAFT) {
      // Private permissions
      latestModel.setPermissions(PRIVATE_PERMISSIONS);
    }
  }

  /**
   * Any mismatch becomes the generic invalid-transition 400.
   */
  private void requireState(MtbWorkflowState actual, MtbWorkflowState expected) {
    if (actual != expected) {
      throw invalidTransition();
    }
  }

  /**
   * Returned rather than thrown, so callers write throw invalidTransition() and the compiler sees
   * that the branch ends.
   */
  private BadRequestException invalidTransition() {
    return new BadRequestException("Model cannot be updated to the requested workflow state.");
  }

  /**
   * False when either the caller or the model's creator has no user id, so a missing creator never
   * matches.
   */
  private boolean isDraftCreator(ChartModelEntity latestModel) {
    return accessBean.getUserId() != null
        && latestModel.getCreatedBy() != null
        && accessBean.getUserId().equals(latestModel.getCreatedBy().getUserId());
  }

  /**
   * Admins pass without the calling user entity being consulted; everyone else needs the
   * import-drafts flag on their user.
   */
  private boolean canImportDrafts() {
    return accessBean.isAdminAccess()
        || accessBean.getCallingUser().canImportDrafts();
  }

  /**
   * Maps an unknown stored value to 400 instead of letting the IllegalArgumentException from
   * fromJson escape.
   */
  private MtbWorkflowState parseStoredWorkflowState(String workflowState) {
    try {
      return MtbWorkflowState.fromJson(workflowState);
    } catch (IllegalArgumentException e) {
      throw new BadRequestException("Model is not in a valid workflow state.");
    }
  }

  /**
   * Creates a log entry for the calling user, links it into the model's revision log list and
   * persists it. The entry is returned so callers can attach symbol entries to it.
   */
  private RevisionLogEntity addLogEntry(
      ChartModelEntity modelEntity,
      RevisionLogType reason,
      String message) {
    RevisionLogEntity logEntry = new RevisionLogEntity(
        accessBean.getCallingUser(),
        modelEntity,
        reason,
        message);
    modelEntity.getRevisionLog().add(logEntry);
    entityManager.persist(logEntry);
    return logEntry;
  }

  /**
   * Uses one timestamp for both the model and the repository so they match exactly, and marks the
   * model's history as edited.
   */
  private void touchModel(ChartModelEntity modelEntity, RepositoryEntity repositoryEntity) {
    Instant now = Instant.now();
    modelEntity.setLastModified(now);
    modelEntity.setLastModifiedBy(accessBean.getCallingUser());
    modelEntity.setHistoryEdited(true);
    repositoryEntity.setLastModifiedDate(now);
  }

  /**
   * Trims the text; null and whitespace-only input both give null. For example, "  fix  " gives
   * "fix".
   */
  private String normalizeMessage(String message) {
    if (message == null) {
      return null;
    }
    String trimmed = message.trim();
    return trimmed.isEmpty() ? null : trimmed;
  }

  /**
   * Version creation always logs a non-null message: an absent or blank message gives an empty
   * string.
   */
  private String normalizeCreateVersionMessage(MtbModelVersionChangeDto dto) {
    String normalizedMessage =
        dto.getMessage().isValueProvided() ? normalizeMessage(dto.getMessage().getValue()) : null;
    return normalizedMessage == null ? "" : normalizedMessage;
  }

  /**
   * Keeps three cases apart for transitions: field absent gives null, present but blank gives an
   * empty string, and otherwise the trimmed text is used.
   */
  private String normalizeTransitionMessage(boolean messageFieldProvided, String normalizedMessage) {
    if (!messageFieldProvided) {
      return null;
    }
    return normalizedMessage == null ? "" : normalizedMessage;
  }

  /**
   * Builds the next revision of a model in the same repository. It keeps the uuid and most
   * metadata, sets a new revision number and the source's revision as parent, clears the edit
   * lock, leaves the revision unlocked and sets state EDITABLE. Languages, layers, vertices and
   * edges are copied in memory first. The model is then persisted, and only after that are the
   * dependents written that are stored through queries or refer to the new model's id.
   */
  private ChartModelEntity copyModelRevision(
      ChartModelEntity sourceModel,
      RepositoryEntity repositoryEntity) {
    // A swimlane source yields a swimlane copy so that its settings can be copied at the end.
    ChartModelEntity newModel = sourceModel instanceof SwimlaneModelEntity ?
        new SwimlaneModelEntity() :
        new ChartModelEntity();

    newModel.setUuid(sourceModel.getUuid());
    newModel.setModelType(sourceModel.getModelType());
    newModel.setRepositoryEntity(sourceModel.getRepositoryEntity());
    // Created and last-modified values are copied from the source, not set to now.
    newModel.setLastModified(sourceModel.getLastModified());
    newModel.setCreated(sourceModel.getCreated());
    newModel.setLocked(null);
    newModel.setLockedBy(null);
    newModel.setOwner(sourceModel.getOwner());
    permissionTemplateBean.apply(newModel, sourceModel.getGroup(), sourceModel.getPermissions());
    newModel.setLastModifiedBy(sourceModel.getLastModifiedBy());
    newModel.setCreatedBy(sourceModel.getCreatedBy());
    // Computed from the highest stored revision for this uuid rather than from the source
    // revision.
    newModel.setRevision(nextModelRevisionNumber(sourceModel.getUuid(), repositoryEntity));
    newModel.setParentRevision(sourceModel.getRevision());
    newModel.setRevisionLocked(false);
    newModel.setReferenceID(sourceModel.getReferenceID());
    newModel.setPrefix(sourceModel.getPrefix());
    newModel.setPrefixLocked(sourceModel.isPrefixLocked());
    newModel.setHistoryPath(sourceModel.getHistoryPath());
    newModel.setHistoryEdited(sourceModel.isHistoryEdited());
    newModel.setWorkflowState(MtbWorkflowState.EDITABLE.name());
    newModel.setNotify(sourceModel.isNotify());

    copyLanguages(sourceModel, newModel);
    Map<Long, LayerEntity> layersById = copyLayers(sourceModel, newModel);
    // Vertices keep references to the source's symbol entities. createSymbolRevisionsIfPossible
    // reads these references to decide which symbols get new revisions.
    Map<Long, VertexEntity> targetVerticesBySourceId = copyVertices(
        sourceModel,
        newModel,
        layersById);
    // Edge breakdowns are collected but not attached yet; copyEdgeBreakdowns persists them after
    // the model itself has been persisted.
    List<BreakDownEntity> edgeBreakdowns = copyEdges(sourceModel, newModel,
        targetVerticesBySourceId);

    // From here on the new model is persisted, and the helpers below read newModel.getId() or
    // persist rows that refer to the model.
    entityManager.persist(newModel);
    persistLayers(newModel);

    copyDescriptions(sourceModel, newModel);
    copyDocuments(sourceModel, newModel);
    copyModelExtensionDocuments(sourceModel, newModel);
    copyRemovalHistory(sourceModel, newModel);
    copySubscribers(sourceModel, newModel);
    copyWorkflowRoles(sourceModel, newModel);
    copyModelProperties(sourceModel, newModel);
    copyModelPluginData(sourceModel, newModel, repositoryEntity);
    // The map's keys are source vertex ids, so properties are looked up for the source vertices
    // and recreated on their copies.
    copyVertexProperties(targetVerticesBySourceId);
    copyEdgeBreakdowns(edgeBreakdowns);

    if (sourceModel instanceof SwimlaneModelEntity sourceSwimlane
        && newModel instanceof SwimlaneModelEntity targetSwimlane) {
      copySwimlaneSettings(sourceSwimlane, targetSwimlane);
    }

    return newModel;
  }

  /**
   * Gives symbols used by the new model version their own new revisions. Candidates are the
   * distinct symbols on the new model's vertices, in vertex order. Ids returned by the
   * vertex.symbolIdsInLockedModelsInSnapshot query for this snapshot and source model are dropped,
   * and nothing happens if none remain. Each remaining source revision is locked, and an unlocked
   * copy is persisted with the next revision number, given the dependent data, registered in the
   * snapshot and logged as NEW_SYMBOL_BY_USER.
   */
  private void createSymbolRevisionsIfPossible(
      RepositoryEntity repositoryEntity,
      SnapshotEntity snapshotEntity,
      ChartModelEntity sourceModel,
      ChartModelEntity newModel,
      String message) {
    if (newModel.getVertexEntities().isEmpty()) {
      return;
    }

    Set<Long> sourceSymbolIds = new LinkedHashSet<>();
    for (VertexEntity vertexEntity : newModel.getVertexEntities()) {
      SymbolEntity sourceSymbol = vertexEntity.getSymbolEntity();
      if (sourceSymbol != null) {
        sourceSymbolIds.add(sourceSymbol.getId());
      }
    }
    if (sourceSymbolIds.isEmpty()) {
      return;
    }

    // Wrapped in a HashSet so the removeAll below does constant-time lookups.
    Set<Long> symbolIdsInLockedModels = new HashSet<>(
        entityManager.createNamedQuery(
                "vertex.symbolIdsInLockedModelsInSnapshot",
                Long.class)
            .setParameter("snapshotId", snapshotEntity.getId())
            .setParameter("sourceModelId", sourceModel.getId())
            .setParameter("symbolIds", sourceSymbolIds)
            .getResultList());

    Set<Long> sourceSymbolIdsToCopy = new LinkedHashSet<>(sourceSymbolIds);
    sourceSymbolIdsToCopy.removeAll(symbolIdsInLockedModels);
    if (sourceSymbolIdsToCopy.isEmpty()) {
      return;
    }

    List<SymbolEntity> sourceSymbols = entityManager.createNamedQuery(
            "symbol.findByIdsFetchLanguages",
            SymbolEntity.class)
        .setParameter("symbolIds", sourceSymbolIdsToCopy)
        .getResultList();
    // One query fetches the highest revision for all uuids, and a uuid missing from the result
    // falls back to the source revision plus one. For example, stored revisions 2 and 4 of one
    // uuid give 5.
    Map<String, Integer> nextSymbolRevisionsByUuid = loadNextSymbolRevisionsByUuid(
        sourceSymbols,
        repositoryEntity);

    Map<Long, SymbolEntity> targetSymbolsBySourceId = new HashMap<>();
    for (SymbolEntity sourceSymbol : sourceSymbols) {
      sourceSymbol.setRevisionLocked(true);
      SymbolEntity targetSymbol = copySymbolRevision(sourceSymbol,
          nextSymbolRevisionsByUuid.getOrDefault(sourceSymbol.getUuid(),
              sourceSymbol.getRevision() + 1));
      entityManager.persist(targetSymbol);
      targetSymbolsBySourceId.put(sourceSymbol.getId(), targetSymbol);
    }
    // Writes the new symbol rows before the second loop, whose helpers query the database and
    // store the new symbols' ids in plugin data and snapshot rows.
    entityManager.flush();

    // Second pass over the same symbols, using the source-to-copy map filled in the first pass.
    for (SymbolEntity sourceSymbol : sourceSymbols) {
      SymbolEntity targetSymbol = targetSymbolsBySourceId.get(sourceSymbol.getId());
      copySymbolDescriptions(sourceSymbol, targetSymbol);
      copySymbolDocuments(sourceSymbol, targetSymbol);
      copySymbolExtensionDocuments(sourceSymbol, targetSymbol);
      copySymbolBreakdowns(sourceSymbol, targetSymbol);
      copySymbolProperties(sourceSymbol, targetSymbol);
      copySymbolPluginData(sourceSymbol, targetSymbol, repositoryEntity);
      snapshotBean.addSymbolToSnapshot(
          snapshotEntity.getId(),
          targetSymbol.getId(),
          targetSymbol.getUuid());

      RevisionLogEntity logEntry = new RevisionLogEntity(
          accessBean.getCallingUser(),
          targetSymbol,
          RevisionLogType.NEW_SYMBOL_BY_USER,
          message);
      targetSymbol.getRevisionLog().add(logEntry);
      entityManager.persist(logEntry);
    }

    // Vertices in the snapshot that still point at a copied source symbol are switched to its new
    // revision; vertices whose symbol was not copied stay as they are.
    updateVerticesInSnapshot(snapshotEntity.getId(), targetSymbolsBySourceId);
  }

  /**
   * Locks each symbol returned by symbol.findOpenSymbolsInModel for this model. Each gets a
   * LOCKED_SYMBOL_IN_MODEL entry without a message, whose trigger is the model's approval entry.
   * No symbols means no entries.
   */
  private void lockOpenSymbolsInModel(
      ChartModelEntity modelEntity,
      RevisionLogEntity modelLogEntry) {
    List<SymbolEntity> openSymbols = entityManager.createNamedQuery(
            "symbol.findOpenSymbolsInModel",
            SymbolEntity.class)
        .setParameter("modelId", modelEntity.getId())
        .getResultList();
    if (openSymbols.isEmpty()) {
      return;
    }

    for (SymbolEntity symbolEntity : openSymbols) {
      symbolEntity.setRevisionLocked(true);
      RevisionLogEntity symbolLogEntry = new RevisionLogEntity(
          accessBean.getCallingUser(),
          symbolEntity,
          RevisionLogType.LOCKED_SYMBOL_IN_MODEL,
          null);
      symbolEntity.getRevisionLog().add(symbolLogEntry);
      symbolLogEntry.setTrigger(modelLogEntry);
      entityManager.persist(symbolLogEntry);
    }
  }

  /**
   * Persists each layer whose id is null or 0, treating both as not yet stored; layers that
   * already have an id are left alone.
   */
  private void persistLayers(ChartModelEntity newModel) {
    for (LayerEntity layer : newModel.getLayers()) {
      if (layer.getId() == null || layer.getId() == 0) {
        entityManager.persist(layer);
      }
    }
  }

  /**
   * Returns the highest stored revision for this model uuid in the repository plus one. With no
   * rows the query yields null, and numbering starts at 0.
   */
  private int nextModelRevisionNumber(String modelUuid, RepositoryEntity repositoryEntity) {
    Integer currentMaxRevision =
        entityManager.createNamedQuery(
                "model.maxRevisionByUuidAndRepository",
                Integer.class)
            .setParameter("modelUuid", modelUuid)
            .setParameter("repository", repositoryEntity)
            .getSingleResult();

    return currentMaxRevision == null ? 0 : currentMaxRevision + 1;
  }

  /**
   * Maps each given symbol's uuid to its next revision (max plus one) using one query, reading
   * each row as a uuid string and an Integer max. An empty input returns an empty immutable map
   * without querying.
   */
  private Map<String, Integer> loadNextSymbolRevisionsByUuid(
      Collection<SymbolEntity> sourceSymbols,
      RepositoryEntity repositoryEntity) {
    Set<String> symbolUuids = new HashSet<>();
    for (SymbolEntity sourceSymbol : sourceSymbols) {
      symbolUuids.add(sourceSymbol.getUuid());
    }
    if (symbolUuids.isEmpty()) {
      return Map.of();
    }

    Map<String, Integer> nextRevisionsByUuid = new HashMap<>();
    List<Object[]> rows = entityManager.createNamedQuery(
            "symbol.maxRevisionsByUuidsAndRepository",
            Object[].class)
        .setParameter("symbolUuids", symbolUuids)
        .setParameter("repository", repositoryEntity)
        .getResultList();
    for (Object[] row : rows) {
      nextRevisionsByUuid.put((String) row[0], ((Integer) row[1]) + 1);
    }
    return nextRevisionsByUuid;
  }

  /**
   * Builds an unpersisted copy of a symbol as the given revision. It keeps the uuid, repository,
   * owner, dates and prefix data, reapplies permissions from the source group and value, clears
   * the edit lock, leaves the revision unlocked and sets the parent revision. Language rows are
   * copied here, while data stored through queries is copied later by the caller after flushing.
   */
  private SymbolEntity copySymbolRevision(SymbolEntity sourceSymbol, int targetRevision) {
    SymbolEntity targetSymbol = new SymbolEntity(sourceSymbol.getObjectType());
    targetSymbol.setUuid(sourceSymbol.getUuid());
    targetSymbol.setRepositoryEntity(sourceSymbol.getRepositoryEntity());
    targetSymbol.setLastModified(sourceSymbol.getLastModified());
    targetSymbol.setCreated(sourceSymbol.getCreated());
    targetSymbol.setLocked(null);
    targetSymbol.setLockedBy(null);
    targetSymbol.setOwner(sourceSymbol.getOwner());
    permissionTemplateBean.apply(targetSymbol, sourceSymbol.getGroup(), sourceSymbol.getPermissions());
    targetSymbol.setLastModifiedBy(sourceSymbol.getLastModifiedBy());
    targetSymbol.setCreatedBy(sourceSymbol.getCreatedBy());
    targetSymbol.setRevision(targetRevision);
    targetSymbol.setParentRevision(sourceSymbol.getRevision());
    targetSymbol.setRevisionLocked(false);
    targetSymbol.setReferenceId(sourceSymbol.getReferenceId());
    targetSymbol.setPrefix(sourceSymbol.getPrefix());
    targetSymbol.setPrefixLocked(sourceSymbol.isPrefixLocked());
    targetSymbol.setHistoryPath(sourceSymbol.getHistoryPath());
    targetSymbol.setHistoryEdited(sourceSymbol.isHistoryEdited());
    targetSymbol.setAlternativeSymbol(sourceSymbol.getAlternativeSymbol());
    copySymbolLanguages(sourceSymbol, targetSymbol);

    return targetSymbol;
  }

  /**
   * Copies each title row with its uuid and translated flag, keeping the same language entity.
   */
  private void copyLanguages(ChartModelEntity sourceModel, ChartModelEntity newModel) {
    for (ModelLanguageEntity sourceLanguage : sourceModel.getLanguages()) {
      ModelLanguageEntity targetLanguage = new ModelLanguageEntity(
          sourceLanguage.getTitle(),
          newModel,
          sourceLanguage.getLanguageEntity());
      targetLanguage.setUuid(sourceLanguage.getUuid());
      targetLanguage.setTranslated(sourceLanguage.isTranslated());
      newModel.getLanguages().add(targetLanguage);
    }
  }

  /**
   * Symbol counterpart of copyLanguages that also keeps the raw title.
   */
  private void copySymbolLanguages(SymbolEntity sourceSymbol, SymbolEntity targetSymbol) {
    for (SymbolLanguageEntity sourceLanguage : sourceSymbol.getLanguages()) {
      SymbolLanguageEntity targetLanguage = new SymbolLanguageEntity(
          sourceLanguage.getTitle(),
          targetSymbol,
          sourceLanguage.getLanguageEntity());
      targetLanguage.setUuid(sourceLanguage.getUuid());
      targetLanguage.setTranslated(sourceLanguage.isTranslated());
      targetLanguage.setRawTitle(sourceLanguage.getRawTitle());
      targetSymbol.getLanguages().add(targetLanguage);
    }
  }

  /**
   * Unlike importDraftLayers, the copy keeps the source layer type, because the new revision stays
   * in the same repository. The map from source layer id to copy lets vertices find their new
   * layer.
   */
  private Map<Long, LayerEntity> copyLayers(
      ChartModelEntity sourceModel,
      ChartModelEntity newModel) {
    Map<Long, LayerEntity> layersById = new HashMap<>();
    for (LayerEntity sourceLayer : sourceModel.getLayers()) {
      LayerEntity targetLayer = new LayerEntity(newModel, sourceLayer.getLayerType());
      targetLayer.setUuid(sourceLayer.getUuid());
      newModel.getLayers().add(targetLayer);
      layersById.put(sourceLayer.getId(), targetLayer);
    }
    return layersById;
  }

  /**
   * Copies each vertex with its uuid, symbol reference and layout and label settings. The layer is
   * mapped through layersById, and every bounds row is copied with its own uuid and language.
   */
  private Map<Long, VertexEntity> copyVertices(
      ChartModelEntity sourceModel,
      ChartModelEntity newModel,
      Map<Long, LayerEntity> layersById) {
    Map<Long, VertexEntity> targetVerticesBySourceId = new HashMap<>();

    for (VertexEntity sourceVertex : sourceModel.getVertexEntities()) {
      VertexEntity targetVertex = new VertexEntity(newModel, sourceVertex.getSymbolEntity());
      targetVertex.setUuid(sourceVertex.getUuid());
      targetVertex.setX(sourceVertex.getX());
      targetVertex.setY(sourceVertex.getY());
      targetVertex.setWidth(sourceVertex.getWidth());
      targetVertex.setHeight(sourceVertex.getHeight());
      targetVertex.setLabelTextFont(sourceVertex.getLabelTextFont());
      targetVertex.setLabelTextStyle(sourceVertex.getLabelTextStyle());
      targetVertex.setLabelTextSize(sourceVertex.getLabelTextSize());
      targetVertex.setLabelTextColor(sourceVertex.getLabelTextColor());
      targetVertex.setOwningDataObject(sourceVertex.isOwningDataObject());
      targetVertex.setzOrder(sourceVertex.getzOrder());
      targetVertex.setBreakDownSymbol(sourceVertex.isBreakDownSymbol());
      targetVertex.setImageName(sourceVertex.getImageName());
      targetVertex.setShowLabel(sourceVertex.isShowLabel());
      targetVertex.setLockLabel(sourceVertex.isLockLabel());
      targetVertex.setCenterLabel(sourceVertex.isCenterLabel());
      targetVertex.setManualLabelColor(sourceVertex.isManualLabelColor());
      targetVertex.setLockProportions(sourceVertex.isLockProportions());
      targetVertex.setSizeRatio(sourceVertex.getSizeRatio());
      targetVertex.setTransformRGB(sourceVertex.getTransformRGB());
      targetVertex.setTransformHue(sourceVertex.getTransformHue());
      targetVertex.setTransformSat(sourceVertex.getTransformSat());
      targetVertex.setTransformBr(sourceVertex.getTransformBr());
      targetVertex.setElidable(sourceVertex.isElidable());
      targetVertex.setLocked(sourceVertex.isLocked());
      targetVertex.setBorder(sourceVertex.getBorder());
      targetVertex.setHistoryPath(sourceVertex.getHistoryPath());
      targetVertex.setHistoryEdited(sourceVertex.isHistoryEdited());
      targetVertex.setLayer(sourceVertex.getLayer() == null ?
          null :
          layersById.get(sourceVertex.getLayer().getId()));

      for (BoundsEntity sourceBounds : sourceVertex.getBoundsEntities()) {
        BoundsEntity targetBounds = new BoundsEntity(
            targetVertex,
            sourceBounds.getLanguageEntity());
        targetBounds.setUuid(sourceBounds.getUuid());
        targetBounds.setX(sourceBounds.getX());
        targetBounds.setY(sourceBounds.getY());
        targetBounds.setWidth(sourceBounds.getWidth());
        targetBounds.setHeight(sourceBounds.getHeight());
        targetVertex.getBoundsEntities().add(targetBounds);
      }

      newModel.getVertexEntities().add(targetVertex);
      targetVerticesBySourceId.put(sourceVertex.getId(), targetVertex);
    }

    return targetVerticesBySourceId;
  }

  /**
   * Copies each edge between the copied endpoints with its uuid, layout, bounds, titles and user
   * data. The edge's breakdowns are built against the new edge but returned instead of persisted.
   */
  private List<BreakDownEntity> copyEdges(
      ChartModelEntity sourceModel,
      ChartModelEntity newModel,
      Map<Long, VertexEntity> targetVerticesBySourceId) {
    List<BreakDownEntity> edgeBreakdowns = new ArrayList<>();

    for (EdgeEntity sourceEdge : sourceModel.getEdgeEntities()) {
      EdgeEntity targetEdge = new EdgeEntity(
          newModel,
          targetVerticesBySourceId.get(sourceEdge.getFromVertexEntity().getId()),
          targetVerticesBySourceId.get(sourceEdge.getToVertexEntity().getId()),
          sourceEdge.getEdgeType());
      targetEdge.setUuid(sourceEdge.getUuid());
      targetEdge.setControlPoints(sourceEdge.getControlPoints());
      targetEdge.setRouterID(sourceEdge.getRouterID());
      targetEdge.setLabelTextFont(sourceEdge.getLabelTextFont());
      targetEdge.setLabelTextStyle(sourceEdge.getLabelTextStyle());
      targetEdge.setLabelTextSize(sourceEdge.getLabelTextSize());
      targetEdge.setLabelTextColor(sourceEdge.getLabelTextColor());
      targetEdge.setManualLabelColor(sourceEdge.isManualLabelColor());
      targetEdge.setZOrder(sourceEdge.getZOrder());
      targetEdge.setHistoryPath(sourceEdge.getHistoryPath());
      targetEdge.setHistoryEdited(sourceEdge.isHistoryEdited());
      targetEdge.setHideArrows(sourceEdge.isHideArrows());
      targetEdge.setRotateLabel(sourceEdge.isRotateLabel());
      targetEdge.setStroke(sourceEdge.getStroke());

      for (BoundsEntity sourceBounds : sourceEdge.getBoundsEntities()) {
        BoundsEntity targetBounds = new BoundsEntity(
            targetEdge,
            sourceBounds.getLanguageEntity());
        targetBounds.setUuid(sourceBounds.getUuid());
        targetBounds.setX(sourceBounds.getX());
        targetBounds.setY(sourceBounds.getY());
        targetBounds.setWidth(sourceBounds.getWidth());
        targetBounds.setHeight(sourceBounds.getHeight());
        targetEdge.getBoundsEntities().add(targetBounds);
      }

      for (EdgeLanguageEntity sourceLanguage : sourceEdge.getLanguages()) {
        EdgeLanguageEntity targetLanguage = new EdgeLanguageEntity(
            sourceLanguage.getTitle(),
            targetEdge,
            sourceLanguage.getLanguageEntity());
        targetLanguage.setUuid(sourceLanguage.getUuid());
        targetLanguage.setRawTitle(sourceLanguage.getRawTitle());
        targetLanguage.setTranslated(sourceLanguage.isTranslated());
        targetEdge.getLanguages().add(targetLanguage);
      }

      for (EdgeUserDataEntity sourceUserData : sourceEdge.getUserDataEntities()) {
        targetEdge.getUserDataEntities().add(new EdgeUserDataEntity(
            targetEdge,
            sourceUserData.getUuid(),
            sourceUserData.getData()));
      }

      newModel.getEdgeEntities().add(targetEdge);

      // Each breakdown keeps its model, uuid and owning flag and is rebound to the new edge.
      for (BreakDownEntity sourceBreakdown : sourceEdge.getBreakdowns()) {
        BreakDownEntity targetBreakdown = new BreakDownEntity(
            sourceBreakdown.getModelEntity(),
            targetEdge,
            sourceBreakdown.isOwning());
        targetBreakdown.setUuid(sourceBreakdown.getUuid());
        edgeBreakdowns.add(targetBreakdown);
      }
    }

    return edgeBreakdowns;
  }

  /**
   * Copies the model's descriptions within the same repository, so the description type and
   * repository are reused as they are. Language rows keep uuid, text and translated flag, and each
   * description is persisted right away.
   */
  private void copyDescriptions(ChartModelEntity sourceModel, ChartModelEntity newModel) {
    for (DescriptionEntity sourceDescription : sourceModel.getAttributes()) {
      DescriptionEntity targetDescription = new DescriptionEntity(newModel);
      targetDescription.setUuid(sourceDescription.getUuid());
      targetDescription.setRepositoryEntity(sourceDescription.getRepositoryEntity());
      targetDescription.setDescriptionTypeEntity(sourceDescription.getDescriptionTypeEntity());

      for (DescriptionLanguageEntity sourceLanguage : sourceDescription.getLanguages()) {
        DescriptionLanguageEntity targetLanguage = new DescriptionLanguageEntity(
            sourceLanguage.getText(),
            targetDescription,
            sourceLanguage.getLanguageEntity());
        targetLanguage.setUuid(sourceLanguage.getUuid());
        targetLanguage.setTranslated(sourceLanguage.isTranslated());
        targetDescription.getLanguages().add(targetLanguage);
      }

      entityManager.persist(targetDescription);
    }
  }

  /**
   * Symbol counterpart of copyDescriptions; the descriptions are found by named query on the
   * source symbol id.
   */
  private void copySymbolDescriptions(SymbolEntity sourceSymbol, SymbolEntity targetSymbol) {
    List<DescriptionEntity> sourceDescriptions = entityManager.createNamedQuery(
            "description.findBySymbolId",
            DescriptionEntity.class)
        .setParameter("symbolId", sourceSymbol.getId())
        .getResultList();

    for (DescriptionEntity sourceDescription : sourceDescriptions) {
      DescriptionEntity targetDescription = new DescriptionEntity(targetSymbol);
      targetDescription.setUuid(sourceDescription.getUuid());
      targetDescription.setRepositoryEntity(sourceDescription.getRepositoryEntity());
      targetDescription.setDescriptionTypeEntity(sourceDescription.getDescriptionTypeEntity());

      for (DescriptionLanguageEntity sourceLanguage : sourceDescription.getLanguages()) {
        DescriptionLanguageEntity targetLanguage = new DescriptionLanguageEntity(
            sourceLanguage.getText(),
            targetDescription,
            sourceLanguage.getLanguageEntity());
        targetLanguage.setUuid(sourceLanguage.getUuid());
        targetLanguage.setTranslated(sourceLanguage.isTranslated());
        targetDescription.getLanguages().add(targetLanguage);
      }

      entityManager.persist(targetDescription);
    }
  }

  /**
   * Model document links are added to the new model's collection with uuid and position, without a
   * separate persist call here.
   */
  private void copyDocuments(ChartModelEntity sourceModel, ChartModelEntity newModel) {
    for (ExternalDocLinkEntity sourceDocument : sourceModel.getExternalDocLinks()) {
      ExternalDocLinkEntity targetDocument = new ExternalDocLinkEntity(
          newModel,
          sourceDocument.getSourceId(),
          sourceDocument.getDocId());
      targetDocument.setUuid(sourceDocument.getUuid());
      targetDocument.setPosition(sourceDocument.getPosition());
      newModel.getExternalDocLinks().add(targetDocument);
    }
  }

  /**
   * Symbol document links are loaded by query, and each copy is persisted directly with the same
   * source id, document id, uuid and position.
   */
  private void copySymbolDocuments(SymbolEntity sourceSymbol, SymbolEntity targetSymbol) {
    List<ExternalDocLinkEntity> sourceDocuments = entityManager.createNamedQuery(
            "externalDocLink.findBySymbolId",
            ExternalDocLinkEntity.class)
        .setParameter("symbolId", sourceSymbol.getId())
        .getResultList();

    for (ExternalDocLinkEntity sourceDocument : sourceDocuments) {
      ExternalDocLinkEntity targetDocument = new ExternalDocLinkEntity(
          targetSymbol,
          sourceDocument.getSourceId(),
          sourceDocument.getDocId());
      targetDocument.setUuid(sourceDocument.getUuid());
      targetDocument.setPosition(sourceDocument.getPosition());
      entityManager.persist(targetDocument);
    }
  }

  /**
   * Copies every extension document field and only rebinds the document to the target symbol.
   */
  private void copySymbolExtensionDocuments(SymbolEntity sourceSymbol, SymbolEntity targetSymbol) {
    List<ExtensionDocumentEntity> sourceDocuments = entityManager.createNamedQuery(
            "extensionDocument.findBySymbolId",
            ExtensionDocumentEntity.class)
        .setParameter("symbolId", sourceSymbol.getId())
        .getResultList();

    for (ExtensionDocumentEntity sourceDocument : sourceDocuments) {
      ExtensionDocumentEntity targetDocument = new ExtensionDocumentEntity();
      targetDocument.setSymbol(targetSymbol);
      targetDocument.setUuid(sourceDocument.getUuid());
      targetDocument.setCreated(sourceDocument.getCreated());
      targetDocument.setHref(sourceDocument.getHref());
      targetDocument.setIcon(sourceDocument.getIcon());
      targetDocument.setIsLeaf(sourceDocument.isIsLeaf());
      targetDocument.setIsNew(sourceDocument.getIsNew());
      targetDocument.setName(sourceDocument.getName());
      targetDocument.setPosition(sourceDocument.getPosition());
      targetDocument.setProvider(sourceDocument.getProvider());
      targetDocument.setRepository(sourceDocument.getRepository());
      entityManager.persist(targetDocument);
    }
  }

  /**
   * Model counterpart of copySymbolExtensionDocuments.
   */
  private void copyModelExtensionDocuments(ChartModelEntity sourceModel, ChartModelEntity targetModel) {
    List<ExtensionDocumentEntity> sourceDocuments = entityManager.createNamedQuery(
            "extensionDocument.findByModelId",
            ExtensionDocumentEntity.class)
        .setParameter("modelId", sourceModel.getId())
        .getResultList();

    for (ExtensionDocumentEntity sourceDocument : sourceDocuments) {
      ExtensionDocumentEntity targetDocument = new ExtensionDocumentEntity();
      targetDocument.setModel(targetModel);
      targetDocument.setUuid(sourceDocument.getUuid());
      targetDocument.setCreated(sourceDocument.getCreated());
      targetDocument.setHref(sourceDocument.getHref());
      targetDocument.setIcon(sourceDocument.getIcon());
      targetDocument.setIsLeaf(sourceDocument.isIsLeaf());
      targetDocument.setIsNew(sourceDocument.getIsNew());
      targetDocument.setName(sourceDocument.getName());
      targetDocument.setPosition(sourceDocument.getPosition());
      targetDocument.setProvider(sourceDocument.getProvider());
      targetDocument.setRepository(sourceDocument.getRepository());
      entityManager.persist(targetDocument);
    }
  }

  /**
   * Recreates each breakdown of the source symbol for the target symbol, keeping its model and
   * owning flag; the uuid is not copied.
   */
  private void copySymbolBreakdowns(SymbolEntity sourceSymbol, SymbolEntity targetSymbol) {
    List<BreakDownEntity> sourceBreakdowns = entityManager.createNamedQuery(
            "breakdown.findBySymbolId",
            BreakDownEntity.class)
        .setParameter("symbolId", sourceSymbol.getId())
        .getResultList();

    for (BreakDownEntity sourceBreakdown : sourceBreakdowns) {
      entityManager.persist(new BreakDownEntity(
          sourceBreakdown.getModelEntity(),
          targetSymbol,
          sourceBreakdown.isOwning()));
    }
  }

  /**
   * Copies provider id, name and value of every symbol property.
   */
  private void copySymbolProperties(SymbolEntity sourceSymbol, SymbolEntity targetSymbol) {
    List<SymbolPropertyEntity> sourceProperties = entityManager.createNamedQuery(
            "symbolProperty.findBySymbolId",
            SymbolPropertyEntity.class)
        .setParameter("symbolId", sourceSymbol.getId())
        .getResultList();

    for (SymbolPropertyEntity sourceProperty : sourceProperties) {
      SymbolPropertyEntity targetProperty = new SymbolPropertyEntity(
          sourceProperty.getProviderId(),
          sourceProperty.getPropertyName(),
          sourceProperty.getPropertyValue());
      targetProperty.setSymbolEntity(targetSymbol);
      entityManager.persist(targetProperty);
    }
  }

  /**
   * Copies the symbol's plugin data into the given repository, then the relations among those
   * entries. Each copy is persisted at once and its new id recorded against the source id.
   * Relations are loaded for the source ids and recreated with both ends translated, and a
   * relation whose parent or child is not among the copied entries is skipped. No plugin data
   * means no relation query.
   */
  private void copySymbolPluginData(
      SymbolEntity sourceSymbol,
      SymbolEntity targetSymbol,
      RepositoryEntity repositoryEntity) {
    List<PluginDataEntity> sourceData = entityManager.createNamedQuery(
            "pluginData.findBySymbolId",
            PluginDataEntity.class)
        .setParameter("symbolId", sourceSymbol.getId())
        .getResultList();
    if (sourceData.isEmpty()) {
      return;
    }

    Map<Long, Long> targetPluginDataIdsBySourceId = new HashMap<>();
    for (PluginDataEntity sourceEntry : sourceData) {
      PluginDataEntity targetEntry = new PluginDataEntity();
      targetEntry.setRepositoryEntity(repositoryEntity);
      targetEntry.setRepositoryID(repositoryEntity.getId());
      targetEntry.setPlugin(sourceEntry.getPlugin());
      targetEntry.setKey(sourceEntry.getKey());
      targetEntry.setContent(sourceEntry.getContent());
      targetEntry.setTextContent(sourceEntry.getTextContent());
      targetEntry.setModelID(null);
      targetEntry.setSymbolID(targetSymbol.getId());
      targetEntry.setDocumentID(null);
      targetEntry.setSnapshotID(null);
      targetEntry.setRoot(sourceEntry.isRoot());
      entityManager.persist(targetEntry);
      // The id is read right after persist and used below to rewrite the relation ends.
      targetPluginDataIdsBySourceId.put(sourceEntry.getId(), targetEntry.getId());
    }

    List<PluginRelationEntity> sourceRelations = entityManager.createNamedQuery(
            "pluginRelation.findByParentAndChildIn",
            PluginRelationEntity.class)
        .setParameter("pluginDataIds", targetPluginDataIdsBySourceId.keySet())
        .getResultList();
    for (PluginRelationEntity sourceRelation : sourceRelations) {
      Long targetParentId = targetPluginDataIdsBySourceId.get(sourceRelation.getParent());
      Long targetChildId = targetPluginDataIdsBySourceId.get(sourceRelation.getChild());
      if (targetParentId == null || targetChildId == null) {
        continue;
      }

      PluginRelationEntity targetRelation = new PluginRelationEntity(
          targetParentId,
          targetChildId,
          sourceRelation.getRelationType(),
          sourceRelation.isStrong());
      targetRelation.setPosition(sourceRelation.getPosition());
      entityManager.persist(targetRelation);
    }
  }

  /**
   * The new model gets the same subscriber entities as the source; no subscriber is duplicated.
   */
  private void copySubscribers(ChartModelEntity sourceModel, ChartModelEntity newModel) {
    for (SubscriberEntity subscriber : sourceModel.getSubscribers()) {
      newModel.addSubscriber(subscriber);
    }
  }

  /**
   * Copies the source model's role rows for the new model id. Each stored role value goes through
   * WorkflowRole.fromValue and is written back as the enum name.
   */
  private void copyWorkflowRoles(ChartModelEntity sourceModel, ChartModelEntity newModel) {
    List<Object[]> rows = entityManager.createNativeQuery(
            "select fk_user, workflow_role from maintainers where fk_model = ?")
        .setParameter(1, sourceModel.getId())
        .getResultList();

    for (Object[] row : rows) {
      WorkflowRole workflowRole = WorkflowRole.fromValue((String) row[1]);
      entityManager.createNativeQuery("insert into maintainers values (?, ?, ?)")
          .setParameter(1, newModel.getId())
          .setParameter(2, row[0])
          .setParameter(3, workflowRole.name())
          .executeUpdate();
    }
  }

  /**
   * Model counterpart of copySymbolProperties.
   */
  private void copyModelProperties(ChartModelEntity sourceModel, ChartModelEntity newModel) {
    List<ModelPropertyEntity> sourceProperties = entityManager.createNamedQuery(
            "modelProperty.findByModelId",
            ModelPropertyEntity.class)
        .setParameter("modelId", sourceModel.getId())
        .getResultList();

    for (ModelPropertyEntity sourceProperty : sourceProperties) {
      ModelPropertyEntity targetProperty = new ModelPropertyEntity(
          sourceProperty.getProviderId(),
          sourceProperty.getPropertyName(),
          sourceProperty.getPropertyValue());
      targetProperty.setModelEntity(newModel);
      entityManager.persist(targetProperty);
    }
  }

  /**
   * Recreates removal history rows for the new model id with the same uuid and history path.
   */
  private void copyRemovalHistory(ChartModelEntity sourceModel, ChartModelEntity targetModel) {
    List<ModelRemovalHistoryEntity> sourceEntries = entityManager.createNamedQuery(
            "modelRemovalHistory.findByModelId",
            ModelRemovalHistoryEntity.class)
        .setParameter("modelId", sourceModel.getId())
        .getResultList();

    for (ModelRemovalHistoryEntity sourceEntry : sourceEntries) {
      entityManager.persist(new ModelRemovalHistoryEntity(
          targetModel.getId(),
          sourceEntry.getUuid(),
          sourceEntry.getHistoryPath()));
    }
  }

  /**
   * Model counterpart of copySymbolPluginData; the copies get the target model's id and no symbol
   * id.
   */
  private void copyModelPluginData(
      ChartModelEntity sourceModel,
      ChartModelEntity targetModel,
      RepositoryEntity repositoryEntity) {
    List<PluginDataEntity> sourceData = entityManager.createNamedQuery(
            "pluginData.findByModelId",
            PluginDataEntity.class)
        .setParameter("modelId", sourceModel.getId())
        .getResultList();
    if (sourceData.isEmpty()) {
      return;
    }

    Map<Long, Long> targetPluginDataIdsBySourceId = new HashMap<>();
    for (PluginDataEntity sourceEntry : sourceData) {
      PluginDataEntity targetEntry = new PluginDataEntity();
      targetEntry.setRepositoryEntity(repositoryEntity);
      targetEntry.setRepositoryID(repositoryEntity.getId());
      targetEntry.setPlugin(sourceEntry.getPlugin());
      targetEntry.setKey(sourceEntry.getKey());
      targetEntry.setContent(sourceEntry.getContent());
      targetEntry.setTextContent(sourceEntry.getTextContent());
      targetEntry.setModelID(targetModel.getId());
      targetEntry.setSymbolID(null);
      targetEntry.setDocumentID(null);
      targetEntry.setSnapshotID(null);
      targetEntry.setRoot(sourceEntry.isRoot());
      entityManager.persist(targetEntry);
      targetPluginDataIdsBySourceId.put(sourceEntry.getId(), targetEntry.getId());
    }

    List<PluginRelationEntity> sourceRelations = entityManager.createNamedQuery(
            "pluginRelation.findByParentAndChildIn",
            PluginRelationEntity.class)
        .setParameter("pluginDataIds", targetPluginDataIdsBySourceId.keySet())
        .getResultList();
    for (PluginRelationEntity sourceRelation : sourceRelations) {
      Long targetParentId = targetPluginDataIdsBySourceId.get(sourceRelation.getParent());
      Long targetChildId = targetPluginDataIdsBySourceId.get(sourceRelation.getChild());
      if (targetParentId == null || targetChildId == null) {
        continue;
      }

      PluginRelationEntity targetRelation = new PluginRelationEntity(
          targetParentId,
          targetChildId,
          sourceRelation.getRelationType(),
          sourceRelation.isStrong());
      targetRelation.setPosition(sourceRelation.getPosition());
      entityManager.persist(targetRelation);
    }
  }

  /**
   * Recreates the properties of copied vertices. The keys are source vertex ids, so the query
   * returns source properties, and each is attached to the copy of its vertex. An empty map
   * returns early without running the query.
   */
  private void copyVertexProperties(Map<Long, VertexEntity> targetVerticesBySourceId) {
    if (targetVerticesBySourceId.isEmpty()) {
      return;
    }

    List<VertexPropertyEntity> sourceProperties = entityManager.createNamedQuery(
            "vertexProperty.findByVertexIds",
            VertexPropertyEntity.class)
        .setParameter("vertexIds", targetVerticesBySourceId.keySet())
        .getResultList();

    for (VertexPropertyEntity sourceProperty : sourceProperties) {
      VertexEntity targetVertex = targetVerticesBySourceId.get(
          sourceProperty.getVertexEntity().getId());
      VertexPropertyEntity targetProperty = new VertexPropertyEntity(
          targetVertex,
          sourceProperty.getProviderId(),
          sourceProperty.getPropertyName());
      targetProperty.setPropertyValue(sourceProperty.getPropertyValue());
      entityManager.persist(targetProperty);
    }
  }

  /**
   * Switches vertices in the snapshot from each copied source symbol to its new revision, found
   * through the source-id map.
   */
  private void updateVerticesInSnapshot(
      Long snapshotId,
      Map<Long, SymbolEntity> targetSymbolsBySourceId) {
    if (targetSymbolsBySourceId.isEmpty()) {
      return;
    }

    List<VertexEntity> vertices = entityManager.createNamedQuery(
            "vertex.findBySnapshotIdAndSymbolIds",
            VertexEntity.class)
        .setParameter("snapshotId", snapshotId)
        .setParameter("symbolIds", targetSymbolsBySourceId.keySet())
        .getResultList();

    for (VertexEntity vertex : vertices) {
      SymbolEntity targetSymbol = targetSymbolsBySourceId.get(vertex.getSymbolEntity().getId());
      if (targetSymbol != null) {
        vertex.setSymbolEntity(targetSymbol);
      }
    }
  }

  /**
   * Persists the edge breakdowns collected in copyEdges; it is called last among the copy steps in
   * copyModelRevision.
   */
  private void copyEdgeBreakdowns(Collection<BreakDownEntity> edgeBreakdowns) {
    for (BreakDownEntity edgeBreakdown : edgeBreakdowns) {
      entityManager.persist(edgeBreakdown);
    }
  }

  /**
   * Copies each swimlane setting and its relations, setting both the parent reference and the
   * collection entry on each side.
   */
  private void copySwimlaneSettings(
      SwimlaneModelEntity sourceModel,
      SwimlaneModelEntity targetModel) {
    for (SwimlaneSettingsEntity sourceSetting : sourceModel.getSwimlaneSettings()) {
      SwimlaneSettingsEntity targetSetting = new SwimlaneSettingsEntity(
          sourceSetting.getObjectType());
      targetSetting.setModelEntity(targetModel);
      targetModel.getSwimlaneSettings().add(targetSetting);

      for (SwimlaneRelationEntity sourceRelation : sourceSetting.getSwimlaneRelations()) {
        SwimlaneRelationEntity targetRelation = new SwimlaneRelationEntity(
            sourceRelation.getObjectType(),
            sourceRelation.getEdgeType(),
            sourceRelation.getDirection());
        targetRelation.setSettingsEntity(targetSetting);
        targetSetting.getSwimlaneRelations().add(targetRelation);
      }
    }
  }

  /**
   * Reads a model's role rows into three sets of user ids, one per role. A user listed under
   * several roles appears in several sets.
   */
  private WorkflowRoleData loadWorkflowRoleData(long modelId) {
    WorkflowRoleData workflowRoleData = new WorkflowRoleData();
    List<Object[]> rows = entityManager.createNativeQuery(
            "select fk_user, workflow_role from maintainers where fk_model = ?")
        .setParameter(1, modelId)
        .getResultList();

    for (Object[] row : rows) {
      String userId = (String) row[0];
      try {
        switch (WorkflowRole.fromValue((String) row[1])) {
          case MAINTAINER -> workflowRoleData.maintainers.add(userId);
          case REVIEWER -> workflowRoleData.reviewers.add(userId);
          case APPROVER -> workflowRoleData.approvers.add(userId);
          default -> {
          }
        }
      } catch (IllegalArgumentException e) {
        // Entries with unknown workflow roles are skipped.
      }
    }

    return workflowRoleData;
  }

  /**
   * Per-call holder of the user ids with each workflow role for one model. hasReviewers and
   * hasApprovers decide which workflow path applies.
   */
  private static final class WorkflowRoleData {

    private final Set<String> maintainers = new HashSet<>();
    private final Set<String> reviewers = new HashSet<>();
    private final Set<String> approvers = new HashSet<>();

    private boolean hasReviewers() {
      return !reviewers.isEmpty();
    }

    private boolean hasApprovers() {
      return !approvers.isEmpty();
    }
  }
}
