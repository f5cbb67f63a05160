/*
 * Creates, deletes, reads and patches chart edges (links between two vertices of a model) and
 * stores them through JPA inside container transactions. Creation runs checks on access,
 * repository, model and the repository configuration, then fills a new entity from the DTO and
 * persists it. After that it adds breakdown links and stamps the model and repository as modified.
 * The patch methods act on an existing entity and read each InputField in one of three states: not
 * provided (left alone), explicit null (mostly rejected) or provided (applied). Control points are
 * checked against the router id, and the first and last points must lie inside the from-vertex and
 * to-vertex bounds.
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

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import se.pelrabex.config.repository.IRepositoryConfiguration;
import se.pelrabex.mt.backend.dto.MtbColorDto;
import se.pelrabex.mt.backend.dto.MtbEdgeDto;
import se.pelrabex.mt.backend.dto.MtbLabelDto;
import se.pelrabex.mt.backend.dto.MtbStrokeDto;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.ObjectType;
import se.pelrabex.mt.backend.dto.enums.CoreEdgeType;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.ejb.ColorScheme;
import se.pelrabex.mt.backend.ejb.ColorSpace;
import se.pelrabex.mt.backend.ejb.TextStyle;
import se.pelrabex.mt.backend.ejb.beans.live.LiveStyles;
import se.pelrabex.mt.backend.utils.IntPoint;
import se.pelrabex.mt.backend.web.db.entities.BoundsEntity;
import se.pelrabex.mt.backend.web.db.entities.BreakDownEntity;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.EdgeEntity;
import se.pelrabex.mt.backend.web.db.entities.EdgeLanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity;
import se.pelrabex.mt.backend.web.db.entities.VertexEntity;
import se.pelrabex.mt.tools.xml.BorderParser;

/**
 * REQUIRED makes every public method join the caller's transaction or start one, so all entity
 * changes made in one call are committed or rolled back together.
 */
@Stateless
@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
public class EdgeBean
{

	/**
	 * Shared zero-length result for an absent or empty dash pattern, so no new empty array is
	 * built on each call.
	 */
	private static final float[] EMPTY_PRIMITIVE_FLOAT_ARRAY = new float[0];

	@PersistenceContext(unitName = "mt-backend")
	EntityManager entityManager;
	@Inject
	private RepositoryBean       repositoryBean;
	@Inject
	private ModelBean            modelBean;
	@Inject
	private VertexBean           vertexBean;
	@Inject
	private LanguageBean         languageBean;
	@Inject
	private LoggingBean          auditLogger;
	@Inject
	AccessBean accessBean;
	@Inject
	private RepositoryConfigurationBean         configurationBean;
	@Inject
	private RepositoryConfigurationValidator configurationValidator;

	/**
	 * Runs the named query with both UUIDs passed as strings and keeps only the first row, giving
	 * an empty Optional when nothing matches.
	 */
	public Optional<EdgeEntity> findEdgeInLatestModelVersion(UUID repositoryUuid, UUID edgeUuid)
	{
		return entityManager.createNamedQuery("EdgeEntity.getEdgesInRepositoryByUuid", EdgeEntity.class)
				.setParameter("repositoryUuid", repositoryUuid.toString())
				.setParameter("edgeUuid", edgeUuid.toString())
				.getResultList()
				.stream()
				.findFirst();
	}

	/**
	 * The access check comes before any lookup, so a caller without access gets 403 whether or not
	 * the model exists.
	 */
	public MtbEdgeDto createEdge(UUID repositoryUuid, UUID modelUuid, MtbEdgeDto dto)
	{
		if (!accessBean.isAllowedAccessTo(repositoryUuid))
			throw new ForbiddenException("Access to repository with id %s is not permitted.".formatted(repositoryUuid));


		RepositoryEntity repository = repositoryBean.validateAndGetRepository(repositoryUuid);
		ChartModelEntity model = modelBean.validateAndGetModel(modelUuid, repositoryUuid);
		// The model must accept content changes before anything is built or persisted.
		modelBean.validateModelContentUpdateAllowed(repositoryUuid, model);

		IRepositoryConfiguration configuration = configurationBean.getRepositoryConfiguration(repositoryUuid);
		// A null configuration means no relation-type restriction applies; otherwise the edge type
		// string must be allowed by it.
		if (configuration != null && !configurationValidator.isRelationTypeAllowed(configuration, dto.getEdgeType().getValue())) {
			throw new BadRequestException("%s is not allowed by the repository configuration".formatted(dto.getEdgeType().getValue()));
		}
		EdgeEntity newEdge = new EdgeEntity();
		newEdge.setModelEntity(model);

		// All fields, labels and bounds are filled before persist; a BadRequestException thrown
		// while filling leaves the new entity unpersisted.
		applyDtoToEntity(newEdge, dto, model, repository);
		entityManager.persist(newEdge);
		// Runs after persist, so the BreakDownEntity rows it persists point at an edge that is
		// already managed; if breakdowns are not provided it changes nothing.
		applyEdgeBreakdownsPatch(dto, newEdge, repositoryUuid);

		// A single Instant is used for both model and repository, so their modification times
		// match exactly.
		Instant now = Instant.now();
		model.setLastModified(now);
		repository.setLastModifiedDate(now);
		model.setHistoryEdited(true);
		model.setLastModifiedBy(accessBean.getCallingUser());

		auditLogger.logCreate(EdgeEntity.class.getSimpleName(), newEdge.getUuid());
		return entityToDto(newEdge, repository);
	}

	/**
	 * Removes an edge after checking access, that the edge exists, and that it belongs to the
	 * given model.
	 */
	public void deleteEdge(UUID repositoryUuid, UUID modelUuid, UUID edgeUuid)
	{
				if (!accessBean.isAllowedAccessTo(repositoryUuid))
			throw new ForbiddenException("Access to repository with id %s is not permitted.".formatted(repositoryUuid));


		RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
		EdgeEntity edge = findEdgeInLatestModelVersion(repositoryUuid, edgeUuid)
				.orElseThrow(NotFoundException::new);

		ChartModelEntity modelEntity = edge.getModelEntity();
		// An edge that exists but belongs to a different model gets the same 404 as a missing
		// edge.
		if (modelEntity == null || !modelEntity.getUuid().equals(modelUuid.toString()))
		{
			throw new NotFoundException();
		}

		// Checked only after the edge is found, so a missing edge gives 404 before any model-state
		// error.
		modelBean.validateModelContentUpdateAllowed(repositoryUuid, modelEntity);
		entityManager.remove(edge);

		Instant now = Instant.now();
		modelEntity.setLastModified(now);
		repositoryEntity.setLastModifiedDate(now);
		modelEntity.setHistoryEdited(true);
		modelEntity.setLastModifiedBy(accessBean.getCallingUser());

		auditLogger.logDelete(EdgeEntity.class.getSimpleName(), edge.getUuid());
	}

	/**
	 * Builds a DTO with every field marked provided, reading straight from the entity. The
	 * repository is passed on for stroke building.
	 */
	public MtbEdgeDto entityToDto(EdgeEntity edgeEntity, RepositoryEntity repositoryEntity)
	{
		MtbEdgeDto dto = new MtbEdgeDto();

		dto.setUuid(UUID.fromString(edgeEntity.getUuid()));

		dto.setEdgeType(InputField.provided(edgeEntity.getEdgeType()));
		dto.setRouter(InputField.provided(edgeEntity.getRouterID()));


		dto.setHideArrow(InputField.provided(edgeEntity.isHideArrows()));
		dto.setLabelTextFont(InputField.provided(edgeEntity.getLabelTextFont()));
		dto.setLabelTextSize(InputField.provided(edgeEntity.getLabelTextSize()));

		dto.setLabelTextStyle(InputField.provided(TextStyle.textStyleFrom(edgeEntity.getLabelTextStyle())));

		dto.setLabelTextColor(InputField.provided(ColorScheme.hexFrom(edgeEntity.getLabelTextColor())));


		dto.setManualLabelColor(InputField.provided(edgeEntity.isManualLabelColor()));

		// edgeTypeFrom throws a 500 when the stored type string matches no CoreEdgeType, so a bad
		// database value fails here rather than being sent out.
		CoreEdgeType edgeType = edgeTypeFrom(edgeEntity.getEdgeType());

		MtbStrokeDto borderDto = CanvasBean.edgeStrokeFrom(edgeEntity, edgeType, repositoryEntity);
		dto.setStroke(InputField.provided(borderDto));
		dto.setRotateLabel(InputField.provided(edgeEntity.isRotateLabel()));

		// Breakdowns whose target model is null are skipped, so the list holds only real
		// target-model UUIDs.
		dto.setBreakdowns(InputField.provided(edgeEntity.getBreakdowns()
				.stream()
				.map(BreakDownEntity::getModelEntity)
				.filter(Objects::nonNull)
				.map(ChartModelEntity::getUuid)
				.toList()));


		// A missing endpoint vertex leaves that DTO field unset instead of marked provided with
		// null.
		if (edgeEntity.getToVertexEntity() != null)
		{
			dto.setToVertex(InputField.provided(UUID.fromString(edgeEntity.getToVertexEntity().getUuid())));
		}
		if (edgeEntity.getFromVertexEntity() != null)
		{
			dto.setFromVertex(InputField.provided(UUID.fromString(edgeEntity.getFromVertexEntity().getUuid())));
		}

		List<Point> controlPoints = edgeEntity.getControlPoints();

		// A null control-point list is sent as an empty list, so clients always get a list.
		dto.setPoints(InputField.provided(controlPoints == null ? List.of() : controlPoints.stream().map(IntPoint::new).toList()));

		Map<UUID, MtbLabelDto> labelsMap = new HashMap<>();

		// toMap throws IllegalStateException if two bounds rows share a language, so the edge must
		// hold at most one bounds row per language.
		Map<UUID, BoundsEntity> boundsByLang = edgeEntity.getBoundsEntities().stream()
				.collect(Collectors.toMap(
						b -> UUID.fromString(b.getLanguageEntity().getUuid()),
						Function.identity()));

		for (EdgeLanguageEntity langEntity : edgeEntity.getLanguages())
		{
			UUID langUuid = UUID.fromString(langEntity.getLanguageEntity().getUuid());
			MtbLabelDto labelContent = new MtbLabelDto();

			labelContent.setTitle(InputField.provided(langEntity.getTitle()));
			labelContent.setRawTitle(InputField.provided(langEntity.getRawTitle()));
			labelContent.setTranslated(InputField.provided(langEntity.isTranslated()));

			// Get bounds for this language
			BoundsEntity bounds = boundsByLang.get(langUuid);
			// With no bounds row for a language, the label has title data but no x, y, width or
			// height set.
			if (bounds != null)
			{
				labelContent.setX(InputField.provided(bounds.getX()));
				labelContent.setY(InputField.provided(bounds.getY()));
				labelContent.setWidth(InputField.provided(bounds.getWidth()));
				labelContent.setHeight(InputField.provided(bounds.getHeight()));
			}

			labelsMap.put(langUuid, labelContent);
		}

		dto.setLabels(InputField.provided(labelsMap));

		return dto;
	}

	/**
	 * Fills a new, unpersisted edge from a create DTO. Endpoints come first, then router and
	 * points, then optional style fields, then one language row and one bounds row for every
	 * repository language.
	 */
	private void applyDtoToEntity(EdgeEntity edge, MtbEdgeDto dto, ChartModelEntity model, RepositoryEntity repository)
	{
		// Handle references
		VertexEntity fromVertex = findVertex(dto.getFromVertex().getValue(), model);
		VertexEntity toVertex = findVertex(dto.getToVertex().getValue(), model);
		// Vertices must be set before router validation, because the endpoint bounds check reads
		// them from this entity.
		edge.setFromVertexEntity(fromVertex);
		edge.setToVertexEntity(toVertex);

		// Set scalar properties
		edge.setEdgeType(dto.getEdgeType().getValue());
		validateAndApplyCreateRouterAndPoints(dto, edge);
		dto.getHideArrow().ifProvided(edge::setHideArrows);
		dto.getLabelTextFont().ifProvided(edge::setLabelTextFont);
		dto.getLabelTextSize().ifProvided(edge::setLabelTextSize);

		// The style name is upper-cased in the root locale before the enum lookup, so "bold" is
		// looked up as the constant BOLD. A name with no matching constant throws
		// IllegalArgumentException from Enum.valueOf.
		dto.getLabelTextStyle().ifProvided(
				textStyleString -> edge.setLabelTextStyle(
						TextStyle.valueOf(textStyleString.toUpperCase(Locale.ROOT)).toInt())
		);

		dto.getLabelTextColor().ifProvided(
				colorString -> edge.setLabelTextColor(
						LiveStyles.colorFromHexString(colorString).getRGB())
		);

		dto.getManualLabelColor().ifProvided(edge::setManualLabelColor);
		dto.getStroke().ifProvided(strokeDto -> edge.setStroke(borderStrokeToString(strokeDto)));
		dto.getRotateLabel().ifProvided(edge::setRotateLabel);

		// Get all languages associated with the Relation
		Map<UUID, LanguageEntity> languages = findLanguages(dto.getLabels().getValue().keySet(), repository);

		// The default language is special and should be provided
		LanguageEntity defaultLanguage = repository.getDefaultLanguage();
		MtbLabelDto defaultLangContent = dto.getLabels().getValue().get(UUID.fromString(defaultLanguage.getUuid()));
		// The default language's content is required because missing languages copy its title and
		// bounds.
		if (defaultLangContent == null)
			throw new BadRequestException("Labels must include the repository's default language.");


		// Handle languages - create languages for which data was provided.
		dto.getLabels().getValue().forEach((langUuid, labelContent) ->
		{
			LanguageEntity lang = languages.get(langUuid);
			if (lang == null)
				throw new IllegalStateException("Language " + langUuid + " not found in repository.");

			EdgeLanguageEntity langEntity = new EdgeLanguageEntity();
			langEntity.setEdgeEntity(edge);
			langEntity.setLanguageEntity(lang);

			labelContent.getTitle().ifProvided(langEntity::setTitle);
			labelContent.getRawTitle().ifProvided(langEntity::setRawTitle);
			labelContent.getTranslated().ifProvided(langEntity::setTranslated);

			edge.getLanguages().add(langEntity);

			// Each provided language gets a new bounds row even when no coordinates are given;
			// unset fields keep whatever BoundsEntity starts with.
			BoundsEntity boundsEntity = new BoundsEntity(edge, lang);
			labelContent.getX().ifProvided(boundsEntity::setX);
			labelContent.getY().ifProvided(boundsEntity::setY);
			labelContent.getWidth().ifProvided(boundsEntity::setWidth);
			labelContent.getHeight().ifProvided(boundsEntity::setHeight);
			edge.getBoundsEntities().add(boundsEntity);
		});

		// Create entities for any repository languages that were not provided.
		createMissingLanguageEntities(edge, repository, languages, defaultLangContent);
	}

	/**
	 * Rejects a patch before anything is applied. The router used for the swimlane check is the
	 * patched value if provided, else the stored one. So an edge already on "swimlane.router"
	 * cannot be patched here even when the patch leaves the router alone.
	 */
	public void validateEdgePatchPreconditions(MtbEdgeDto dto, EdgeEntity edgeEntity)
	{
		String effectiveRouter = dto.getRouter().isValueProvided()
				? dto.getRouter().getValue()
				: edgeEntity.getRouterID();

		dto.getStroke().ifProvided(strokeDTO -> {
			// A stroke patch must carry a dash pattern: explicit null and absence are both
			// refused, and an empty array is how a solid line is asked for.
			if (strokeDTO.getDashPattern().isExplicitNullOrNotProvided())
				throw new BadRequestException("Dash pattern cannot be null. Use an empty array for a solid line.");
		});

		if ("swimlane.router".equals(effectiveRouter))
				throw new BadRequestException("Swimlane edges cannot be updated via the canvas endpoint.");

		// Any appearance of manualLabelColor, even explicit null, is refused; that flag is changed
		// only as a side effect of labelTextColor in applyEdgeStylePatch.
		dto.getManualLabelColor().ifExplicitNullOrProvided(value ->
		{
			throw new BadRequestException("manualLabelColor cannot be set from this endpoint.");
		});
	}

	/**
	 * Switching to "swimlane.router" clears the stored points and refuses points in the same
	 * patch. Switching to the center router without new points needs the stored list to hold
	 * exactly two. For example, 3 stored points and a router-only patch to the center router gives
	 * 400. When points are provided, their count is checked by the points patch instead.
	 */
	public void applyEdgeRouterPatch(MtbEdgeDto dto, EdgeEntity edgeEntity)
	{
		dto.getRouter()
				.ifExplicitNullThrow(() -> new BadRequestException("router cannot be null."))
				.ifProvided(routerId -> {
					if ("swimlane.router".equals(routerId))
					{
						if (dto.getPoints().isValueProvided())
							throw new BadRequestException("points cannot be set for router '%s'.".formatted("swimlane.router"));
						edgeEntity.setControlPoints(List.of());
					}
					if ("net.steamingbeans.ccedgerouter.router".equals(routerId)
							&& !dto.getPoints().isValueProvided()
							&& edgeEntity.getControlPoints().size() != 2)
					{
						throw new BadRequestException("Exactly two control points are required for router '%s'.".formatted("net.steamingbeans.ccedgerouter.router"));
					}

					edgeEntity.setRouterID(routerId);
				});
	}

	/**
	 * Validation uses the patched router if provided, else the stored one, so the result does not
	 * depend on whether the router patch has already run.
	 */
	public void applyEdgePointsPatch(MtbEdgeDto dto, EdgeEntity edgeEntity)
	{
		dto.getPoints()
				.ifExplicitNullThrow(() -> new BadRequestException("points cannot be null."))
				.ifProvided(points -> validateAndApplyControlPoints(points, effectiveRouter(dto, edgeEntity), edgeEntity));
	}

	/**
	 * Text-style parsing and stroke serialisation are passed in by the caller rather than fixed
	 * here. Most fields refuse explicit null, and labelTextSize must be at least 1.
	 */
	public void applyEdgeStylePatch(MtbEdgeDto dto, EdgeEntity edgeEntity, Function<String, Integer> textStyleParser, Function<MtbStrokeDto, String> strokeSerializer)
	{
		dto.getHideArrow()
				.ifExplicitNullThrow(() -> new BadRequestException("hideArrow cannot be null."))
				.ifProvided(edgeEntity::setHideArrows);
		dto.getLabelTextFont()
				.ifExplicitNullThrow(() -> new BadRequestException("labelTextFont cannot be null."))
				.ifProvided(edgeEntity::setLabelTextFont);
		dto.getLabelTextSize()
				.ifExplicitNullThrow(() -> new BadRequestException("labelTextSize cannot be null."))
				.ifProvided(labelTextSize -> {
					if (labelTextSize < 1)
						throw new BadRequestException("labelTextSize must be >= 1.");
					edgeEntity.setLabelTextSize(labelTextSize);
				});
		dto.getLabelTextStyle()
				.ifExplicitNullThrow(() -> new BadRequestException("labelTextStyle cannot be null."))
				.ifProvided(textStyleString -> edgeEntity.setLabelTextStyle(textStyleParser.apply(textStyleString)));

		// An explicit null color falls back to the automatic label color.
		dto.getLabelTextColor()
				.ifExplicitNull(() -> edgeEntity.setManualLabelColor(false))
				.ifProvided(colorString -> {
					edgeEntity.setLabelTextColor(LiveStyles.colorFromHexString(colorString).getRGB());
					edgeEntity.setManualLabelColor(true);
				});

		dto.getStroke().ifProvided(strokeDto -> edgeEntity.setStroke(strokeSerializer.apply(strokeDto)));
		dto.getRotateLabel()
				.ifExplicitNullThrow(() -> new BadRequestException("rotateLabel cannot be null."))
				.ifProvided(edgeEntity::setRotateLabel);
	}


	/**
	 * A provided labels map must not be empty; languages left out of it keep their stored labels
	 * and bounds.
	 */
	public void applyEdgeLabelsPatch(MtbEdgeDto dto, EdgeEntity edgeEntity, RepositoryEntity repositoryEntity) {
		dto.getLabels().ifExplicitNullThrow(() -> new BadRequestException("labels cannot be null."))
				.ifProvided(labels -> {
					if (labels == null || labels.isEmpty())
						throw new BadRequestException("labels cannot be empty.");
					applyEdgeLabels(edgeEntity, repositoryEntity, labels);
				});
	}

	/**
	 * Makes the edge's breakdowns match the given list of target model UUIDs exactly. All strings
	 * are parsed and checked for null, bad format and duplicates before any entity changes.
	 * Example: existing {A, B}, patch [B, C] gives B kept, C created, A removed.
	 */
	public void applyEdgeBreakdownsPatch(MtbEdgeDto dto, EdgeEntity edgeEntity, UUID repositoryUuid)
	{
		dto.getBreakdowns().ifExplicitNullThrow(() -> new BadRequestException("breakdowns cannot be null."));
		dto.getBreakdowns().ifProvided(breakdownUuids -> {
			if (breakdownUuids == null)
				throw new BadRequestException("breakdowns cannot be null.");

			// Existing breakdowns without a target model are left out of the map, so the removal
			// loop below never touches them.
			Map<UUID, BreakDownEntity> existing = edgeEntity.getBreakdowns().stream()
					.filter(breakdown -> breakdown.getModelEntity() != null)
					.collect(Collectors.toMap(
							breakdown -> UUID.fromString(breakdown.getModelEntity().getUuid()),
							breakdown -> breakdown
					));

			LinkedHashSet<UUID> targetModelUuids = new LinkedHashSet<>();

			for (String modelUuidString : breakdownUuids)
			{
				if (modelUuidString == null)
					throw new BadRequestException("breakdowns cannot contain null values.");
				UUID modelUuid;
				try
				{
					modelUuid = UUID.fromString(modelUuidString);
				} catch (IllegalArgumentException e)
				{
					throw new BadRequestException("Invalid breakdown model uuid: %s.".formatted(modelUuidString));
				}
				if (!targetModelUuids.add(modelUuid))
					throw new BadRequestException("Breakdown model uuid %s is duplicated.".formatted(modelUuid));
			}

			for (UUID modelUuid : targetModelUuids)
			{
				// Removing matched entries from the map leaves only breakdowns absent from the
				// target list, which the last loop deletes.
				BreakDownEntity existingBreakdown = existing.remove(modelUuid);
				if (existingBreakdown != null)
					continue;

				// A new target must be a model found in this repository; otherwise the patch fails
				// with 400.
				ChartModelEntity breakdownToModel = modelBean.findLatestModelByUuidAndRepoUuid(modelUuid, repositoryUuid)
						.orElseThrow(() -> new BadRequestException("Model with uuid %s does not exist in the repository with uuid %s."
								.formatted(modelUuid, repositoryUuid)));

				BreakDownEntity newBreakdown = new BreakDownEntity(breakdownToModel, edgeEntity, false);
				entityManager.persist(newBreakdown);
				edgeEntity.getBreakdowns().add(newBreakdown);
				// Both sides of the link are updated so the in-memory collections match the
				// persisted row.
				breakdownToModel.getBrokenDownFromEntities().add(newBreakdown);
			}

			for (BreakDownEntity toRemove : existing.values())
			{
				edgeEntity.getBreakdowns().remove(toRemove);
				ChartModelEntity modelEntity = toRemove.getModelEntity();
				if (modelEntity != null)
				{
					// The row is detached from both the edge's and the model's collections before
					// removal, so neither collection keeps pointing at a removed entity.
					modelEntity.getBrokenDownFromEntities().remove(toRemove);
				}
				entityManager.remove(toRemove);
			}
		});
	}

	/**
	 * Checks the stored first and last control points against the edge's current vertex bounds;
	 * lists shorter than two points are not checked.
	 */
	public void validateEdgeEndpointsInBounds(EdgeEntity edgeEntity) {
		List<Point> points = edgeEntity.getControlPoints();
		if (points == null || points.size() < 2) {
			return;
		}
		List<IntPoint> intPoints = points.stream().map(IntPoint::new).toList();
		validateRouterEndpointsInBounds(edgeEntity, intPoints);
	}

	/**
	 * Checks a create request's router and points against the given vertices. It uses a scratch
	 * EdgeEntity that is never persisted here. With no router given, the scratch entity's own
	 * routerID is the fallback.
	 */
	public void validateCreateEdgeGeometry(MtbEdgeDto dto, VertexEntity fromVertex, VertexEntity toVertex) {
		EdgeEntity edgeEntity = new EdgeEntity();
		edgeEntity.setFromVertexEntity(fromVertex);
		edgeEntity.setToVertexEntity(toVertex);
		dto.getRouter().ifExplicitNullThrow(() -> new BadRequestException("router cannot be null."));
		dto.getPoints().ifNotProvidedThrow(() -> new BadRequestException("points must be provided when creating an edge."));
		dto.getPoints().ifExplicitNullThrow(() -> new BadRequestException("points cannot be null."));

		String routerId = dto.getRouter().isValueProvided()
				? dto.getRouter().getValue()
				: edgeEntity.getRouterID();

		validateAndApplyControlPoints(dto.getPoints().getValue(), routerId, edgeEntity);
	}

	/**
	 * The vertex must exist, belong to this same model and carry a symbol whose object type the
	 * repository configuration allows; a null configuration skips the type check.
	 */
	private VertexEntity findVertex(UUID vertexUuid, ChartModelEntity model)
	{
		VertexEntity vertex = vertexBean.getVertexByUuid(vertexUuid);

		if (vertex != null && vertex.getModelEntity().equals(model)) {
			SymbolEntity symbol = vertex.getSymbolEntity();
			if (symbol == null) {
				throw new NotFoundException("Symbol not found in vertex");
			}
			ObjectType type = ObjectType.fromValue(symbol.getObjectType());
			IRepositoryConfiguration configuration = configurationBean.getRepositoryConfiguration(UUID.fromString(model.getRepositoryEntity().getUuid()));
			if (configuration != null && !configurationValidator.isObjectTypeAllowed(configuration, type.toValue())) {
				throw new BadRequestException("%s is not allowed by the repository configuration".formatted(type.toValue()));
			}
		} else {
			throw new NotFoundException("Vertex with UUID " + vertexUuid + " not found in model " + model.getUuid());
		}
		return vertex;
	}

	/**
	 * Returns a new mutable map. UUIDs unknown to the repository are left out instead of raising
	 * an error, so callers must handle absent keys.
	 */
	private Map<UUID, LanguageEntity> findLanguages(Set<UUID> langUuids, RepositoryEntity repository)
	{
		if (langUuids == null || langUuids.isEmpty())
			return new HashMap<>();

		UUID repositoryUuid = UUID.fromString(repository.getUuid());
		Map<UUID, LanguageEntity> foundLanguages = new HashMap<>();
		for (UUID langUuid : langUuids)
		{
			LanguageEntity lang = languageBean.getLanguageByUuid(langUuid, repositoryUuid);
			if (lang != null)
			{
				foundLanguages.put(langUuid, lang);
			}
		}
		return foundLanguages;
	}

	/**
	 * Gives every repository language the edge still lacks the default language's title, raw title
	 * and bounds, marked as not translated. For example, with languages en (default), sv and de,
	 * and labels for en and sv, de gets en's title.
	 */
	private void createMissingLanguageEntities(EdgeEntity edge,
			RepositoryEntity repository,
			Map<UUID, LanguageEntity> providedLanguages,
			MtbLabelDto defaultLangContent)
	{
		String defaultTitle = defaultLangContent.getTitle().getValue();
		String defaultRawTitle = defaultLangContent.getRawTitle().getValue();

		for (LanguageEntity repoLang : repository.getLanguages())
		{
			UUID repoLangUuid = UUID.fromString(repoLang.getUuid());
			if (!providedLanguages.containsKey(repoLangUuid))
			{
				EdgeLanguageEntity langEntity = new EdgeLanguageEntity();
				langEntity.setEdgeEntity(edge);
				langEntity.setLanguageEntity(repoLang);

				langEntity.setTitle(defaultTitle);
				langEntity.setRawTitle(defaultRawTitle);
				langEntity.setTranslated(false);

				edge.getLanguages().add(langEntity);

				BoundsEntity boundsEntity = new BoundsEntity(edge, repoLang);
				defaultLangContent.getX().ifProvided(boundsEntity::setX);
				defaultLangContent.getY().ifProvided(boundsEntity::setY);
				defaultLangContent.getWidth().ifProvided(boundsEntity::setWidth);
				defaultLangContent.getHeight().ifProvided(boundsEntity::setHeight);
				edge.getBoundsEntities().add(boundsEntity);
			}
		}
	}

	/**
	 * Create-time router and points handling: points are required, and the router falls back to
	 * the entity's current routerID when not given. "swimlane.router" is refused outright because
	 * it cannot take points. The router is stored before the points are validated.
	 */
	private void validateAndApplyCreateRouterAndPoints(MtbEdgeDto dto, EdgeEntity edgeEntity)
	{
		dto.getRouter().ifExplicitNullThrow(() -> new BadRequestException("router cannot be null."));
		dto.getPoints().ifNotProvidedThrow(() -> new BadRequestException("points must be provided when creating an edge."));
		dto.getPoints().ifExplicitNullThrow(() -> new BadRequestException("points cannot be null."));

		String routerId = dto.getRouter().isValueProvided()
				? dto.getRouter().getValue()
				: edgeEntity.getRouterID();

		if ("swimlane.router".equals(routerId))
		{
			throw new BadRequestException("points cannot be set for router '%s'.".formatted("swimlane.router"));
		}

		dto.getRouter().ifProvided(edgeEntity::setRouterID);
		validateAndApplyControlPoints(dto.getPoints().getValue(), routerId, edgeEntity);
	}

	/**
	 * Null lists and null entries are refused for every router. Only the center router and the
	 * default router get shape and endpoint checks; points for any other router id are stored
	 * unchecked.
	 */
	private void validateAndApplyControlPoints(List<IntPoint> points, String routerId, EdgeEntity edgeEntity) {
		if (points == null)
			throw new BadRequestException("points cannot be null.");
		for (IntPoint point : points)
		{
			if (point == null)
				throw new BadRequestException("points cannot contain null values.");
		}

		if ("swimlane.router".equals(routerId))
		{
			throw new BadRequestException("points cannot be set for router '%s'.".formatted("swimlane.router"));
		}
		if ("net.steamingbeans.ccedgerouter.router".equals(routerId))
		{
			validateCenterRouterPoints(points);
			validateRouterEndpointsInBounds(edgeEntity, points);
		} else if ("se.pelrabex.mt.router.def.router".equals(routerId))
		{
			validateDefaultRouterPoints(points);
			validateRouterEndpointsInBounds(edgeEntity, points);
		}


		// Points are stored as AWT points only after every check has passed, so a failed check
		// leaves the previous list in place.
		edgeEntity.setControlPoints(points.stream().map(IntPoint::toAwtPoint).toList());
	}

	private String effectiveRouter(MtbEdgeDto dto, EdgeEntity edgeEntity)
	{
		return dto.getRouter().isValueProvided()
				? dto.getRouter().getValue()
				: edgeEntity.getRouterID();
	}

	/**
	 * Each neighbouring pair must form a horizontal or vertical segment of non-zero length. For
	 * example, (0,0) then (0,10) passes, (0,10) then (5,15) is diagonal, and (0,10) twice is zero
	 * length; both of those fail.
	 */
	private void validateDefaultRouterPoints(List<IntPoint> points)
	{
		if (points.size() < 2)
			throw new BadRequestException("At least 2 control points are required.");
		for (int i = 1; i < points.size(); i++)
		{
			IntPoint previous = points.get(i - 1);
			IntPoint current = points.get(i);
			boolean sameX = previous.getX() == current.getX();
			boolean sameY = previous.getY() == current.getY();

			if (!sameX && !sameY)
				throw new BadRequestException("Invalid segment");
			if (sameX && sameY)
				throw new BadRequestException("Invalid segment");
		}
	}

	private void validateCenterRouterPoints(List<IntPoint> points)
	{
		if (points.size() != 2)
			throw new BadRequestException("Exactly 2 control points are required.");
	}

	/**
	 * Needs both endpoint vertices and their bounds; the first point is tested against the
	 * from-vertex and the last against the to-vertex.
	 */
	private void validateRouterEndpointsInBounds(EdgeEntity edgeEntity, List<IntPoint> points)
	{
		VertexEntity fromVertex = edgeEntity.getFromVertexEntity();
		VertexEntity toVertex = edgeEntity.getToVertexEntity();
		if (fromVertex == null || toVertex == null)
			throw new BadRequestException("Edge endpoints must reference existing vertices.");

		Rectangle fromBounds = fromVertex.getBounds();
		Rectangle toBounds = toVertex.getBounds();
		if (fromBounds == null || toBounds == null)
			throw new BadRequestException("Vertex bounds are required for endpoint validation.");

		IntPoint start = points.get(0);
		IntPoint end = points.get(points.size() - 1);

		if (!containsInclusive(fromBounds, start))
			throw new BadRequestException("Control point start must lie within the from-vertex bounds.");
		if (!containsInclusive(toBounds, end))
			throw new BadRequestException("Control point end must lie within the to-vertex bounds.");
	}

	/**
	 * Unlike Rectangle.contains, the right and bottom edges count as inside. For bounds x=10 and
	 * width=20, any x from 10 to 30 passes.
	 */
	private boolean containsInclusive(Rectangle bounds, IntPoint p)
	{
		int minX = bounds.x;
		int minY = bounds.y;
		int maxX = bounds.x + bounds.width;
		int maxY = bounds.y + bounds.height;
		return p.getX() >= minX && p.getX() <= maxX && p.getY() >= minY && p.getY() <= maxY;
	}

	/**
	 * Merges label data per language into existing rows, creating rows for languages the edge
	 * lacks. Explicit null is refused for title, translated and every coordinate, but clears
	 * rawTitle. x and y must be at least 0, and width and height at least 1.
	 */
	private void applyEdgeLabels(EdgeEntity edgeEntity, RepositoryEntity repositoryEntity, Map<UUID, MtbLabelDto> labels)
	{
		UUID repositoryUuid = UUID.fromString(repositoryEntity.getUuid());
		for (Map.Entry<UUID, MtbLabelDto> entry : labels.entrySet())
		{
			UUID langUuid = entry.getKey();
			MtbLabelDto labelContent = entry.getValue();
			if (labelContent == null)
				throw new BadRequestException("Label content for language %s cannot be null.".formatted(langUuid));

			LanguageEntity languageEntity = languageBean.getLanguageByUuid(langUuid, repositoryUuid);
			if (languageEntity == null)
				throw new BadRequestException("Language with UUID %s is not a valid language for this repository.".formatted(langUuid));

			// The default language's translated flag cannot be touched here, not even with
			// explicit null.
			if (languageEntity.isDefaultLanguage() && labelContent.getTranslated().isExplicitNullOrProvided()) {
			 throw new BadRequestException("Default language labels cannot set translated.");
			}
			EdgeLanguageEntity langEntity = findOrCreateEdgeLanguage(edgeEntity, languageEntity);
			labelContent.getTitle().ifExplicitNullThrow(() -> new BadRequestException("Label title cannot be null."));
			labelContent.getTitle().ifProvided(langEntity::setTitle);
			labelContent.getRawTitle().ifExplicitNull(value -> langEntity.setRawTitle(null));
			labelContent.getRawTitle().ifProvided(langEntity::setRawTitle);
			labelContent.getTranslated().ifExplicitNullThrow(() -> new BadRequestException("Label translated cannot be null."));
			labelContent.getTranslated().ifProvided(langEntity::setTranslated);

			BoundsEntity boundsEntity = findOrCreateEdgeBounds(edgeEntity, languageEntity);
			labelContent.getX().ifExplicitNullThrow(() -> new BadRequestException("Label x cannot be null."));
			labelContent.getY().ifExplicitNullThrow(() -> new BadRequestException("Label y cannot be null."));
			labelContent.getWidth().ifExplicitNullThrow(() -> new BadRequestException("Label width cannot be null."));
			labelContent.getHeight().ifExplicitNullThrow(() -> new BadRequestException("Label height cannot be null."));
			labelContent.getX().ifProvided(x -> {
				if (x < 0)
					throw new BadRequestException("Label x must be >= 0.");
				boundsEntity.setX(x);
			});
			labelContent.getY().ifProvided(y -> {
				if (y < 0)
					throw new BadRequestException("Label y must be >= 0.");
				boundsEntity.setY(y);
			});
			labelContent.getWidth().ifProvided(width -> {
				if (width < 1)
					throw new BadRequestException("Label width must be >= 1.");
				boundsEntity.setWidth(width);
			});
			labelContent.getHeight().ifProvided(height -> {
				if (height < 1)
					throw new BadRequestException("Label height must be >= 1.");
				boundsEntity.setHeight(height);
			});
		}
	}

	/**
	 * Finds the edge's language row by language equality, or creates one and attaches it to the
	 * edge's collection.
	 */
	private EdgeLanguageEntity findOrCreateEdgeLanguage(EdgeEntity edgeEntity, LanguageEntity languageEntity)
	{
		for (EdgeLanguageEntity langEntity : edgeEntity.getLanguages())
		{
			if (langEntity.getLanguageEntity().equals(languageEntity))
			{
				return langEntity;
			}
		}
		EdgeLanguageEntity langEntity = new EdgeLanguageEntity();
		langEntity.setEdgeEntity(edgeEntity);
		langEntity.setLanguageEntity(languageEntity);
		edgeEntity.getLanguages().add(langEntity);
		return langEntity;
	}

	/**
	 * Same find-or-create lookup as for language rows, applied to the edge's bounds rows.
	 */
	private BoundsEntity findOrCreateEdgeBounds(EdgeEntity edgeEntity, LanguageEntity languageEntity)
	{
		for (BoundsEntity boundsEntity : edgeEntity.getBoundsEntities())
		{
			if (boundsEntity.getLanguageEntity().equals(languageEntity))
			{
				return boundsEntity;
			}
		}
		BoundsEntity boundsEntity = new BoundsEntity(edgeEntity, languageEntity);
		edgeEntity.getBoundsEntities().add(boundsEntity);
		return boundsEntity;
	}

	/**
	 * Runs the named query with the repository and model UUIDs as strings plus the version number.
	 */
	public List<EdgeEntity> getEdgesInModelVersion(UUID repositoryUuid, UUID modelUuid, int modelVersion)
	{
		return entityManager.createNamedQuery("EdgeEntity.getEdgesInModelVersion", EdgeEntity.class)
				.setParameter("repositoryUuid", repositoryUuid.toString())
				.setParameter("modelUuid", modelUuid.toString())
				.setParameter("modelVersion", modelVersion)
				.getResultList();
	}

		public List<EdgeEntity> getEdgesInModelVersionByUuids(UUID repositoryUuid, UUID modelUuid, int modelVersion, Collection<UUID> edgeUuids)
		{
				// An empty or null UUID collection returns an empty list at once, so the query is
				// never run with an empty list parameter.
				if (edgeUuids == null || edgeUuids.isEmpty())
					return List.of();
				List<String> uuidStrings = edgeUuids.stream()
						.map(UUID::toString)
						.toList();
				return entityManager.createNamedQuery("EdgeEntity.getEdgesInModelVersionByUuids", EdgeEntity.class)
						.setParameter("repositoryUuid", repositoryUuid.toString())
						.setParameter("modelUuid", modelUuid.toString())
						.setParameter("modelVersion", modelVersion)
						.setParameter("edgeUuids", uuidStrings)
						.getResultList();
		}

	/**
	 * The stored string is trimmed and upper-cased in the root locale before the enum lookup. A
	 * value with no matching constant is a server error, since it came from the database and not
	 * from the request.
	 */
	public static CoreEdgeType edgeTypeFrom(String edgeTypeString)
	{
		try
		{
			return CoreEdgeType.valueOf(edgeTypeString.trim().toUpperCase(Locale.ROOT));
		}
		catch (IllegalArgumentException e)
		{
			throw new InternalServerErrorException("Unknown edge type in the database: " + edgeTypeString);
		}
	}

	/**
	 * Turns a stroke DTO into the string form produced by BorderParser. With neither width nor
	 * dash pattern, no stroke is built and null is passed on. Width alone gives a solid
	 * round-capped line, and a dash pattern with no width uses width 1.0. For example, width 2
	 * with dashes [4, 2] gives BasicStroke(2, round cap, round join, 1.0, {4, 2}, 0).
	 */
	private String borderStrokeToString(MtbStrokeDto strokeDto)
	{
		BasicStroke basicStroke = null;
		Float width = strokeDto.getWidth();
		// An empty dash pattern means a solid line.
		Float[] dashPattern = strokeDto.getDashPattern().isValueProvided() && strokeDto.getDashPattern().getValue().length > 0
				? strokeDto.getDashPattern().getValue()
				: null;
		if (width != null || dashPattern != null)
		{
			if (dashPattern == null)
			{
				basicStroke = new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f);
			} else
			{
				basicStroke = new BasicStroke(
						width == null ? 1.0f : width,
						BasicStroke.CAP_ROUND,
						BasicStroke.JOIN_ROUND,
						1.0f,
						toPrimitiveFloatArray(dashPattern),
						0.0f);
			}
		}
		MtbColorDto colorDto = strokeDto.getColor();
		Color color = null;
		if (colorDto != null)
		{
			// Only SRGB colors are accepted, and all three components must be present; color stays
			// null when the DTO has no color.
			if (!colorDto.getSpace().equals(ColorSpace.SRGB.toString()))
			{
				throw new IllegalStateException("Border stroke colors must have color space SRGB.");
			}
			Integer r = colorDto.getRed().getValue();
			Integer g = colorDto.getGreen().getValue();
			Integer b = colorDto.getBlue().getValue();
			if (r == null || g == null || b == null)
			{
				throw new IllegalStateException("SRGB color must have red, green, and blue components.");
			}
			color = new Color(r, g, b);
		}

		return BorderParser.toString(basicStroke, color);
	}

	/**
	 * Unboxes the dash pattern, returning the shared empty array for null or empty input and
	 * refusing a null element with its index in the message.
	 */
	private static float[] toPrimitiveFloatArray(Float[] src)
	{
		if (src == null || src.length == 0)
		{
			return EMPTY_PRIMITIVE_FLOAT_ARRAY;
		}
		float[] dst = new float[src.length];
		for (int i = 0; i < src.length; i++)
				{
					if (src[i] == null)
					{
						throw new IllegalArgumentException("Dash pattern cannot contain null values at index " + i);
					}
					dst[i] = src[i];
				}
		return dst;
	}

}
