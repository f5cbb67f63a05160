/*
 * Creates, reads and deletes the vertices of chart models held in repositories, and shifts the
 * vertices that lie inside a holder vertex when it moves. Create and delete first check repository
 * access, model write access and whether model content may change. Only then do they touch
 * entities, update the symbol's and model's last-modified data and log the operation. Create reads
 * an MtbVertexDto whose InputField members each tell apart a missing value, an explicit null and a
 * provided value. From it, create builds the vertex and one label-bounds entity per repository
 * language, persists the vertex and returns a DTO rebuilt from the stored entity.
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
import jakarta.ws.rs.NotFoundException;

import java.awt.Rectangle;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import se.pelrabex.mt.backend.dto.MtbColorDto;
import se.pelrabex.mt.backend.dto.MtbLabelDto;
import se.pelrabex.mt.backend.dto.MtbStrokeDto;
import se.pelrabex.mt.backend.dto.MtbVertexDto;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.ejb.ColorScheme;
import se.pelrabex.mt.backend.ejb.TextStyle;
import se.pelrabex.mt.backend.ejb.beans.live.LiveStyles;
import se.pelrabex.mt.backend.web.db.entities.BoundsEntity;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.EdgeEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.LayerEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity;
import se.pelrabex.mt.backend.web.db.entities.VertexEntity;

/**
 * With REQUIRED, each public method joins the caller's transaction or starts one, so changes to
 * managed entities made during a call are written when that transaction commits.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class VertexBean {

    /**
     * The container injects the entity manager and every collaborator bean below; nothing in this
     * class assigns them.
     */
    @PersistenceContext(unitName = "mt-backend")
    EntityManager entityManager;
    @Inject
    RepositoryBean repositoryBean;
    @Inject
    AccessBean accessBean;
    @Inject
    ModelBean modelBean;
    @Inject
    SymbolBean symbolBean;
    @Inject
    LayerBean layerBean;
    @Inject
    LanguageBean languageBean;
    @Inject
    EdgeBean edgeBean;
    @Inject
    LoggingBean loggingBean;
    @Inject
    UserImageBean userImageBean;
    @Inject
    CanvasBean canvasBean;

    /**
     * Returns the first match of the named query, or null when no vertex has this UUID. The UUID
     * is bound as its string form, as in every query here.
     */
    public VertexEntity getVertexByUuid(UUID uuid) {
        List<VertexEntity> vertices = entityManager.createNamedQuery("vertex.findVertexByUuid", VertexEntity.class)
                .setParameter("vertexUuid", uuid.toString())
                .getResultList();
        return vertices.isEmpty() ? null : vertices.getFirst();
    }

    /**
     * Like getVertexByUuid but limited to one model, so a vertex UUID from another model gives
     * null; deleteVertex uses this to reject such UUIDs.
     */
    public VertexEntity getVertexByModel(UUID uuid, UUID modelUuid) {
        List<VertexEntity> vertices =
                entityManager.createNamedQuery("vertex.findVertexByUuidAndModelUuid", VertexEntity.class)
                        .setParameter("modelUuid", modelUuid.toString())
                        .setParameter("vertexUuid", uuid.toString())
                        .getResultList();
        return vertices.isEmpty() ? null : vertices.getFirst();
    }

    /**
     * Fetches all vertex entities from the specified model version.
     */
    public List<VertexEntity> getVerticesInModelVersion(
            UUID repositoryUuid, UUID modelUuid, int modelVersion) {
        return entityManager
                .createNamedQuery(
                        "VertexEntity.getVerticesInModelVersion", VertexEntity.class)
                .setParameter("repositoryUuid", repositoryUuid.toString())
                .setParameter("modelUuid", modelUuid.toString())
                .setParameter("modelVersion", modelVersion)
                .getResultList();
    }

    /**
     * Fetches specific vertex entities by UUID from the specified model version.
     */
    public List<VertexEntity> getVerticesInModelVersionByUuids(
            UUID repositoryUuid, UUID modelUuid, int modelVersion,
            Collection<UUID> vertexUuids) {
        // The UUIDs are bound as a list of strings, in the same string form used for the other
        // UUID parameters.
        List<String> uuidStrings = vertexUuids.stream()
                .map(UUID::toString).toList();
        return entityManager
                .createNamedQuery(
                        "VertexEntity.getVerticesInModelVersionByUuids",
                        VertexEntity.class)
                .setParameter("repositoryUuid", repositoryUuid.toString())
                .setParameter("modelUuid", modelUuid.toString())
                .setParameter("modelVersion", modelVersion)
                .setParameter("vertexUuids", uuidStrings)
                .getResultList();
    }

    /**
     * Creates a new vertex in the given model.
     * Only explicitly set fields are used to create the vertex; other fields
     * are either set to defaults or left unset.
     */
    public MtbVertexDto createVertex(UUID repositoryUuid, UUID modelUuid, MtbVertexDto dto) {
        // Checks run in this order: repository lookup, repository access, model existence, model
        // write access, permission to change content, DTO preconditions, then symbol lookup. Any
        // failure throws before a vertex is built.
        RepositoryEntity repository = repositoryBean.validateAndGetRepository(repositoryUuid);

        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenException("Access to repository with id %s is not permitted."
                    .formatted(repositoryUuid));
        }

        // The vertex is attached to the latest revision of the model, and its symbol at 143 is
        // likewise the latest revision in this repository.
        ChartModelEntity modelEntity = modelBean.findLatestModelByUuidAndRepoUuid(modelUuid, repositoryUuid)
                .orElseThrow(() -> new NotFoundException(
                        "Model with uuid %s does not exist in the repository with uuid %s."
                                .formatted(modelUuid, repositoryUuid)));
        if (!accessBean.isModelWritable(repository.getId(), modelEntity.getId())) {
            throw new ForbiddenException("No write access to the model with uuid %s.".formatted(modelUuid));
        }
        modelBean.validateModelContentUpdateAllowed(repositoryUuid, modelEntity);

        // Runs before any field is copied, so forbidden fields and out-of-range geometry (x or y
        // below 0, width or height below 1) are rejected first.
        validateCreateVertexPreconditions(dto);

        UUID symbolUuid = dto.getSymbol().getValue();
        SymbolEntity symbolEntity = symbolBean.findLatestSymbolByUuidAndRepoUuid(symbolUuid, repositoryUuid)
                .orElseThrow(() -> new NotFoundException(
                        "Symbol with uuid %s does not exist in the repository with uuid %s."
                                .formatted(symbolUuid, repositoryUuid)));

        VertexEntity vertex = new VertexEntity();
        vertex.setModelEntity(modelEntity);
        vertex.setSymbolEntity(symbolEntity);

        // For each coordinate and size: a provided value is copied, a missing value throws, and an
        // explicit null throws. All four must be present and non-null.
        dto.getX().ifProvided(vertex::setX)
                .ifNotProvidedThrow(() -> new BadRequestException("X coordinate must be provided when creating a vertex."))
                .ifExplicitNullThrow(() -> new BadRequestException("X coordinate can not be null."));
        dto.getY().ifProvided(vertex::setY)
                .ifNotProvidedThrow(() -> new BadRequestException("Y coordinate must be provided when creating a vertex."))
                .ifExplicitNullThrow(() -> new BadRequestException("Y coordinate can not be null."));
        dto.getWidth().ifProvided(vertex::setWidth)
                .ifNotProvidedThrow(() -> new BadRequestException("Width must be provided when creating a vertex."))
                .ifExplicitNullThrow(() -> new BadRequestException("Width can not be null."));
        dto.getHeight().ifProvided(vertex::setHeight)
                .ifNotProvidedThrow(() -> new BadRequestException("Height must be provided when creating a vertex."))
                .ifExplicitNullThrow(() -> new BadRequestException("Height can not be null."));
        // If zOrder is missing, the vertex goes on top of the others. For example, existing
        // z-orders 0, 3 and 5 give 6, and a model with no vertices gives 0.
        dto.getzOrder().ifProvided(vertex::setzOrder)
                .ifNotProvided(() -> vertex.setzOrder(nextVertexZOrder(modelEntity)))
                .ifExplicitNullThrow(() -> new BadRequestException("ZOrder can not be null."));

        // Only lockProportions and centerLabel get a default (false) when missing. The other
        // optional fields below stay as the new entity leaves them unless they are provided.
        dto.getLockProportions().ifProvided(vertex::setLockProportions)
                .ifNotProvided(() -> vertex.setLockProportions(false));
        dto.getCenterLabel().ifProvided(vertex::setCenterLabel)
                .ifNotProvided(() -> vertex.setCenterLabel(false));
        dto.getLabelTextFont().ifProvided(vertex::setLabelTextFont);
        dto.getLabelTextSize().ifProvided(vertex::setLabelTextSize);
        dto.getLabelTextStyle().ifProvided(textStyleString -> {
            try {
                // Upper-casing with Locale.ROOT lets lower- or mixed-case names match the enum
                // constants under any default locale. An unknown name makes valueOf throw
                // IllegalArgumentException, which becomes a 400.
                vertex.setLabelTextStyle(TextStyle.valueOf(textStyleString.toUpperCase(Locale.ROOT)).toInt());
            } catch (IllegalArgumentException e) {
                throw new BadRequestException("The text style %s is not a valid text style"
                        .formatted(textStyleString));
            }
        });
        dto.getLabelTextColor().ifProvided(textColorString -> {
            try {
                // The hex string is stored as the int returned by getRGB. Any runtime exception
                // while parsing becomes a 400 naming the rejected string.
                vertex.setLabelTextColor(LiveStyles.colorFromHexString(textColorString).getRGB());
            } catch (RuntimeException e) {
                throw new BadRequestException("The text color string %s is a invalid hex"
                        .formatted(textColorString));
            }
        });
        dto.getShowLabel().ifProvided(vertex::setShowLabel);
        // The client sends an image URL and a stroke object; the entity stores an image name
        // derived for this repository and a string form of the stroke.
        dto.getImage().ifProvided(
                imageUrl -> vertex.setImageName(canvasBean.imageNameFrom(imageUrl, repository)));
        dto.getBorder().ifProvided(
                border -> vertex.setBorder(canvasBean.strokeToString(border)));
        dto.getLocked().ifProvided(vertex::setLocked);
        // An absent or explicitly null layer leaves the vertex without a layer. A provided
        // layer-type UUID resolves to this model's layer of that type, found or created by
        // LayerBean.
        dto.getLayer().ifExplicitNullOrNotProvided(() -> vertex.setLayer(null))
                .ifProvided(layerTypeUuid -> {
                    LayerEntity layer = layerBean.findOrCreateLayerForType(modelEntity, repository, layerTypeUuid);
                    vertex.setLayer(layer);
                });
        // The holder flag is stored in the entity's elidable field, and vertexPostDtoFrom reads it
        // back from the same field.
        dto.getHolder().ifProvided(vertex::setElidable);
        dto.getOwningDataObject().ifProvided(vertex::setOwningDataObject);

        // Labels are required. Without them, the else branch rejects the request, so a vertex is
        // never persisted without label bounds.
        if (dto.getLabels().isValueProvided()) {
            Map<UUID, MtbLabelDto> providedLabels = dto.getLabels().getValue();

            // Language UUIDs not found in the repository are left out of this map, and the loop at
            // 219 rejects them.
            Map<UUID, LanguageEntity> languages = findLanguages(providedLabels.keySet(), repository);

            LanguageEntity defaultLanguage = repository.getDefaultLanguage();
            // The fallback bounds for languages without a label are the default language's label
            // if one was sent, otherwise the first label in the map's iteration order.
            MtbLabelDto fallbackBounds = providedLabels.get(
                    UUID.fromString(defaultLanguage.getUuid()));
            if (providedLabels.isEmpty()) {
                throw new BadRequestException("Label bounds must be provided when creating a vertex.");
            }
            if (fallbackBounds == null) {
                fallbackBounds = providedLabels.values().iterator().next();
            }

            // Each provided label becomes one BoundsEntity for its language, with all four label
            // coordinates required and non-null.
            providedLabels.forEach((langUuid, label) -> {
                LanguageEntity language = languages.get(langUuid);
                if (language == null) {
                    throw new BadRequestException("Language " + langUuid + " not found in repository.");
                }
                BoundsEntity boundsEntity = new BoundsEntity(vertex, language);
                label.getX().ifProvided(boundsEntity::setX)
                        .ifNotProvidedThrow(() -> new BadRequestException(
                                "Label X coordinate must be provided when creating a vertex."))
                        .ifExplicitNullThrow(() -> new BadRequestException("Label X coordinate can not be null."));
                label.getY().ifProvided(boundsEntity::setY)
                        .ifNotProvidedThrow(() -> new BadRequestException(
                                "Label Y coordinate must be provided when creating a vertex."))
                        .ifExplicitNullThrow(() -> new BadRequestException("Label Y coordinate can not be null."));
                label.getWidth().ifProvided(boundsEntity::setWidth)
                        .ifNotProvidedThrow(() -> new BadRequestException(
                                "Label width must be provided when creating a vertex."))
                        .ifExplicitNullThrow(() -> new BadRequestException("Label width can not be null."));
                label.getHeight().ifProvided(boundsEntity::setHeight)
                        .ifNotProvidedThrow(() -> new BadRequestException(
                                "Label height must be provided when creating a vertex."))
                        .ifExplicitNullThrow(() -> new BadRequestException("Label height can not be null."));
                vertex.getBoundsEntities().add(boundsEntity);
            });

            // Repository languages that got no label receive a copy of the fallback bounds. For
            // example, with languages A, B and C, default A, and only B sent, both A and C get B's
            // bounds.
            createMissingBoundsEntities(vertex, repository, languages, fallbackBounds);

            // Centering runs only when centerLabel is explicitly true. The bounds are validated
            // and then rewritten before the vertex is persisted.
            if (dto.getCenterLabel().isValueProvided() && dto.getCenterLabel().getValue()) {
                canvasBean.validateCenteredLabelBounds(vertex);
                canvasBean.applyCenteredLabelBounds(vertex, repository, null);
            }

            // The vertex is persisted before setOwningDataObject runs its query, so the new vertex
            // can appear among that query's results.
            entityManager.persist(vertex);
            canvasBean.applySwimlaneVertexProperties(dto, vertex, repository);
            // Only true triggers the reset of other vertices. A false value was already stored on
            // the entity at 202.
            dto.getOwningDataObject().ifProvided(value -> {
                if (value) {
                    setOwningDataObject(vertex, repository);
                }
            });

            // One timestamp is shared, so the symbol and the model record the same modification
            // time.
            Instant now = Instant.now();
            LastModifiedUpdater.touchSymbol(repository, symbolEntity, accessBean.getCallingUser(), now);
            LastModifiedUpdater.touchModel(repository, modelEntity, accessBean.getCallingUser(), now);
            loggingBean.logCreate(VertexEntity.class.getSimpleName(), vertex.getUuid());
            // The response is built from the entity rather than echoing the request, so it carries
            // the generated UUID, defaults and the computed zOrder.
            return vertexPostDtoFrom(repository, vertex);
        } else {
            throw new BadRequestException("Label bounds must be provided when creating a vertex.");
        }
    }

    /**
     * Runs the same checks as createVertex, except that the access check comes before the
     * repository lookup.
     */
    public void deleteVertex(UUID repositoryUuid, UUID modelUuid, UUID vertexUuid) {
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenException("Access to repository with id %s is not permitted."
                    .formatted(repositoryUuid));
        }
        RepositoryEntity repository = repositoryBean.validateAndGetRepository(repositoryUuid);

        ChartModelEntity model = modelBean.findLatestModelByUuidAndRepoUuid(modelUuid, repositoryUuid)
                .orElseThrow(() ->
                        new NotFoundException("Model with id %s does not exist.".formatted(modelUuid)));
        if (!accessBean.isModelWritable(repository.getId(), model.getId())) {
            throw new ForbiddenException("No write access to the model with uuid %s.".formatted(modelUuid));
        }
        modelBean.validateModelContentUpdateAllowed(repositoryUuid, model);

        // The vertex must belong to this model; a UUID from another model is reported as not
        // found.
        VertexEntity vertex = getVertexByModel(vertexUuid, modelUuid);
        if (vertex == null) {
            throw new NotFoundException("Vertex with id %s not found".formatted(vertexUuid));
        }
        // Before we delete the vertex we must first make sure that we delete edges connected to it.
        Collection<EdgeEntity> to = vertex.getInputs();
        Collection<EdgeEntity> from = vertex.getOutputs();
        to.forEach(e -> edgeBean.deleteEdge(repositoryUuid, modelUuid, UUID.fromString(e.getUuid())));
        from.forEach(e -> edgeBean.deleteEdge(repositoryUuid, modelUuid, UUID.fromString(e.getUuid())));
        // The symbol is read before removal so that its last-modified data can still be updated
        // afterwards.
        SymbolEntity symbolEntity = vertex.getSymbolEntity();
        // The vertex is reloaded by id and removed only if it still exists.
        delete(vertex.getId());
        Instant now = Instant.now();
        LastModifiedUpdater.touchSymbol(repository, symbolEntity, accessBean.getCallingUser(), now);
        LastModifiedUpdater.touchModel(repository, model, accessBean.getCallingUser(), now);
        loggingBean.logDelete(VertexEntity.class.getSimpleName(), vertexUuid.toString());
    }

    /**
     * Sets the owning data object for the specified vertex, ensuring only one vertex can be owning the data object.
     *
     * @param vertexEntity     The vertex to set the owning data object for.
     * @param repositoryEntity The repository entity to which the vertex belongs.
     */
    public void setOwningDataObject(VertexEntity vertexEntity, RepositoryEntity repositoryEntity) {
        // Loads every vertex whose symbol has the same id, repository and revision as the given
        // vertex's symbol.
        List<VertexEntity> vertices = entityManager.createQuery(
                        "SELECT v FROM VertexEntity v " +
                                "WHERE v.symbolEntity.id = :symbolId " +
                                "AND v.symbolEntity.repositoryEntity.id = :repositoryId " +
                                "AND v.symbolEntity.revision = :symbolRevision",
                        VertexEntity.class)
                .setParameter("symbolId", vertexEntity.getSymbolEntity().getId())
                .setParameter("repositoryId", repositoryEntity.getId())
                .setParameter("symbolRevision", vertexEntity.getSymbolEntity().getRevision())
                .getResultList();
        // Sets the flag to true only on the vertex equal to the argument and false on all the
        // others, so at most one of them owns the data object. For example, with A, B and C and B
        // passed in, only B ends up true. If the argument is not among the results, all of them
        // end up false.
        for (VertexEntity vertex : vertices) {
            vertex.setOwningDataObject(vertex.equals(vertexEntity));
        }
    }

    /**
     * Moves all vertices in a model that are contained within the given holder's bounds
     * by the specified delta. Child vertices are only moved if they are not locked and
     * have not been modified by the current patch operation.
     *
     * @param holderVertex     the vertex acting as holder/container
     * @param holderBounds     the holder's bounds used to find contained vertices
     * @param deltaX           horizontal movement delta
     * @param deltaY           vertical movement delta
     * @param modelEntity      the model entity being modified
     * @param patchVertexUuids vertices that were explicitly modified in the current patch
     * @param affectedVertices receives the vertices that were moved
     */
    public void moveVerticesWithinHolder(VertexEntity holderVertex, Rectangle holderBounds,
                                          int deltaX, int deltaY, ChartModelEntity modelEntity,
                                          Set<UUID> patchVertexUuids,
                                          Set<VertexEntity> affectedVertices) {
        // Each model vertex is checked in turn. The holder itself, vertices named in the current
        // patch, vertices not fully inside holderBounds and locked vertices are skipped.
        for (VertexEntity vertex : modelEntity.getVertexEntities()) {
            if (vertex.equals(holderVertex)) {
                continue;
            }
            UUID vertexUuid = UUID.fromString(vertex.getUuid());
            if (patchVertexUuids.contains(vertexUuid)) {
                continue;
            }
            // Rectangle.contains(Rectangle) requires the whole vertex to lie inside. With a holder
            // at (0,0,100,100), a vertex at (10,10,20,20) qualifies, but one at (90,90,20,20) does
            // not.
            if (!holderBounds.contains(vertex.getBounds())) {
                continue;
            }
            if (vertex.isLocked()) {
                continue;
            }
            // With delta (5,-3), a vertex at (10,10) moves to (15,7) and is recorded in
            // affectedVertices for the caller.
            vertex.setX(vertex.getX() + deltaX);
            vertex.setY(vertex.getY() + deltaY);
            affectedVertices.add(vertex);
            // Unless the vertex's label is locked, the label bounds of every language move by the
            // same delta, so labels keep their place relative to the vertex.
            if (!vertex.isLockLabel()) {
                for (BoundsEntity boundsEntity : vertex.getBoundsEntities()) {
                    boundsEntity.setX(boundsEntity.getX() + deltaX);
                    boundsEntity.setY(boundsEntity.getY() + deltaY);
                }
            }
        }
    }

    /**
     * Creates BoundsEntity objects for languages in the repository that are not represented
     * in the provided labels map. Bounds are copied from the given fallback label.
     */
    private void createMissingBoundsEntities(VertexEntity vertex,
                                             RepositoryEntity repository,
                                             Map<UUID, LanguageEntity> providedLanguages,
                                             MtbLabelDto defaultLangContent
    ) {

        // Only repository languages missing from providedLanguages get new bounds. Because
        // providedLanguages holds only languages found in the repository, an unresolved UUID never
        // stops a language from getting its copy here.
        for (LanguageEntity repoLang : repository.getLanguages()) {
            UUID repoLangUuid = UUID.fromString(repoLang.getUuid());
            if (!providedLanguages.containsKey(repoLangUuid)) {
                BoundsEntity boundsEntity = new BoundsEntity(vertex, repoLang);
                // The fallback label goes through the same required, non-null checks as a directly
                // provided label, since its values are copied into each new bounds entity.
                defaultLangContent.getX().ifProvided(boundsEntity::setX)
                        .ifNotProvidedThrow(() -> new BadRequestException(
                                "Label X coordinate must be provided when creating a vertex."))
                        .ifExplicitNullThrow(() -> new BadRequestException("Label X coordinate can not be null."));
                defaultLangContent.getY().ifProvided(boundsEntity::setY)
                        .ifNotProvidedThrow(() -> new BadRequestException(
                                "Label Y coordinate must be provided when creating a vertex."))
                        .ifExplicitNullThrow(() -> new BadRequestException("Label Y coordinate can not be null."));
                defaultLangContent.getWidth().ifProvided(boundsEntity::setWidth)
                        .ifNotProvidedThrow(() -> new BadRequestException(
                                "Label width must be provided when creating a vertex."))
                        .ifExplicitNullThrow(() -> new BadRequestException("Label width can not be null."));
                defaultLangContent.getHeight().ifProvided(boundsEntity::setHeight)
                        .ifNotProvidedThrow(() -> new BadRequestException(
                                "Label height must be provided when creating a vertex."))
                        .ifExplicitNullThrow(() -> new BadRequestException("Label height can not be null."));

                vertex.getBoundsEntities().add(boundsEntity);
            }
        }
    }

    /**
     * Finds LanguageEntity objects for the given language UUIDs within repository.
     */
    private Map<UUID, LanguageEntity> findLanguages(Set<UUID> langUuids,
            RepositoryEntity repository) {
        // Null or empty input gives an empty map. UUIDs that LanguageBean cannot find in this
        // repository are left out instead of throwing, and the caller decides how to reject them.
        if (langUuids == null || langUuids.isEmpty()) {
            return new HashMap<>();
        }

        UUID repositoryUuid = UUID.fromString(repository.getUuid());
        Map<UUID, LanguageEntity> foundLanguages = new HashMap<>();
        for (UUID langUuid : langUuids) {
            LanguageEntity lang = languageBean.getLanguageByUuid(langUuid, repositoryUuid);
            if (lang != null) {
                foundLanguages.put(langUuid, lang);
            }
        }
        return foundLanguages;
    }

    /**
     * Every field is marked provided. Image, border and color become an explicit null when the
     * entity has none, and the layer field stays unset when the vertex has no layer.
     */
    private MtbVertexDto vertexPostDtoFrom(RepositoryEntity repositoryEntity, VertexEntity vertexEntity) {
        MtbVertexDto dto = new MtbVertexDto();
        dto.setUuid(UUID.fromString(vertexEntity.getUuid()));
        dto.setSymbol(InputField.provided(UUID.fromString(vertexEntity.getSymbolEntity().getUuid())));
        dto.setX(InputField.provided(vertexEntity.getX()));
        dto.setY(InputField.provided(vertexEntity.getY()));
        dto.setWidth(InputField.provided(vertexEntity.getWidth()));
        dto.setHeight(InputField.provided(vertexEntity.getHeight()));
        dto.setzOrder(InputField.provided(vertexEntity.getzOrder()));
        dto.setSizeRatio(InputField.provided(vertexEntity.getSizeRatio()));
        dto.setLockProportions(InputField.provided(vertexEntity.isLockProportions()));
        dto.setLabels(InputField.provided(vertexLabelBoundsFrom(vertexEntity)));
        dto.setCenterLabel(InputField.provided(vertexEntity.isCenterLabel()));
        dto.setLabelTextFont(InputField.provided(vertexEntity.getLabelTextFont()));
        dto.setLabelTextSize(InputField.provided(vertexEntity.getLabelTextSize()));
        dto.setLabelTextStyle(InputField.provided(TextStyle.textStyleFrom(vertexEntity.getLabelTextStyle())));
        dto.setLabelTextColor(InputField.provided(ColorScheme.hexFrom(vertexEntity.getLabelTextColor())));
        dto.setManualLabelColor(InputField.provided(vertexEntity.isManualLabelColor()));
        dto.setShowLabel(InputField.provided(vertexEntity.isShowLabel()));
        String imageUrl = CanvasBean.imageFrom(repositoryEntity, vertexEntity, userImageBean);
        dto.setImage(imageUrl != null ? InputField.provided(imageUrl) : InputField.explicitNull());
        MtbStrokeDto borderDto = CanvasBean.vertexBorderFrom(vertexEntity, repositoryEntity);
        dto.setBorder(borderDto != null ? InputField.provided(borderDto) : InputField.explicitNull());
        MtbColorDto colorDto = CanvasBean.vertexColorFrom(vertexEntity, repositoryEntity);
        dto.setColor(colorDto != null ? InputField.provided(colorDto) : InputField.explicitNull());
        dto.setLocked(InputField.provided(vertexEntity.isLocked()));
        if (vertexEntity.getLayer() != null) {
            UUID layerTypeUuid = UUID.fromString(vertexEntity.getLayer().getLayerType().getUuid());
            dto.setLayer(InputField.provided(layerTypeUuid));
        }
        dto.setHolder(InputField.provided(vertexEntity.isElidable()));
        dto.setOwningDataObject(InputField.provided(vertexEntity.isOwningDataObject()));
        return dto;
    }

    /**
     * Label entries are keyed by the languages of the vertex's symbol. A language without label
     * bounds gets an empty label DTO. Collectors.toMap throws IllegalStateException if two symbol
     * languages map to the same language UUID.
     */
    private Map<UUID, MtbLabelDto> vertexLabelBoundsFrom(VertexEntity entity) {
        return entity.getSymbolEntity().getLanguages().stream()
                .collect(Collectors.toMap(
                        vertexLanguage -> UUID.fromString(vertexLanguage.getLanguageEntity().getUuid()),
                        vertexLanguage -> {
                            var dto = new MtbLabelDto();
                            Rectangle bounds = entity.getLabelBounds(vertexLanguage.getLanguageEntity());
                            if (bounds != null) {
                                dto.setX(InputField.provided(bounds.x));
                                dto.setY(InputField.provided(bounds.y));
                                dto.setWidth(InputField.provided(bounds.width));
                                dto.setHeight(InputField.provided(bounds.height));
                            }
                            return dto;
                        }));
    }

    /**
     * Does nothing if the vertex is already gone.
     */
    private void delete(Long id) {
        VertexEntity vertex = entityManager.find(VertexEntity.class, id);
        if (vertex != null) {
            entityManager.remove(vertex);
        }
    }

    /**
     * Fields that this method does not accept on creation are rejected whether sent with a value
     * or as explicit null. accessLevel is a plain value, so only a non-null value is rejected.
     */
    private void validateCreateVertexPreconditions(MtbVertexDto dto) {
        if (dto.getAccessLevel() != null) {
            throw new BadRequestException("accessLevel cannot be set when creating a vertex.");
        }
        if (dto.getVersionLocked().isExplicitNullOrProvided()) {
            throw new BadRequestException("versionLocked cannot be set when creating a vertex.");
        }
        if (dto.getDescriptions().isExplicitNullOrProvided()) {
            throw new BadRequestException("descriptions cannot be set when creating a vertex.");
        }
        if (dto.getManualLabelColor().isExplicitNullOrProvided()) {
            throw new BadRequestException("manualLabelColor cannot be set when creating a vertex.");
        }
        if (dto.getManualColor().isExplicitNullOrProvided()) {
            throw new BadRequestException("manualColor cannot be set when creating a vertex.");
        }
        if (dto.getBreakdowns().isExplicitNullOrProvided()) {
            throw new BadRequestException("breakdowns cannot be set when creating a vertex.");
        }
        if (dto.getHasInformation().isExplicitNullOrProvided()) {
            throw new BadRequestException("hasInformation cannot be set when creating a vertex.");
        }
        if (dto.getHasDocument().isExplicitNullOrProvided()) {
            throw new BadRequestException("hasDocument cannot be set when creating a vertex.");
        }
        if (dto.getSizeRatio().isExplicitNullOrProvided()) {
            throw new BadRequestException("sizeRatio cannot be set when creating a vertex.");
        }
        if (dto.getObjectType().isExplicitNullOrProvided()) {
            throw new BadRequestException("objectType cannot be set when creating a vertex.");
        }
        if (dto.getPrefix().isExplicitNullOrProvided()) {
            throw new BadRequestException("prefix cannot be set when creating a vertex.");
        }
        if (dto.getAlternativeSymbol().isExplicitNullOrProvided()) {
            throw new BadRequestException("alternativeSymbol cannot be set when creating a vertex.");
        }

        // Range checks apply only to provided values. Whether the values are present at all is
        // enforced later in createVertex.
        dto.getX().ifProvided(x -> {
            if (x < 0) {
                throw new BadRequestException("x must be >= 0.");
            }
        });
        dto.getY().ifProvided(y -> {
            if (y < 0) {
                throw new BadRequestException("y must be >= 0.");
            }
        });
        dto.getWidth().ifProvided(width -> {
            if (width < 1) {
                throw new BadRequestException("width must be >= 1.");
            }
        });
        dto.getHeight().ifProvided(height -> {
            if (height < 1) {
                throw new BadRequestException("height must be >= 1.");
            }
        });

        // Title fields of a label are rejected when sent with a value or as explicit null. Null
        // label entries are skipped here.
        dto.getLabels().ifProvided(labels -> {
            for (MtbLabelDto label : labels.values()) {
                if (label != null && (label.getTitle().isExplicitNullOrProvided()
                        || label.getRawTitle().isExplicitNullOrProvided()
                        || label.getTranslated().isExplicitNullOrProvided())) {
                    throw new BadRequestException("Label title fields cannot be set when creating a vertex.");
                }
            }
        });
    }

    /**
     * Returns 0 for an empty or null vertex collection; otherwise returns one more than the
     * highest existing zOrder.
     */
    private int nextVertexZOrder(ChartModelEntity modelEntity) {
        if (modelEntity.getVertexEntities() == null || modelEntity.getVertexEntities().isEmpty()) {
            return 0;
        }
        return modelEntity.getVertexEntities().stream()
                .map(VertexEntity::getzOrder)
                .max(Integer::compareTo)
                .orElse(-1) + 1;
    }

}
