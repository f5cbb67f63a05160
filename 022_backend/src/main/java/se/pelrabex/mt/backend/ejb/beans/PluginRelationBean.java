/*
 * Serves reading, paging, creating, repositioning and deleting relations between two plugin data
 * records, in three scopes: plain repository plugin data, plugin data of a chart model, and plugin
 * data of a symbol. Every scoped public operation runs the same chain first: repository access
 * check, repository validation, validation of the parent plugin data in its scope, then lookup of
 * the relation under that parent. The failures are ForbiddenException and NotFoundException.
 * Writes then persist or remove through the shared EntityManager, log through LoggingBean and bump
 * last-modified data. They set the repository date directly for the plain scope and go through
 * LastModifiedUpdater, with the calling user, for model and symbol scopes. All outgoing data is
 * built by createDto.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotFoundException;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.mt.backend.dto.MtbPluginRelationDto;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.utils.NumberUtils;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.PluginDataEntity;
import se.pelrabex.mt.backend.web.db.entities.PluginRelationEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity;
import se.pelrabex.web.java.rest.PageDto;

/**
 * With REQUIRED each public call joins the caller's transaction or starts one. The validations,
 * the persist or remove and the timestamp change therefore commit together, and a runtime
 * exception thrown by any check rolls them all back.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class PluginRelationBean {

    @PersistenceContext(unitName = "mt-backend")
    EntityManager entityManager;

    @Inject
    LoggingBean loggingBean;

    @Inject
    AccessBean accessBean;

    @Inject
    RepositoryBean repositoryBean;

    @Inject
    ModelBean modelBean;

    @Inject
    SymbolBean symbolBean;

    @Inject
    PluginDataBean pluginDataBean;


    /**
     * Fetches every relation of one parent in a single unpaged list, matched on the parent's UUID
     * in string form. Of the shown methods, only getPluginRelations uses it.
     */
    private List<PluginRelationEntity> getRelationsByUuid(UUID parentPluginDataUuid) {
        return entityManager.createNamedQuery("pluginRelation.pluginRelationsByUUID", PluginRelationEntity.class)
                            .setParameter("parentUuid", parentPluginDataUuid.toString())
                            .getResultList();
    }

    /**
     * Pages through a parent's relations by its numeric id. startAt is the row offset and
     * maxResults caps the number of rows returned.
     */
    private List<PluginRelationEntity> getRelationEntitiesPage(long parentPluginDataId, int startAt, int maxResults) {
        return entityManager.createNamedQuery("pluginRelation.findPageByParent", PluginRelationEntity.class)
                            .setParameter("parentPluginDataId", parentPluginDataId)
                            .setFirstResult(startAt)
                            .setMaxResults(maxResults)
                            .getResultList();
    }

    /**
     * Counts all relations of the parent, ignoring the paging window, so the page can report a
     * total.
     */
    private long countRelations(long parentPluginDataId) {
        return entityManager.createNamedQuery("pluginRelation.countByParent", Long.class)
                            .setParameter("parentPluginDataId", parentPluginDataId)
                            .getSingleResult();
    }

    /**
     * Builds one page from two queries: a count for the total and a windowed fetch for the rows.
     * Both use the parent's numeric id. For example, with startAt 20, maxResults 10 and 35
     * relations, data holds the 21st to 30th rows and total is 35, so the client can see that more
     * remain.
     */
    private PageDto<MtbPluginRelationDto> createRelationPage(PluginDataEntity parentPluginData,
                                                             ResourceListParameters listParameters) {
        // The 0 and 10 passed here are the fallbacks handed to NumberUtils for startAt and
        // maxResults.
        int startAt = NumberUtils.parseNonNegativeInt(listParameters.getStartAt(), 0, "startAt");
        int maxResults = NumberUtils.parseMaxResults(listParameters.getMaxResults(), 10);
        long total = countRelations(parentPluginData.getId());

        List<MtbPluginRelationDto> data = getRelationEntitiesPage(parentPluginData.getId(), startAt, maxResults)
                .stream()
                .map(this::createDto)
                .toList();

        PageDto<MtbPluginRelationDto> page = new PageDto<>();
        page.setStartAt(startAt);
        page.setMaxResults(maxResults);
        page.setTotal(total);
        page.setData(data);
        return page;
    }

    /**
     * The relation must match both its own UUID and its parent's UUID, so a relation that exists
     * under a different parent is treated as absent. Both UUIDs are compared in string form.
     */
    public PluginRelationEntity getPluginRelationByUuid(UUID uuid, UUID parentPluginDataUuid) {
        try {
            return entityManager.createNamedQuery("pluginRelation.ByUUID", PluginRelationEntity.class)
                                .setParameter("uuid", uuid.toString())
                                .setParameter("parentUuid", parentPluginDataUuid.toString())
                                .getSingleResult();
        } catch (NoResultException e) {
            // getSingleResult throws NoResultException when no row matches. It is turned into null
            // here so validateAndGetPluginRelation can report a NotFoundException instead.
            return null;
        }
    }

    /**
     * Access is checked before any existence check. A caller without access therefore gets
     * Forbidden even for UUIDs that do not exist. The repository and parent validations are called
     * only for their checks, and their results are discarded.
     */
    public MtbPluginRelationDto getPluginRelation(UUID repositoryUuid, UUID parentPluginDataUuid, UUID pluginRelationUuid) {
        checkRepositoryAccess(repositoryUuid);
        repositoryBean.validateAndGetRepository(repositoryUuid);
        pluginDataBean.validatePluginData(parentPluginDataUuid, repositoryUuid);
        PluginRelationEntity entity = validateAndGetPluginRelation(pluginRelationUuid, parentPluginDataUuid);

        return createDto(entity);
    }

    /**
     * Returns the full, unpaged list of the parent's relations, unlike the model and symbol
     * variants, which page through createRelationPage.
     */
    public List<MtbPluginRelationDto> getPluginRelations(UUID repositoryUuid, UUID parentPluginDataUuid) {
        checkRepositoryAccess(repositoryUuid);
        repositoryBean.validateAndGetRepository(repositoryUuid);
        pluginDataBean.validatePluginData(parentPluginDataUuid, repositoryUuid);

        List<PluginRelationEntity> entities = getRelationsByUuid(parentPluginDataUuid);

        return entities.stream()
                       .map(this::createDto).toList();
    }

    /**
     * The parent must be plugin data of the given model in the given repository. The relation
     * itself is then matched only by its UUID and that parent.
     */
    public MtbPluginRelationDto getModelPluginRelation(UUID repositoryUuid, UUID modelUuid, UUID parentPluginDataUuid,
                                                       UUID pluginRelationUuid) {
        checkRepositoryAccess(repositoryUuid);
        repositoryBean.validateAndGetRepository(repositoryUuid);
        pluginDataBean.validateModelPluginData(parentPluginDataUuid, repositoryUuid, modelUuid);
        PluginRelationEntity entity = validateAndGetPluginRelation(pluginRelationUuid, parentPluginDataUuid);

        return createDto(entity);
    }


    /**
     * The validated parent entity is reused for the page queries, so its numeric id drives the
     * count and the fetch.
     */
    public PageDto<MtbPluginRelationDto> getModelPluginRelations(UUID repositoryUuid, UUID modelUuid,
                                                                 UUID parentPluginDataUuid,
                                                                 ResourceListParameters listParameters) {
        checkRepositoryAccess(repositoryUuid);
        repositoryBean.validateAndGetRepository(repositoryUuid);
        PluginDataEntity parentPluginData = pluginDataBean.validateModelPluginData(parentPluginDataUuid, repositoryUuid,
                                                                                   modelUuid);
        return createRelationPage(parentPluginData, listParameters);
    }

    /**
     * Same chain as the model variant, but the parent must be plugin data of the given symbol.
     */
    public MtbPluginRelationDto getSymbolPluginRelation(UUID repositoryUuid, UUID symbolUuid,
                                                        UUID parentPluginDataUuid, UUID pluginRelationUuid) {
        checkRepositoryAccess(repositoryUuid);
        repositoryBean.validateAndGetRepository(repositoryUuid);
        pluginDataBean.validateSymbolPluginData(parentPluginDataUuid, repositoryUuid, symbolUuid);
        PluginRelationEntity entity = validateAndGetPluginRelation(pluginRelationUuid, parentPluginDataUuid);

        return createDto(entity);
    }


    /**
     * Pages like getModelPluginRelations, with the parent validated against the symbol instead of
     * a model.
     */
    public PageDto<MtbPluginRelationDto> getSymbolPluginRelations(UUID repositoryUuid, UUID symbolUuid,
                                                                 UUID parentPluginDataUuid,
                                                                 ResourceListParameters listParameters) {
        checkRepositoryAccess(repositoryUuid);
        repositoryBean.validateAndGetRepository(repositoryUuid);
        PluginDataEntity parentPluginData =
                pluginDataBean.validateSymbolPluginData(parentPluginDataUuid, repositoryUuid, symbolUuid);
        return createRelationPage(parentPluginData, listParameters);
    }


    /**
     * Both ends of the new relation must be plugin data in the same repository. The child comes
     * from the DTO's target, so target and relationType have to be present in the request. The new
     * entity is persisted and logged under its UUID, and the repository's last-modified date is
     * set to now.
     */
    public MtbPluginRelationDto createPluginRelation(UUID repositoryUuid, UUID parentPluginDataUuid, MtbPluginRelationDto dto) {
        checkRepositoryAccess(repositoryUuid);
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
        PluginDataEntity parentEntity = pluginDataBean.validatePluginData(parentPluginDataUuid, repositoryUuid);
        PluginDataEntity childEntity = pluginDataBean.validatePluginData(dto.getTarget().getValue(), repositoryUuid);

        PluginRelationEntity entity = setCommonRelationFields(dto, parentEntity, childEntity);
        entityManager.persist(entity);
        loggingBean.logCreate(PluginRelationEntity.class.getSimpleName(), entity.getUuid());
        repositoryEntity.setLastModifiedDate(Instant.now());
        return createDto(entity);
    }

    /**
     * Only the position can change, and only when the DTO marks it as provided. Every other field
     * in the DTO is ignored. No merge is needed because the entity came from a query inside this
     * transaction and is managed, so the setter's change is written at commit.
     */
    public void updatePluginRelation(UUID repositoryUuid, UUID parentUuid, UUID relationUuid, MtbPluginRelationDto dto) {
        checkRepositoryAccess(repositoryUuid);
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
        pluginDataBean.validatePluginData(parentUuid, repositoryUuid);
        PluginRelationEntity entity = validateAndGetPluginRelation(relationUuid, parentUuid);

        dto.getPosition().ifProvided(entity::setPosition);
        loggingBean.logUpdate(PluginRelationEntity.class.getSimpleName(), entity.getUuid());
        repositoryEntity.setLastModifiedDate(Instant.now());
    }

    /**
     * The relation is first validated under its parent, then removed by its id through
     * deletePluginRelation, which looks it up again by that id.
     */
    public void deleteRelation(UUID repositoryUuid, UUID parentUuid, UUID relationUuid) {
        checkRepositoryAccess(repositoryUuid);
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
        pluginDataBean.validatePluginData(parentUuid, repositoryUuid);
        PluginRelationEntity entity = validateAndGetPluginRelation(relationUuid, parentUuid);

        deletePluginRelation(entity.getId());
        loggingBean.logDelete(PluginRelationEntity.class.getSimpleName(), entity.getUuid());
        repositoryEntity.setLastModifiedDate(Instant.now());
    }

    /**
     * The model is loaded because touchModel needs the entity. Parent and child must both be
     * plugin data of that same model, so a relation cannot cross models.
     */
    public MtbPluginRelationDto createModelPluginDataRelation(UUID repositoryUuid, UUID modelUuid,
                                                              UUID parentPluginDataUuid, MtbPluginRelationDto dto) {
        checkRepositoryAccess(repositoryUuid);
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
        ChartModelEntity modelEntity = modelBean.validateAndGetModel(modelUuid, repositoryUuid);
        PluginDataEntity parentEntity =
                pluginDataBean.validateModelPluginData(parentPluginDataUuid, repositoryUuid, modelUuid);
        PluginDataEntity childEntity =
                pluginDataBean.validateModelPluginData(dto.getTarget().getValue(), repositoryUuid, modelUuid);
        PluginRelationEntity relation = setCommonRelationFields(dto, parentEntity, childEntity);

        entityManager.persist(relation);
        loggingBean.logCreate(PluginRelationEntity.class.getSimpleName(), relation.getUuid());
        // Records the change on the repository and the model together, with the calling user and
        // one shared timestamp.
        LastModifiedUpdater.touchModel(repositoryEntity, modelEntity, accessBean.getCallingUser(), Instant.now());
        return createDto(relation);
    }

    /**
     * Position-only update as in updatePluginRelation, but scoped to a model and finished with
     * touchModel instead of a plain repository date.
     */
    public void updateModelPluginRelation(UUID repositoryUuid, UUID modelUuid, UUID parentPluginDataUuid,
                                          UUID pluginRelationUuid, MtbPluginRelationDto dto) {
        checkRepositoryAccess(repositoryUuid);
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
        ChartModelEntity modelEntity = modelBean.validateAndGetModel(modelUuid, repositoryUuid);
        pluginDataBean.validateModelPluginData(parentPluginDataUuid, repositoryUuid, modelUuid);
        PluginRelationEntity relationEntity = validateAndGetPluginRelation(pluginRelationUuid, parentPluginDataUuid);

        dto.getPosition().ifProvided(relationEntity::setPosition);
        loggingBean.logUpdate(PluginRelationEntity.class.getSimpleName(), relationEntity.getUuid());
        LastModifiedUpdater.touchModel(repositoryEntity, modelEntity, accessBean.getCallingUser(), Instant.now());
    }

    /**
     * Removal follows the same validation chain as the update. touchModel then records the change
     * on both the repository and the model.
     */
    public void deleteModelPluginRelation(UUID repositoryUuid, UUID modelUuid, UUID parentPluginDataUuid,
                                          UUID pluginRelationUuid) {
        checkRepositoryAccess(repositoryUuid);
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
        ChartModelEntity modelEntity = modelBean.validateAndGetModel(modelUuid, repositoryUuid);
        pluginDataBean.validateModelPluginData(parentPluginDataUuid, repositoryUuid, modelUuid);
        PluginRelationEntity pluginRelationEntity = validateAndGetPluginRelation(pluginRelationUuid,
                                                                                 parentPluginDataUuid);

        deletePluginRelation(pluginRelationEntity.getId());
        loggingBean.logDelete(PluginRelationEntity.class.getSimpleName(), pluginRelationEntity.getUuid());
        LastModifiedUpdater.touchModel(repositoryEntity, modelEntity, accessBean.getCallingUser(), Instant.now());
    }



    /**
     * The symbol is checked against the repository's numeric id, while the plugin data checks take
     * UUIDs. Parent and child must both belong to that symbol.
     */
    public MtbPluginRelationDto createSymbolPluginDataRelation(UUID repositoryUuid, UUID symbolUuid,
                                                               UUID pluginDataUuid, MtbPluginRelationDto dto) {
        checkRepositoryAccess(repositoryUuid);
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
        SymbolEntity symbolEntity = symbolBean.validateAndGetSymbol(symbolUuid, repositoryEntity.getId());
        PluginDataEntity parentEntity = pluginDataBean.validateSymbolPluginData(pluginDataUuid, repositoryUuid, symbolUuid);
        PluginDataEntity childEntity = pluginDataBean.validateSymbolPluginData(dto.getTarget().getValue(), repositoryUuid, symbolUuid);
        PluginRelationEntity relation = setCommonRelationFields(dto, parentEntity, childEntity);

        entityManager.persist(relation);
        loggingBean.logCreate(PluginRelationEntity.class.getSimpleName(), relation.getUuid());
        LastModifiedUpdater.touchSymbol(repositoryEntity, symbolEntity, accessBean.getCallingUser(), Instant.now());
        return createDto(relation);
    }

    /**
     * Position-only update scoped to a symbol, ending with touchSymbol.
     */
    public void updateSymbolPluginRelation(UUID repositoryUuid, UUID symbolUuid, UUID parentPluginDataUuid, UUID pluginRelationUuid, MtbPluginRelationDto dto) {
        checkRepositoryAccess(repositoryUuid);
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
        SymbolEntity symbolEntity = symbolBean.validateAndGetSymbol(symbolUuid, repositoryEntity.getId());
        pluginDataBean.validateSymbolPluginData(parentPluginDataUuid, repositoryUuid, symbolUuid);
        PluginRelationEntity relationEntity = validateAndGetPluginRelation(pluginRelationUuid, parentPluginDataUuid);

        dto.getPosition().ifProvided(relationEntity::setPosition);
        loggingBean.logUpdate(PluginRelationEntity.class.getSimpleName(), relationEntity.getUuid());
        LastModifiedUpdater.touchSymbol(repositoryEntity, symbolEntity, accessBean.getCallingUser(), Instant.now());
    }

    /**
     * Deletes a symbol-scoped relation after the full validation chain, then records the change
     * through touchSymbol.
     */
    public void deleteSymbolPluginRelation(UUID repositoryUuid, UUID symbolUuid, UUID parentPluginDataUuid, UUID pluginRelationUuid) {
        checkRepositoryAccess(repositoryUuid);
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
        SymbolEntity symbolEntity = symbolBean.validateAndGetSymbol(symbolUuid, repositoryEntity.getId());
        pluginDataBean.validateSymbolPluginData(parentPluginDataUuid, repositoryUuid, symbolUuid);
        PluginRelationEntity pluginRelationEntity = validateAndGetPluginRelation(pluginRelationUuid, parentPluginDataUuid);

        deletePluginRelation(pluginRelationEntity.getId());
        loggingBean.logDelete(PluginRelationEntity.class.getSimpleName(), pluginRelationEntity.getUuid());
        LastModifiedUpdater.touchSymbol(repositoryEntity, symbolEntity, accessBean.getCallingUser(), Instant.now());
    }


    /**
     * Looks the entity up by its id type and removes it. If nothing is found, the call does
     * nothing rather than failing. Unlike the scoped operations, it performs no access check or
     * logging.
     */
    public void deletePluginRelation(PluginRelationEntity.PluginRelationID id) {
        PluginRelationEntity pluginRelationEntity = entityManager.find(PluginRelationEntity.class, id);
        if (pluginRelationEntity != null) {
            entityManager.remove(pluginRelationEntity);
        }
    }

    /**
     * Throws a JAX-RS NotFoundException that names the relation's UUID when the relation is
     * missing under the given parent. Otherwise it returns the managed entity.
     */
    public PluginRelationEntity validateAndGetPluginRelation(UUID uuid, UUID parentPluginDataUuid) {
        PluginRelationEntity pluginRelation = getPluginRelationByUuid(uuid, parentPluginDataUuid);
        if (pluginRelation == null) {
            throw new NotFoundException("The given plugin data relation with id %s does not exist".formatted(uuid));
        }
        return pluginRelation;
    }

    /**
     * Builds a new, not yet persisted entity. It sets both the parent and child associations and
     * the numeric ids taken from them. relationType is read with getValue. Position and strong are
     * copied only when provided, and otherwise keep whatever the new entity holds by default.
     */
    private PluginRelationEntity setCommonRelationFields(MtbPluginRelationDto dto,
                                                         PluginDataEntity parentEntity, PluginDataEntity childEntity) {
        PluginRelationEntity entity = new PluginRelationEntity();
        entity.setParentEntity(parentEntity);
        entity.setChildEntity(childEntity);
        entity.setParent(parentEntity.getId());
        entity.setChild(childEntity.getId());
        entity.setRelationType(dto.getRelationType().getValue());
        dto.getPosition().ifProvided(entity::setPosition);
        dto.getStrong().ifProvided(entity::setStrong);
        return entity;
    }

    /**
     * Every public scoped operation calls this before touching the database. The lookup and delete
     * helpers above leave any access check to their callers.
     */
    private void checkRepositoryAccess(UUID repositoryUuid) {
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenException("Access to repository with id %s is not permitted.".formatted(repositoryUuid));
        }
    }

    /**
     * The target is the child's UUID, so the DTO describes the relation from the parent's side.
     * All four input fields are marked provided so a client receives the full state.
     * UUID.fromString throws IllegalArgumentException if a stored UUID string is malformed.
     */
    private MtbPluginRelationDto createDto(PluginRelationEntity entity) {
        MtbPluginRelationDto dto = new MtbPluginRelationDto();
        dto.setUuid(UUID.fromString(entity.getUuid()));
        dto.setTarget(InputField.provided(UUID.fromString(entity.getChildEntity().getUuid())));
        dto.setRelationType(InputField.provided(entity.getRelationType()));
        dto.setPosition(InputField.provided(entity.getPosition()));
        dto.setStrong(InputField.provided(entity.isStrong()));

        return dto;
    }


}
