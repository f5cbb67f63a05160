/*
 * Creates, reads, updates and deletes plugin data records that belong to a repository and may be
 * attached to one chart model or one symbol. Each public entry point that takes a repository uuid
 * checks repository access first. It then resolves the parent repository, model or symbol through
 * their beans and copies the provided dto fields onto the entity. Last, it persists or removes the
 * record, logs the change and refreshes last-modified timestamps. The lookups return null when
 * nothing matches, and the validate methods turn that null into NotFound. Content travels as
 * Base64 text in the dto and is stored as bytes.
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

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.MtbPluginDataDto;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.PluginDataEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity;
import se.pelrabex.mt.backend.web.utils.Transforms;

/**
 * With REQUIRED the bean joins the caller's transaction or starts one. Changes made to managed
 * entities, such as in the update paths and through setLastModifiedDate, are written at commit
 * without any merge call.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class PluginDataBean {

    @PersistenceContext(unitName = "mt-backend")
    EntityManager entityManager;

    @Inject
    private RepositoryBean repositoryBean;

    @Inject
    private LoggingBean loggingBean;

    @Inject
    private AccessBean accessBean;

    @Inject
    private ModelBean modelBean;

    @Inject
    private SymbolBean symbolBean;

    /**
     * The query is scoped by repository uuid, so a plugin data uuid from another repository yields
     * null, not an error.
     */
    public PluginDataEntity getPluginDataByUuid(UUID uuid, UUID repositoryUuid) {
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenException("Access to repository with id %s is not permitted.".formatted(repositoryUuid));
        }
        try {
            return entityManager.createNamedQuery("pluginData.ByUUID", PluginDataEntity.class)
                .setParameter("repositoryUuid", repositoryUuid.toString())
                .setParameter("uuid", uuid.toString())
                .getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    /**
     * The model is resolved from its uuid first, and its database id, not its uuid, is bound in
     * the query.
     */
    public PluginDataEntity getModelPluginDataByUuid(UUID uuid, UUID repositoryUuid, UUID modelUuid) {
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenException("Access to repository with id %s is not permitted.".formatted(repositoryUuid));
        }
        ChartModelEntity modelEntity = modelBean.validateAndGetModel(modelUuid, repositoryUuid);
        try {
            return entityManager.createNamedQuery("modelPluginData.ByUUID", PluginDataEntity.class)
                .setParameter("repositoryUuid", repositoryUuid.toString())
                .setParameter("modelId", modelEntity.getId())
                .setParameter("uuid", uuid.toString())
                .getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    /**
     * Only the model id scopes this query. Because the model was resolved within the repository,
     * the result stays inside it. A model with no plugin data gives an empty list.
     */
    public List<PluginDataEntity> getModelPluginData(UUID repositoryUuid, UUID modelUuid) {
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenException("Access to repository with id %s is not permitted.".formatted(repositoryUuid));
        }
        ChartModelEntity modelEntity = modelBean.validateAndGetModel(modelUuid, repositoryUuid);
        return entityManager.createNamedQuery("modelPluginData.ByModelId", PluginDataEntity.class)
            .setParameter("modelId", modelEntity.getId())
            .getResultList();
    }

    /**
     * Unlike the model variant, the symbol is not resolved first; its uuid is bound straight into
     * the query, so an unknown symbol just yields null.
     */
    public PluginDataEntity getSymbolPluginDataByUuid(UUID uuid, UUID repositoryUuid, UUID symbolUuid) {
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenException("Access to repository with id %s is not permitted.".formatted(repositoryUuid));
        }
        try {
            return entityManager.createNamedQuery("symbolPluginData.ByUUID", PluginDataEntity.class)
                .setParameter("repositoryUuid", repositoryUuid.toString())
                .setParameter("symbolUuid", symbolUuid.toString())
                .setParameter("uuid", uuid.toString())
                .getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    /**
     * Repository-level record: only the repository entity is set here, while the model and symbol
     * variants also set repositoryID and set the unused parent id to null.
     */
    public MtbPluginDataDto createPluginData(UUID repositoryUuid, MtbPluginDataDto dto) {
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenException("Access to repository with id %s is not permitted.".formatted(repositoryUuid));
        }
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);

        PluginDataEntity pluginDataEntity = new PluginDataEntity();
        pluginDataEntity.setRepositoryEntity(repositoryEntity);
        // The dto fields are copied before persist, so they are part of the insert.
        updateEntity(dto, pluginDataEntity);
        entityManager.persist(pluginDataEntity);
        loggingBean.logCreate(PluginDataEntity.class.getSimpleName(), pluginDataEntity.getUuid());
        // Creating repository-level data refreshes the repository through LastModifiedUpdater,
        // while update and delete set the repository date directly.
        LastModifiedUpdater.touchRepository(repositoryEntity, Instant.now());
        return createDto(pluginDataEntity);
    }

    public void updatePluginData(UUID repositoryUuid, UUID pluginDataUuid, MtbPluginDataDto dto) {
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenException("Access to repository with id %s is not permitted.".formatted(repositoryUuid));
        }
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
        // The entity comes from a query in this transaction and is managed, so updateEntity's
        // changes need no persist call. Note that repository access is checked again inside this
        // lookup.
        PluginDataEntity pluginDataEntity = validatePluginData(pluginDataUuid, repositoryUuid);

        updateEntity(dto, pluginDataEntity);
        loggingBean.logUpdate(PluginDataEntity.class.getSimpleName(), pluginDataEntity.getUuid());
        repositoryEntity.setLastModifiedDate(Instant.now());
    }

    public void deletePluginData(UUID repositoryUuid, UUID pluginDataUuid) {
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenException("Access to repository with id %s is not permitted.".formatted(repositoryUuid));
        }
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
        PluginDataEntity pluginDataEntity = validatePluginData(pluginDataUuid, repositoryUuid);

        // Removal goes through the id-based overload, which loads the entity again by primary key.
        deletePluginData(pluginDataEntity.getId());
        loggingBean.logDelete(PluginDataEntity.class.getSimpleName(), pluginDataEntity.getUuid());
        repositoryEntity.setLastModifiedDate(Instant.now());
    }

    /**
     * The record is tied to exactly one model: the repository and model ids are set and the symbol
     * id is cleared.
     */
    public MtbPluginDataDto createModelPluginData(UUID repositoryUuid, UUID modelUuid, MtbPluginDataDto dto) {
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenException("Access to repository with id %s is not permitted.".formatted(repositoryUuid));
        }
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
        ChartModelEntity modelEntity = modelBean.validateAndGetModel(modelUuid, repositoryUuid);

        PluginDataEntity pluginDataEntity = new PluginDataEntity();
        pluginDataEntity.setRepositoryEntity(repositoryEntity);
        pluginDataEntity.setRepositoryID(repositoryEntity.getId());
        pluginDataEntity.setModelID(modelEntity.getId());
        pluginDataEntity.setSymbolID(null);
        updateEntity(dto, pluginDataEntity);
        entityManager.persist(pluginDataEntity);
        loggingBean.logCreate(PluginDataEntity.class.getSimpleName(), pluginDataEntity.getUuid());
        // Touching the model passes the calling user, so the model's change info reflects who made
        // the change.
        LastModifiedUpdater.touchModel(repositoryEntity, modelEntity, accessBean.getCallingUser(), Instant.now());
        return createDto(pluginDataEntity);
    }

    public void updateModelPluginData(UUID repositoryUuid, UUID modelUuid, UUID pluginDataUuid, MtbPluginDataDto dto) {
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenException("Access to repository with id %s is not permitted.".formatted(repositoryUuid));
        }
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
        ChartModelEntity modelEntity = modelBean.validateAndGetModel(modelUuid, repositoryUuid);
        // The model is resolved above for touchModel, and resolved again inside this validation to
        // scope the plugin data query.
        PluginDataEntity pluginDataEntity = validateModelPluginData(pluginDataUuid, repositoryUuid, modelUuid);

        updateEntity(dto, pluginDataEntity);
        loggingBean.logUpdate(PluginDataEntity.class.getSimpleName(), pluginDataEntity.getUuid());
        LastModifiedUpdater.touchModel(repositoryEntity, modelEntity, accessBean.getCallingUser(), Instant.now());
    }

    public void deleteModelPluginData(UUID repositoryUuid, UUID modelUuid, UUID pluginDataUuid) {
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenException("Access to repository with id %s is not permitted.".formatted(repositoryUuid));
        }
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
        ChartModelEntity modelEntity = modelBean.validateAndGetModel(modelUuid, repositoryUuid);
        PluginDataEntity pluginDataEntity = validateModelPluginData(pluginDataUuid, repositoryUuid, modelUuid);

        deletePluginData(pluginDataEntity.getId());
        loggingBean.logDelete(PluginDataEntity.class.getSimpleName(), pluginDataEntity.getUuid());
        LastModifiedUpdater.touchModel(repositoryEntity, modelEntity, accessBean.getCallingUser(), Instant.now());
    }

    /**
     * The symbol is resolved with the repository's internal id, not its uuid, unlike the model
     * lookup, which takes the repository uuid.
     */
    public MtbPluginDataDto createSymbolPluginData(UUID repositoryUuid, UUID symbolUuid, MtbPluginDataDto dto) {
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenException("Access to repository with id %s is not permitted.".formatted(repositoryUuid));
        }
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
        SymbolEntity symbolEntity = symbolBean.validateAndGetSymbol(symbolUuid, repositoryEntity.getId());

        PluginDataEntity pluginDataEntity = new PluginDataEntity();
        pluginDataEntity.setRepositoryEntity(repositoryEntity);
        pluginDataEntity.setRepositoryID(repositoryEntity.getId());
        // The symbol id is set and the model id cleared, so the record is tied to one symbol only.
        pluginDataEntity.setSymbolID(symbolEntity.getId());
        pluginDataEntity.setModelID(null);
        updateEntity(dto, pluginDataEntity);
        entityManager.persist(pluginDataEntity);
        loggingBean.logCreate(PluginDataEntity.class.getSimpleName(), pluginDataEntity.getUuid());
        LastModifiedUpdater.touchSymbol(repositoryEntity, symbolEntity, accessBean.getCallingUser(), Instant.now());
        return createDto(pluginDataEntity);
    }

    public void updateSymbolPluginData(UUID repositoryUuid, UUID symbolUuid, UUID pluginDataUuid, MtbPluginDataDto dto) {
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenException("Access to repository with id %s is not permitted.".formatted(repositoryUuid));
        }
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
        SymbolEntity symbolEntity = symbolBean.validateAndGetSymbol(symbolUuid, repositoryEntity.getId());
        // Both the symbol and the plugin data must exist in this repository before any field
        // changes, so a bad uuid fails with nothing changed.
        PluginDataEntity pluginDataEntity = validateSymbolPluginData(pluginDataUuid, repositoryUuid, symbolUuid);

        updateEntity(dto, pluginDataEntity);
        loggingBean.logUpdate(PluginDataEntity.class.getSimpleName(), pluginDataEntity.getUuid());
        LastModifiedUpdater.touchSymbol(repositoryEntity, symbolEntity, accessBean.getCallingUser(), Instant.now());
    }

    public void deleteSymbolPluginData(UUID repositoryUuid, UUID symbolUuid, UUID pluginDataUuid) {
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenException("Access to repository with id %s is not permitted.".formatted(repositoryUuid));
        }
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
        SymbolEntity symbolEntity = symbolBean.validateAndGetSymbol(symbolUuid, repositoryEntity.getId());
        // The plugin data query is scoped by symbol uuid, so a record of another symbol in the
        // same repository is not found and cannot be deleted through this symbol.
        PluginDataEntity pluginDataEntity = validateSymbolPluginData(pluginDataUuid, repositoryUuid, symbolUuid);

        deletePluginData(pluginDataEntity.getId());
        loggingBean.logDelete(PluginDataEntity.class.getSimpleName(), pluginDataEntity.getUuid());
        LastModifiedUpdater.touchSymbol(repositoryEntity, symbolEntity, accessBean.getCallingUser(), Instant.now());
    }

    /**
     * An id with no row is a no-op rather than an error, so deleting twice does not fail.
     */
    public void deletePluginData(Long id) {
        PluginDataEntity pluginDataEntity = entityManager.find(PluginDataEntity.class, id);
        if (pluginDataEntity != null) {
            entityManager.remove(pluginDataEntity);
        }
    }

    /**
     * Turns the null of the lookup into NotFound; a lack of access still surfaces as Forbidden
     * from the lookup.
     */
    public PluginDataEntity validatePluginData(UUID uuid, UUID repositoryUuid) {
        PluginDataEntity pluginData = getPluginDataByUuid(uuid, repositoryUuid);
        if (pluginData == null) {
            throw new NotFoundException("Plugin data with uuid %s not found in repository %s.".formatted(uuid, repositoryUuid));
        }
        return pluginData;
    }

    public PluginDataEntity validateModelPluginData(UUID uuid, UUID repositoryUuid, UUID modelUuid) {
        PluginDataEntity pluginData = getModelPluginDataByUuid(uuid, repositoryUuid, modelUuid);
        if (pluginData == null) {
            throw new NotFoundException("Plugin data with uuid %s not found for model %s in repository %s."
                .formatted(uuid, modelUuid, repositoryUuid));
        }
        return pluginData;
    }

    public PluginDataEntity validateSymbolPluginData(UUID uuid, UUID repositoryUuid, UUID symbolUuid) {
        PluginDataEntity pluginData = getSymbolPluginDataByUuid(uuid, repositoryUuid, symbolUuid);
        if (pluginData == null) {
            throw new NotFoundException("Plugin data with uuid %s not found for symbol %s in repository %s."
                .formatted(uuid, symbolUuid, repositoryUuid));
        }
        return pluginData;
    }

    /**
     * Null or blank input gives null content rather than an empty array. An
     * IllegalArgumentException from decoding is reported to the client as BadRequest.
     */
    private byte[] decodeContentString(String base64String) {
        if (base64String == null || base64String.isBlank()) {
            return null;
        }
        try {
            return Transforms.base64Decode(base64String.getBytes(StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("Content is not a valid Base64 encoded string.");
        }
    }

    /**
     * Each field is set only when the dto marks it provided, so a partial dto leaves the other
     * columns untouched on update. Content is decoded from Base64 before it is set.
     */
    private void updateEntity(MtbPluginDataDto dto, PluginDataEntity entity) {
        dto.getPlugin().ifProvided(entity::setPlugin);
        dto.getKey().ifProvided(entity::setKey);
        dto.getContent().map(this::decodeContentString).ifProvided(entity::setContent);
        dto.getTextContent().ifProvided(entity::setTextContent);
        dto.getRoot().ifProvided(entity::setRoot);
    }

    /**
     * Plugin, key and root are always marked provided. Content and text content go through
     * ofNullable, and stored bytes are Base64-encoded back to text. The uuid is read from the
     * entity, so this must run after the entity holds its uuid.
     */
    private MtbPluginDataDto createDto(PluginDataEntity entity) {
        MtbPluginDataDto dto = new MtbPluginDataDto();
        dto.setUuid(UUID.fromString(entity.getUuid()));
        dto.setPlugin(InputField.provided(entity.getPlugin()));
        dto.setKey(InputField.provided(entity.getKey()));
        dto.setRoot(InputField.provided(entity.isRoot()));
        dto.setContent(InputField.ofNullable(Transforms.base64Encode(entity.getContent())));
        dto.setTextContent(InputField.ofNullable(entity.getTextContent()));
        return dto;
    }
}
