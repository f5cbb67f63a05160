/*
 * Creates and deletes breakdowns, which link either a symbol or an edge to the latest version of a
 * model in a repository. Both public operations first run the same gate: the repository is
 * validated, the caller's access to it is checked, and the target model is resolved. The work is
 * then dispatched to a symbol branch or an edge branch. Each branch checks write access and the
 * revision lock of the breakdown's source (the symbol, or the model holding the edge), updates
 * that source's last-modified data, and persists or removes the entity. The repository is touched
 * and the action logged only after a branch returns.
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
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import se.pelrabex.mt.backend.ConflictException;
import se.pelrabex.mt.backend.dto.MtbBreakdownReadDto;
import se.pelrabex.mt.backend.dto.MtbBreakdownWriteDto;
import se.pelrabex.mt.backend.web.db.entities.BreakDownEntity;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.EdgeEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class BreakdownBean {
  @Inject private LoggingBean loggingBean;
  @PersistenceContext EntityManager em;
  /**
   * Decides repository access and symbol and model write rights, and supplies the calling user
   * recorded by every last-modified update below.
   */
  @Inject private AccessBean accessBean;
  @Inject private RepositoryBean repositoryBean;
  @Inject private ModelBean modelBean;
  @Inject private SymbolBean symbolBean;
  @Inject private EdgeBean edgeBean;

  /**
   * Checks run in the order repository, access, model, payload, so an unknown model uuid gives 404
   * even when the body names neither a symbol nor an edge.
   */
  public MtbBreakdownReadDto createBreakdown(
      final UUID repositoryUuid, final UUID modelUuid, final MtbBreakdownWriteDto dto) {
    final RepositoryEntity repository = repositoryBean.validateAndGetRepository(repositoryUuid);
    if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
      throw new ForbiddenException(
          "Access to repository with id %s is not permitted.".formatted(repositoryUuid));
    }
    // Only the latest version of the model with this uuid is used, so new breakdowns attach to
    // that version's row id.
    final ChartModelEntity breakdownToModel =
        modelBean
            .findLatestModelByUuidAndRepoUuid(modelUuid, repositoryUuid)
            .orElseThrow(
                () ->
                    new NotFoundException(
                        "Model with uuid %s does not exist in the repository with uuid %s."
                            .formatted(modelUuid, repositoryUuid)));
    // A field sent as explicit null is rejected with 400 here; a field that is simply absent
    // passes and is handled by the branch choice below.
    dto.getSymbol().ifExplicitNullThrow(() -> new BadRequestException("Symbol can not be null."));
    dto.getEdge().ifExplicitNullThrow(() -> new BadRequestException("Edge can not be null."));
    // One timestamp is shared by the source touch and the repository touch, so both record the
    // same instant.
    final Instant now = Instant.now();
    final MtbBreakdownReadDto dtoToReturn;
    // Symbol wins when both are provided; the edge value is then ignored, not rejected.
    if (dto.getSymbol().isValueProvided()) {
      dtoToReturn =
          createSymbolBreakdown(repository, breakdownToModel, dto.getSymbol().getValue(), now);
    } else if (dto.getEdge().isValueProvided()) {
      dtoToReturn = createEdgeBreakdown(repository, breakdownToModel, dto.getEdge().getValue(), now);
    } else {
      throw new BadRequestException("Symbol or Edge must be provided.");
    }

    // Reached only if a branch succeeded; any exception above leaves the repository untouched and
    // nothing logged.
    LastModifiedUpdater.touchRepository(repository, now);
    loggingBean.logCreate(BreakDownEntity.class.getSimpleName(), dtoToReturn.getUuid().toString());
    return dtoToReturn;
  }

  /**
   * The order of checks is existence (404), write right (403), revision lock (409), then duplicate
   * (409), so a locked symbol reports the lock even if the breakdown already exists.
   */
  private MtbBreakdownReadDto createSymbolBreakdown(
      RepositoryEntity repository, ChartModelEntity breakdownToModel, UUID symbolUuid, Instant now) {
    // The lookup is scoped to the repository's numeric id, so a symbol uuid from another
    // repository gives 404.
    final SymbolEntity symbol =
        symbolBean
            .getSymbolByUuid(symbolUuid, repository.getId())
            .orElseThrow(
                () ->
                    new NotFoundException(
                        "Symbol with uuid %s does not exist.".formatted(symbolUuid)));
    if (!accessBean.isSymbolWritable(repository.getId(), symbol.getId())) {
      throw new ForbiddenException(
          "Write access to symbol with uuid %s is not permitted.".formatted(symbolUuid));
    }
    if (symbol.isRevisionLocked()) {
      throw new ConflictException(
          "The current revision of the symbol with uuid %s is locked. Adding a breakdown to a locked symbol is not allowed."
              .formatted(symbolUuid));
    }
    // At most one breakdown is allowed per symbol and target model pair; a second create with the
    // same pair fails here.
    if (existsSymbolBreakdown(symbol.getId(), breakdownToModel.getId())) {
      throw new ConflictException(
          "A breakdown to model with uuid %s already exists from symbol with uuid %s."
              .formatted(breakdownToModel.getUuid(), symbolUuid));
    }
    BreakDownEntity newBreakdown = new BreakDownEntity(breakdownToModel, symbol, false);
    LastModifiedUpdater.touchSymbol(repository, symbol, accessBean.getCallingUser(), now);
    em.persist(newBreakdown);
    // Adds the entity to the model's inverse collection, so the in-memory model also sees the
    // breakdown within this persistence context.
    breakdownToModel.getBrokenDownFromEntities().add(newBreakdown);
    return breakdownDtoFrom(newBreakdown);
  }

  /**
   * Uses the same check order as the symbol branch, but write access and the lock are checked on
   * the model that contains the edge, not on the target model.
   */
  private MtbBreakdownReadDto createEdgeBreakdown(
      RepositoryEntity repository, ChartModelEntity breakdownToModel, UUID edgeUuid, Instant now) {
    // The repository uuid is held as a String and parsed back to a UUID; only edges in the latest
    // model version are found.
    final EdgeEntity edge =
        edgeBean
            .findEdgeInLatestModelVersion(UUID.fromString(repository.getUuid()), edgeUuid)
            .orElseThrow(
                () ->
                    new NotFoundException(
                        "Edge with uuid %s does not exist in repository with uuid %s."
                            .formatted(edgeUuid, repository.getUuid())));
    final ChartModelEntity breakdownFromModel = edge.getModelEntity();
    if (!accessBean.isModelWritable(repository.getId(), breakdownFromModel.getId())) {
      throw new ForbiddenException(
          "Write access to the model with uuid %s that contains the edge with uuid %s is not permitted."
              .formatted(breakdownFromModel.getUuid(), edgeUuid));
    }
    if (breakdownFromModel.isRevisionLocked()) {
      throw new ConflictException(
          "The current revision of the model that contains the edge with uuid %s is locked. Adding a breakdown to an edge in a locked model is not allowed."
              .formatted(edgeUuid));
    }
    // At most one breakdown is allowed per edge and target model pair.
    if (existsEdgeBreakdown(edge.getId(), breakdownToModel.getId())) {
      throw new ConflictException(
          "A breakdown to model with uuid %s already exists from edge with uuid %s."
              .formatted(breakdownToModel.getUuid(), edgeUuid));
    }
    BreakDownEntity newBreakdown = new BreakDownEntity(breakdownToModel, edge, false);
    // Marks the edge as history-edited; only creation sets this flag here, and deletion leaves it
    // as it is.
    edge.setHistoryEdited(true);
    // The last-modified update goes to the model holding the edge, with the calling user, rather
    // than to the edge itself.
    LastModifiedUpdater.touchModel(repository, breakdownFromModel, accessBean.getCallingUser(), now);
    em.persist(newBreakdown);
    breakdownToModel.getBrokenDownFromEntities().add(newBreakdown);
    return breakdownDtoFrom(newBreakdown);
  }

  /**
   * Removes a breakdown identified by uuid under the given model; the same repository, access and
   * model gate as createBreakdown runs first, and no payload is read.
   */
  public void deleteBreakdown(UUID repositoryUuid, UUID modelUuid, UUID breakdownUuid) {
    final RepositoryEntity repository = repositoryBean.validateAndGetRepository(repositoryUuid);
    if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
      throw new ForbiddenException(
          "Access to repository with id %s is not permitted.".formatted(repositoryUuid));
    }
    final ChartModelEntity breakdownToModel =
        modelBean
            .findLatestModelByUuidAndRepoUuid(modelUuid, repositoryUuid)
            .orElseThrow(
                () ->
                    new NotFoundException(
                        "Model with uuid %s does not exist in the repository with uuid %s."
                            .formatted(modelUuid, repositoryUuid)));
    // The lookup combines repository uuid, model row id and breakdown uuid, so a breakdown
    // belonging to another model or repository is reported as 404.
    final BreakDownEntity breakdown =
        findBreakdown(repositoryUuid, breakdownToModel.getId(), breakdownUuid)
            .orElseThrow(
                () ->
                    new NotFoundException(
                        "Breakdown with uuid %s does not exist in model with uuid %s in repository with uuid %s"
                            .formatted(breakdownUuid, modelUuid, repositoryUuid)));
    final Instant now = Instant.now();
    // The kind is taken from whichever reference is set; if both were set, the symbol branch would
    // run.
    if (breakdown.getSymbolEntity() != null) {
      deleteSymbolBreakdown(breakdown, now);
    } else if (breakdown.getEdgeEntity() != null) {
      deleteEdgeBreakdown(breakdown, now);
    } else {
      // A breakdown with neither reference is treated as inconsistent data and yields 500.
      throw new InternalServerErrorException(
          "Breakdown with uuid %s does not belong to neither a symbol or an edge."
              .formatted(breakdownUuid));
    }
    LastModifiedUpdater.touchRepository(repository, now);
    loggingBean.logDelete(BreakDownEntity.class.getSimpleName(), breakdownUuid.toString());
  }

  /**
   * Repeats the create-side write and lock checks on the breakdown's symbol, taking the repository
   * id from the symbol's own repository.
   */
  private void deleteSymbolBreakdown(BreakDownEntity symbolBreakdown, Instant now) {
    final SymbolEntity symbol = symbolBreakdown.getSymbolEntity();
    if (!accessBean.isSymbolWritable(symbol.getRepositoryEntity().getId(), symbol.getId())) {
      throw new ForbiddenException(
          "Write access to symbol with uuid %s is not permitted.".formatted(symbol.getUuid()));
    }
    if (symbol.isRevisionLocked()) {
      throw new ConflictException(
          "The current revision of the symbol with uuid %s is locked. Deleting a breakdown from a locked symbol is not allowed."
              .formatted(symbol.getUuid()));
    }
    LastModifiedUpdater.touchSymbol(
        symbol.getRepositoryEntity(), symbol, accessBean.getCallingUser(), now);
    em.remove(symbolBreakdown);
  }

  /**
   * Checks the model holding the edge, not the target model, mirroring createEdgeBreakdown.
   */
  private void deleteEdgeBreakdown(BreakDownEntity edgeBreakdown, Instant now) {
    final EdgeEntity edge = edgeBreakdown.getEdgeEntity();
    final ChartModelEntity breakdownFromModel = edge.getModelEntity();
    if (!accessBean.isModelWritable(
        breakdownFromModel.getRepositoryEntity().getId(), breakdownFromModel.getId())) {
      throw new ForbiddenException(
          "Write access to the model with uuid %s that contains the edge with uuid %s is not permitted."
              .formatted(breakdownFromModel.getUuid(), edge.getUuid()));
    }
    if (breakdownFromModel.isRevisionLocked()) {
      throw new ConflictException(
          "The current revision of the model that contains the edge with uuid %s is locked. Deleting a breakdown from an edge in a locked model is not allowed."
              .formatted(edge.getUuid()));
    }
    LastModifiedUpdater.touchModel(
        breakdownFromModel.getRepositoryEntity(),
        breakdownFromModel,
        accessBean.getCallingUser(),
        now);
    em.remove(edgeBreakdown);
  }

  /**
   * Builds the response from the breakdown uuid plus either a symbol part or an edge part, never
   * both.
   */
  private MtbBreakdownReadDto breakdownDtoFrom(BreakDownEntity breakdownEntity) {
    final MtbBreakdownReadDto breakdownDto = new MtbBreakdownReadDto();
    breakdownDto.setUuid(UUID.fromString(breakdownEntity.getUuid()));
    final SymbolEntity symbol = breakdownEntity.getSymbolEntity();
    if (symbol != null) {
      MtbBreakdownReadDto.MtbBreakdownSymbolReadDto symbolDto =
          new MtbBreakdownReadDto.MtbBreakdownSymbolReadDto();
      symbolDto.setUuid(UUID.fromString(symbol.getUuid()));
      // The version reported is the symbol's revision at the moment the DTO is built.
      symbolDto.setVersion(breakdownEntity.getSymbolEntity().getRevision());
      breakdownDto.setSymbol(symbolDto);
    } else {
      final EdgeEntity edge = breakdownEntity.getEdgeEntity();
      if (edge == null) {
        throw new InternalServerErrorException(
            "BreakdownEntity with both symbol and edge NULL found. This should never happen.");
      }
      MtbBreakdownReadDto.MtbBreakdownEdgeReadDto edgeDto =
          new MtbBreakdownReadDto.MtbBreakdownEdgeReadDto();
      edgeDto.setUuid(UUID.fromString(edge.getUuid()));
      MtbBreakdownReadDto.MtbBreakdownEdgeReadDto.MtbBreakdownModelReadDto modelReadDto =
          new MtbBreakdownReadDto.MtbBreakdownEdgeReadDto.MtbBreakdownModelReadDto();
      // The model in the edge part is taken from breakdownEntity.getModelEntity(), not from the
      // edge's own model.
      modelReadDto.setUuid(UUID.fromString(breakdownEntity.getModelEntity().getUuid()));
      modelReadDto.setVersion(breakdownEntity.getModelEntity().getRevision());
      edgeDto.setModel(modelReadDto);
      breakdownDto.setEdge(edgeDto);
    }
    return breakdownDto;
  }

  /**
   * Selects a constant with at most one row, so the result is true as soon as any row matches, and
   * no entities are loaded.
   */
  private boolean existsSymbolBreakdown(long fromSymbolId, long toModelId) {
    return !em.createQuery(
            "SELECT 1 FROM BreakDownEntity b WHERE b.symbolID = :symbolId AND b.modelID = :modelId",
            Integer.class)
        .setParameter("symbolId", fromSymbolId)
        .setParameter("modelId", toModelId)
        .setMaxResults(1)
        .getResultList()
        .isEmpty();
  }

  /**
   * Same test as existsSymbolBreakdown, matched on the edge id instead of the symbol id.
   */
  private boolean existsEdgeBreakdown(long fromEdgeId, long toModelId) {
    return !em.createQuery(
            "SELECT 1 FROM BreakDownEntity b WHERE b.edgeID = :edgeId AND b.modelID = :modelId",
            Integer.class)
        .setParameter("edgeId", fromEdgeId)
        .setParameter("modelId", toModelId)
        .setMaxResults(1)
        .getResultList()
        .isEmpty();
  }

  /**
   * Wraps the named query's single result; NoResultException maps to an empty Optional, which
   * deleteBreakdown turns into 404.
   */
  private Optional<BreakDownEntity> findBreakdown(
      final UUID repositoryUuid, final Long modelId, final UUID breakdownUuid) {
    try {
      return Optional.of(
          em.createNamedQuery(
                  "BreakdownEntity.getBreakdownByUuidAndModelInRepo", BreakDownEntity.class)
              .setParameter("repositoryUuid", repositoryUuid.toString())
              .setParameter("modelId", modelId)
              .setParameter("breakdownUuid", breakdownUuid.toString())
              .getSingleResult());
    } catch (NoResultException noResultException) {
      return Optional.empty();
    }
  }
}
