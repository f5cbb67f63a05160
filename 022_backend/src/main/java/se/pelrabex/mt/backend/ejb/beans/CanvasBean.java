/*
 * Serves a model's canvas in two directions. Reading turns the latest model revision's vertices,
 * edges, layer order and swimlane settings into a DTO tree. Writing applies a partial patch in
 * that same DTO shape to the stored entities. Both entry points check repository access and model
 * permission first. updateCanvas then loads and validates every patched vertex and edge, replaces
 * swimlane model settings, patches vertices and then edges, rechecks edge endpoints, reconciles
 * the swimlane edges and stamps modification metadata last. Patch fields use InputField's three
 * states (not provided, explicit null, provided), so omitted fields stay as stored and explicit
 * nulls either clear a value or are rejected.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.EJBException;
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

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Rectangle;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import se.pelrabex.config.repository.IRepositoryConfiguration;
import se.pelrabex.mt.backend.dto.MtbCanvasDto;
import se.pelrabex.mt.backend.dto.MtbColorDto;
import se.pelrabex.mt.backend.dto.MtbEdgeDto;
import se.pelrabex.mt.backend.dto.MtbLabelDto;
import se.pelrabex.mt.backend.dto.MtbStrokeDto;
import se.pelrabex.mt.backend.dto.MtbSwimlaneRelationDto;
import se.pelrabex.mt.backend.dto.MtbSwimlaneSettingsDto;
import se.pelrabex.mt.backend.dto.MtbVertexDto;
import se.pelrabex.mt.backend.dto.MtbWorkflowState;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.AlternativeObjectType;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.ModelType;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.ObjectType;
import se.pelrabex.mt.backend.dto.enums.CoreEdgeType;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.live.MtbLiveStrokeDto;
import se.pelrabex.mt.backend.ejb.AccessLevel;
import se.pelrabex.mt.backend.ejb.ColorScheme;
import se.pelrabex.mt.backend.ejb.ColorSpace;
import se.pelrabex.mt.backend.ejb.DescriptionDataType;
import se.pelrabex.mt.backend.ejb.TextStyle;
import se.pelrabex.mt.backend.ejb.beans.live.LiveStyles;
import se.pelrabex.mt.backend.utils.EjbExceptionUtils;
import se.pelrabex.mt.backend.utils.IntPoint;
import se.pelrabex.mt.backend.web.db.entities.BoundsEntity;
import se.pelrabex.mt.backend.web.db.entities.BreakDownEntity;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.DescriptionEntity;
import se.pelrabex.mt.backend.web.db.entities.DescriptionLanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.EdgeEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.LayerEntity;
import se.pelrabex.mt.backend.web.db.entities.LayerTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SwimlaneModelEntity;
import se.pelrabex.mt.backend.web.db.entities.SwimlaneRelationEntity;
import se.pelrabex.mt.backend.web.db.entities.SwimlaneSettingsEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity;
import se.pelrabex.mt.backend.web.db.entities.VertexEntity;
import se.pelrabex.mt.backend.web.db.entities.VertexPropertyEntity;
import se.pelrabex.mt.backend.web.db.entities.VertexPropertyId;
import se.pelrabex.mt.tools.xml.BorderParser;

/**
 * Stateless bean whose public methods join the caller's transaction or start one (REQUIRED), so
 * every entity change made during one updateCanvas call belongs to the same transaction as its
 * validation errors.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class CanvasBean {
    /**
     * Matches any run from '<' to the next '>', so replacing matches with nothing leaves only the
     * visible text of rich-text HTML; for example "<p> </p>" becomes " ", which trims to empty.
     */
    private static final Pattern HTML_STRIPPER = Pattern.compile("<[^>]*>");
    /**
     * Shared empty array that toFloatObjectArray returns for a null or empty dash array, so a
     * solid stroke reports an empty dash list instead of null.
     */
    private static final Float[] EMPTY_FLOAT_OBJECT_ARRAY = new Float[0];
    /**
     * Provider id under which swimlane vertex properties are stored; applySwimlaneVertexProperties
     * sends this provider to the validated swimlane handler and every other provider to the
     * generic handler.
     */
    private static final String SWIMLANE_PROVIDER = "se.pelrabex.swimlane";
    /**
     * Property names inside SWIMLANE_PROVIDER. The first is a true/false flag that makes a vertex
     * a lane in non-swimlane models, and the others hold its orientation, its reversed object-type
     * list, its settings map and its text alignment, each normalized before it is stored.
     */
    private static final String SWIMLANE_KEY = "swimlane";
    private static final String SWIMLANE_ORIENTATION_KEY = "swimlane.orientation";
    private static final String SWIMLANE_REVERSED_KEY = "swimlane.reversed";
    private static final String SWIMLANE_SETTINGS_KEY = "swimlane.settings";
    private static final String SWIMLANE_TEXT_ALIGNMENT_KEY = "swimlane.textAlignment";
    /**
     * Matches one single-quoted list entry; for the text 'A','B' it finds A and then B in group 1.
     * Everything it matches is later stripped to check that only commas and whitespace remain.
     */
    private static final Pattern SWIMLANE_LIST_ENTRY = Pattern.compile("'([^']+)'");
    /**
     * Matches one 'objectType':'edgeType' pair with optional whitespace around the colon; group 1
     * is the object type and group 2 is the edge type.
     */
    private static final Pattern SWIMLANE_SETTINGS_ENTRY =
            Pattern.compile("'([^']+)'\\s*:\\s*'([^']+)'");

    /**
     * Used directly only to persist or remove vertex properties, removed swimlane settings and
     * swimlane-router edges; all other changes go through setters on managed entities.
     */
    @PersistenceContext(unitName = "mt-backend")
    EntityManager entityManager;
    /**
     * Receives warnings when stored swimlane data or object types cannot be parsed; the static
     * imageFrom uses its own Logger because it cannot reach this instance field.
     */
    @Inject
    Logger LOG;
    @Inject
    LoggingBean loggingBean;
    @Inject
    AccessBean accessBean;
    /**
     * Resolves a language UUID within a repository; a null result is treated as "not a valid
     * language for this repository" everywhere in this bean.
     */
    @Inject
    LanguageBean languageBean;
    /**
     * Supplies findOrCreateLayerForType, so a layer patch can name a layer type that has no layer
     * in this model yet.
     */
    @Inject
    LayerBean layerBean;
    @Inject
    RepositoryBean repositoryBean;
    @Inject
    ModelBean modelBean;
    @Inject
    VertexBean vertexBean;
    @Inject
    EdgeBean edgeBean;
    @Inject
    UserImageBean userImageBean;
    @Inject
    SymbolBean symbolBean;
    @Inject
    RepositoryConfigurationBean repositoryConfigurationBean;
    @Inject
    RepositoryConfigurationValidator repositoryConfigurationValidator;

    /**
     * Returns the canvas of the model's latest revision. Repository validation, repository access,
     * model lookup (404 when absent) and model read permission run in that order, and only then
     * are vertices and edges loaded, both for modelEntity.getRevision(), so the two lists always
     * belong to the same revision.
     */
    public MtbCanvasDto getCanvas(UUID repositoryUuid, UUID modelUuid) {
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
        // The repository-wide check comes before the model lookup, so a caller without repository
        // access gets 403 whether or not the model exists.
        if (!accessBean.isAllowedAccessTo(repositoryUuid))
            throw new ForbiddenException("Access to repository with id %s is not permitted."
                                            .formatted(repositoryUuid));

        ChartModelEntity modelEntity =
                modelBean.findLatestModelByUuidAndRepoUuid(modelUuid, repositoryUuid)
                         .orElseThrow(() -> new NotFoundException(
                                "Model with uuid %s does not exist in the repository with uuid %s."
                                   .formatted(modelUuid, repositoryUuid)));
        // Model permission is checked with internal database ids, not UUIDs, which is why both
        // entities are loaded first.
        if (!accessBean.isModelReadable(repositoryEntity.getId(), modelEntity.getId())) {
            throw new ForbiddenException(
                    "No read access to the model with uuid %s.".formatted(modelEntity.getUuid()));
        }

        // Both queries pass the same revision number, so edges never refer to vertices of a
        // different revision than the one returned.
        List<VertexEntity> vertices = this.vertexBean.getVerticesInModelVersion(repositoryUuid,
                                                                                modelUuid,
                                                                                modelEntity.getRevision());
        List<EdgeEntity> edges = this.edgeBean.getEdgesInModelVersion(repositoryUuid,
                                                                      modelUuid,
                                                                      modelEntity.getRevision());

        // Per-vertex access levels are applied while converting, so vertices the caller cannot
        // read still appear with geometry only.
        return canvasDtoFrom(repositoryEntity,
                             modelEntity,
                             vertices,
                             edges);
    }

    /**
     * Applies a partial canvas patch to the latest revision. Cheap structural checks run before
     * any entity changes: null entries, missing uuids, unknown ids and symbol write permission.
     * Field-level validation inside the per-vertex and per-edge steps can still throw after
     * earlier entries in the same request have been changed, so those changes share the fate of
     * the enclosing transaction. Edge endpoint checks and swimlane reconciliation run only after
     * all geometry is final.
     */
    public void updateCanvas(UUID repositoryUuid, UUID modelUuid, MtbCanvasDto canvasDto) {
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
        if (!accessBean.isAllowedAccessTo(repositoryUuid))
            throw new ForbiddenException("Access to repository with id %s is not permitted."
                                            .formatted(repositoryUuid));

        ChartModelEntity modelEntity = modelBean.findLatestModelByUuidAndRepoUuid(modelUuid,
                                                                                  repositoryUuid)
                                                .orElseThrow(() -> new NotFoundException(
                                                       "Model with uuid %s does not exist in the repository with uuid %s."
                                                           .formatted(modelUuid, repositoryUuid)));
        // Write permission on the model is separate from the per-vertex symbol write check done
        // while loading the patched vertices.
        if (!accessBean.isModelWritable(repositoryEntity.getId(), modelEntity.getId())) {
            throw new ForbiddenException(
                    "No write access to the model with uuid %s.".formatted(modelUuid));
        }

        // Delegates the decision whether this model's content may change at all to ModelBean,
        // which throws when it refuses; nothing has been modified yet at this point.
        modelBean.validateModelContentUpdateAllowed(repositoryUuid, modelEntity);

        // An omitted vertex or edge list becomes an empty list, so a patch that only carries
        // swimlane settings touches no vertex and no edge.
        List<MtbVertexDto> vertexUpdates = canvasDto.getVertices().isValueProvided()
                ? canvasDto.getVertices().getValue() : List.of();
        List<MtbEdgeDto> edgeUpdates = canvasDto.getEdges().isValueProvided()
                ? canvasDto.getEdges().getValue() : List.of();

        // Explicit null for swimlaneSettings is refused, while an omitted field means the settings
        // stay unchanged.
        if (canvasDto.getSwimlaneSettings().isExplicitNull()) {
            throw new BadRequestException("swimlaneSettings cannot be null.");
        }

        // Building the UUID set also rejects null entries and entries without a uuid before any
        // database query runs.
        Set<UUID> patchVertexUuids = collectPatchVertexUuids(vertexUpdates);
        Map<UUID, VertexEntity> verticesByUuid =
                loadAndValidatePatchVertices(repositoryUuid,
                        modelUuid,
                        modelEntity,
                        repositoryEntity,
                        vertexUpdates,
                        patchVertexUuids);
        // The edges are all looked up before any vertex is patched, so an unknown edge uuid fails
        // the request before vertex changes begin.
        Map<UUID, EdgeEntity> edgesByUuid = loadAndValidatePatchEdges(repositoryUuid,
                modelUuid,
                modelEntity,
                edgeUpdates);

        // Besides gating the settings update, this flag makes updateSwimlaneRelations reconcile
        // every vertex at the end, because new settings can change the edges of every lane, not
        // only of moved vertices.
        boolean swimlaneSettingsUpdated = canvasDto.getSwimlaneSettings().isValueProvided();
        if (swimlaneSettingsUpdated) {
            // Two separate conditions must hold: the stored model type string must name a swimlane
            // model, and the entity must be the SwimlaneModelEntity subclass that owns the
            // settings collection.
            if (!ModelType.SWIMLANE_MODEL.name().equalsIgnoreCase(modelEntity.getModelType())) {
                throw new BadRequestException("Swimlane settings can only be updated for swimlane models.");
            }
            if (!(modelEntity instanceof SwimlaneModelEntity swimlaneModel)) {
                throw new BadRequestException("Swimlane settings can only be updated for swimlane models.");
            }
            IRepositoryConfiguration configuration =
                    repositoryConfigurationBean.getRepositoryConfiguration(repositoryUuid);
            // A repository whose configuration disables swimlane editing gets 403, not 400, even
            // for a well-formed settings list.
            if (!configuration.isSwimlanesEditable()) {
                throw new ForbiddenException(
                        "Swimlane settings are not editable for this repository.");
            }
            applySwimlaneSettings(swimlaneModel, configuration, canvasDto.getSwimlaneSettings().getValue());
        } else if (canvasDto.getSwimlaneSettings().isExplicitNull()) {
            throw new BadRequestException("swimlaneSettings cannot be null.");
        }

        // affectedVertices collects vertices whose bounds or swimlane properties changed, which
        // are the inputs to swimlane reconciliation. movedVertices collects vertices whose own
        // patched bounds changed, and their edges get endpoint checks. Hash sets make an edge
        // reached from both of its endpoints count once.
        Set<VertexEntity> affectedVertices = new HashSet<>();
        Set<VertexEntity> movedVertices = new HashSet<>();
        Set<EdgeEntity> edgesToValidate = new HashSet<>();

        // Vertices are patched before edges. The map lookup cannot return null here, because
        // loading already rejected every uuid that has no vertex in this revision.
        for (MtbVertexDto vertexDto : vertexUpdates) {
            applyVertexPatch(vertexDto,
                             verticesByUuid.get(vertexDto.getUuid()),
                             repositoryEntity,
                             modelEntity,
                             patchVertexUuids,
                             affectedVertices,
                             movedVertices);
        }

        // Edge lookups also always succeed here, for the same reason as the vertex lookups above.
        for (MtbEdgeDto edgeDto : edgeUpdates) {
            EdgeEntity edgeEntity = edgesByUuid.get(edgeDto.getUuid());
            applyEdgePatch(edgeDto,
                           edgeEntity,
                           repositoryEntity);
            // Only edges whose points or router were patched are queued for an endpoint check;
            // label and style changes alone do not queue an edge.
            if (edgeDto.getPoints().isValueProvided() || edgeDto.getRouter().isValueProvided()) {
                edgesToValidate.add(edgeEntity);
            }
        }

        // An edge attached to a moved vertex is rechecked even when the patch did not mention it,
        // because its endpoints moved with the vertex.
        if (!movedVertices.isEmpty()) {
            for (EdgeEntity edgeEntity : modelEntity.getEdgeEntities()) {
                if (movedVertices.contains(edgeEntity.getFromVertexEntity())
                        || movedVertices.contains(edgeEntity.getToVertexEntity())) {
                    edgesToValidate.add(edgeEntity);
                }
            }
        }

        // Runs after every vertex and edge change, so each check sees final vertex bounds and
        // final control points.
        for (EdgeEntity edgeEntity : edgesToValidate) {
            runEdgeBean(() -> this.edgeBean.validateEdgeEndpointsInBounds(edgeEntity));
        }
        // Reconciliation needs final bounds for containment, which is why it follows all geometry
        // changes.
        updateSwimlaneRelations(modelEntity, affectedVertices, swimlaneSettingsUpdated);

        // Reached only when nothing above threw, so a rejected patch never stamps new modification
        // metadata.
        updateModelMetadata(repositoryEntity, modelEntity, modelUuid);
    }

    /**
     * Picks an edge stroke in order of precedence: the edge's own stored stroke, then the
     * repository color scheme's stroke for this edge type, then the edge type's default stroke and
     * color. The color scheme is parsed from its scheme data on each call.
     */
    public static MtbStrokeDto edgeStrokeFrom(EdgeEntity edgeEntity, CoreEdgeType edgeType,
                                              RepositoryEntity repositoryEntity) {
        if (edgeEntity.getStroke() != null) {
            // Passing the edge type lets a stored stroke without a color fall back to the edge
            // type's default color.
            return mtbStrokeDtoFrom(edgeEntity.getStroke(), edgeType);
        }
        if (repositoryEntity.getColorScheme() != null) {
            ColorScheme colorScheme = ColorScheme.parse(repositoryEntity.getColorScheme().getSchemeData());
            ColorScheme.ColorSchemeStroke colorSchemeStroke = colorScheme.getEdgeStroke(edgeType);
            return colorSchemeStroke != null
                    ? mtbStrokeDtoFrom(colorSchemeStroke)
                    : mtbStrokeDtoFrom(edgeType.getDefaultStroke(), edgeType.getDefaultColor());
        }
        return mtbStrokeDtoFrom(edgeType.getDefaultStroke(), edgeType.getDefaultColor());
    }

    /**
     * Converts an AWT stroke and color into a DTO; a solid stroke, whose dash array is null,
     * yields an empty dash list instead of null.
     */
    public static MtbStrokeDto mtbStrokeDtoFrom(BasicStroke stroke, Color color) {
        return new MtbStrokeDto(InputField.ofNullable(toFloatObjectArray(stroke.getDashArray())),
                stroke.getLineWidth(),
                mtbColorDtoFrom(color));
    }

    /**
     * Takes the timestamp once so the model and the repository carry the same modification
     * instant, records the calling user and writes an update log entry for the model uuid.
     */
    private void updateModelMetadata(RepositoryEntity repositoryEntity,
                                     ChartModelEntity modelEntity, UUID modelUuid) {
        Instant now = Instant.now();
        modelEntity.setLastModified(now);
        repositoryEntity.setLastModifiedDate(now);
        modelEntity.setHistoryEdited(true);
        modelEntity.setLastModifiedBy(accessBean.getCallingUser());
        loggingBean.logUpdate(ChartModelEntity.class.getSimpleName(), modelUuid.toString());
    }

    /**
     * Rejects null entries and missing uuids. The set drops duplicates, so two entries for the
     * same vertex load it once and are then both applied in list order to the same entity.
     */
    private Set<UUID> collectPatchVertexUuids(List<MtbVertexDto> vertexUpdates) {
        Set<UUID> patchVertexUuids = new HashSet<>();
        for (MtbVertexDto vertexDto : vertexUpdates) {
            if (vertexDto == null) {
                throw new BadRequestException("Vertex entry cannot be null.");
            }
            if (vertexDto.getUuid() == null) {
                throw new BadRequestException("Vertex uuid is mandatory.");
            }
            patchVertexUuids.add(vertexDto.getUuid());
        }
        return patchVertexUuids;
    }

    /**
     * Loads only the patched vertices in one query restricted to this model revision, then fails
     * with 404 on the first uuid that is absent and with 403 on the first vertex whose symbol is
     * not writable. A uuid of a vertex from another model is simply absent and therefore yields
     * 404.
     */
    private Map<UUID, VertexEntity> loadAndValidatePatchVertices(UUID repositoryUuid, UUID modelUuid, ChartModelEntity modelEntity,
                                                                 RepositoryEntity repositoryEntity, List<MtbVertexDto> vertexUpdates,
                                                                 Set<UUID> patchVertexUuids) {
        if (vertexUpdates.isEmpty()) {
            // An empty immutable map is enough because the caller only reads from it.
            return Map.of();
        }

        Map<UUID, VertexEntity> verticesByUuid = this.vertexBean.getVerticesInModelVersionByUuids(repositoryUuid,
                        modelUuid,
                        modelEntity.getRevision(),
                        patchVertexUuids)
                .stream()
                .collect(Collectors.toMap(vertex -> UUID.fromString(vertex.getUuid()), vertex -> vertex));

        for (MtbVertexDto vertexDto : vertexUpdates) {
            VertexEntity vertexEntity = verticesByUuid.get(vertexDto.getUuid());
            if (vertexEntity == null) {
                throw new NotFoundException("Vertex with uuid %s does not exist in the model with uuid %s."
                        .formatted(vertexDto.getUuid(), modelUuid));
            }
            // Write permission is checked on the vertex's symbol, not on the vertex, and for every
            // entry before any change, so one forbidden vertex rejects the whole patch untouched.
            if (!accessBean.isSymbolWritable(repositoryEntity.getId(), vertexEntity.getSymbolEntity().getId())) {
                throw new ForbiddenException("Missing write permission on vertex with uuid %s.".formatted(vertexDto.getUuid()));
            }
        }

        return verticesByUuid;
    }

    /**
     * Same pattern as for vertices: rejects null entries and missing uuids, loads the patched
     * edges of this revision in one query and returns 404 for the first uuid not found.
     * Edge-specific preconditions are checked later, in applyEdgePatch.
     */
    private Map<UUID, EdgeEntity> loadAndValidatePatchEdges(UUID repositoryUuid, UUID modelUuid, ChartModelEntity modelEntity,
                                                            List<MtbEdgeDto> edgeUpdates) {
        if (edgeUpdates.isEmpty()) {
            return Map.of();
        }

        Set<UUID> patchEdgeUuids = new HashSet<>();
        for (MtbEdgeDto edgeDto : edgeUpdates) {
            if (edgeDto == null) {
                throw new BadRequestException("Edge entry cannot be null.");
            }
            if (edgeDto.getUuid() == null) {
                throw new BadRequestException("Edge uuid is mandatory.");
            }
            patchEdgeUuids.add(edgeDto.getUuid());
        }

        Map<UUID, EdgeEntity> edgesByUuid = this.edgeBean.getEdgesInModelVersionByUuids(repositoryUuid,
                        modelUuid,
                        modelEntity.getRevision(),
                        patchEdgeUuids)
                .stream()
                .collect(Collectors.toMap(edge -> UUID.fromString(edge.getUuid()), edge -> edge));

        for (MtbEdgeDto edgeDto : edgeUpdates) {
            EdgeEntity edgeEntity = edgesByUuid.get(edgeDto.getUuid());
            if (edgeEntity == null) {
                throw new NotFoundException("Edge with uuid %s does not exist in the model with uuid %s."
                        .formatted(edgeDto.getUuid(), modelUuid));
            }
        }

        return edgesByUuid;
    }

    /**
     * Applies one edge patch as a fixed sequence of steps: EdgeBean preconditions, edge type
     * (handled here), then router, style, points, labels and breakdowns, each delegated to
     * EdgeBean. A failure in a later step leaves the changes of earlier steps on the entity.
     */
    private void applyEdgePatch(MtbEdgeDto dto, EdgeEntity edgeEntity, RepositoryEntity repositoryEntity) {
        runEdgeBean(() -> this.edgeBean.validateEdgePatchPreconditions(dto, edgeEntity));

        // Explicit null is refused. A provided value is trimmed and upper-cased, must name a
        // CoreEdgeType constant and is stored by its constant name.
        dto.getEdgeType().ifExplicitNullThrow(() -> new BadRequestException("edgeType cannot be null."))
                .ifProvided(edgeTypeString -> {
                    CoreEdgeType edgeType = validateEdgeType(edgeTypeString);
                    edgeEntity.setEdgeType(edgeType.name());
                });

        runEdgeBean(() -> this.edgeBean.applyEdgeRouterPatch(dto, edgeEntity));

        // Passes this bean's text-style parser and stroke serializer, so edge style values are
        // validated with the same rules as vertex labels and borders.
        runEdgeBean(() -> this.edgeBean.applyEdgeStylePatch(dto,
                edgeEntity,
                this::parseTextStyle,
                this::strokeToString));

        runEdgeBean(() -> this.edgeBean.applyEdgePointsPatch(dto, edgeEntity));

        runEdgeBean(() -> this.edgeBean.applyEdgeLabelsPatch(dto, edgeEntity, repositoryEntity));

        // Breakdowns need the repository UUID, which is parsed from the entity's stored uuid
        // string.
        runEdgeBean(() -> this.edgeBean.applyEdgeBreakdownsPatch(dto, edgeEntity, UUID.fromString(repositoryEntity.getUuid())));
    }

    /**
     * Calls into another EJB may surface a business exception wrapped in EJBException.
     * EjbExceptionUtils.rethrowKnownCause gets the first chance to rethrow the underlying cause,
     * and if it returns normally the original EJBException propagates unchanged.
     */
    private void runEdgeBean(Runnable action) {
        try {
            action.run();
        } catch (EJBException e) {
            EjbExceptionUtils.rethrowKnownCause(e);
            throw e;
        }
    }

    /**
     * Applies one vertex patch. The steps are: preconditions; target geometry computed from stored
     * plus provided values; range checks; proportion-lock arithmetic; geometry writes; validation
     * of centered label geometry the client sent; simple fields; label geometry; recomputation of
     * label positions; swimlane properties; moving children of a holder; recording the vertex as
     * affected or moved. The old rectangle is captured first because label repositioning and
     * holder moves need it after the setters have run.
     */
    private void applyVertexPatch(MtbVertexDto dto, VertexEntity vertexEntity,
                                  RepositoryEntity repositoryEntity,
                                  ChartModelEntity modelEntity,
                                  Set<UUID> patchVertexUuids,
                                  Set<VertexEntity> affectedVertices,
                                  Set<VertexEntity> movedVertices) {
        validateVertexPatchPreconditions(dto, vertexEntity);

        // Captured before any setter so the pre-patch rectangle stays available for the label and
        // holder steps.
        int oldX = vertexEntity.getX();
        int oldY = vertexEntity.getY();
        int oldWidth = vertexEntity.getWidth();
        int oldHeight = vertexEntity.getHeight();

        boolean widthProvided = dto.getWidth().isValueProvided();
        boolean heightProvided = dto.getHeight().isValueProvided();
        int newX = dto.getX().isValueProvided() ? dto.getX().getValue() : oldX;
        int newY = dto.getY().isValueProvided() ? dto.getY().getValue() : oldY;
        int newWidth = widthProvided ? dto.getWidth().getValue() : oldWidth;
        int newHeight = heightProvided ? dto.getHeight().getValue() : oldHeight;
        boolean centerLabelBefore = vertexEntity.isCenterLabel();
        // The effective centerLabel value after the patch: the provided value, or the stored one
        // when omitted.
        boolean centerLabelNow = dto.getCenterLabel().isValueProvided()
                ? dto.getCenterLabel().getValue()
                : centerLabelBefore;
        // Only a false-to-true change forces recentring when the bounds themselves did not change.
        boolean centerLabelChangedToTrue = !centerLabelBefore && centerLabelNow;

        // Range checks apply only to provided values; stored coordinates are not rechecked.
        if (dto.getX().isValueProvided() && newX < 0) {
            throw new BadRequestException("x must be >= 0.");
        }
        if (dto.getY().isValueProvided() && newY < 0) {
            throw new BadRequestException("y must be >= 0.");
        }
        if (dto.getWidth().isValueProvided() && newWidth < 1) {
            throw new BadRequestException("width must be >= 1.");
        }
        if (dto.getHeight().isValueProvided() && newHeight < 1) {
            throw new BadRequestException("height must be >= 1.");
        }

        // Three derived facts follow: whether the lock is on after the patch, and whether this
        // patch explicitly turns it on or off. Omitting the field changes neither.
        boolean lockProportionsBefore = vertexEntity.isLockProportions();
        boolean lockProportionsNow = dto.getLockProportions().isValueProvided()
                ? dto.getLockProportions().getValue()
                : lockProportionsBefore;
        boolean lockProportionsChangedToTrue = !lockProportionsBefore
                && dto.getLockProportions().isValueProvided()
                && dto.getLockProportions().getValue();
        boolean lockProportionsChangedToFalse = lockProportionsBefore
                && dto.getLockProportions().isValueProvided()
                && !dto.getLockProportions().getValue();

        // While the lock is on, the stored height/width ratio governs the size. When the lock is
        // switched on in this patch, the ratio is taken from the old size and stored; for example,
        // an old size of 200x100 gives 0.5.
        if (lockProportionsNow) {
            float ratio = lockProportionsChangedToTrue
                    ? (float) oldHeight / (float) oldWidth
                    : vertexEntity.getSizeRatio();
            if (lockProportionsChangedToTrue) {
                vertexEntity.setSizeRatio(ratio);
            }
            boolean widthComputed = false;
            boolean heightComputed = false;
            // Exactly one side was given, so the other side is derived from the ratio. With ratio
            // 0.5, width 300 gives height round(150.0) = 150, and height 75 gives width round(75 /
            // 0.5) = 150.
            if (widthProvided ^ heightProvided) {
                if (widthProvided) {
                    newHeight = Math.round((float) newWidth * ratio);
                    heightComputed = true;
                } else {
                    // A zero ratio would divide by zero when deriving the width, so it is refused.
                    if (ratio == 0f) {
                        throw new BadRequestException("Height/width ratio must be greater than 0 when lockProportions is true.");
                    }
                    newWidth = Math.round((float) newHeight / ratio);
                    widthComputed = true;
                }
            }

            // Checked after derivation because rounding can produce zero; with ratio 0.001, width
            // 100 gives height round(0.1) = 0, which is refused.
            if ((widthProvided || heightProvided) && (newWidth < 1 || newHeight < 1)) {
                throw new BadRequestException("width and height must be >= 1 when lockProportions is true.");
            }

            // When both sides are given, their ratio must match the stored ratio within 0.001,
            // unless the lock was switched on in this same patch, in which case their ratio
            // becomes the new stored ratio. For example, stored 0.5 with 200x101 gives 0.505, a
            // difference of 0.005, which is refused.
            if (widthProvided && heightProvided) {
                ratio = (float) newHeight / (float) newWidth;
                if (lockProportionsChangedToTrue) {
                    vertexEntity.setSizeRatio(ratio);
                } else if (Math.abs(ratio - vertexEntity.getSizeRatio()) > 0.001f) {
                    throw new BadRequestException("Height/width ratio must match sizeRatio when lockProportions is true.");
                }
            } else if (!lockProportionsChangedToTrue
                    && (widthComputed || heightComputed)
                    && Math.abs(ratio - vertexEntity.getSizeRatio()) > 0.001f) {
                throw new BadRequestException("Height/width ratio must match sizeRatio when lockProportions is true.");
            }
        } else if (lockProportionsChangedToFalse) {
            // Switching the lock off resets the stored ratio to 1.
            vertexEntity.setSizeRatio(1f);
        }

        // Coordinates are written only when provided; omitted ones keep their stored values.
        if (dto.getX().isValueProvided()) vertexEntity.setX(newX);
        if (dto.getY().isValueProvided()) vertexEntity.setY(newY);
        // The width is written when provided, or when the lock derived it from a provided height;
        // the height is written on the mirror-image condition.
        if (widthProvided || (lockProportionsNow && heightProvided)) vertexEntity.setWidth(newWidth);
        if (heightProvided || (lockProportionsNow && widthProvided)) vertexEntity.setHeight(newHeight);

        // Compares the computed targets with the old values. The deltas drive the holder move; for
        // example, x going from 10 to 40 gives deltaX 30.
        boolean boundsChanged = newX != oldX || newY != oldY || newWidth != oldWidth || newHeight != oldHeight;
        int deltaX = newX - oldX;
        int deltaY = newY - oldY;
        // Null when the patch carries no labels map, which the label helpers treat as "no label
        // changes".
        Map<UUID, MtbLabelDto> labelUpdates = dto.getLabels().isValueProvided()
                ? dto.getLabels().getValue()
                : null;
        // Languages whose label geometry the client sets or nulls; automatic repositioning leaves
        // these alone.
        Set<UUID> labelBoundsUpdateLanguages = labelBoundsUpdateLanguages(labelUpdates);
        // When the label is to be centered and the client sends label geometry, bounds are first
        // created for any new language, and then each sent rectangle must equal the centered
        // position for the target vertex bounds. This all happens before any simple field is
        // written.
        if (centerLabelNow && !labelBoundsUpdateLanguages.isEmpty()) {
            prepareLabelBoundsForCentering(vertexEntity, repositoryEntity, labelUpdates);
            validateCenteredLabelBounds(vertexEntity,
                    labelUpdates,
                    newX,
                    newY,
                    newWidth,
                    newHeight);
        }

        // Explicit nulls for these fields were already refused in the preconditions, so handling
        // only the provided case is enough.
        dto.getzOrder().ifProvided(vertexEntity::setzOrder);
        dto.getLockProportions().ifProvided(vertexEntity::setLockProportions);
        dto.getCenterLabel().ifProvided(vertexEntity::setCenterLabel);
        dto.getLabelTextFont().ifProvided(vertexEntity::setLabelTextFont);
        // A label text size below 1 is refused.
        dto.getLabelTextSize().ifProvided(labelTextSize -> {
            if (labelTextSize < 1) {
                throw new BadRequestException("labelTextSize must be >= 1.");
            }
            vertexEntity.setLabelTextSize(labelTextSize);
        });
        // The style name is turned into its stored integer code by parseTextStyle.
        dto.getLabelTextStyle().ifProvided(textStyleString -> vertexEntity.setLabelTextStyle(parseTextStyle(textStyleString)));
        dto.getShowLabel().ifProvided(vertexEntity::setShowLabel);
        // The holder flag is kept in the entity's elidable field and is read back from it below
        // and in vertexDtoFrom.
        dto.getHolder().ifProvided(vertexEntity::setElidable);
        dto.getLocked().ifProvided(vertexEntity::setLocked);
        // Explicit null only clears the manual-color flag and keeps the stored color value. A
        // provided hex string is parsed, stored as an RGB int and marks the label color as manual.
        dto.getLabelTextColor().ifExplicitNull(() -> vertexEntity.setManualLabelColor(false))
                .ifProvided(colorString -> {
            vertexEntity.setLabelTextColor(LiveStyles.colorFromHexString(colorString).getRGB());
            vertexEntity.setManualLabelColor(true);
        });
        // Explicit null clears the image. A provided URL is checked and normalized to the stored
        // mt:image form, or to the stored icon form, by imageNameFrom.
        dto.getImage().ifExplicitNull(value -> vertexEntity.setImageName(null))
                .ifProvided(imageUrl -> vertexEntity.setImageName(imageNameFrom(imageUrl, repositoryEntity)));
        // A provided border is serialized by strokeToString; explicit null removes the stored
        // border, so vertexBorderFrom then falls back to the color scheme.
        dto.getBorder().ifExplicitNull(value -> vertexEntity.setBorder(null))
                .ifProvided(borderDto -> vertexEntity.setBorder(strokeToString(borderDto)));
        // Explicit null clears all four transform fields at once, so vertexColorFrom falls back to
        // the color scheme for this vertex.
        dto.getColor().ifExplicitNull(value -> {
                    vertexEntity.setTransformRGB(null);
                    vertexEntity.setTransformHue(null);
                    vertexEntity.setTransformSat(null);
                    vertexEntity.setTransformBr(null);
                })
                .ifProvided(colorDto -> applyVertexColor(vertexEntity, colorDto));
        // The patch names a layer type; layerBean returns this model's layer for that type and
        // creates it when none exists.
        dto.getLayer().ifExplicitNull(value -> vertexEntity.setLayer(null))
                .ifProvided(layerTypeUuid -> {
                    LayerEntity layer = this.layerBean.findOrCreateLayerForType(modelEntity, repositoryEntity, layerTypeUuid);
                    vertexEntity.setLayer(layer);
                });
        // true is delegated to VertexBean together with the repository; false only clears the flag
        // on this vertex.
        dto.getOwningDataObject().ifProvided(value -> {
            if (value) {
                this.vertexBean.setOwningDataObject(vertexEntity, repositoryEntity);
            } else {
                vertexEntity.setOwningDataObject(false);
            }
        });
        // The breakdowns field is passed through as an InputField, and SymbolBean decides what
        // each of its states means; it acts on the vertex's symbol rather than on the vertex.
        this.symbolBean.applyBreakdowns(vertexEntity.getSymbolEntity(), UUID.fromString(repositoryEntity.getUuid()), dto.getBreakdowns());

        // Explicit null for labels is refused. Provided labels write geometry only, after the
        // centering check above has already run on the same values.
        dto.getLabels().ifExplicitNullThrow(() -> new BadRequestException("labels cannot be null."))
                .ifProvided(labels -> applyVertexLabelBounds(vertexEntity, repositoryEntity, labels));

        // Label positions are recomputed after the label geometry step. When the label is
        // centered, every label is recentred on the final vertex bounds. Otherwise, when the
        // bounds changed, labels move with the vertex, keeping their relative center, except those
        // whose geometry the client set.
        if (boundsChanged || centerLabelChangedToTrue) {
            if (centerLabelNow) {
                applyCenteredLabelBounds(vertexEntity, repositoryEntity, labelUpdates);
            } else if (boundsChanged) {
                applyAutoLabelBounds(vertexEntity,
                        repositoryEntity,
                        labelUpdates,
                        labelBoundsUpdateLanguages,
                        oldX,
                        oldY,
                        oldWidth,
                        oldHeight,
                        newX,
                        newY,
                        newWidth,
                        newHeight);
            }
        }

        // The returned flag reports whether any swimlane or other provider property was created,
        // changed or removed, which counts as a change for swimlane reconciliation.
        boolean swimlanePropertiesChanged = applySwimlaneVertexProperties(dto, vertexEntity, repositoryEntity);

        // The effective holder value after the patch decides whether contained vertices are moved.
        boolean holderNow = dto.getHolder().isValueProvided()
                ? dto.getHolder().getValue()
                : vertexEntity.isElidable();
        // Only a translation moves children; a pure resize with unchanged x and y moves none.
        // Vertices inside the old rectangle are shifted by the same delta, and VertexBean also
        // receives the set of patched uuids and the affected set.
        if (holderNow && (deltaX != 0 || deltaY != 0)) {
            Rectangle holderBounds = new Rectangle(oldX, oldY, oldWidth, oldHeight);
            this.vertexBean.moveVerticesWithinHolder(vertexEntity,
                    holderBounds,
                    deltaX,
                    deltaY,
                    modelEntity,
                    patchVertexUuids,
                    affectedVertices);
        }

        // Compares against the values now on the entity rather than the computed targets.
        if (swimlanePropertiesChanged || boundsChanged(oldX, oldY, oldWidth, oldHeight, vertexEntity)) {
            affectedVertices.add(vertexEntity);
        }
        // Only the patched vertex's own bounds change puts it in movedVertices, which triggers
        // endpoint checks on its edges.
        if (boundsChanged) {
            movedVertices.add(vertexEntity);
        }
    }

    /**
     * A locked vertex accepts only locked:false with nothing else; for example, {locked:false} is
     * accepted and {locked:false, x:5} is refused. An unlocked vertex accepts any fields. Explicit
     * null is then refused for every field that has no "clear" meaning, while image, border,
     * color, layer, labelTextColor and properties may be nulled to clear them.
     */
    private void validateVertexPatchPreconditions(MtbVertexDto dto, VertexEntity vertexEntity) {
        boolean wasLocked = vertexEntity.isLocked();
        boolean unlockRequested = dto.getLocked().isValueProvided() && !dto.getLocked().getValue();
        if (wasLocked && (!unlockRequested || hasVertexChangesExceptLocked(dto))) {
            throw new BadRequestException(
                    "Vertex with uuid %s is locked and only the 'locked' property can be set to false."
                            .formatted(dto.getUuid()));
        }

        dto.getLocked().ifExplicitNullThrow(() -> new BadRequestException("locked cannot be null."));
        dto.getX().ifExplicitNullThrow(() -> new BadRequestException("x cannot be null."));
        dto.getY().ifExplicitNullThrow(() -> new BadRequestException("y cannot be null."));
        dto.getWidth().ifExplicitNullThrow(() -> new BadRequestException("width cannot be null."));
        dto.getHeight().ifExplicitNullThrow(() -> new BadRequestException("height cannot be null."));
        dto.getzOrder().ifExplicitNullThrow(() -> new BadRequestException("zOrder cannot be null."));
        dto.getLockProportions().ifExplicitNullThrow(() -> new BadRequestException("lockProportions cannot be null."));
        dto.getCenterLabel().ifExplicitNullThrow(() -> new BadRequestException("centerLabel cannot be null."));
        dto.getLabelTextFont().ifExplicitNullThrow(() -> new BadRequestException("labelTextFont cannot be null."));
        dto.getLabelTextSize().ifExplicitNullThrow(() -> new BadRequestException("labelTextSize cannot be null."));
        dto.getLabelTextStyle().ifExplicitNullThrow(() -> new BadRequestException("labelTextStyle cannot be null."));
        dto.getShowLabel().ifExplicitNullThrow(() -> new BadRequestException("showLabel cannot be null."));
        dto.getHolder().ifExplicitNullThrow(() -> new BadRequestException("holder cannot be null."));
        dto.getOwningDataObject().ifExplicitNullThrow(() -> new BadRequestException("owningDataObject cannot be null."));
        dto.getBreakdowns().ifExplicitNullThrow(() -> new BadRequestException("breakdowns cannot be null."));

        // A provided border must carry a dash pattern; a solid line is sent as an empty array.
        dto.getBorder().ifProvided(borderDTO -> {
            if (borderDTO.getDashPattern().isExplicitNullOrNotProvided())
                throw new BadRequestException("Dash pattern cannot be null. Use an empty array for a solid line.");
        });

        // Both manual-color flags are derived on the server, so any mention of them is refused,
        // including explicit null.
        dto.getManualLabelColor().ifExplicitNullOrProvided(value -> {
            throw new BadRequestException("manualLabelColor cannot be set from this endpoint.");
        });

        dto.getManualColor().ifExplicitNullOrProvided(value -> {
            throw new BadRequestException("manualColor cannot be set from this endpoint.");
        });
    }

    /**
     * Collects the language keys whose label entry sets or nulls any of x, y, width or height.
     * Null entries are skipped here and rejected later by applyVertexLabelBounds.
     */
    private Set<UUID> labelBoundsUpdateLanguages(Map<UUID, MtbLabelDto> labels) {
        if (labels == null || labels.isEmpty()) {
            return Set.of();
        }
        Set<UUID> result = new HashSet<>();
        for (Map.Entry<UUID, MtbLabelDto> entry : labels.entrySet()) {
            MtbLabelDto label = entry.getValue();
            if (label != null
                    && (label.getX().isExplicitNullOrProvided()
                    || label.getY().isExplicitNullOrProvided()
                    || label.getWidth().isExplicitNullOrProvided()
                    || label.getHeight().isExplicitNullOrProvided())) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    /**
     * Recentres every stored label of a vertex on the vertex's current bounds. It works in two
     * passes: first every centered rectangle is computed and validated, then all are written, so
     * one invalid label leaves every label unmoved. Bounds are first created for each language
     * named in the patch.
     */
    public void applyCenteredLabelBounds(VertexEntity vertexEntity,
                                         RepositoryEntity repositoryEntity,
                                         Map<UUID, MtbLabelDto> labelUpdates) {
        if (labelUpdates != null && !labelUpdates.isEmpty()) {
            UUID repositoryUuid = UUID.fromString(repositoryEntity.getUuid());
            for (UUID langUuid : labelUpdates.keySet()) {
                LanguageEntity languageEntity = this.languageBean.getLanguageByUuid(langUuid, repositoryUuid);
                if (languageEntity == null) {
                    throw new BadRequestException(
                            "Language with UUID %s is not a valid language for this repository."
                                    .formatted(langUuid));
                }
                findOrCreateVertexBounds(vertexEntity, languageEntity);
            }
        }

        // An identity map keys the entries by object reference, which does not depend on how
        // BoundsEntity defines equals and hashCode.
        Map<BoundsEntity, Rectangle> centeredBoundsByEntity = new IdentityHashMap<>();
        for (BoundsEntity boundsEntity : vertexEntity.getBoundsEntities()) {
            Rectangle centeredBounds = centeredLabelBounds(vertexEntity,
                    vertexEntity.getX(),
                    vertexEntity.getY(),
                    vertexEntity.getWidth(),
                    vertexEntity.getHeight(),
                    new Rectangle(boundsEntity.getX(),
                            boundsEntity.getY(),
                            boundsEntity.getWidth(),
                            boundsEntity.getHeight()));
            validateGeneratedLabelBounds(centeredBounds);
            centeredBoundsByEntity.put(boundsEntity, centeredBounds);
        }

        for (Map.Entry<BoundsEntity, Rectangle> entry : centeredBoundsByEntity.entrySet()) {
            BoundsEntity boundsEntity = entry.getKey();
            Rectangle centeredBounds = entry.getValue();
            boundsEntity.setX(centeredBounds.x);
            boundsEntity.setY(centeredBounds.y);
            boundsEntity.setWidth(centeredBounds.width);
            boundsEntity.setHeight(centeredBounds.height);
        }
    }

    /**
     * A generated label rectangle must lie at non-negative coordinates and be at least 1 by 1.
     */
    private void validateGeneratedLabelBounds(Rectangle bounds) {
        if (bounds.x < 0) {
            throw new BadRequestException("Centered label x must be >= 0.");
        }
        if (bounds.y < 0) {
            throw new BadRequestException("Centered label y must be >= 0.");
        }
        if (bounds.width < 1 || bounds.height < 1) {
            throw new BadRequestException("Centered label width and height must be >= 1.");
        }
    }

    /**
     * Moves label rectangles along with a vertex whose bounds changed, keeping each label's
     * relative center and size. Labels for patched languages are handled first, creating bounds
     * when needed, and then every remaining stored label is moved. Languages whose geometry the
     * client set are never moved.
     */
    private void applyAutoLabelBounds(VertexEntity vertexEntity,
                                      RepositoryEntity repositoryEntity,
                                      Map<UUID, MtbLabelDto> labelUpdates,
                                      Set<UUID> labelBoundsUpdateLanguages,
                                      int oldX,
                                      int oldY,
                                      int oldWidth,
                                      int oldHeight,
                                      int newX,
                                      int newY,
                                      int newWidth,
                                      int newHeight) {
        // Nothing to do when the rectangle is unchanged; this also avoids dividing by an old size
        // when nothing moved.
        if (oldX == newX && oldY == newY && oldWidth == newWidth && oldHeight == newHeight) {
            return;
        }

        // Records the languages already moved in the first loop so the second loop does not move
        // them a second time.
        Set<UUID> updatedLanguages = new HashSet<>();
        if (labelUpdates != null && !labelUpdates.isEmpty()) {
            UUID repositoryUuid = UUID.fromString(repositoryEntity.getUuid());
            for (UUID langUuid : labelUpdates.keySet()) {
                LanguageEntity languageEntity =
                        this.languageBean.getLanguageByUuid(langUuid, repositoryUuid);
                if (languageEntity == null) {
                    throw new BadRequestException(
                            "Language with UUID %s is not a valid language for this repository."
                                    .formatted(langUuid));
                }
                // A newly created bounds entity copies the default-language bounds or the first
                // bounds, and is then moved like the others.
                BoundsEntity boundsEntity = findOrCreateVertexBounds(vertexEntity, languageEntity);
                if (!labelBoundsUpdateLanguages.contains(langUuid)) {
                    updateLabelBoundsKeepingCenterRatio(boundsEntity,
                            oldX,
                            oldY,
                            oldWidth,
                            oldHeight,
                            newX,
                            newY,
                            newWidth,
                            newHeight);
                    updatedLanguages.add(langUuid);
                }
            }
        }

        // Moves every remaining stored label, including languages the patch did not mention.
        for (BoundsEntity boundsEntity : vertexEntity.getBoundsEntities()) {
            UUID langUuid = UUID.fromString(boundsEntity.getLanguageEntity().getUuid());
            if (labelBoundsUpdateLanguages.contains(langUuid) || updatedLanguages.contains(langUuid)) {
                continue;
            }
            updateLabelBoundsKeepingCenterRatio(boundsEntity, oldX, oldY, oldWidth, oldHeight,
                    newX, newY, newWidth, newHeight);
        }
    }

    /**
     * Keeps the label's center at the same relative position inside the vertex and keeps the
     * label's size. For example, a vertex at 0,0 of 100x100 with a label at 40,40 of 20x20 has its
     * label center at 50,50, a ratio of 0.5 and 0.5. After the vertex becomes 100,0 of 200x100,
     * the new center is 200,50, so the label moves to 190,40.
     */
    private void updateLabelBoundsKeepingCenterRatio(BoundsEntity boundsEntity,
                                                     int oldX,
                                                     int oldY,
                                                     int oldWidth,
                                                     int oldHeight,
                                                     int newX,
                                                     int newY,
                                                     int newWidth,
                                                     int newHeight) {
        double centerX = boundsEntity.getX() + boundsEntity.getWidth() / 2.0d;
        double centerY = boundsEntity.getY() + boundsEntity.getHeight() / 2.0d;
        double ratioX = (centerX - oldX) / (double) oldWidth;
        double ratioY = (centerY - oldY) / (double) oldHeight;

        double newCenterX = newX + (ratioX * (double) newWidth);
        double newCenterY = newY + (ratioY * (double) newHeight);

        int labelWidth = boundsEntity.getWidth();
        int labelHeight = boundsEntity.getHeight();
        // Rounds half up to whole pixels after subtracting half the label size from the new
        // center.
        int updatedX = (int) Math.round(newCenterX - labelWidth / 2.0d);
        int updatedY = (int) Math.round(newCenterY - labelHeight / 2.0d);
        // A shift that would push the label to a negative coordinate refuses the whole patch.
        if (updatedX < 0 || updatedY < 0) {
            throw new BadRequestException("Label bounds cannot be moved outside the canvas.");
        }
        if (labelWidth < 1 || labelHeight < 1) {
            throw new BadRequestException("Label width and height must be >= 1.");
        }
        boundsEntity.setX(updatedX);
        boundsEntity.setY(updatedY);
        boundsEntity.setWidth(labelWidth);
        boundsEntity.setHeight(labelHeight);
    }

    /**
     * For each label entry with geometry, overlays the client's values on the stored rectangle,
     * computes where a centered label of that size should be, and refuses the patch when
     * VertexLabelBounds says the two differ, using the target vertex bounds rather than the stored
     * ones.
     */
    private void validateCenteredLabelBounds(VertexEntity vertexEntity,
                                            Map<UUID, MtbLabelDto> labelUpdates,
                                            int vertexX,
                                            int vertexY,
                                            int vertexWidth,
                                            int vertexHeight) {
        if (labelUpdates == null || labelUpdates.isEmpty()) {
            return;
        }
        for (Map.Entry<UUID, MtbLabelDto> entry : labelUpdates.entrySet()) {
            MtbLabelDto label = entry.getValue();
            if (label == null) {
                continue;
            }
            // Bounds for this language exist because prepareLabelBoundsForCentering created them
            // before this check.
            Rectangle actual = boundsForCentering(vertexEntity, entry.getKey());
            label.getX().ifProvided(value -> actual.x = value);
            label.getY().ifProvided(value -> actual.y = value);
            label.getWidth().ifProvided(value -> actual.width = value);
            label.getHeight().ifProvided(value -> actual.height = value);

            Rectangle expected = centeredLabelBounds(vertexEntity,
                    vertexX,
                    vertexY,
                    vertexWidth,
                    vertexHeight,
                    actual);
            if (!VertexLabelBounds.isCentered(expected,
                    actual,
                    vertexX,
                    vertexY,
                    vertexWidth,
                    vertexHeight)) {
                throw new BadRequestException(VertexLabelBounds.validationMessage(actual,
                        vertexX,
                        vertexY,
                        vertexWidth,
                        vertexHeight));
            }
        }
    }

    /**
     * The object type is parsed leniently; when it cannot be parsed, null is passed on to
     * VertexLabelBounds.centeredLabel.
     */
    private Rectangle centeredLabelBounds(VertexEntity vertexEntity,
                                          int vertexX,
                                          int vertexY,
                                          int vertexWidth,
                                          int vertexHeight,
                                          Rectangle currentLabel) {
        return VertexLabelBounds.centeredLabel(tryParseObjectType(vertexEntity.getSymbolEntity().getObjectType()),
                vertexX,
                vertexY,
                vertexWidth,
                vertexHeight,
                currentLabel);
    }

    /**
     * Checks every stored label of a vertex against its centered position for the vertex's current
     * bounds, throwing 400 with VertexLabelBounds' message on the first label that is off; public
     * so callers outside this bean can reuse the rule.
     */
    public void validateCenteredLabelBounds(VertexEntity vertexEntity) {
        ObjectType objectType = tryParseObjectType(vertexEntity.getSymbolEntity().getObjectType());
        for (BoundsEntity boundsEntity : vertexEntity.getBoundsEntities()) {
            Rectangle actual = new Rectangle(boundsEntity.getX(),
                    boundsEntity.getY(),
                    boundsEntity.getWidth(),
                    boundsEntity.getHeight());
            Rectangle expected = VertexLabelBounds.centeredLabel(objectType,
                    vertexEntity.getX(),
                    vertexEntity.getY(),
                    vertexEntity.getWidth(),
                    vertexEntity.getHeight(),
                    actual);
            if (!VertexLabelBounds.isCentered(expected,
                    actual,
                    vertexEntity.getX(),
                    vertexEntity.getY(),
                    vertexEntity.getWidth(),
                    vertexEntity.getHeight())) {
                throw new BadRequestException(VertexLabelBounds.validationMessage(actual,
                        vertexEntity.getX(),
                        vertexEntity.getY(),
                        vertexEntity.getWidth(),
                        vertexEntity.getHeight()));
            }
        }
    }

    /**
     * Returns a copy of the stored label rectangle for one language, or of the first stored
     * rectangle when the language is null, so callers can overwrite its fields without touching
     * the entity. A vertex without matching bounds yields 400.
     */
    private Rectangle boundsForCentering(VertexEntity vertexEntity, UUID languageUuid) {
        BoundsEntity bounds = vertexEntity.getBoundsEntities().stream()
                .filter(candidate -> languageUuid == null
                        || candidate.getLanguageEntity().getUuid().equals(languageUuid.toString()))
                .findFirst()
                .orElseThrow(() -> new BadRequestException(
                        "A label is required when centerLabel is true."));
        return new Rectangle(
                bounds.getX(),
                bounds.getY(),
                bounds.getWidth(),
                bounds.getHeight());
    }

    /**
     * Creates bounds for every language named in the patch, refusing any language that is not
     * valid in the repository, so the centering check can look each one up.
     */
    private void prepareLabelBoundsForCentering(VertexEntity vertexEntity,
                                                RepositoryEntity repositoryEntity,
                                                Map<UUID, MtbLabelDto> labelUpdates) {
        UUID repositoryUuid = UUID.fromString(repositoryEntity.getUuid());
        for (UUID langUuid : labelUpdates.keySet()) {
            LanguageEntity languageEntity = this.languageBean.getLanguageByUuid(langUuid, repositoryUuid);
            if (languageEntity == null) {
                throw new BadRequestException(
                        "Language with UUID %s is not a valid language for this repository."
                                .formatted(langUuid));
            }
            findOrCreateVertexBounds(vertexEntity, languageEntity);
        }
    }

    /**
     * True when the patch touches any field besides locked, counting explicit nulls as touches.
     * The two manual-color flags are not listed because they are refused on their own afterwards.
     */
    private boolean hasVertexChangesExceptLocked(MtbVertexDto dto) {
        return dto.getX().isExplicitNullOrProvided()
                || dto.getY().isExplicitNullOrProvided()
                || dto.getWidth().isExplicitNullOrProvided()
                || dto.getHeight().isExplicitNullOrProvided()
                || dto.getzOrder().isExplicitNullOrProvided()
                || dto.getLockProportions().isExplicitNullOrProvided()
                || dto.getLabels().isExplicitNullOrProvided()
                || dto.getCenterLabel().isExplicitNullOrProvided()
                || dto.getLabelTextFont().isExplicitNullOrProvided()
                || dto.getLabelTextSize().isExplicitNullOrProvided()
                || dto.getLabelTextStyle().isExplicitNullOrProvided()
                || dto.getLabelTextColor().isExplicitNullOrProvided()
                || dto.getShowLabel().isExplicitNullOrProvided()
                || dto.getImage().isExplicitNullOrProvided()
                || dto.getBorder().isExplicitNullOrProvided()
                || dto.getColor().isExplicitNullOrProvided()
                || dto.getProperties().isExplicitNullOrProvided()
                || dto.getLayer().isExplicitNullOrProvided()
                || dto.getHolder().isExplicitNullOrProvided()
                || dto.getOwningDataObject().isExplicitNullOrProvided()
                || dto.getBreakdowns().isExplicitNullOrProvided();
    }

    /**
     * True when any label entry sets or nulls geometry; an omitted or null labels map yields
     * false.
     */
    private boolean hasLabelBoundsUpdate(MtbVertexDto dto) {
        if (!dto.getLabels().isValueProvided()) {
            return false;
        }
        Map<UUID, MtbLabelDto> labels = dto.getLabels().getValue();
        if (labels == null) {
            return false;
        }
        return labels.values().stream().anyMatch(label ->
                label != null && (label.getX().isExplicitNullOrProvided()
                        || label.getY().isExplicitNullOrProvided()
                        || label.getWidth().isExplicitNullOrProvided()
                        || label.getHeight().isExplicitNullOrProvided()));
    }

    /**
     * Writes label geometry only. Titles, raw titles and the translated flag are refused here, as
     * are null entries and languages not valid in the repository. For each language, explicit
     * nulls are checked before any provided value is applied, and each value is range-checked as
     * it is written.
     */
    private void applyVertexLabelBounds(VertexEntity vertexEntity,
                                        RepositoryEntity repositoryEntity,
                                        Map<UUID, MtbLabelDto> labels) {
        if (labels == null) {
            return;
        }
        UUID repositoryUuid = UUID.fromString(repositoryEntity.getUuid());
        for (Map.Entry<UUID, MtbLabelDto> entry : labels.entrySet()) {
            UUID langUuid = entry.getKey();
            MtbLabelDto labelContent = entry.getValue();
            if (labelContent == null) {
                throw new BadRequestException(
                        "Label content for language %s cannot be null.".formatted(langUuid));
            }
            if (labelContent.getTitle().isExplicitNullOrProvided()
                    || labelContent.getRawTitle().isExplicitNullOrProvided()
                    || labelContent.getTranslated().isExplicitNullOrProvided()) {
                throw new BadRequestException(
                        "Label title fields cannot be updated via the canvas endpoint.");
            }
            LanguageEntity languageEntity =
                    this.languageBean.getLanguageByUuid(langUuid, repositoryUuid);
            if (languageEntity == null) {
                throw new BadRequestException(
                        "Language with UUID %s is not a valid language for this repository."
                                .formatted(langUuid));
            }
            // Bounds are created when missing, copying the default-language rectangle or the first
            // one, so setting only x on a new language keeps the copied y, width and height.
            BoundsEntity boundsEntity = findOrCreateVertexBounds(vertexEntity, languageEntity);

            labelContent.getX().ifExplicitNullThrow(() -> new BadRequestException("Label x cannot be null."));
            labelContent.getY().ifExplicitNullThrow(() -> new BadRequestException("Label y cannot be null."));
            labelContent.getWidth().ifExplicitNullThrow(() -> new BadRequestException("Label width cannot be null."));
            labelContent.getHeight().ifExplicitNullThrow(() -> new BadRequestException("Label height cannot be null."));

            labelContent.getX().ifProvided(x -> {
                if (x < 0) throw new BadRequestException("Label x must be >= 0.");
                boundsEntity.setX(x);
            });
            labelContent.getY().ifProvided(y -> {
                if (y < 0) throw new BadRequestException("Label y must be >= 0.");
                boundsEntity.setY(y);
            });
            labelContent.getWidth().ifProvided(width -> {
                if (width < 1) throw new BadRequestException("Label width must be >= 1.");
                boundsEntity.setWidth(width);
            });
            labelContent.getHeight().ifProvided(height -> {
                if (height < 1) throw new BadRequestException("Label height must be >= 1.");
                boundsEntity.setHeight(height);
            });
        }
    }

    /**
     * Applies property changes grouped by provider and returns whether anything changed. Explicit
     * null for properties removes every property, a null provider map removes that provider's
     * properties, and a null value removes that key. Other values are upserted, through the
     * validated swimlane handler for SWIMLANE_PROVIDER and verbatim otherwise.
     */
    public boolean applySwimlaneVertexProperties(MtbVertexDto dto,
                                                 VertexEntity vertexEntity,
                                                 RepositoryEntity repositoryEntity) {
        if (dto.getProperties().isExplicitNull()) {
            return removeVertexProperties(vertexEntity, property -> true);
        }
        if (!dto.getProperties().isValueProvided()) {
            return false;
        }
        Map<String, Map<String, String>> properties = dto.getProperties().getValue();
        if (properties == null) {
            throw new BadRequestException("properties cannot be null.");
        }
        boolean updated = false;
        for (Map.Entry<String, Map<String, String>> entry : properties.entrySet()) {
            String providerId = entry.getKey();
            Map<String, String> providerProperties = entry.getValue();
            if (providerProperties == null) {
                updated |= removeVertexProperties(vertexEntity,
                        property -> providerId.equals(property.getProviderId()));
                continue;
            }
            // Deletions run before upserts; the update handlers skip null values, so a key is
            // never both deleted and written in one pass.
            List<String> deletedKeys = providerProperties.entrySet().stream()
                    .filter(e -> e.getValue() == null)
                    .map(Map.Entry::getKey)
                    .toList();
            if (!deletedKeys.isEmpty()) {
                updated |= removeVertexProperties(vertexEntity,
                        property -> providerId.equals(property.getProviderId())
                                && deletedKeys.contains(property.getPropertyName()));
            }
            if (SWIMLANE_PROVIDER.equals(providerId)) {
                updated |= applySwimlaneProviderUpdates(providerProperties, vertexEntity, repositoryEntity);
            } else {
                updated |= applyGenericProviderUpdates(providerId, providerProperties, vertexEntity);
            }
        }
        return updated;
    }

    /**
     * Serializes a stroke DTO for storage. A BasicStroke is built only when a width or a non-empty
     * dash pattern is given; a dash pattern without a width uses width 1.0, and an empty pattern
     * means solid. The color is optional, must be in SRGB and must be given either as hex or as
     * all three components. BorderParser.toString formats the stroke and color, either of which
     * may be null.
     */
    public String strokeToString(MtbStrokeDto strokeDto) {
        BasicStroke basicStroke = null;

        Float width = strokeDto.getWidth();
        // An empty dash array is treated the same as no dash array, giving a solid line.
        Float[] dashPattern = (strokeDto.getDashPattern().isValueProvided() &&
                strokeDto.getDashPattern().getValue().length > 0) ? strokeDto.getDashPattern().getValue() : null;
        if (width != null || dashPattern != null) {
            if (dashPattern == null) {
                // The width cannot be null here, because reaching this branch with no dash pattern
                // requires a width.
                basicStroke = new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f);
            } else {
                basicStroke = new BasicStroke(width == null ? 1.0f : width,
                        BasicStroke.CAP_ROUND,
                        BasicStroke.JOIN_ROUND,
                        1.0f,
                        toPrimitiveFloatArray(dashPattern),
                        0);
            }
        }

        MtbColorDto colorDto = strokeDto.getColor();
        Color color = null;
        if (colorDto != null) {
            // A null or non-SRGB color space is refused, since equalsIgnoreCase on null returns
            // false.
            if (!ColorSpace.SRGB.name().equalsIgnoreCase(colorDto.getSpace())) {
                throw new BadRequestException("Stroke colors must have color space SRGB.");
            }
            colorDto.getRed().ifExplicitNullThrow(
                    () -> new BadRequestException("Stroke color red cannot be null."));
            colorDto.getGreen().ifExplicitNullThrow(
                    () -> new BadRequestException("Stroke color green cannot be null."));
            colorDto.getBlue().ifExplicitNullThrow(
                    () -> new BadRequestException("Stroke color blue cannot be null."));
            colorDto.getHexRepresentation().ifExplicitNullThrow(
                    () -> new BadRequestException("Stroke color hexRepresentation cannot be null."));

            // Hex and RGB are mutually exclusive; supplying even one RGB component alongside hex
            // is refused.
            boolean hasHex = colorDto.getHexRepresentation().isValueProvided();
            boolean hasRgb = colorDto.getRed().isValueProvided()
                    || colorDto.getGreen().isValueProvided()
                    || colorDto.getBlue().isValueProvided();
            if (hasHex && hasRgb) {
                throw new BadRequestException(
                        "Stroke color must use either hexRepresentation or red/green/blue, not both.");
            }
            if (hasHex) {
                color = LiveStyles.colorFromHexString(colorDto.getHexRepresentation().getValue());
            } else {
                if (!colorDto.getRed().isValueProvided()
                        || !colorDto.getGreen().isValueProvided()
                        || !colorDto.getBlue().isValueProvided()) {
                    throw new BadRequestException(
                            "Stroke color requires red, green, and blue components.");
                }
                int red = colorDto.getRed().getValue();
                int green = colorDto.getGreen().getValue();
                int blue = colorDto.getBlue().getValue();
                // Each component must lie in 0 to 255, which new Color(r, g, b) also requires.
                if (red < 0 || red > 255 || green < 0 || green > 255 || blue < 0 || blue > 255) {
                    throw new BadRequestException("Stroke color values must be within 0-255.");
                }
                color = new Color(red, green, blue);
            }
        }

        return BorderParser.toString(basicStroke, color);
    }

    /**
     * Turns a client image URL into the stored image name. Icon URLs go to IconBean.
     * "/repositories/{repo}/images/{uuid}" must name this repository, and "mt:image/{uuid}" is
     * taken as is. The image must exist in the repository, and the result is always "mt:image/"
     * followed by the UUID's canonical lower-case form.
     */
    public String imageNameFrom(String imageUrl, RepositoryEntity repositoryEntity) {
        if (imageUrl == null || imageUrl.isBlank()) {
            throw new BadRequestException("Image URL cannot be empty.");
        }
        final String imageUuidString;
        if (imageUrl.startsWith("/api/v1/icons/") || imageUrl.startsWith("icon:")) {
            try {
                return IconBean.toStoredIconName(imageUrl);
            } catch (IllegalArgumentException e) {
                throw new BadRequestException("Invalid icon URL: %s".formatted(imageUrl), e);
            }
        }
        if (imageUrl.startsWith("/repositories/")) {
            // A valid path such as "/repositories/R/images/U" splits into "", "repositories", "R",
            // "images" and "U", which is exactly five parts with "images" at index 3.
            String[] parts = imageUrl.split("/");
            if (parts.length != 5 || !"images".equals(parts[3])) {
                throw new BadRequestException("Invalid image URL: %s".formatted(imageUrl));
            }
            String repoPart = parts[2];
            imageUuidString = parts[4];
            if (!repositoryEntity.getUuid().equals(repoPart)) {
                throw new BadRequestException(
                        "Image repository does not match the requested repository.");
            }
        } else if (imageUrl.startsWith("mt:image/")) {
            imageUuidString = imageUrl.substring("mt:image/".length());
        } else {
            throw new BadRequestException("Unsupported image URL: %s".formatted(imageUrl));
        }
        final UUID imageUuid;
        try {
            imageUuid = UUID.fromString(imageUuidString);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("Invalid image UUID: %s".formatted(imageUuidString));
        }
        // An image UUID that is well formed but unknown in this repository is refused before
        // anything is stored.
        if (this.userImageBean.getUserImageByUuid(repositoryEntity.getId(), imageUuid) == null) {
            throw new BadRequestException(
                    "No image found with uuid %s in the repository.".formatted(imageUuid));
        }
        return "mt:image/" + imageUuid;
    }

    /**
     * Validates and normalizes swimlane properties on vertices of non-swimlane models. Only the
     * five known keys are read, and any other key under this provider is ignored. Object types and
     * relation types are checked against the repository configuration for this model type. Setting
     * the flag to true fills defaults for keys that are neither in the update nor already stored:
     * orientation LEFT, reversed [], settings {} and text alignment RIGHT.
     */
    private boolean applySwimlaneProviderUpdates(Map<String, String> swimlaneProperties,
                                                 VertexEntity vertexEntity,
                                                 RepositoryEntity repositoryEntity) {
        // Swimlane models configure their lanes through model-level settings instead, so
        // vertex-level swimlane properties are refused there.
        if (ModelType.SWIMLANE_MODEL.name().equalsIgnoreCase(vertexEntity.getModelEntity().getModelType())) {
            throw new BadRequestException("Swimlane properties are not allowed for swimlane models.");
        }
        IRepositoryConfiguration configuration =
                this.repositoryConfigurationBean.getRepositoryConfiguration(UUID.fromString(repositoryEntity.getUuid()));
        // The stored model type is converted to the configuration's value form when it names a
        // ModelType constant, and is otherwise passed on unchanged.
        final String modelType = normalizeModelTypeForRepositoryConfig(vertexEntity.getModelEntity().getModelType());
        // Indexes this provider's stored properties by name; when a name occurs twice, the first
        // one wins.
        Map<String, VertexPropertyEntity> existing = vertexEntity.getProperties().stream()
                .filter(property -> SWIMLANE_PROVIDER.equals(property.getId().getProviderId()))
                .collect(Collectors.toMap(
                        property -> property.getId().getPropertyName(),
                        property -> property,
                        (a, b) -> a));

        // Insertion order keeps the order of creation and updates deterministic.
        Map<String, String> updates = new LinkedHashMap<>();
        Boolean swimlaneValue = null;

        if (swimlaneProperties.containsKey(SWIMLANE_KEY)) {
            String value = swimlaneProperties.get(SWIMLANE_KEY);
            if (value != null) {
                swimlaneValue = normalizeSwimlaneBoolean(value);
                updates.put(SWIMLANE_KEY, swimlaneValue.toString().toLowerCase(Locale.ROOT));
            }
        }
        if (swimlaneProperties.containsKey(SWIMLANE_ORIENTATION_KEY)) {
            String value = swimlaneProperties.get(SWIMLANE_ORIENTATION_KEY);
            if (value != null) {
                updates.put(SWIMLANE_ORIENTATION_KEY, normalizeSwimlaneOrientation(value));
            }
        }
        if (swimlaneProperties.containsKey(SWIMLANE_TEXT_ALIGNMENT_KEY)) {
            String value = swimlaneProperties.get(SWIMLANE_TEXT_ALIGNMENT_KEY);
            if (value != null) {
                updates.put(SWIMLANE_TEXT_ALIGNMENT_KEY, normalizeSwimlaneTextAlignment(value));
            }
        }
        if (swimlaneProperties.containsKey(SWIMLANE_REVERSED_KEY)) {
            String value = swimlaneProperties.get(SWIMLANE_REVERSED_KEY);
            if (value != null) {
                // The list is parsed here to validate each type, and parsed again by
                // normalizeSwimlaneReversed to build its canonical string.
                List<ObjectType> reversedTypes = parseSwimlaneObjectTypeList(value, SWIMLANE_REVERSED_KEY);
                reversedTypes.forEach(type -> validateSwimlaneObjectTypeAllowed(configuration, modelType, type));
                updates.put(SWIMLANE_REVERSED_KEY, normalizeSwimlaneReversed(value));
            }
        }
        if (swimlaneProperties.containsKey(SWIMLANE_SETTINGS_KEY)) {
            String value = swimlaneProperties.get(SWIMLANE_SETTINGS_KEY);
            if (value != null) {
                Map<ObjectType, CoreEdgeType> settings = parseSwimlaneSettingsMap(value);
                settings.forEach((objectType, edgeType) -> {
                    validateSwimlaneObjectTypeAllowed(configuration, modelType, objectType);
                    validateSwimlaneRelationTypeAllowed(configuration, edgeType);
                });
                updates.put(SWIMLANE_SETTINGS_KEY, normalizeSwimlaneSettings(value));
            }
        }

        // Defaults apply only when this patch sets the flag to true; an omitted flag or false adds
        // nothing.
        if (Boolean.TRUE.equals(swimlaneValue)) {
            ensureSwimlaneDefault(updates, existing, SWIMLANE_ORIENTATION_KEY, "LEFT");
            ensureSwimlaneDefault(updates, existing, SWIMLANE_REVERSED_KEY, "[]");
            ensureSwimlaneDefault(updates, existing, SWIMLANE_SETTINGS_KEY, "{}");
            ensureSwimlaneDefault(updates, existing, SWIMLANE_TEXT_ALIGNMENT_KEY, "RIGHT");
        }

        return applyProviderUpdates(SWIMLANE_PROVIDER, updates, vertexEntity, existing);
    }

    /**
     * Upserts one provider's non-null values verbatim, with no validation; returns false without
     * touching storage when every value was null.
     */
    private boolean applyGenericProviderUpdates(String providerId,
                                                Map<String, String> providerProperties,
                                                VertexEntity vertexEntity) {
        Map<String, VertexPropertyEntity> existing = vertexEntity.getProperties().stream()
                .filter(property -> providerId.equals(property.getProviderId()))
                .collect(Collectors.toMap(
                        VertexPropertyEntity::getPropertyName,
                        property -> property,
                        (a, b) -> a));
        Map<String, String> updates = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : providerProperties.entrySet()) {
            if (entry.getValue() != null) {
                updates.put(entry.getKey(), entry.getValue());
            }
        }
        if (updates.isEmpty()) {
            return false;
        }
        return applyProviderUpdates(providerId, updates, vertexEntity, existing);
    }

    /**
     * Upserts properties and returns true when one was created or its value changed; writing an
     * equal value does not count. A stored property whose composite id does not match this
     * provider and name is removed and recreated.
     */
    private boolean applyProviderUpdates(String providerId,
                                         Map<String, String> updates,
                                         VertexEntity vertexEntity,
                                         Map<String, VertexPropertyEntity> existing) {
        boolean updated = false;
        for (Map.Entry<String, String> entry : updates.entrySet()) {
            String propertyName = entry.getKey();
            String propertyValue = entry.getValue();
            VertexPropertyEntity property = existing.get(propertyName);
            if (property != null) {
                VertexPropertyId propertyId = property.getId();
                if (propertyId == null
                        || !providerId.equals(propertyId.getProviderId())
                        || !propertyName.equals(propertyId.getPropertyName())) {
                    // Removed from the vertex collection, the persistence context and the lookup
                    // map together, so the create branch below builds a fresh entity.
                    vertexEntity.getProperties().remove(property);
                    entityManager.remove(property);
                    existing.remove(propertyName);
                    property = null;
                }
            }
            if (property == null) {
                property = new VertexPropertyEntity(vertexEntity, providerId, propertyName);
                property.setPropertyValue(propertyValue);
                vertexEntity.getProperties().add(property);
                // The new entity is also put into the lookup map, so a later entry with the same
                // name updates it instead of creating a second one.
                entityManager.persist(property);
                existing.put(propertyName, property);
                updated = true;
            } else if (!Objects.equals(property.getPropertyValue(), propertyValue)) {
                property.setPropertyValue(propertyValue);
                updated = true;
            }
        }
        return updated;
    }

    /**
     * Removes every property matching the predicate and reports whether any was removed. The
     * iterator's remove keeps the loop valid while the collection shrinks, and each removed entity
     * is also deleted through the entity manager.
     */
    private boolean removeVertexProperties(VertexEntity vertexEntity,
                                           Predicate<VertexPropertyEntity> predicate) {
        boolean removed = false;
        if (vertexEntity.getProperties() == null || vertexEntity.getProperties().isEmpty()) {
            return false;
        }
        Iterator<VertexPropertyEntity> iterator = vertexEntity.getProperties().iterator();
        while (iterator.hasNext()) {
            VertexPropertyEntity property = iterator.next();
            if (predicate.test(property)) {
                iterator.remove();
                entityManager.remove(property);
                removed = true;
            }
        }
        return removed;
    }

    /**
     * A default is added only when the key is absent from both the pending updates and stored
     * properties, so stored values are never overwritten by a default.
     */
    private static void ensureSwimlaneDefault(Map<String, String> updates,
                                              Map<String, VertexPropertyEntity> existing,
                                              String key,
                                              String defaultValue) {
        if (!updates.containsKey(key) && !existing.containsKey(key)) {
            updates.put(key, defaultValue);
        }
    }

    /**
     * Replaces a swimlane model's settings wholesale rather than merging them: the old settings
     * are removed and deleted, then rebuilt from the DTO list, so an empty list leaves none.
     * Object types may occur only once, compared case-insensitively, and within one setting each
     * object type and edge type pair may occur only once, whatever the direction. Every object
     * type and relation type must be allowed by the repository configuration.
     */
    private void applySwimlaneSettings(SwimlaneModelEntity swimlaneModel,
                                       IRepositoryConfiguration configuration,
                                       List<MtbSwimlaneSettingsDto> settingsDtos) {
        ModelType modelType = ModelType.SWIMLANE_MODEL;
        Set<String> settingObjectTypes = new HashSet<>();
        // Copies the list before clearing, so the old entities can still be removed after the
        // collection is emptied.
        List<SwimlaneSettingsEntity> existing = new ArrayList<>(swimlaneModel.getSwimlaneSettings());
        swimlaneModel.getSwimlaneSettings().clear();
        for (SwimlaneSettingsEntity entity : existing) {
            entityManager.remove(entity);
        }

        for (MtbSwimlaneSettingsDto dto : settingsDtos) {
            if (dto == null) {
                throw new BadRequestException("Swimlane settings entry cannot be null.");
            }
            ObjectType objectType = dto.getObjectType();
            if (objectType == null) {
                throw new BadRequestException("Swimlane settings objectType cannot be null.");
            }
            String normalizedObjectType = objectType.name();
            String objectTypeKey = normalizedObjectType.toLowerCase(Locale.ROOT);
            // Set.add returns false for a key already seen, which marks a duplicate object type.
            if (!settingObjectTypes.add(objectTypeKey)) {
                throw new BadRequestException(
                        "Duplicate swimlane settings for object type %s.".formatted(normalizedObjectType));
            }
            if (!this.repositoryConfigurationValidator.isObjectTypeAllowedForModel(configuration,
                    modelType.toValue(),
                    normalizedObjectType)) {
                throw new BadRequestException(
                        "Object type %s is not allowed for swimlane models.".formatted(normalizedObjectType));
            }
            SwimlaneSettingsEntity settingsEntity = new SwimlaneSettingsEntity(normalizedObjectType);
            settingsEntity.setModelEntity(swimlaneModel);

            List<MtbSwimlaneRelationDto> relationDtos = dto.getRelations();
            if (relationDtos == null) {
                throw new BadRequestException("Swimlane relations cannot be null.");
            }
            Set<String> relationPairs = new HashSet<>();
            for (MtbSwimlaneRelationDto relationDto : relationDtos) {
                if (relationDto == null) {
                    throw new BadRequestException("Swimlane relation entry cannot be null.");
                }
                ObjectType relationObjectType = relationDto.getObjectType();
                CoreEdgeType edgeType = relationDto.getEdgeType();
                String direction = relationDto.getDirection();
                if (relationObjectType == null || edgeType == null || direction == null) {
                    throw new BadRequestException(
                            "Swimlane relation objectType, edgeType and direction are required.");
                }
                String normalizedRelationObjectType = relationObjectType.name();
                String normalizedEdgeType = edgeType.name();
                // Normalizes the direction to FORWARD or REVERSED and refuses anything else.
                String normalizedDirection = validateSwimlaneDirection(direction);
                if (!this.repositoryConfigurationValidator.isObjectTypeAllowedForModel(configuration,
                        modelType.toValue(),
                        normalizedRelationObjectType)) {
                    throw new BadRequestException(
                            "Object type %s is not allowed for swimlane models.".formatted(normalizedRelationObjectType));
                }
                if (!this.repositoryConfigurationValidator.isRelationTypeAllowed(configuration,
                        normalizedEdgeType)) {
                    throw new BadRequestException(
                            "Relation type %s is not allowed.".formatted(normalizedEdgeType));
                }
                // For example, object type A with edge type B gives the key "a|b"; the same pair
                // with the other direction is still a duplicate.
                String relationKey = normalizedRelationObjectType.toLowerCase(Locale.ROOT)
                        + "|" + normalizedEdgeType.toLowerCase(Locale.ROOT);
                if (!relationPairs.add(relationKey)) {
                    throw new BadRequestException(
                            "Duplicate swimlane relation for object %s and relation %s."
                                    .formatted(normalizedRelationObjectType, normalizedEdgeType));
                }

                // New relations are attached to their settings entity, and the settings to the
                // model, only through these collections and back references.
                SwimlaneRelationEntity relationEntity = new SwimlaneRelationEntity(
                        normalizedRelationObjectType,
                        normalizedEdgeType,
                        normalizedDirection);
                relationEntity.setSettingsEntity(settingsEntity);
                settingsEntity.getSwimlaneRelations().add(relationEntity);
            }

            swimlaneModel.getSwimlaneSettings().add(settingsEntity);
        }
    }

    /**
     * Returns the vertex's bounds for a language, creating them when absent. A new entity copies
     * the default-language rectangle, or the first rectangle when no default exists; with no
     * rectangles at all it keeps its constructor values. It is added to the vertex's collection,
     * not persisted directly here.
     */
    private BoundsEntity findOrCreateVertexBounds(VertexEntity vertexEntity, LanguageEntity languageEntity) {
        for (BoundsEntity boundsEntity : vertexEntity.getBoundsEntities()) {
            if (boundsEntity.getLanguageEntity().equals(languageEntity)) {
                return boundsEntity;
            }
        }
        BoundsEntity boundsEntity = new BoundsEntity(vertexEntity, languageEntity);
        BoundsEntity fallback = vertexEntity.getBoundsEntities().stream()
                .filter(candidate -> candidate.getLanguageEntity().isDefaultLanguage())
                .findFirst()
                .or(() -> vertexEntity.getBoundsEntities().stream().findFirst())
                .orElse(null);
        if (fallback != null) {
            boundsEntity.setX(fallback.getX());
            boundsEntity.setY(fallback.getY());
            boundsEntity.setWidth(fallback.getWidth());
            boundsEntity.setHeight(fallback.getHeight());
        }
        vertexEntity.getBoundsEntities().add(boundsEntity);
        return boundsEntity;
    }

    /**
     * Trims and upper-cases before valueOf, so " a " and "A" map to the same constant; a name that
     * matches no constant becomes 400.
     */
    private CoreEdgeType validateEdgeType(String edgeTypeString) {
        try {
            return CoreEdgeType.valueOf(edgeTypeString.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("Invalid edgeType: %s".formatted(edgeTypeString));
        }
    }

    /**
     * Parses an object type in its value form and turns an unknown value into 400 that names the
     * context.
     */
    private ObjectType validateObjectType(String objectTypeString, String context) {
        try {
            return ObjectType.fromValue(objectTypeString);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(
                    "Invalid %s objectType: %s".formatted(context, objectTypeString));
        }
    }

    /**
     * Accepts any case and surrounding whitespace; " forward " becomes "FORWARD".
     */
    private String validateSwimlaneDirection(String direction) {
        String normalized = direction.trim().toUpperCase(Locale.ROOT);
        if (!"FORWARD".equals(normalized) && !"REVERSED".equals(normalized)) {
            throw new BadRequestException(
                    "Invalid swimlane relation direction: %s".formatted(direction));
        }
        return normalized;
    }

    /**
     * Accepts only true or false after trimming and lower-casing; a value such as "yes" is
     * refused.
     */
    private Boolean normalizeSwimlaneBoolean(String value) {
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if ("true".equals(normalized)) {
            return true;
        }
        if ("false".equals(normalized)) {
            return false;
        }
        throw new BadRequestException("Invalid swimlane property value: %s".formatted(value));
    }

    /**
     * Orientation must be AUTO, TOP or LEFT after trimming and upper-casing, and is stored
     * upper-case.
     */
    private String normalizeSwimlaneOrientation(String value) {
        if (value == null) {
            throw new BadRequestException("swimlane.orientation cannot be null.");
        }
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        if (!"AUTO".equals(normalized)
                && !"TOP".equals(normalized)
                && !"LEFT".equals(normalized)) {
            throw new BadRequestException("Invalid swimlane.orientation value: %s".formatted(value));
        }
        return normalized;
    }

    /**
     * Alignment must be LEFT, CENTER or RIGHT after trimming and upper-casing, and is stored
     * upper-case.
     */
    private String normalizeSwimlaneTextAlignment(String value) {
        if (value == null) {
            throw new BadRequestException("swimlane.textAlignment cannot be null.");
        }
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        if (!"LEFT".equals(normalized)
                && !"CENTER".equals(normalized)
                && !"RIGHT".equals(normalized)) {
            throw new BadRequestException(
                    "Invalid swimlane.textAlignment value: %s".formatted(value));
        }
        return normalized;
    }

    /**
     * Rebuilds the list in canonical form, with every entry parsed to an ObjectType and written
     * back as its quoted constant name, joined by commas inside brackets; an empty list becomes
     * "[]".
     */
    private String normalizeSwimlaneReversed(String value) {
        if (value == null) {
            throw new BadRequestException("swimlane.reversed cannot be null.");
        }
        List<ObjectType> types = parseSwimlaneObjectTypeList(value, SWIMLANE_REVERSED_KEY);
        if (types.isEmpty()) {
            return "[]";
        }
        return types.stream()
                .map(type -> "'" + type.name() + "'")
                .collect(Collectors.joining(",", "[", "]"));
    }

    /**
     * Rebuilds the map in canonical form, with constant names in input order, so stored values
     * compare equal regardless of how the client spaced or cased them; an empty map becomes "{}".
     */
    private String normalizeSwimlaneSettings(String value) {
        if (value == null) {
            throw new BadRequestException("swimlane.settings cannot be null.");
        }
        Map<ObjectType, CoreEdgeType> settings = parseSwimlaneSettingsMap(value);
        if (settings.isEmpty()) {
            return "{}";
        }
        return settings.entrySet().stream()
                .map(entry -> "'" + entry.getKey().name() + "':'" + entry.getValue().name() + "'")
                .collect(Collectors.joining(",", "{", "}"));
    }

    /**
     * Parses a bracketed list of quoted object types. After all entries are removed, only commas
     * and whitespace may remain, so "['A' 'B']" is accepted without commas while "['A',B]" is
     * refused because "B" is left over. An empty list "[]" returns an empty list.
     */
    private List<ObjectType> parseSwimlaneObjectTypeList(String value, String context) {
        String trimmed = value.trim();
        if (!trimmed.startsWith("[") || !trimmed.endsWith("]")) {
            throw new BadRequestException("Invalid %s format: %s".formatted(context, value));
        }
        String inner = trimmed.substring(1, trimmed.length() - 1).trim();
        if (inner.isEmpty()) {
            return List.of();
        }
        List<ObjectType> result = new ArrayList<>();
        Matcher matcher = SWIMLANE_LIST_ENTRY.matcher(inner);
        while (matcher.find()) {
            result.add(parseSwimlaneObjectType(matcher.group(1), context));
        }
        // A fresh matcher strips every entry, so anything the entry pattern did not consume shows
        // up as leftover text.
        String leftover = SWIMLANE_LIST_ENTRY.matcher(inner).replaceAll("");
        leftover = leftover.replace(",", "").replaceAll("\\s+", "");
        if (!leftover.isEmpty()) {
            throw new BadRequestException("Invalid %s format: %s".formatted(context, value));
        }
        return result;
    }

    /**
     * Parses a braced map of quoted 'objectType':'edgeType' pairs using the same leftover rule as
     * the list parser. An object type that appears twice is refused, and edge types go through
     * validateEdgeType.
     */
    private Map<ObjectType, CoreEdgeType> parseSwimlaneSettingsMap(String value) {
        String trimmed = value.trim();
        if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) {
            throw new BadRequestException("Invalid swimlane.settings format: %s".formatted(value));
        }
        String inner = trimmed.substring(1, trimmed.length() - 1).trim();
        if (inner.isEmpty()) {
            return Map.of();
        }
        Map<ObjectType, CoreEdgeType> result = new LinkedHashMap<>();
        Matcher matcher = SWIMLANE_SETTINGS_ENTRY.matcher(inner);
        while (matcher.find()) {
            ObjectType objectType = parseSwimlaneObjectType(matcher.group(1), SWIMLANE_SETTINGS_KEY);
            CoreEdgeType edgeType = validateEdgeType(matcher.group(2));
            if (result.containsKey(objectType)) {
                throw new BadRequestException("Duplicate swimlane.settings entry for object type %s."
                        .formatted(objectType.name()));
            }
            result.put(objectType, edgeType);
        }
        String leftover = SWIMLANE_SETTINGS_ENTRY.matcher(inner).replaceAll("");
        leftover = leftover.replace(",", "").replaceAll("\\s+", "");
        if (!leftover.isEmpty()) {
            throw new BadRequestException("Invalid swimlane.settings format: %s".formatted(value));
        }
        return result;
    }

    /**
     * Tries the constant name case-insensitively first and then the value form of the trimmed
     * text; only when both fail is 400 thrown.
     */
    private ObjectType parseSwimlaneObjectType(String value, String context) {
        String trimmed = value.trim();
        try {
            return ObjectType.valueOf(trimmed.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            try {
                return ObjectType.fromValue(trimmed);
            } catch (IllegalArgumentException e) {
                throw new BadRequestException("Invalid %s objectType: %s".formatted(context, value));
            }
        }
    }

    /**
     * The repository configuration is asked about the object type in its value form, and the error
     * message uses that same form.
     */
    private void validateSwimlaneObjectTypeAllowed(IRepositoryConfiguration configuration,
                                                   String modelType,
                                                   ObjectType objectType) {
        String objectTypeValue = objectType.toValue();
        if (!this.repositoryConfigurationValidator.isObjectTypeAllowedForModel(configuration,
                modelType,
                objectTypeValue)) {
            throw new BadRequestException(
                    "Object type %s is not allowed for model %s.".formatted(objectTypeValue, modelType));
        }
    }

    /**
     * A null model type stays null and an unknown one is returned unchanged, so the configuration
     * check decides what to do with it.
     */
    private String normalizeModelTypeForRepositoryConfig(String modelType) {
        if (modelType == null) {
            return null;
        }
        try {
            return ModelType.valueOf(modelType.trim().toUpperCase(Locale.ROOT)).toValue();
        } catch (IllegalArgumentException ignored) {
            return modelType;
        }
    }

    /**
     * Asks the repository configuration whether this edge type, by constant name, is allowed.
     */
    private void validateSwimlaneRelationTypeAllowed(IRepositoryConfiguration configuration,
                                                     CoreEdgeType edgeType) {
        String edgeTypeValue = edgeType.name();
        if (!this.repositoryConfigurationValidator.isRelationTypeAllowed(configuration, edgeTypeValue)) {
            throw new BadRequestException(
                    "Relation type %s is not allowed.".formatted(edgeTypeValue));
        }
    }

    /**
     * Maps a TextStyle constant name, matched case-insensitively, to its stored integer code; an
     * unknown name becomes 400.
     */
    private int parseTextStyle(String textStyleString) {
        try {
            return TextStyle.valueOf(textStyleString.toUpperCase(Locale.ROOT)).toInt();
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("Invalid labelTextStyle: %s".formatted(textStyleString));
        }
    }

    /**
     * Stores a vertex fill color. The space is trimmed and upper-cased. For SRGB, hex wins when
     * present and the components are then ignored; otherwise all three components are required.
     * HSB needs all three transform values. Each branch clears the fields of the other space, so
     * at most one representation is stored.
     */
    private void applyVertexColor(VertexEntity vertexEntity, MtbColorDto colorDto) {
        if (colorDto == null || colorDto.getSpace() == null || colorDto.getSpace().isBlank()) {
            throw new BadRequestException("Color space is required.");
        }
        String space = colorDto.getSpace().trim().toUpperCase(Locale.ROOT);
        if (ColorSpace.SRGB.name().equals(space)) {
            final Color color;
            if (colorDto.getHexRepresentation().isValueProvided()) {
                color = LiveStyles.colorFromHexString(colorDto.getHexRepresentation().getValue());
            } else {
                if (!colorDto.getRed().isValueProvided()
                        || !colorDto.getGreen().isValueProvided()
                        || !colorDto.getBlue().isValueProvided()) {
                    throw new BadRequestException(
                            "SRGB color requires hexRepresentation or red/green/blue values.");
                }
                int red = colorDto.getRed().getValue();
                int green = colorDto.getGreen().getValue();
                int blue = colorDto.getBlue().getValue();
                if (red < 0 || red > 255 || green < 0 || green > 255 || blue < 0 || blue > 255) {
                    throw new BadRequestException("SRGB values must be within 0-255.");
                }
                color = new Color(red, green, blue);
            }
            // The int packs alpha, red, green and blue; for a color built from three components
            // the alpha byte is 255.
            vertexEntity.setTransformRGB(color.getRGB());
            vertexEntity.setTransformHue(null);
            vertexEntity.setTransformSat(null);
            vertexEntity.setTransformBr(null);
            return;
        }
        if (ColorSpace.HSB.name().equals(space)) {
            if (!colorDto.getTransformHue().isValueProvided()
                    || !colorDto.getTransformSaturation().isValueProvided()
                    || !colorDto.getTransformBrightness().isValueProvided()) {
                throw new BadRequestException(
                        "HSB color requires transformHue, transformSaturation and transformBrightness.");
            }
            vertexEntity.setTransformHue(colorDto.getTransformHue().getValue());
            vertexEntity.setTransformSat(colorDto.getTransformSaturation().getValue());
            vertexEntity.setTransformBr(colorDto.getTransformBrightness().getValue());
            vertexEntity.setTransformRGB(null);
            return;
        }
        throw new BadRequestException("Invalid color space: %s".formatted(colorDto.getSpace()));
    }

    /**
     * Unboxes a dash pattern, refusing null entries by index. It requires at least one positive
     * length, matching BasicStroke's rule that dash lengths may not all be zero; for example [0,
     * 0] is refused while [0, 4] is accepted.
     */
    private static float[] toPrimitiveFloatArray(Float[] src) {
        if (src == null || src.length == 0) {
            return new float[0];
        }
        float[] dst = new float[src.length];
        boolean hasPositive = false;
        for (int i = 0; i < src.length; i++) {
            if (src[i] == null) {
                throw new BadRequestException("Dash pattern cannot contain null values at index " + i);
            }
            if (src[i] > 0f) {
                hasPositive = true;
            }
            dst[i] = src[i];
        }
        if (!hasPositive) {
            throw new BadRequestException("Dash pattern must contain at least one positive length.");
        }
        return dst;
    }

    /**
     * Assembles the read DTO. Swimlane settings are set only for SwimlaneModelEntity, and for
     * other models the field keeps the DTO's default.
     */
    private MtbCanvasDto canvasDtoFrom(RepositoryEntity repositoryEntity, ChartModelEntity modelEntity,
                                       List<VertexEntity> vertices, List<EdgeEntity> edges) {
        MtbCanvasDto canvasDto = new MtbCanvasDto();
        canvasDto.setWorkflowState(MtbWorkflowState.fromJson(modelEntity.getWorkflowState()));
        canvasDto.setVertices(InputField.provided(vertices.stream()
                .map(vertex -> vertexDtoFrom(repositoryEntity, vertex))
                .toList()));
        canvasDto.setEdges(InputField.provided(edges.stream()
                .map(edge -> edgeDtoFrom(repositoryEntity, edge))
                .toList()));
        // Lists the layer types that belong to this model's type.
        canvasDto.setLayerZOrder(layerZOrder(repositoryEntity, modelEntity));
        if (modelEntity instanceof SwimlaneModelEntity swimlaneModel) {
            canvasDto.setSwimlaneSettings(swimlaneSettingsFrom(swimlaneModel));
        }
        return canvasDto;
    }

    /**
     * Keeps swimlane-router edges consistent with containment. Every vertex whose innermost
     * containing lane has a relation for its object type gets exactly one edge of the configured
     * type and direction, and router edges between pairs that no longer qualify are deleted. Only
     * pairs that involve an affected vertex are examined, each pair at most once.
     */
    private void updateSwimlaneRelations(ChartModelEntity modelEntity,
                                         Set<VertexEntity> affectedVertices,
                                         boolean forceAllVertices) {
        if (forceAllVertices) {
            // New settings can change the relations of every lane, so every vertex of the model is
            // treated as affected.
            affectedVertices = new HashSet<>(modelEntity.getVertexEntities());
        }
        if (affectedVertices.isEmpty()) {
            return;
        }
        Map<VertexEntity, Map<ObjectType, SwimlaneRelationSpec>> swimlaneRelations =
                buildSwimlaneRelationSpecs(modelEntity);
        List<VertexEntity> allVertices = new ArrayList<>(modelEntity.getVertexEntities());
        List<VertexEntity> swimlaneVertices = new ArrayList<>(swimlaneRelations.keySet());
        // Snapshots each vertex's bounds once, so containment tests do not call getBounds
        // repeatedly.
        Map<VertexEntity, Rectangle> boundsByVertex = allVertices.stream()
                .collect(Collectors.toMap(vertex -> vertex, VertexEntity::getBounds));
        Map<VertexEntity, List<VertexEntity>> innermostContainers =
                computeInnermostSwimlaneContainers(allVertices, swimlaneVertices, boundsByVertex);

        // Only edges with the router id "swimlane.router" are treated as managed, so other edges
        // are never created or deleted here. They are indexed by unordered vertex pair.
        Map<VertexPair, List<EdgeEntity>> swimlaneEdgesByPair = new HashMap<>();
        for (EdgeEntity edge : modelEntity.getEdgeEntities()) {
            if (!"swimlane.router".equals(edge.getRouterID())) {
                continue;
            }
            VertexEntity from = edge.getFromVertexEntity();
            VertexEntity to = edge.getToVertexEntity();
            if (from == null || to == null) {
                continue;
            }
            VertexPair pair = VertexPair.of(from, to);
            swimlaneEdgesByPair.computeIfAbsent(pair, key -> new ArrayList<>()).add(edge);
        }

        Set<VertexPair> reconciledPairs = new HashSet<>();
        for (VertexEntity affectedVertex : affectedVertices) {
            List<VertexEntity> containers = innermostContainers.getOrDefault(affectedVertex, List.of());
            // The other ends are limited to lane vertices when the affected vertex is itself a
            // lane, and otherwise any vertex joined by a swimlane-router edge counts.
            Set<VertexEntity> existingSwimlaneLinks =
                    existingSwimlaneConnections(modelEntity, affectedVertex,
                            swimlaneRelations.containsKey(affectedVertex)
                                    ? swimlaneRelations.keySet()
                                    : new HashSet<>(allVertices));

            for (VertexEntity swimlaneVertex : containers) {
                VertexPair pair = VertexPair.of(swimlaneVertex, affectedVertex);
                // A pair already handled from its other side earlier in this call is skipped.
                if (!reconciledPairs.add(pair)) {
                    continue;
                }
                reconcileSwimlaneRelation(modelEntity,
                        swimlaneEdgesByPair,
                        swimlaneRelations,
                        swimlaneVertex,
                        affectedVertex);
            }

            // Deletes the router edges between the affected vertex and every linked vertex that is
            // not among its current innermost containers.
            for (VertexEntity swimlaneVertex : existingSwimlaneLinks) {
                if (containers.contains(swimlaneVertex)) {
                    continue;
                }
                VertexPair pair = VertexPair.of(swimlaneVertex, affectedVertex);
                if (!reconciledPairs.add(pair)) {
                    continue;
                }
                removeSwimlaneEdgesBetween(modelEntity,
                        swimlaneEdgesByPair,
                        swimlaneVertex,
                        affectedVertex);
            }

            // When the affected vertex is itself a lane, the vertices it now innermost-contains
            // are reconciled, and the router edges to vertices only linked through existing edges
            // are deleted.
            if (swimlaneRelations.containsKey(affectedVertex)) {
                for (VertexEntity candidate : allVertices) {
                    if (candidate.equals(affectedVertex)) {
                        continue;
                    }
                    List<VertexEntity> candidateContainers =
                            innermostContainers.getOrDefault(candidate, List.of());
                    if (candidateContainers.contains(affectedVertex)) {
                        VertexPair pair = VertexPair.of(affectedVertex, candidate);
                        if (!reconciledPairs.add(pair)) {
                            continue;
                        }
                        reconcileSwimlaneRelation(modelEntity,
                                swimlaneEdgesByPair,
                                swimlaneRelations,
                                affectedVertex,
                                candidate);
                    } else if (existingSwimlaneLinks.contains(candidate)) {
                        VertexPair pair = VertexPair.of(affectedVertex, candidate);
                        if (!reconciledPairs.add(pair)) {
                            continue;
                        }
                        removeSwimlaneEdgesBetween(modelEntity,
                                swimlaneEdgesByPair,
                                affectedVertex,
                                candidate);
                    }
                }
            }
        }
    }

    /**
     * Builds, for each lane vertex, a map from object type to the edge type and direction to use.
     * For swimlane models, lanes are the vertices whose object type has a settings entity, and
     * invalid relation rows are logged and skipped. For other models, lanes are vertices whose
     * swimlane flag is true, with settings and reversed read from their properties; any parse
     * error logs a warning and excludes that vertex. A lane with an empty map still counts as a
     * lane.
     */
    private Map<VertexEntity, Map<ObjectType, SwimlaneRelationSpec>> buildSwimlaneRelationSpecs(
            ChartModelEntity modelEntity) {
        Map<VertexEntity, Map<ObjectType, SwimlaneRelationSpec>> swimlaneRelations = new HashMap<>();
        if (modelEntity instanceof SwimlaneModelEntity swimlaneModel) {
            // Settings are keyed by trimmed lower-case object type; when two share a key, the
            // first wins.
            Map<String, SwimlaneSettingsEntity> settingsByObjectType = swimlaneModel.getSwimlaneSettings().stream()
                    .filter(settings -> settings.getObjectType() != null)
                    .collect(Collectors.toMap(
                            settings -> normalizeObjectTypeKey(settings.getObjectType()),
                            settings -> settings,
                            (a, b) -> a));
            for (VertexEntity vertex : modelEntity.getVertexEntities()) {
                ObjectType vertexType = tryParseObjectType(vertex.getSymbolEntity().getObjectType());
                if (vertexType == null) {
                    continue;
                }
                SwimlaneSettingsEntity settings =
                        settingsByObjectType.get(normalizeObjectTypeKey(vertexType.toValue()));
                if (settings == null) {
                    continue;
                }
                Map<ObjectType, SwimlaneRelationSpec> relations = new LinkedHashMap<>();
                for (SwimlaneRelationEntity relationEntity : settings.getSwimlaneRelations()) {
                    if (relationEntity == null) {
                        continue;
                    }
                    try {
                        ObjectType objectType = parseSwimlaneObjectType(relationEntity.getObjectType(),
                                "swimlane relation");
                        CoreEdgeType edgeType = validateEdgeType(relationEntity.getEdgeType());
                        // Only REVERSED, in any case, reverses a relation; every other stored
                        // direction is treated as forward.
                        boolean reversed = "REVERSED".equalsIgnoreCase(relationEntity.getDirection());
                        relations.put(objectType, new SwimlaneRelationSpec(edgeType, reversed));
                    } catch (BadRequestException ex) {
                        LOG.warning("Skipping invalid swimlane relation settings: " + ex.getMessage());
                    }
                }
                swimlaneRelations.put(vertex, relations);
            }
        } else {
            for (VertexEntity vertex : modelEntity.getVertexEntities()) {
                Map<String, String> swimlaneProperties = getSwimlaneProperties(vertex);
                if (swimlaneProperties == null) {
                    continue;
                }
                String swimlaneValue = swimlaneProperties.get(SWIMLANE_KEY);
                try {
                    if (swimlaneValue == null || !Boolean.TRUE.equals(normalizeSwimlaneBoolean(swimlaneValue))) {
                        continue;
                    }
                } catch (BadRequestException ex) {
                    LOG.warning("Skipping invalid swimlane flag for vertex " + vertex.getUuid()
                            + ": " + ex.getMessage());
                    continue;
                }
                Map<ObjectType, CoreEdgeType> settings;
                List<ObjectType> reversed;
                try {
                    // Missing keys default to the empty map and the empty list, so a vertex that
                    // only carries the flag is a lane with no relations.
                    settings = parseSwimlaneSettingsMap(swimlaneProperties.getOrDefault(SWIMLANE_SETTINGS_KEY, "{}"));
                    reversed = parseSwimlaneObjectTypeList(swimlaneProperties.getOrDefault(
                            SWIMLANE_REVERSED_KEY, "[]"), SWIMLANE_REVERSED_KEY);
                } catch (BadRequestException ex) {
                    LOG.warning("Skipping invalid swimlane vertex properties for vertex " + vertex.getUuid()
                            + ": " + ex.getMessage());
                    continue;
                }
                Set<ObjectType> reversedSet = new HashSet<>(reversed);
                Map<ObjectType, SwimlaneRelationSpec> relations = new LinkedHashMap<>();
                for (Map.Entry<ObjectType, CoreEdgeType> entry : settings.entrySet()) {
                    relations.put(entry.getKey(),
                            new SwimlaneRelationSpec(entry.getValue(), reversedSet.contains(entry.getKey())));
                }
                swimlaneRelations.put(vertex, relations);
            }
        }
        return swimlaneRelations;
    }

    /**
     * Returns this vertex's swimlane-provider properties by name, or null when it has none; for a
     * repeated name the later value wins.
     */
    private Map<String, String> getSwimlaneProperties(VertexEntity vertex) {
        if (vertex.getProperties() == null) {
            return null;
        }
        Map<String, String> result = null;
        for (VertexPropertyEntity property : vertex.getProperties()) {
            if (!SWIMLANE_PROVIDER.equals(property.getId().getProviderId())) {
                continue;
            }
            if (result == null) {
                result = new LinkedHashMap<>();
            }
            result.put(property.getId().getPropertyName(), property.getPropertyValue());
        }
        return result;
    }

    /**
     * For each vertex, finds the lane vertices whose bounds fully contain it (Rectangle.contains)
     * and keeps only the innermost ones. For example, lane A at 0,0 of 500x500 and lane B at
     * 100,100 of 200x200 both contain a vertex at 150,150 of 10x10. A contains B, so A counts as
     * an ancestor and the result is [B]. A vertex never counts as its own container.
     */
    private Map<VertexEntity, List<VertexEntity>> computeInnermostSwimlaneContainers(
            List<VertexEntity> vertices,
            List<VertexEntity> swimlaneVertices,
            Map<VertexEntity, Rectangle> boundsByVertex) {
        Map<VertexEntity, List<VertexEntity>> result = new HashMap<>();
        if (swimlaneVertices.isEmpty()) {
            return result;
        }
        for (VertexEntity vertex : vertices) {
            Rectangle vertexBounds = boundsByVertex.get(vertex);
            if (vertexBounds == null) {
                result.put(vertex, List.of());
                continue;
            }
            List<VertexEntity> containers = new ArrayList<>();
            for (VertexEntity swimlaneVertex : swimlaneVertices) {
                if (swimlaneVertex.equals(vertex)) {
                    continue;
                }
                Rectangle swimlaneBounds = boundsByVertex.get(swimlaneVertex);
                if (swimlaneBounds == null) {
                    continue;
                }
                if (swimlaneBounds.contains(vertexBounds)) {
                    containers.add(swimlaneVertex);
                }
            }
            // With zero or one container there is nothing to filter.
            if (containers.size() <= 1) {
                result.put(vertex, containers);
                continue;
            }
            List<VertexEntity> innermost = new ArrayList<>();
            for (VertexEntity container : containers) {
                Rectangle containerBounds = boundsByVertex.get(container);
                boolean isAncestor = false;
                for (VertexEntity other : containers) {
                    if (other.equals(container)) {
                        continue;
                    }
                    Rectangle otherBounds = boundsByVertex.get(other);
                    if (containerBounds != null
                            && otherBounds != null
                            && containerBounds.contains(otherBounds)) {
                        isAncestor = true;
                        break;
                    }
                }
                if (!isAncestor) {
                    innermost.add(container);
                }
            }
            result.put(vertex, innermost);
        }
        return result;
    }

    /**
     * Makes the edges between a lane and another vertex match the lane's relation for that
     * vertex's object type. With no relation, or an object type that cannot be parsed, the
     * existing router edges are deleted. Otherwise exactly one edge of the relation's type is
     * ensured; a reversed relation points from the other vertex to the lane.
     */
    private void reconcileSwimlaneRelation(ChartModelEntity modelEntity,
                                           Map<VertexPair, List<EdgeEntity>> swimlaneEdgesByPair,
                                           Map<VertexEntity, Map<ObjectType, SwimlaneRelationSpec>> swimlaneRelations,
                                           VertexEntity swimlaneVertex,
                                           VertexEntity otherVertex) {
        Map<ObjectType, SwimlaneRelationSpec> relationSpecByObject = swimlaneRelations.get(swimlaneVertex);
        if (relationSpecByObject == null || relationSpecByObject.isEmpty()) {
            removeSwimlaneEdgesBetween(modelEntity, swimlaneEdgesByPair, swimlaneVertex, otherVertex);
            return;
        }
        ObjectType otherType = tryParseObjectType(otherVertex.getSymbolEntity().getObjectType());
        if (otherType == null) {
            removeSwimlaneEdgesBetween(modelEntity, swimlaneEdgesByPair, swimlaneVertex, otherVertex);
            return;
        }
        SwimlaneRelationSpec spec = relationSpecByObject.get(otherType);
        if (spec == null) {
            removeSwimlaneEdgesBetween(modelEntity, swimlaneEdgesByPair, swimlaneVertex, otherVertex);
            return;
        }
        VertexEntity from = spec.reversed ? otherVertex : swimlaneVertex;
        VertexEntity to = spec.reversed ? swimlaneVertex : otherVertex;
        ensureSwimlaneEdge(modelEntity,
                swimlaneEdgesByPair,
                swimlaneVertex,
                otherVertex,
                from,
                to,
                spec.edgeType);
    }

    /**
     * Returns the vertices from the given set that are joined to this vertex by a swimlane-router
     * edge in either direction.
     */
    private Set<VertexEntity> existingSwimlaneConnections(ChartModelEntity modelEntity,
                                                          VertexEntity vertex,
                                                          Set<VertexEntity> swimlaneVertices) {
        Set<VertexEntity> result = new HashSet<>();
        for (EdgeEntity edge : modelEntity.getEdgeEntities()) {
            if (!"swimlane.router".equals(edge.getRouterID())) {
                continue;
            }
            VertexEntity from = edge.getFromVertexEntity();
            VertexEntity to = edge.getToVertexEntity();
            if (from == null || to == null) {
                continue;
            }
            if (from.equals(vertex) && swimlaneVertices.contains(to)) {
                result.add(to);
            } else if (to.equals(vertex) && swimlaneVertices.contains(from)) {
                result.add(from);
            }
        }
        return result;
    }

    /**
     * Keeps the first router edge with the required endpoints and type, deletes every other edge
     * between the pair (wrong direction, wrong type or duplicate), and creates one when none
     * matched. A new edge gets the swimlane router id and no control points, is added to the model
     * and persisted, and the pair index is updated to match.
     */
    private void ensureSwimlaneEdge(ChartModelEntity modelEntity,
                                    Map<VertexPair, List<EdgeEntity>> swimlaneEdgesByPair,
                                    VertexEntity swimlaneVertex,
                                    VertexEntity otherVertex,
                                    VertexEntity fromVertex,
                                    VertexEntity toVertex,
                                    CoreEdgeType edgeType) {
        VertexPair pair = VertexPair.of(swimlaneVertex, otherVertex);
        List<EdgeEntity> edges = swimlaneEdgesByPair.getOrDefault(pair, new ArrayList<>());
        EdgeEntity matching = edges.stream()
                .filter(edge -> edge.getFromVertexEntity().equals(fromVertex)
                        && edge.getToVertexEntity().equals(toVertex)
                        && edgeType.name().equals(edge.getEdgeType()))
                .findFirst()
                .orElse(null);
        // removeSwimlaneEdge always returns true, so each non-matching edge is deleted from the
        // model and also dropped from the list.
        edges.removeIf(edge -> edge != matching && removeSwimlaneEdge(modelEntity, edge));
        if (matching == null) {
            EdgeEntity newEdge = new EdgeEntity(modelEntity, fromVertex, toVertex, edgeType.name());
            newEdge.setRouterID("swimlane.router");
            newEdge.setControlPoints(List.of());
            modelEntity.getEdgeEntities().add(newEdge);
            entityManager.persist(newEdge);
            edges.add(newEdge);
        }
        if (edges.isEmpty()) {
            swimlaneEdgesByPair.remove(pair);
        } else {
            swimlaneEdgesByPair.put(pair, edges);
        }
    }

    /**
     * Deletes every indexed router edge between the pair and drops the pair from the index; a pair
     * with no edges is left alone.
     */
    private void removeSwimlaneEdgesBetween(ChartModelEntity modelEntity,
                                            Map<VertexPair, List<EdgeEntity>> swimlaneEdgesByPair,
                                            VertexEntity swimlaneVertex,
                                            VertexEntity otherVertex) {
        VertexPair pair = VertexPair.of(swimlaneVertex, otherVertex);
        List<EdgeEntity> edges = swimlaneEdgesByPair.get(pair);
        if (edges == null || edges.isEmpty()) {
            return;
        }
        edges.removeIf(edge -> removeSwimlaneEdge(modelEntity, edge));
        if (edges.isEmpty()) {
            swimlaneEdgesByPair.remove(pair);
        }
    }

    /**
     * Removes the edge from the model collection and deletes it; it always returns true so it can
     * serve as a removeIf predicate.
     */
    private boolean removeSwimlaneEdge(ChartModelEntity modelEntity, EdgeEntity edge) {
        modelEntity.getEdgeEntities().remove(edge);
        entityManager.remove(edge);
        return true;
    }

    /**
     * Null yields null without logging; a value that parses neither as a constant name nor as a
     * value logs a warning and yields null.
     */
    private ObjectType tryParseObjectType(String objectTypeValue) {
        if (objectTypeValue == null) {
            return null;
        }
        try {
            return parseSwimlaneObjectType(objectTypeValue, "vertex");
        } catch (BadRequestException ex) {
            LOG.warning("Skipping invalid objectType: " + objectTypeValue);
            return null;
        }
    }

    /**
     * Null becomes the empty string so it can serve as a map key.
     */
    private String normalizeObjectTypeKey(String objectType) {
        return objectType == null ? "" : objectType.trim().toLowerCase(Locale.ROOT);
    }

    private boolean boundsChanged(int oldX, int oldY, int oldWidth, int oldHeight,
                                  VertexEntity vertexEntity) {
        return oldX != vertexEntity.getX()
                || oldY != vertexEntity.getY()
                || oldWidth != vertexEntity.getWidth()
                || oldHeight != vertexEntity.getHeight();
    }

    /**
     * Pairs the edge type to create with its direction; reversed means the edge runs from the
     * contained vertex to the lane.
     */
    private static final class SwimlaneRelationSpec {
        private final CoreEdgeType edgeType;
        private final boolean reversed;

        private SwimlaneRelationSpec(CoreEdgeType edgeType, boolean reversed) {
            this.edgeType = edgeType;
            this.reversed = reversed;
        }
    }

    /**
     * Unordered key for a pair of vertices built from their database ids; ordering the ids makes
     * (a, b) equal (b, a), so ids 7 and 3 both give (3, 7). When either id is null, the ids are
     * kept in the order given.
     */
    private static final class VertexPair {
        private final Long first;
        private final Long second;

        private VertexPair(Long first, Long second) {
            this.first = first;
            this.second = second;
        }

        private static VertexPair of(VertexEntity a, VertexEntity b) {
            Long idA = a.getId();
            Long idB = b.getId();
            if (idA == null || idB == null) {
                return new VertexPair(idA, idB);
            }
            return idA <= idB ? new VertexPair(idA, idB) : new VertexPair(idB, idA);
        }

        /**
         * Two pairs are equal when both ids are equal, with null ids compared by Objects.equals.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            VertexPair that = (VertexPair) o;
            return Objects.equals(first, that.first) && Objects.equals(second, that.second);
        }

        @Override
        public int hashCode() {
            return Objects.hash(first, second);
        }
    }

    /**
     * Stored object types are read with valueOf, so they must be constant names, which is how
     * applySwimlaneSettings writes them.
     */
    private InputField<List<MtbSwimlaneSettingsDto>> swimlaneSettingsFrom(SwimlaneModelEntity swimlaneModel) {
        return InputField.provided(swimlaneModel.getSwimlaneSettings().stream()
                .map(swimlaneSettingsEntity -> new MtbSwimlaneSettingsDto(
                        ObjectType.valueOf(swimlaneSettingsEntity.getObjectType()),
                        swimlaneRelationsFrom(swimlaneSettingsEntity.getSwimlaneRelations())))
                .toList());
    }

    /**
     * Object and edge types are read back by constant name, while the direction string is passed
     * through as stored.
     */
    private List<MtbSwimlaneRelationDto> swimlaneRelationsFrom(Collection<SwimlaneRelationEntity> swimlaneRelations) {
        return swimlaneRelations.stream()
                .map(swimlaneRelationEntity -> new MtbSwimlaneRelationDto(
                        ObjectType.valueOf(swimlaneRelationEntity.getObjectType()),
                        CoreEdgeType.valueOf(swimlaneRelationEntity.getEdgeType()),
                        swimlaneRelationEntity.getDirection()))
                .toList();
    }

    /**
     * Builds a vertex DTO. Uuid, access level, position, size and z-order are always filled; every
     * other field is filled only when the caller can at least read the vertex's symbol. Fields
     * that may be absent are sent as explicit null rather than omitted.
     */
    private MtbVertexDto vertexDtoFrom(RepositoryEntity repositoryEntity, VertexEntity vertexEntity) {
        MtbVertexDto vertexDto = new MtbVertexDto();
        SymbolEntity symbolEntity = vertexEntity.getSymbolEntity();
        AccessLevel accessLevel = accessLevelFor(symbolEntity);

        vertexDto.setUuid(UUID.fromString(vertexEntity.getUuid()));
        vertexDto.setAccessLevel(accessLevel.name());
        vertexDto.setX(InputField.provided(vertexEntity.getX()));
        vertexDto.setY(InputField.provided(vertexEntity.getY()));
        vertexDto.setWidth(InputField.provided(vertexEntity.getWidth()));
        vertexDto.setHeight(InputField.provided(vertexEntity.getHeight()));
        vertexDto.setzOrder(InputField.provided(vertexEntity.getzOrder()));

        if (accessLevel != AccessLevel.NONE) {
            vertexDto.setLabels(InputField.provided(vertexLabelsFrom(vertexEntity)));
            // The symbol's stored object type must be a constant name for valueOf to succeed.
            ObjectType objectType = ObjectType.valueOf(symbolEntity.getObjectType());
            // Descriptions are sent only for TEXT and WEB_COMPONENT vertices.
            if (objectType == ObjectType.TEXT || objectType == ObjectType.WEB_COMPONENT) {
                vertexDto.setDescriptions(InputField.provided(descriptionsFrom(symbolEntity)));
            }
            vertexDto.setVersionLocked(InputField.provided(symbolEntity.isRevisionLocked()));
            vertexDto.setSizeRatio(InputField.provided(vertexEntity.getSizeRatio()));
            vertexDto.setLockProportions(InputField.provided(vertexEntity.isLockProportions()));
            vertexDto.setCenterLabel(InputField.provided(vertexEntity.isCenterLabel()));
            vertexDto.setLabelTextFont(InputField.provided(vertexEntity.getLabelTextFont()));
            vertexDto.setLabelTextSize(InputField.provided(vertexEntity.getLabelTextSize()));
            vertexDto.setLabelTextStyle(InputField.provided(TextStyle.textStyleFrom(vertexEntity.getLabelTextStyle())));
            vertexDto.setLabelTextColor(InputField.provided(
                    ColorScheme.hexFrom(vertexEntity.getLabelTextColor())));
            vertexDto.setManualLabelColor(InputField.provided(vertexEntity.isManualLabelColor()));
            vertexDto.setShowLabel(InputField.provided(vertexEntity.isShowLabel()));

            // Passing the vertex lets imageFrom clear a reference to an image that no longer
            // exists while the canvas is being read.
            String imageUrl = imageFrom(repositoryEntity, vertexEntity, this.userImageBean);
            vertexDto.setImage(imageUrl != null
                    ? InputField.provided(imageUrl)
                    : InputField.explicitNull());

            MtbStrokeDto borderDto = vertexBorderFrom(vertexEntity, repositoryEntity);
            vertexDto.setBorder(borderDto != null
                    ? InputField.provided(borderDto)
                    : InputField.explicitNull());

            MtbColorDto colorDto = vertexColorFrom(vertexEntity, repositoryEntity);
            vertexDto.setColor(colorDto != null
                    ? InputField.provided(colorDto)
                    : InputField.explicitNull());
            // Derived for reading: true when either an RGB or an HSB transform is stored.
            vertexDto.setManualColor(InputField.provided(vertexEntity.getTransformRGB() != null
                    || vertexEntity.getTransformHue() != null));

            vertexDto.setLocked(InputField.provided(vertexEntity.isLocked()));
            vertexDto.setLayer(vertexEntity.getLayer() != null
                    ? InputField.provided(UUID.fromString(vertexEntity.getLayer().getLayerType().getUuid()))
                    : InputField.explicitNull());

            vertexDto.setHolder(InputField.provided(vertexEntity.isElidable()));
            vertexDto.setOwningDataObject(InputField.provided(vertexEntity.isOwningDataObject()));
            vertexDto.setBreakdowns(InputField.provided(
                    symbolEntity.getBreakdowns().stream()
                            .map(BreakDownEntity::getModelEntity)
                            .map(ChartModelEntity::getUuid)
                            .toList()));

            vertexDto.setHasInformation(InputField.provided(hasInformation(symbolEntity)));
            vertexDto.setHasDocument(InputField.provided(!symbolEntity.getExternalDocLinks().isEmpty()));
            vertexDto.setSymbol(InputField.provided(UUID.fromString(symbolEntity.getUuid())));
            vertexDto.setObjectType(InputField.provided(objectType));
            vertexDto.setPrefix(symbolEntity.getPrefix() != null
                    ? InputField.provided(symbolEntity.getPrefix())
                    : InputField.explicitNull());

            AlternativeObjectType alternativeObjectType = alternativeObjectTypeFrom(symbolEntity);
            vertexDto.setAlternativeSymbol(alternativeObjectType != null
                    ? InputField.provided(alternativeObjectType)
                    : InputField.explicitNull());

            vertexDto.setProperties(propertiesFrom(vertexEntity.getProperties()));
        }
        return vertexDto;
    }

    /**
     * Groups properties into provider, then name, then value; an empty collection is sent as
     * explicit null. A provider holding the same name twice raises IllegalStateException.
     */
    private InputField<Map<String, Map<String, String>>> propertiesFrom(Collection<VertexPropertyEntity> properties) {
        if (properties.isEmpty()) {
            return InputField.explicitNull();
        }
        return InputField.provided(
                properties.stream().collect(Collectors.groupingBy(
                        property -> property.getId().getProviderId(),
                        Collectors.toMap(
                                property -> property.getId().getPropertyName(),
                                VertexPropertyEntity::getPropertyValue,
                                (a, b) -> { throw new IllegalStateException("Duplicate propertyName for providerId"); }
                        )))
        );
    }

    /**
     * Both checks always run, and a write grant overrides a read grant, so a writable symbol gets
     * WRITE. Permissions are checked against the symbol's own repository id.
     */
    private AccessLevel accessLevelFor(SymbolEntity symbolEntity) {
        AccessLevel accessLevel = AccessLevel.NONE;
        if (accessBean.isSymbolReadable(symbolEntity.getRepositoryEntity().getId(),
                symbolEntity.getId()))
            accessLevel = AccessLevel.READ;

        if (accessBean.isSymbolWritable(symbolEntity.getRepositoryEntity().getId(),
                symbolEntity.getId()))
            accessLevel = AccessLevel.WRITE;
        return accessLevel;
    }

    /**
     * Builds a full edge DTO: the type normalized by EdgeBean, router, label style, breakdown
     * model uuids, endpoint uuids, control points, labels and the stroke resolved by
     * edgeStrokeFrom.
     */
    private MtbEdgeDto edgeDtoFrom(RepositoryEntity repositoryEntity, EdgeEntity edgeEntity) {
        MtbEdgeDto edgeDto = new MtbEdgeDto();
        edgeDto.setUuid(UUID.fromString(edgeEntity.getUuid()));
        CoreEdgeType edgeType = EdgeBean.edgeTypeFrom(edgeEntity.getEdgeType());
        edgeDto.setEdgeType(InputField.provided(edgeType.name()));
        edgeDto.setRouter(InputField.provided(edgeEntity.getRouterID()));
        edgeDto.setHideArrow(InputField.provided(edgeEntity.isHideArrows()));
        edgeDto.setLabelTextFont(InputField.provided(edgeEntity.getLabelTextFont()));
        edgeDto.setLabelTextSize(InputField.provided(edgeEntity.getLabelTextSize()));
        edgeDto.setLabelTextStyle(InputField.provided(TextStyle.textStyleFrom(edgeEntity.getLabelTextStyle())));
        edgeDto.setLabelTextColor(InputField.provided(
                ColorScheme.hexFrom(edgeEntity.getLabelTextColor())));
        edgeDto.setManualLabelColor(InputField.provided(edgeEntity.isManualLabelColor()));
        edgeDto.setRotateLabel(InputField.provided(edgeEntity.isRotateLabel()));
        edgeDto.setBreakdowns(InputField.provided(
                edgeEntity.getBreakdowns().stream()
                        .map(BreakDownEntity::getModelEntity)
                        .map(ChartModelEntity::getUuid)
                        .toList()));
        edgeDto.setFromVertex(InputField.provided(UUID.fromString(edgeEntity.getFromVertexEntity().getUuid())));
        edgeDto.setToVertex(InputField.provided(UUID.fromString(edgeEntity.getToVertexEntity().getUuid())));
        edgeDto.setPoints(InputField.provided(edgeEntity.getControlPoints().stream()
                .map(IntPoint::new)
                .toList()));
        edgeDto.setLabels(InputField.provided(edgeLabelsFrom(edgeEntity)));
        MtbStrokeDto borderDto = edgeStrokeFrom(edgeEntity, edgeType, repositoryEntity);
        edgeDto.setStroke(InputField.provided(borderDto));
        return edgeDto;
    }

    /**
     * Returns the uuids of the layer types whose model type equals this model's, sorted by
     * ascending z-order; a null collection gives an empty list.
     */
    private List<String> layerZOrder(RepositoryEntity repositoryEntity,
                                    ChartModelEntity modelEntity) {
        if (repositoryEntity.getLayerTypes() == null) {
            return List.of();
        }
        String modelType = modelEntity.getModelType();
        return repositoryEntity.getLayerTypes().stream()
                .filter(layerType -> Objects.equals(modelType, layerType.getModelType()))
                .sorted(Comparator.comparingInt(LayerTypeEntity::getZOrder))
                .map(LayerTypeEntity::getUuid)
                .toList();
    }

    /**
     * Resolves a vertex fill color in order of precedence: a stored RGB transform, then a stored
     * HSB transform, then the color scheme's color for the symbol's object type. It returns null
     * when none applies or the scheme entry has no color.
     */
    public static MtbColorDto vertexColorFrom(
            VertexEntity vertexEntity, RepositoryEntity repositoryEntity) {
        if (vertexEntity.getTransformRGB() != null) {
            Color color = new Color(vertexEntity.getTransformRGB());
            return new MtbColorDto(
                    ColorSpace.SRGB.name(),
                    InputField.provided(color.getRed()),
                    InputField.provided(color.getGreen()),
                    InputField.provided(color.getBlue()),
                    InputField.provided(ColorScheme.hexFrom(vertexEntity.getTransformRGB())));
        } else if (vertexEntity.getTransformHue() != null) {
            return new MtbColorDto(
                    ColorSpace.HSB.name(),
                    InputField.provided(vertexEntity.getTransformHue()),
                    InputField.provided(vertexEntity.getTransformSat()),
                    InputField.provided(vertexEntity.getTransformBr()));
        } else if (repositoryEntity.getColorScheme() != null) {
            ColorScheme colorScheme = ColorScheme.parse(repositoryEntity.getColorScheme().getSchemeData());
            ObjectType objectType = ObjectType.fromValue(vertexEntity.getSymbolEntity().getObjectType());
            return colorScheme.getSymbol(objectType)
                    .map(colorSchemeSymbol -> {
                        if (colorSchemeSymbol.color() == null) {
                            return null;
                        }
                        Color symbolColor = LiveStyles.colorFromHexString(colorSchemeSymbol.color());
                        return new MtbColorDto(
                                ColorSpace.SRGB.name(),
                                InputField.provided(symbolColor.getRed()),
                                InputField.provided(symbolColor.getGreen()),
                                InputField.provided(symbolColor.getBlue()),
                                InputField.provided(colorSchemeSymbol.color()));
                    })
                    .orElse(null);
        }
        return null;
    }

    /**
     * Returns the stored border unless it is null or the literal "null:null", which is treated as
     * no border, and otherwise falls back to the color scheme's border for the object type. No
     * edge type is passed, so a stored border must carry its own color or the helper throws
     * IllegalStateException.
     */
    public static MtbStrokeDto vertexBorderFrom(
            VertexEntity vertexEntity, RepositoryEntity repositoryEntity) {
        if (vertexEntity.getBorder() != null
                && !Objects.equals(vertexEntity.getBorder(), "null:null")) {
            return mtbStrokeDtoFrom(vertexEntity.getBorder(), null);
        } else if (repositoryEntity.getColorScheme() != null) {
            ColorScheme colorScheme = ColorScheme.parse(repositoryEntity.getColorScheme().getSchemeData());
            ObjectType objectType = ObjectType.fromValue(vertexEntity.getSymbolEntity().getObjectType());
            return colorScheme.getSymbol(objectType)
                    .map(colorSchemeSymbol -> {
                        ColorScheme.ColorSchemeStroke border = colorSchemeSymbol.border();
                        return border != null ? mtbStrokeDtoFrom(border) : null;
                    })
                    .orElse(null);
        }
        return null;
    }

    /**
     * Parses a stored stroke string with LiveStyles.parseStroke. The color comes from the stroke,
     * else from the edge type's default, else IllegalStateException is thrown; the hex text is
     * kept as stored when it came from the stroke.
     */
    private static MtbStrokeDto mtbStrokeDtoFrom(String stroke, CoreEdgeType edgeType) {
        MtbLiveStrokeDto liveStrokeDto = LiveStyles.parseStroke(stroke);

        final String hexColor;
        final Color color;

        if (liveStrokeDto.getColor() != null) {
            hexColor = liveStrokeDto.getColor();
            color = LiveStyles.colorFromHexString(hexColor);
        } else if (edgeType != null) {
            color = edgeType.getDefaultColor();
            hexColor = ColorScheme.hexFrom(color.getRGB());
        } else {
            throw new IllegalStateException(
                    "A stroke must have a color either from a custom stroke or from a default edge color.");
        }

        MtbColorDto colorDto = new MtbColorDto(ColorSpace.SRGB.name(),
                InputField.provided(color.getRed()),
                InputField.provided(color.getGreen()),
                InputField.provided(color.getBlue()),
                InputField.provided(hexColor));
        return new MtbStrokeDto(InputField.ofNullable(liveStrokeDto.getDashes()),
                liveStrokeDto.getWidth(),
                colorDto);
    }

    /**
     * Converts a color-scheme stroke to a DTO, parsing its hex color; a null dash pattern becomes
     * a not-provided field through ofNullable.
     */
    public static MtbStrokeDto mtbStrokeDtoFrom(ColorScheme.ColorSchemeStroke colorSchemeStroke) {
        Color color = LiveStyles.colorFromHexString(colorSchemeStroke.color());
        return new MtbStrokeDto(InputField.ofNullable(colorSchemeStroke.dashPattern()),
                colorSchemeStroke.width(),
                mtbColorDtoFrom(color));
    }

    /**
     * Wraps an AWT color as an SRGB DTO carrying both its components and its hex form.
     */
    private static MtbColorDto mtbColorDtoFrom(Color color) {
        return new MtbColorDto(ColorSpace.SRGB.name(),
                InputField.provided(color.getRed()),
                InputField.provided(color.getGreen()),
                InputField.provided(color.getBlue()),
                InputField.provided(ColorScheme.hexFrom(color.getRGB())));
    }

    /**
     * Boxes a primitive dash array element by element; null or empty gives the shared empty array.
     */
    private static Float[] toFloatObjectArray(float[] src) {
        if (src == null || src.length == 0) {
            return EMPTY_FLOAT_OBJECT_ARRAY;
        }
        Float[] dst = new Float[src.length];
        for (int i = 0; i < src.length; i++) {
            dst[i] = src[i];
        }
        return dst;
    }

    /**
     * Public form used when reading a vertex; because the vertex is passed on, a dangling image
     * reference is cleared from the vertex and the repository.
     */
    public static String imageFrom(RepositoryEntity repositoryEntity,
                                   VertexEntity vertexEntity,
                                   UserImageBean userImageBean) {
        if (vertexEntity.getImageName() == null) {
            return null;
        }
        return imageFrom(vertexEntity.getImageName(),
                repositoryEntity,
                userImageBean,
                vertexEntity);
    }

    /**
     * Form for image names not tied to a vertex; a missing image simply yields null and nothing is
     * cleared.
     */
    public static String imageFrom(String imageName,
                                   RepositoryEntity repositoryEntity,
                                   UserImageBean userImageBean) {
        if (imageName == null) {
            return null;
        }
        return imageFrom(imageName, repositoryEntity, userImageBean, null);
    }

    /**
     * Maps a stored image name to a client URL. "mt:image/U" splits into "mt:image" and "U" and
     * becomes "/repositories/R/images/U" when the image exists. A name starting with "icon" goes
     * to IconBean. A name without any "/" or with an unknown prefix is a server error, since only
     * this bean writes these names.
     */
    private static String imageFrom(String imageName,
                                   RepositoryEntity repositoryEntity,
                                   UserImageBean userImageBean,
                                   VertexEntity vertexEntity) {
        String[] split = imageName.split("/");
        String protocol = split[0];
        if (split.length > 1) {
            if (protocol.startsWith("icon")) {
                try {
                    return IconBean.toCanvasIconUrl(imageName);
                } catch (IllegalArgumentException e) {
                    throw new InternalServerErrorException(
                            "Invalid icon URL: " + imageName, e);
                }
            }
            if (protocol.startsWith("mt:image")) {
                String imageUuidString = split[split.length - 1];
                try {
                    UUID imageUuid = UUID.fromString(imageUuidString);
                    // When the image has gone and a vertex is known, every reference to it in the
                    // repository is cleared, this vertex's own field is nulled and a warning is
                    // logged; the caller receives null either way.
                    if (userImageBean.getUserImageByUuid(
                            repositoryEntity.getId(), imageUuid) == null) {
                        if (vertexEntity != null) {
                            int cleanedReferences = userImageBean.clearVertexImageReferences(
                                    repositoryEntity, imageUuid);
                            vertexEntity.setImageName(null);
                            Logger.getLogger(CanvasBean.class.getName()).warning(
                                    "Vertex with id %s in repository %s refers to missing image %s. "
                                            .formatted(
                                                    vertexEntity.getUuid(),
                                                    repositoryEntity.getUuid(),
                                                    imageUuidString)
                                            + "Cleared " + cleanedReferences
                                            + " stale vertex image references."
                            );
                        }
                        return null;
                    }
                    return "/repositories/%s/images/%s"
                            .formatted(repositoryEntity.getUuid(),
                                    imageUuidString);
                } catch (IllegalArgumentException e) {
                    throw new InternalServerErrorException(
                            "Invalid image UUID: " + imageUuidString);
                }
            }
            throw new InternalServerErrorException(
                    "Unknown image protocol in image URL: " + imageName);
        } else {
            throw new InternalServerErrorException(
                    "Invalid image URL: " + imageName);
        }
    }

    /**
     * TEXT symbols never report information. Other symbols report it when they have external
     * document links or at least one rich-text attribute with visible content.
     */
    private boolean hasInformation(SymbolEntity symbolEntity) {
        if (symbolEntity.getObjectType()
                .equalsIgnoreCase(ObjectType.TEXT.toValue())) {
            return false;
        }
        if (!symbolEntity.getExternalDocLinks().isEmpty()) {
            return true;
        }
        if (hasNonEmptyRichTextAttribute(symbolEntity)) {
            return true;
        }
        return false;
    }

    /**
     * Rich-text attributes are recognized by their data type, compared case-insensitively.
     */
    private boolean hasNonEmptyRichTextAttribute(SymbolEntity symbolEntity) {
        return symbolEntity.getAttributes().stream()
                .filter(attribute -> attribute.getDescriptionTypeEntity().getDataType()
                        .equalsIgnoreCase(
                                DescriptionDataType.RICH_TEXT.toValue()
                        )
                )
                .anyMatch(attribute -> !isRichTextAttributeEmpty(attribute));
    }

    /**
     * An attribute counts as empty only when every language's text is empty; an attribute with no
     * languages counts as empty too.
     */
    private boolean isRichTextAttributeEmpty(
            DescriptionEntity descriptionEntity) {
        return descriptionEntity.getLanguages().stream()
                .map(DescriptionLanguageEntity::getLanguageEntity)
                .map(descriptionEntity::getText)
                .allMatch(this::isRichTextAttributeTextEmpty);
    }

    /**
     * Text is empty when stripping tags leaves only whitespace and it contains no "img src", so
     * "<p> </p>" is empty while "<p><img src='x'></p>" is not.
     */
    private boolean isRichTextAttributeTextEmpty(String text) {
        if (text == null) return true;

        return HTML_STRIPPER.matcher(text).replaceAll("").trim().isEmpty()
                && !text.toLowerCase().contains("img src");
    }

    /**
     * Builds one label per language of the symbol, keyed by language uuid, with titles from the
     * symbol and geometry from the vertex's bounds for that language.
     */
    private Map<UUID, MtbLabelDto> vertexLabelsFrom(VertexEntity vertexEntity) {
        return vertexEntity.getSymbolEntity().getLanguages().stream()
                .collect(Collectors.toMap(
                        vertexLanguage -> UUID.fromString(vertexLanguage.getLanguageEntity().getUuid()),
                        vertexLanguage -> {
                            Rectangle bounds =
                                    vertexEntity.getLabelBounds(vertexLanguage.getLanguageEntity());
                            SymbolEntity symbolEntity = vertexEntity.getSymbolEntity();
                            return labelFrom(
                                    symbolEntity.getTitle(vertexLanguage.getLanguageEntity()),
                                    symbolEntity.getRawTitle(vertexLanguage.getLanguageEntity()),
                                    vertexLanguage.isTranslated(),
                                    vertexLanguage.getLanguageEntity(),
                                    bounds);
                        }));
    }

    /**
     * Takes the first attribute whose data type equals the rich-text type string exactly, case
     * included, and maps each of its languages to its text; with no such attribute the map is
     * empty.
     */
    private Map<UUID, MtbVertexDto.MtbVertexDescriptionDto> descriptionsFrom(SymbolEntity symbolEntity) {
        return symbolEntity.getAttributes().stream()
                .filter(attr -> "se.pelrabex.rich.text"
                        .equals(attr.getDescriptionTypeEntity().getDataType()))
                .findFirst()
                .map(DescriptionEntity::getLanguages)
                .stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(
                        descriptionLanguage -> UUID.fromString(descriptionLanguage.getLanguageEntity().getUuid()),
                        descriptionLanguage -> new MtbVertexDto.MtbVertexDescriptionDto(descriptionLanguage.getText())
                ));
    }

    /**
     * Builds one label per edge language, keyed by language uuid, with the edge's own titles and
     * label bounds.
     */
    private Map<UUID, MtbLabelDto> edgeLabelsFrom(EdgeEntity edgeEntity) {
        return edgeEntity.getLanguages().stream()
                .collect(Collectors.toMap(
                        edgeLanguage -> UUID.fromString(edgeLanguage.getLanguageEntity().getUuid()),
                        edgeLanguage -> {
                            Rectangle bounds = edgeEntity.getLabelBounds(edgeLanguage.getLanguageEntity());
                            return labelFrom(
                                    edgeEntity.getTitle(edgeLanguage.getLanguageEntity()),
                                    edgeEntity.getRawTitle(edgeLanguage.getLanguageEntity()),
                                    edgeLanguage.isTranslated(),
                                    edgeLanguage.getLanguageEntity(),
                                    bounds);
                        }));
    }

    /**
     * A blank or null title is sent as "", a null raw title as explicit null, and missing bounds
     * leave all four geometry fields not provided. The translated flag is omitted for the default
     * language.
     */
    private MtbLabelDto labelFrom(String title, String rawTitle, boolean isTranslated,
                                  LanguageEntity languageEntity,
                                  Rectangle bounds) {
        InputField<String> rawTitleInputField =
                rawTitle == null ? InputField.explicitNull() : InputField.provided(rawTitle);
        String labelTitle;
        if (title == null || title.isBlank()) {
            labelTitle = "";
        } else {
            labelTitle = title;
        }
        InputField<Integer> labelX =
                bounds == null ? InputField.notProvided() : InputField.provided(bounds.x);
        InputField<Integer> labelY =
                bounds == null ? InputField.notProvided() : InputField.provided(bounds.y);
        InputField<Integer> labelWidth =
                bounds == null ? InputField.notProvided() : InputField.provided(bounds.width);
        InputField<Integer> labelHeight =
                bounds == null ? InputField.notProvided() : InputField.provided(bounds.height);
        return new MtbLabelDto(
                InputField.provided(labelTitle),
                rawTitleInputField,
                labelX,
                labelY,
                labelWidth,
                labelHeight,
                languageEntity.isDefaultLanguage()
                        ? InputField.notProvided()
                        : InputField.provided(isTranslated));
    }

    /**
     * Returns null when the object type defines no alternatives. Otherwise the stored alternative
     * is parsed, and IllegalStateException is thrown when it is not one of the alternatives its
     * object type allows.
     */
    private AlternativeObjectType alternativeObjectTypeFrom(SymbolEntity symbolEntity) {
        ObjectType objectType = ObjectType.valueOf(symbolEntity.getObjectType());

        if (objectType.getAlternativeObjectTypes() == null
                || objectType.getAlternativeObjectTypes().isEmpty()) {
            return null;
        }

        AlternativeObjectType alternativeObjectType = AlternativeObjectType.fromValue(
                symbolEntity.getAlternativeSymbol());

        if (objectType.hasAlternativeObjectType(alternativeObjectType)) {
            return alternativeObjectType;
        }

        throw new IllegalStateException(
                ("Object of type %s does now have an alternative type %s.")
                        .formatted(objectType.toString(),
                                alternativeObjectType.toString()));
    }
}
