/*
 * Keeps diagram symbols marked as swimlanes in step with the symbols placed inside them: after
 * each settled model change it creates, cleans up or removes relations between a swimlane and the
 * symbols its bounds contain. Per-vertex settings are stored as string properties under one
 * provider key, read back by getSwimlaneSettings and written by save once the settings dialog is
 * confirmed. These settings are whether the vertex is a swimlane, orientation, text alignment,
 * which symbol type maps to which edge type, and which mappings are reversed. Symbol and edge
 * types are looked up by ID through maps filtered by the registered modeling rules. Try wraps
 * calls that can throw, such as JSON parsing, so malformed stored values fall back to empty
 * defaults.
 */
package se.pelrabex.swimlane.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

import se.pelrabex.extensions.store.Direction;
import se.pelrabex.extensions.store.EdgeTypeWithDirection;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTSwimlaneModel;
import se.pelrabex.extensions.store.SwimlaneRelationDirection;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.modeling.ModelListener;

public class SwimlaneController implements ModelListener {

	/**
	 * Provider namespace under which every property in this class is read and written; the keys
	 * below name the individual properties.
	 */
	private final String PROVIDER = "se.pelrabex.swimlane";
	private final String SWIMLANE_KEY = "swimlane";
	/**
	 * Holds a JSON object mapping symbol type IDs to edge type IDs.
	 */
	private final String SWIMLANE_SETTINGS_KEY = "swimlane.settings";
	/**
	 * Holds a JSON array of symbol type IDs whose relation runs from the inner symbol to the
	 * swimlane instead of from the swimlane outward.
	 */
	private final String SWIMLANE_REVERSED_KEY = "swimlane.reversed";
	private final String ORIENTATION_KEY = "swimlane.orientation";
	private final String TEXT_ALIGNMENT_KEY = "swimlane.textAlignment";

	/**
	 * Copy-on-write lets the type-map builders iterate without locking while rules change; the
	 * synchronized blocks also make the snapshot taken in editSwimlaneSettings consistent with add
	 * and remove.
	 */
	private final List<ModelingRules> modelingRules = new CopyOnWriteArrayList<>();

	protected void addModelingRules(ModelingRules rules) {
		synchronized (modelingRules) {
			modelingRules.add(rules);
		}
	}

	protected void removeModelingRules(ModelingRules rules) {
		synchronized (modelingRules) {
			modelingRules.remove(rules);
		}
	}

	@Override
	public boolean supportsModel(ModelType modelType) {
		// Only model types whose definer UUID is in this list are handled; canHaveSettings checks
		// the same list.
		return Arrays.asList(
				"f81e0670-082e-11e0-81e0-0800200c9a66",
				"82bf0190-9c9a-11e4-bd06-0800200c9a66",
				"e8aa3028-1359-4999-abd4-8021efe39cac").contains(modelType.definedBy().getUUID().toString());
	}

	@Override
	public void modelChanged(MTCompleteModel model, boolean valueAdjusting, MTRemoteChangeHandler errorHandler) {
		// Skips intermediate updates and locked revisions; the relation pass is queued onto the
		// Swing event dispatch thread behind the current event.
		if (!valueAdjusting && !model.isRevisionLocked()) {
			SwingUtilities.invokeLater(() -> checkAndUpdateRelations(model, errorHandler));
		}
	}

	public boolean isSwimlane(MTCompleteVertex vertex) {
		if (vertex != null) {
			// In a swimlane model a vertex is a swimlane by default when its symbol type has
			// model-level settings, unless the property is explicitly "false"; elsewhere the
			// property must be "true". Example: with no property set, such a vertex is a swimlane
			// in a swimlane model but not in an ordinary model.
			if (vertex.getModel() instanceof MTSwimlaneModel) {
				return !"false".equals(vertex.getProperty(PROVIDER, SWIMLANE_KEY))
						&& isDefaultSwimlane(vertex.getModel(), vertex.getVariant());
			}
			return "true".equals(vertex.getProperty(PROVIDER, SWIMLANE_KEY));
		}
		return false;
	}

	public boolean isDefaultSwimlane(MTCompleteModel model, SymbolVariant variant) {
		// True only for a swimlane model whose settings contain the variant's symbol type.
		return model instanceof MTSwimlaneModel
				? ((MTSwimlaneModel) model).getSwimlaneSettings().containsKey(variant.getType())
				: false;
	}

	public SwimlaneOrientation getOrientation(MTCompleteVertex vertex) {
		return getSwimlaneSettings(vertex).getOrientation();
	}

	public SwimlaneTextAlignment getTextAlignment(MTCompleteVertex vertex) {
		return getSwimlaneSettings(vertex).getTextAlignement();
	}

	public void editSwimlaneSettings(MTCompleteVertex vertex, Component invoker, Point p) {
		// Default swimlanes get the plain dialog and save without relation settings, since their
		// relations come from the model; other accepted vertices get the rules-aware dialog and
		// persist their own relation map.
		if (isDefaultSwimlane(vertex.getModel(), vertex.getSymbol().getVariant())) {

			SwimlaneSettingsUI ui = new SwimlaneSettingsUI(getSwimlaneSettings(vertex), invoker) {
				@Override
				protected void onConfirm() {
					save(vertex, getSettings(), false);
				}
			};
			ui.setVisible(true);
		} else if (canHaveSettings(vertex)) {
			final Collection<ModelingRules> rules;
			synchronized (modelingRules) {
				// Copied under the lock so the dialog works from a fixed snapshot of the rules.
				rules = new ArrayList<>(modelingRules);
			}
			SwimlaneSettingsUI ui = new SwimlaneSettingsUI(vertex.getModel().getType(), vertex.getType(), rules, getSwimlaneSettings(vertex), invoker) {
				@Override
				protected void onConfirm() {
					save(vertex, getSettings(), true);
				}
			};
			ui.setVisible(true);
		}
	}

	public Set<SymbolType> getSymbolTypes(MTModelHeader model) {
		// Contains only types that no applicable modeling rule rejects.
		return new HashSet<>(getSymbolTypeMap(model).values());
	}

	public Set<EdgeType> getEdgeTypes(MTCompleteModel model) {
		return new HashSet<>(getEdgeTypeMap(model).values());
	}

	public boolean canHaveSettings(MTCompleteVertex vertex) {
		Collection<String> acceptedProviders = Arrays.asList(
				"f81e0670-082e-11e0-81e0-0800200c9a66",
				"82bf0190-9c9a-11e4-bd06-0800200c9a66",
				"e8aa3028-1359-4999-abd4-8021efe39cac");
		// Settings are editable only outside swimlane models, and only when both the vertex type
		// and the model type come from an accepted definer.
		return !(vertex.getModel() instanceof MTSwimlaneModel) &&
				acceptedProviders.contains(vertex.getType().definedBy().getUUID().toString()) &&
				acceptedProviders.contains(vertex.getModel().getType().definedBy().getUUID().toString());
	}

	private void updateVertex(MTCompleteVertex vertex) {
		if (isSwimlane(vertex)) {
			// Resizes to the frame size only when the vertex first becomes a holder, so a swimlane
			// that already has its own size keeps it; the else branch likewise shrinks only when
			// leaving holder state.
			if (!vertex.isHolder()) {
				vertex.setBounds(defaultFrameSize(vertex));
			}
			vertex.setHolder(true);
			vertex.setCenterLabel(true);
			// A label color the user set manually is left untouched.
			if (!vertex.isManualLabelColor()) {
				if ("BPMN_MODEL".equals(vertex.getModel().getTypeID())) {
					vertex.setLabelColor(Color.BLACK);
				} else {
					vertex.setLabelColor(new Color(0x323333));
				}
			}
			// Pushing the swimlane behind every other vertex keeps the contained symbols drawn on
			// top of it.
			moveToBack(vertex);
		} else {
			if (vertex.isHolder()) {
				vertex.setBounds(defaultSymbolSize(vertex));
			}
			// For each language the label is placed below the symbol again, and the label color is
			// cleared to null.
			vertex.getLanguages().forEach(lang -> vertex.setDefaultLabelBounds(lang, Optional.of(Direction.BOTTOM)));
			vertex.setHolder(false);
			vertex.setLabelColor(null);
		}
	}

	private Rectangle defaultSymbolSize(MTCompleteVertex vertex) {
		Dimension defaultSize = vertex.getSymbol().getVariant().getDefaultSize();
		Rectangle currentBounds = vertex.getBounds();
		// Keeps the top-left corner and replaces only width and height; bounds (40,60,300,200)
		// with a default size of 80x50 give (40,60,80,50).
		return new Rectangle(currentBounds.x, currentBounds.y, defaultSize.width, defaultSize.height);
	}

	private Rectangle defaultFrameSize(MTCompleteVertex vertex) {
		Dimension defaultSize = vertex.getSymbol().getVariant().getDefaultFrameSize();
		Rectangle currentBounds = vertex.getBounds();
		return new Rectangle(currentBounds.x, currentBounds.y, defaultSize.width, defaultSize.height);
	}

	/**
	 * For every swimlane, ensures one edge of the configured type links it to each contained
	 * vertex whose symbol type has a mapping. It creates missing edges, collects extras for
	 * removal and clears control points on the kept edge. Then it collects invisible edges
	 * touching the swimlane whose type, direction or containment no longer match, unless the other
	 * end is an enclosing swimlane.
	 */
	private void checkAndUpdateRelations(MTCompleteModel model, MTRemoteChangeHandler errorHandler) {
		Set<MTCompleteEdge> toRemove = new HashSet<>();
		for (MTCompleteVertex swimlane : model.getVertices()) {
			if (isSwimlane(swimlane)) {
				SwimlaneSettings settings = getSwimlaneSettings(swimlane);
				// Containment is by bounds: the inner rectangle must lie fully inside the
				// swimlane's, so a symbol that only overlaps gets no relation.
				for (MTCompleteVertex inner : findVerticesContainInSwimlane(swimlane)) {
					EdgeType edgeType = settings.get(inner.getSymbol().getType());
					// Symbol types with no mapping in the settings get no relation.
					if (edgeType != null) {
						boolean reversed = settings.isReversed(inner.getSymbol().getType());
						Collection<MTCompleteEdge> edges = reversed ? findEdges(inner, swimlane, edgeType)
								: findEdges(swimlane, inner, edgeType);
						if (edges.isEmpty()) {
							final MTCompleteEdge edge;
							if (settings.isReversed(inner.getSymbol().getType())) {
								edge = model.createEdge(edgeType, null, inner, swimlane, new ArrayList<>());
							} else {
								edge = model.createEdge(edgeType, null, swimlane, inner, new ArrayList<>());
							}
							edge.queueSave(errorHandler);
						} else {
							if (edges.size() > 1) {
								// Only the first edge the iterator yields is kept; the set
								// returned by findEdges has no defined order, so any one of the
								// duplicates may be the survivor.
								edges.stream().skip(1).forEach(toRemove::add);
							}
							MTCompleteEdge edge = edges.iterator().next();
							// Relation edges are kept without control points; a save is queued
							// only when some had to be cleared.
							if (!edge.getPath().getControlPoints().isEmpty()) {
								edge.getPath().setControlPoints(new ArrayList<>());
								edge.queueSave(errorHandler);
							}
						}
					}
				}
				for (MTCompleteEdge edge : model.getEdges()) {
					if (edge.getFrom() == swimlane || edge.getTo() == swimlane) {
						// Visible edges touching the swimlane are not examined by this pass.
						if (!edge.isVisible()) {
							MTCompleteVertex targetVertex = edge.getFrom() == swimlane ? edge.getTo() : edge.getFrom();
							EdgeType currentType = edge.getType();
							EdgeType ruleType = settings.get(targetVertex.getSymbol().getType());

							// An edge to a swimlane that encloses this one is kept here; it
							// belongs to the enclosing swimlane and is checked when that swimlane
							// is processed.
							boolean isTargetOuterSwimlane = !swimlane.getBounds().contains(targetVertex.getBounds()) && isSwimlane(targetVertex)
									&& targetVertex.getBounds().contains(swimlane.getBounds());
							boolean isCorrectType = currentType.equals(ruleType);
							boolean isCorrectDirection = settings.isReversed(targetVertex.getType())
									? edge.getTo().equals(swimlane) : edge.getFrom().equals(swimlane);
							boolean swimlaneContainsTargetVertex = swimlane.getBounds().contains(targetVertex.getBounds());

							// Example: an invisible edge from the swimlane to a symbol since moved
							// outside its bounds fails the containment check and is collected for
							// removal.
							if (!isTargetOuterSwimlane && (!isCorrectType || !isCorrectDirection || !swimlaneContainsTargetVertex)) {
								toRemove.add(edge);
							}
						}
					}
				}
			}
		}

		// This pass covers every edge in the model, not only swimlane edges. It removes any edge
		// whose ends are both non-swimlanes and that uses the swimlane router.
		model.getEdges().stream()
				.filter(edge -> edge.getEdgeRouterID().equalsIgnoreCase("swimlane.router"))
				.filter(edge -> !isSwimlane(edge.getFrom()) && !isSwimlane(edge.getTo()))
				.forEach(edge -> toRemove.add(edge));

		// Each edge is queued for removal once, because toRemove is a set even when several checks
		// flagged the same edge.
		toRemove.stream().forEach(edge -> edge.queueRemove(errorHandler));
	}

	/**
	 * For both incoming and outgoing edges, recomputes default control points from the current
	 * outlines of both ends, then queues a save for each edge; save calls this after updateVertex
	 * may have changed the bounds.
	 */
	private void adjustAndSaveEdges(MTCompleteVertex vertex, MTRemoteChangeHandler changeHandler) {
		vertex.getInEdges().forEach(edge -> {
			Shape oldFrom = edge.getFrom().getDrawable().getOutline(edge.getFrom().getBounds());
			Shape oldTo = vertex.getDrawable().getOutline(vertex.getBounds());

			edge.getPath().setControlPoints(edge.getEdgeRouter().getDefaultControlPoints(oldFrom, oldTo));

			edge.queueSave(changeHandler);
		});
		vertex.getOutEdges().forEach(edge -> {
			Shape oldFrom = vertex.getDrawable().getOutline(vertex.getBounds());
			Shape oldTo = edge.getTo().getDrawable().getOutline(edge.getTo().getBounds());

			edge.getPath().setControlPoints(edge.getEdgeRouter().getDefaultControlPoints(oldFrom, oldTo));

			edge.queueSave(changeHandler);
		});
	}

	/**
	 * Returns every other vertex whose bounds lie fully inside, including nested swimlanes and the
	 * symbols inside those.
	 */
	private Set<MTCompleteVertex> findVerticesContainInSwimlane(MTCompleteVertex swimlane) {
		Set<MTCompleteVertex> set = new HashSet<>();

		swimlane.getModel().getVertices()
				.stream()
				.filter(other -> other != swimlane)
				.filter(other -> swimlane.getBounds().contains(other.getBounds()))
				.forEach(other -> {
					set.add(other);
				});
		return set;
	}

	/**
	 * Matches both ends by identity and the type by equality, so direction matters: a call with
	 * (a, b, t) does not return edges that run from b to a.
	 */
	private Collection<MTCompleteEdge> findEdges(MTCompleteVertex source, MTCompleteVertex dest, EdgeType type) {
		return source.getModel().getEdges()
				.stream()
				.filter(edge -> edge.getFrom() == source && edge.getTo() == dest && edge.getType().equals(type))
				.collect(Collectors.toSet());
	}

	private void save(MTCompleteVertex v, SwimlaneSettings settings, boolean saveRelationSettings) {
		// Save failures are only logged.
		MTRemoteChangeHandler errorHandler = ex -> Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error while saving swimlane properties: ", ex);
		// Relation settings are written only from the rules-aware dialog, for a swimlane;
		// otherwise the stored relation properties are left as they were.
		if (settings.isSwimlane() && saveRelationSettings) {
			// Builds a single-quoted object string, e.g. {'A':'B'} for one mapping, which the
			// JSONObject constructor in getSwimlaneSettings parses back.
			String settingsProperty = settings.entrySet()
					.stream()
					.map(entry -> new StringBuilder("'").append(entry.getKey().getID()).append("':'")
							.append(entry.getValue().getID()).append("'"))
					.collect(Collectors.joining(",", "{", "}"));
			v.setProperty(PROVIDER, SWIMLANE_SETTINGS_KEY, settingsProperty);

			String reversedProperty = settings.getReversed()
					.stream()
					.map(symbolType -> new StringBuilder("'").append(symbolType.getID()).append("'"))
					.collect(Collectors.joining(",", "[", "]"));
			v.setProperty(PROVIDER, SWIMLANE_REVERSED_KEY, reversedProperty);
		}

		// The properties are written before updateVertex and the relation pass because both read
		// the settings back from these properties.
		v.setProperty(PROVIDER, SWIMLANE_KEY, Boolean.toString(settings.isSwimlane()));
		v.setProperty(PROVIDER, ORIENTATION_KEY, settings.getOrientation().name());
		v.setProperty(PROVIDER, TEXT_ALIGNMENT_KEY, settings.getTextAlignement().name());

		updateVertex(v);
		checkAndUpdateRelations(v.getModel(), errorHandler);
		// Edges are re-routed only after updateVertex, which may have resized the vertex.
		adjustAndSaveEdges(v, errorHandler);

		v.queueSave(errorHandler);
	}

	private void moveToBack(MTCompleteVertex vertex) {
		// Starting at -1 makes the result at most -2 even when every z-order is positive; z-orders
		// 0, 3 and -4 give minZ -4 and a new z-order of -5. The vertex's own z-order is part of
		// the minimum.
		int minZ = -1;
		for (MTCompleteVertex v : vertex.getModel().getVertices()) {
			minZ = Math.min(minZ, v.getZOrder());
		}
		vertex.setZOrder(minZ - 1);
	}

	private Map<SymbolType, EdgeType> jsonToMap(JSONObject json, MTModelHeader m) {
		Iterator<String> it = json.keys();
		Map<SymbolType, EdgeType> result = new HashMap<>();
		while (it.hasNext()) {
			String key = it.next();
			// Keys or values naming unknown or rule-rejected types map to null; a value that
			// cannot be read as a string is caught by Try. Null entries are dropped later in
			// getSwimlaneSettings.
			result.put(getSymbolType(key, m), getEdgeType(Try.ofFailable(() -> json.getString(key)).orElse(""), m));
		}
		return result;
	}

	private List<SymbolType> jsonToList(JSONArray jsonArray, MTModelHeader m) {
		List<SymbolType> result = new ArrayList<>();
		for (int i = 0; i < jsonArray.length(); i++) {
			// An unknown or rule-rejected ID adds a null entry.
			result.add(getSymbolType(jsonArray.getString(i), m));
		}
		return result;
	}

	private EdgeTypeWithDirection getForwardRelation(String edgeType, MTCompleteModel m) {
		return new EdgeTypeWithDirection(getEdgeType(edgeType, m), SwimlaneRelationDirection.FORWARD);
	}

	private EdgeTypeWithDirection getReversedRelation(String edgeType, MTCompleteModel m) {
		return new EdgeTypeWithDirection(getEdgeType(edgeType, m), SwimlaneRelationDirection.REVERSED);
	}

	/**
	 * Default relations come per symbol type from a swimlane model, are hard-coded for the
	 * CAPABILITY symbol type in a capability model, and are empty in any other model.
	 */
	private Map<SymbolType, EdgeTypeWithDirection> getModelSettings(SymbolType type, MTCompleteModel m) {
		if (m instanceof MTSwimlaneModel) {
			return ((MTSwimlaneModel) m).getSwimlaneSettings().getOrDefault(type, new HashMap<SymbolType, EdgeTypeWithDirection>());
		} else if ("CAPABILITY_MODEL".equals(m.getType().getID())) {
			HashMap<SymbolType, EdgeTypeWithDirection> result = new HashMap<SymbolType, EdgeTypeWithDirection>();
			if ("CAPABILITY".equals(type.getID())) {
				result.put(getSymbolType("CAPABILITY", m), getForwardRelation("CONSISTS_OF", m));
				result.put(getSymbolType("PROCESS", m), getForwardRelation("REALIZE", m));
				result.put(getSymbolType("ACTIVITY", m), getForwardRelation("REALIZE", m));
				// A reversed entry makes the contained symbol the edge source, e.g. a POSITION
				// inside a CAPABILITY lane gets a BELONGS_TO edge from the POSITION to the
				// CAPABILITY.
				result.put(getSymbolType("POSITION", m), getReversedRelation("BELONGS_TO", m));
				result.put(getSymbolType("ROLE", m), getReversedRelation("BELONGS_TO", m));
				result.put(getSymbolType("APPLICATION", m), getReversedRelation("SUPPORTS", m));
			}
			return result;
		}
		return new HashMap<SymbolType, EdgeTypeWithDirection>();
	}

	private SwimlaneSettings getSwimlaneSettings(MTCompleteVertex vertex) {
		boolean swimlane = false;
		SwimlaneOrientation orientation = SwimlaneOrientation.AUTO;
		SwimlaneTextAlignment textAlignment = SwimlaneTextAlignment.LEFT;
		if (vertex != null) {
			if (vertex.getModel() instanceof MTSwimlaneModel) {
				// Uses the same rule as isSwimlane.
				swimlane = !"false".equals(vertex.getProperty(PROVIDER, SWIMLANE_KEY))
						&& isDefaultSwimlane(vertex.getModel(), vertex.getVariant());
			} else {
				swimlane = "true".equals(vertex.getProperty(PROVIDER, SWIMLANE_KEY));
			}
			// A stored name must exactly match an enum constant; a missing property gives the
			// defaults AUTO and LEFT.
			orientation = Optional.ofNullable(vertex.getProperty(PROVIDER, ORIENTATION_KEY)).map(name -> SwimlaneOrientation.valueOf(name))
					.orElse(SwimlaneOrientation.AUTO);
			textAlignment = Optional.ofNullable(vertex.getProperty(PROVIDER, TEXT_ALIGNMENT_KEY))
					.map(name -> SwimlaneTextAlignment.valueOf(name))
					.orElse(SwimlaneTextAlignment.LEFT);
		}
		SwimlaneSettings result = new SwimlaneSettings(swimlane, orientation, textAlignment);
		// A parse failure yields an empty array, so malformed reversed data simply means no type
		// is reversed.
		List<SymbolType> reversed = Optional.ofNullable(vertex)
				.map(v -> v.getProperty(PROVIDER, SWIMLANE_REVERSED_KEY))
				.map(string -> Try.ofFailable(() -> new JSONArray(string)))
				.map(failable -> failable.orElse(new JSONArray()))
				.map(json -> jsonToList(json, vertex.getModel()))
				.orElse(new ArrayList<>());
		// Relation settings stored on the vertex take precedence; otherwise fall back to the model's defaults
		Optional.ofNullable(vertex)
				.map(v -> v.getProperty(PROVIDER, SWIMLANE_SETTINGS_KEY))
				.map(string -> Try.ofFailable(() -> new JSONObject(string)))
				.map(failable -> failable.orElse(new JSONObject()))
				.map(json -> jsonToMap(json, vertex.getModel()))
				.ifPresentOrElse(
						vertexSettings -> vertexSettings.entrySet()
								.stream()
								.filter(entry -> entry.getKey() != null && entry.getValue() != null)
								.forEach(entry -> {
									// The model defaults are used only when the settings property
									// is absent; a present but malformed value parses to an empty
									// map, which is still present, so that vertex gets no
									// relations at all. Reversal here comes from the separate
									// reversed list.
									result.put(entry.getKey(), entry.getValue());
									if (reversed.contains(entry.getKey())) {
										result.addReversed(entry.getKey());
									}
								}),
						() -> {
							if (vertex != null) {
								getModelSettings(vertex.getType(), vertex.getModel()).entrySet().stream()
										.filter(entry -> entry.getKey() != null && entry.getValue() != null)
										.forEach(entry -> {
											// Here the direction comes from the model's
											// EdgeTypeWithDirection instead of the reversed
											// property.
											result.put(entry.getKey(), entry.getValue().getEdgeType());
											if (SwimlaneRelationDirection.REVERSED.equals(entry.getValue().getDirection())) {
												result.addReversed(entry.getKey());
											}
										});
							}
						});
		return result;
	}

	private EdgeType getEdgeType(String id, MTModelHeader model) {
		// Rebuilds the whole filtered map on each lookup; returns null for an unknown or
		// rule-rejected ID.
		return getEdgeTypeMap(model).get(id);
	}

	private SymbolType getSymbolType(String id, MTModelHeader model) {
		return getSymbolTypeMap(model).get(id);
	}

	private Map<String, SymbolType> getSymbolTypeMap(MTModelHeader model) {
		Map<String, SymbolType> result = new HashMap<>();
		ModelType modelType = model.getType();
		Collection<SymbolType> sTypes = modelType.getFamily().getSymbolTypes();
		if (sTypes != null) {
			for (SymbolType sType : sTypes) {
				boolean ok = true;
				for (ModelingRules rules : modelingRules) {
					// A type is kept only if no rule that applies to this model type rejects it;
					// with no rules registered, every type in the family is kept.
					if (rules.applyTo(modelType) && !rules.acceptSymbol(modelType, sType).isOk()) {
						ok = false;
					}
				}
				if (ok) {
					result.put(sType.getID(), sType);
				}
			}
		}
		return result;
	}

	private Map<String, EdgeType> getEdgeTypeMap(MTModelHeader model) {
		Map<String, EdgeType> result = new HashMap<>();
		ModelType modelType = model.getType();
		Collection<EdgeType> eTypes = modelType.getFamily().getEdgeTypes();
		if (eTypes != null) {
			for (EdgeType eType : eTypes) {
				boolean ok = true;
				for (ModelingRules rules : modelingRules) {
					// Uses the same filtering as the symbol map, with acceptRelation deciding for
					// edge types.
					if (rules.applyTo(modelType) && !rules.acceptRelation(modelType, eType).isOk()) {
						ok = false;
					}
				}
				if (ok) {
					result.put(eType.getID(), eType);
				}
			}
		}
		return result;
	}

	/**
	 * Holds either a computed value or the exception thrown while computing it.
	 */
	public static abstract class Try<T> {

		public static <T> Try<T> success(T t) {
			return new Success<>(t);
		}

		public static <T> Try<T> failure(Throwable ex) {
			return new Failure<>(ex);
		}

		/**
		 * Catching Throwable turns any failure in the supplier, errors included, into a Failure.
		 */
		public static <T> Try<T> ofFailable(TrySupplier<T> supplier) {
			Objects.requireNonNull(supplier);
			try {
				T t = supplier.get();
				return success(t);
			} catch (Throwable ex) {
				return failure(ex);
			}
		}

		public abstract boolean isSuccess();

		public <U> Try<U> map(Function<T, U> func) {
			// Built on flatMap, so an exception thrown by func becomes a Failure instead of
			// escaping.
			return flatMap(t -> ofFailable(() -> func.apply(t)));
		}

		public abstract <U> Try<U> flatMap(Function<T, Try<U>> func);

		/**
		 * Success ignores the argument and returns its value; Failure returns the argument.
		 */
		public abstract T orElse(T t);

	}

	public static class Success<T> extends Try<T> {

		private final T val;

		/**
		 * The private constructor means instances are created through Try.success.
		 */
		private Success(T val) {
			this.val = val;
		}

		@Override
		public boolean isSuccess() {
			return true;
		}

		@Override
		public <U> Try<U> flatMap(Function<T, Try<U>> func) {
			Objects.requireNonNull(func);
			try {
				// An exception thrown by func is caught and returned as a Failure.
				return func.apply(val);
			} catch (Throwable ex) {
				return Try.failure(ex);
			}
		}

		@Override
		public T orElse(T t) {
			return val;
		}

	}

	public static class Failure<T> extends Try<T> {

		private final Throwable exception;

		public Failure(Throwable exception) {
			this.exception = exception;
		}

		@Override
		public boolean isSuccess() {
			return false;
		}

		@Override
		public <U> Try<U> flatMap(Function<T, Try<U>> func) {
			Objects.requireNonNull(func);
			// Skips func and carries the original exception forward under the new type parameter.
			return Try.failure(this.exception);
		}

		@Override
		public T orElse(T t) {
			return t;
		}

	}

	/**
	 * Unlike Supplier, get may throw checked exceptions, which lets the JSON constructors be
	 * wrapped directly.
	 */
	public interface TrySupplier<T> {
		T get() throws Throwable;
	}

}
