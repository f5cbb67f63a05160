/*
 * Manages the layers attached to a chart model in a repository and lists the layer types a model
 * can use. The listing and creation entry points check repository access, resolve the repository
 * and the latest version of the model, and check that the model is readable before touching
 * layers. Deletion by type checks repository access and resolves the model, but makes no
 * model-readable check. Creation and deletion by type both change layers through the shared entity
 * manager, log the change and stamp the model as modified by the calling user.
 * findOrCreateLayerForType instead works on entities the caller has already loaded. It checks that
 * the type belongs to the repository and fits the model type, and reuses a layer already in the
 * model's collection before making one.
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
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import se.pelrabex.mt.backend.ConflictException;
import se.pelrabex.mt.backend.dto.MtbLayerDto;
import se.pelrabex.mt.backend.utils.NumberUtils;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.LayerEntity;
import se.pelrabex.mt.backend.web.db.entities.LayerTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;

import static java.lang.String.format;

/**
 * With REQUIRED, each public method joins the caller's transaction or starts its own, so the
 * entity changes made in one call share a transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class LayerBean {

    @PersistenceContext(unitName = "mt-backend")
    EntityManager entityManager;

    @Inject
    private RepositoryBean repositoryBean;

    @Inject
    private AccessBean accessBean;

    @Inject
    private ModelBean modelBean;

    @Inject
    private LayerTypeBean layerTypeBean;

    @Inject
    LoggingBean loggingBean;

    /**
     * Returns one page of the repository's layer types for this model's type, ordered by z-order,
     * as a map with the keys startAt, maxResults, total and data. total counts all matching types,
     * not just the page.
     */
    public Map<String, Object> listLayerTypes(UUID repositoryUuid,
        UUID modelUuid, String startAtValue, String maxResultsValue) {

        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenException(format(
                "Access to repository with id %s is not permitted.",
                repositoryUuid));
        }

        final RepositoryEntity repository = repositoryBean
            .validateAndGetRepository(repositoryUuid);
        final ChartModelEntity model = getModel(repositoryUuid, modelUuid);

        if (!accessBean.isModelReadable(repository.getId(), model.getId())) {
            throw new ForbiddenException(
                format("Access to model with id %s is not permitted.",
                    modelUuid));
        }

        // The literals 0 and 10 are the defaults handed to the parsing helpers for startAt and
        // maxResults.
        final int startAt = NumberUtils.parseNonNegativeInt(startAtValue, 0,
            "startAt");
        final int maxResults = NumberUtils.parseMaxResults(maxResultsValue, 10);
        final String modelType = model.getModelType();

        // Objects.equals lets a model whose type is null match layer types whose model type is
        // also null.
        final List<LayerTypeEntity> layerTypes = repository.getLayerTypes()
            .stream()
            .filter(layerType -> Objects.equals(modelType,
                layerType.getModelType()))
            .sorted(Comparator.comparingInt(LayerTypeEntity::getZOrder))
            .toList();

        // A negative maxResults means no limit, so the page runs to the end of the list. Otherwise
        // the sum is done in long so a huge maxResults cannot overflow int before min clamps it.
        // For example, 7 types, startAt 5 and maxResults 10 give endIndex min(7, 15) = 7, a page
        // of 2.
        final int endIndex = maxResults < 0 ? layerTypes.size()
            : (int) Math.min(layerTypes.size(), startAt + (long) maxResults);
        // A startAt at or past the end yields an empty page instead of letting subList throw. For
        // example, 7 types and startAt 7 give empty data with total 7.
        final List<LayerTypeEntity> paged = startAt >= layerTypes.size()
            ? List.of()
            : layerTypes.subList(startAt, endIndex);

        final List<Map<String, Object>> data = paged.stream()
            .map(layerType -> {
                // LinkedHashMap keeps the keys in insertion order, so each entry lists layerType
                // before titles.
                final Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("layerType", layerType.getUuid());
                entry.put("titles", titlesFrom(layerType));
                return entry;
            })
            .toList();

        final Map<String, Object> response = new LinkedHashMap<>();
        response.put("startAt", startAt);
        response.put("maxResults", maxResults);
        response.put("total", layerTypes.size());
        response.put("data", data);

        return response;
    }

    /**
     * Creates a layer of the requested type on the latest version of the model and returns the
     * layer's uuid and type uuid. It throws 403 on failed access checks, 400 without a type uuid,
     * 404 for a missing model or type, and a conflict when the model already has a layer of that
     * type.
     */
    public MtbLayerDto create(MtbLayerDto dto, UUID repositoryUuid,
        UUID modelUuid) {

        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenException(format(
                "Access to repository with id %s is not permitted.",
                repositoryUuid));
        }

        final RepositoryEntity repository = repositoryBean
            .validateAndGetRepository(repositoryUuid);
        final ChartModelEntity model = getModel(repositoryUuid, modelUuid);

        if (!accessBean.isModelReadable(repository.getId(), model.getId())) {
            throw new ForbiddenException(
                format("Access to model with id %s is not permitted.",
                    modelUuid));
        }

        if (dto.getLayerTypeUuid() == null) {
            throw new BadRequestException("Layer type UUID is required");
        }

        // The lookup is scoped to the repository, so a type uuid from another repository is
        // treated as not existing.
        final LayerTypeEntity layerType = layerTypeBean
            .getLayerTypeByUuid(dto.getLayerTypeUuid(), repositoryUuid);
        if (layerType == null) {
            throw new NotFoundException(format(
                "Layer type with id %s does not exist",
                dto.getLayerTypeUuid()));
        }

        final Long duplicate = checkDuplicateLayerTypeForModel(
            UUID.fromString(layerType.getUuid()), model.getId());
        // A null result (no row) or zero lets creation go on; any positive value means the model
        // already has this type.
        if (duplicate != null && duplicate > 0L) {
            throw new ConflictException(format(
                "A layer of type %s already exists for model %s",
                layerType.getUuid(), model.getUuid()));
        }

        final LayerEntity layer = new LayerEntity(model, layerType);
        entityManager.persist(layer);
        loggingBean.logCreate(LayerEntity.class.getSimpleName(),
            layer.getUuid());
        // Runs only after the layer is persisted and logged, marking the model as changed by the
        // calling user at the current instant.
        LastModifiedUpdater.touchModel(repository, model,
            accessBean.getCallingUser(), Instant.now());

        return layerDtoFrom(layer);
    }

    /**
     * Deletes the model's layer of the given layer type, found by type rather than by layer uuid,
     * and throws 404 when the model has none.
     */
    public void delete(UUID repositoryUuid, UUID modelUuid,
        UUID layerTypeUuid) {
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenException(format(
                "Access to repository with id %s is not permitted.",
                repositoryUuid));
        }

        final RepositoryEntity repository = repositoryBean
            .validateAndGetRepository(repositoryUuid);
        final ChartModelEntity model = getModel(repositoryUuid, modelUuid);
        final LayerEntity layer = getLayerByType(layerTypeUuid, model.getId());
        if (layer == null) {
            throw new NotFoundException(format(
                "Layer with type id %s does not exist",
                layerTypeUuid));
        }
        // Removes the layer by primary key through the overload below, which looks it up through
        // the entity manager.
        delete(layer.getId());
        loggingBean.logDelete(LayerEntity.class.getSimpleName(),
            layer.getUuid());
        LastModifiedUpdater.touchModel(repository, model,
            accessBean.getCallingUser(), Instant.now());
    }

    /**
     * Removes the layer with this id if it exists; an unknown id is ignored without error.
     */
    public void delete(Long id) {
        final LayerEntity layer = entityManager.find(LayerEntity.class,
            id);
        if (layer != null) {
            entityManager.remove(layer);
        }
    }

    /**
     * Finds a layer by its uuid within one model; a missing match returns null instead of
     * throwing.
     */
    public LayerEntity getLayer(UUID layerUuid, Long modelId) {
        try {
            return entityManager
                .createNamedQuery("layer.ByUuid", LayerEntity.class)
                .setParameter("layerUuid", layerUuid.toString())
                .setParameter("modelId", modelId)
                .getSingleResult();

        } catch (NoResultException e) {
            return null;
        }
    }

    /**
     * Like getLayer but matches on the layer type uuid, which identifies at most one layer per
     * model under the duplicate rule that create enforces.
     */
    public LayerEntity getLayerByType(UUID layerTypeUuid, Long modelId) {
        try {
            return entityManager
                .createNamedQuery("layer.ByTypeForModelId", LayerEntity.class)
                .setParameter("layerTypeUuid", layerTypeUuid.toString())
                .setParameter("modelId", modelId)
                .getSingleResult();

        } catch (NoResultException e) {
            return null;
        }
    }

    /**
     * Returns the model's layer of the given type, creating and attaching one if it is missing. A
     * null type uuid returns null with no checks. A type that is not in the model's repository, or
     * is for another model type, gives 400.
     */
    public LayerEntity findOrCreateLayerForType(ChartModelEntity modelEntity,
        RepositoryEntity repositoryEntity,
        UUID layerTypeUuid) {

        if (layerTypeUuid == null) {
            return null;
        }

        final UUID repositoryUuid = UUID
            .fromString(repositoryEntity.getUuid());
        final LayerTypeEntity layerType = layerTypeBean
            .getLayerTypeByUuid(layerTypeUuid, repositoryUuid);
        if (layerType == null) {
            throw new BadRequestException(format(
                "Layer type with uuid %s does not exist in repository %s.",
                layerTypeUuid, repositoryEntity.getUuid()));
        }

        if (!Objects.equals(modelEntity.getModelType(),
            layerType.getModelType())) {
            throw new BadRequestException(format(
                "Layer type with uuid %s is not valid for model type %s.",
                layerTypeUuid, modelEntity.getModelType()));
        }

        // Searches the in-memory layers collection rather than querying. Because each new layer is
        // also added to that collection below, a second call for the same type on the same model
        // returns the first layer instead of persisting a duplicate.
        final LayerEntity existingLayer = findLayerInModel(modelEntity,
            layerTypeUuid);
        if (existingLayer != null) {
            return existingLayer;
        }

        final LayerEntity layer = new LayerEntity(modelEntity, layerType);
        entityManager.persist(layer);
        // Keeps the model's in-memory layers consistent with the newly persisted layer, which
        // findLayerInModel relies on.
        modelEntity.getLayers().add(layer);
        loggingBean.logCreate(LayerEntity.class.getSimpleName(),
            layer.getUuid());
        return layer;
    }

    /**
     * Compares the type uuid's string form with each layer's type uuid string; the first match
     * wins, and null means none.
     */
    private LayerEntity findLayerInModel(ChartModelEntity modelEntity,
        UUID layerTypeUuid) {
        if (layerTypeUuid == null) {
            return null;
        }
        return modelEntity.getLayers().stream()
            .filter(layer -> layerTypeUuid.toString()
                .equals(layer.getLayerType().getUuid()))
            .findFirst()
            .orElse(null);
    }

    /**
     * Runs the duplicate-check named query for the type and model id; null when the query yields
     * no row.
     */
    private Long checkDuplicateLayerTypeForModel(UUID layerTypeUuid,
        Long modelId) {
        try {
            return entityManager
                .createNamedQuery("layerType.CheckDuplicates", Long.class)
                .setParameter("layerTypeUuid", layerTypeUuid.toString())
                .setParameter("modelId", modelId)
                .getSingleResult();

        } catch (NoResultException e) {
            return null;
        }
    }

    /**
     * Validates the repository again on its own, then resolves the latest model version with this
     * uuid in that repository, or throws 404.
     */
    private ChartModelEntity getModel(UUID repositoryUuid, UUID modelUuid) {
        repositoryBean.validateAndGetRepository(repositoryUuid);
        return modelBean.findLatestModelByUuidAndRepoUuid(modelUuid,
                repositoryUuid)
            .orElseThrow(() -> new NotFoundException(format(
                "model with id %s does not exist.",
                modelUuid)));
    }

    /**
     * Only the layer uuid and its layer type uuid are copied into the dto.
     */
    private MtbLayerDto layerDtoFrom(LayerEntity layer) {
        final MtbLayerDto dto = new MtbLayerDto();
        dto.setUuid(UUID.fromString(layer.getUuid()));
        dto.setLayerTypeUuid(
            UUID.fromString(layer.getLayerType().getUuid()));
        return dto;
    }

    /**
     * Builds a map from language uuid to a small object holding the title, e.g. {langUuid:
     * {"title": "Roads"}}. A null language list gives an empty map, entries without a language are
     * skipped, and a later entry for the same language uuid replaces an earlier one.
     */
    private Map<String, Object> titlesFrom(LayerTypeEntity layerType) {
        final Map<String, Object> titles = new LinkedHashMap<>();
        if (layerType.getLanguages() == null) {
            return titles;
        }
        layerType.getLanguages().forEach(languageLayer -> {
            if (languageLayer.getLanguage() == null) {
                return;
            }
            final Map<String, Object> titleEntry = new LinkedHashMap<>();
            titleEntry.put("title", languageLayer.getTitle());
            titles.put(languageLayer.getLanguage().getUuid(), titleEntry);
        });
        return titles;
    }
}
