package se.pelrabex.mt.shell.modeling.impl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;

/**
 * The changes that the modelling page makes to its model: each is asked of the modelling rules of
 * the model's type first, shaped by the look and feels, routed by the edge routers and saved
 * through the store.
 */
final class ModelEdits {

    /**
     * The router that lays out new edges of a model that has none yet.
     */
    private static final String DEFAULT_ROUTER = "se.pelrabex.mt.router.def.router";

    /**
     * Thrown when the rules refuse a change; the message is the rule's own.
     */
    static final class RefusedException extends Exception {

        RefusedException(String message) {
            super(message);
        }
    }

    private final MTStore store;
    private final List<ModelingRules> rules;
    private final List<ModelingLookAndFeel> lafs;
    private final List<EdgeRouter> routers;

    ModelEdits(MTStore store, List<ModelingRules> rules, List<ModelingLookAndFeel> lafs, List<EdgeRouter> routers) {
        this.store = store;
        this.rules = rules;
        this.lafs = lafs;
        this.routers = routers;
    }

    /**
     * @return the symbol types of the model's family and language that the rules accept in the model
     */
    List<SymbolType> acceptedSymbolTypes(MTCompleteModel model) {
        List<SymbolType> types = new ArrayList<>();
        Set<SymbolType> language = new LinkedHashSet<>(model.getType().getFamily().getSymbolTypes());
        language.addAll(model.getType().definedBy().getSymbolTypes());
        for (SymbolType type : language) {
            if (!type.getVariants().isEmpty() && refusal(model, r -> r.acceptSymbol(model.getType(), type)) == null) {
                types.add(type);
            }
        }
        return types;
    }

    /**
     * @return the edge types of the model's family and language that the rules accept in the model
     */
    List<EdgeType> acceptedEdgeTypes(MTCompleteModel model) {
        List<EdgeType> types = new ArrayList<>();
        Set<EdgeType> language = new LinkedHashSet<>(model.getType().getFamily().getEdgeTypes());
        language.addAll(model.getType().definedBy().getEdgeTypes());
        for (EdgeType type : language) {
            if (refusal(model, r -> r.acceptRelation(model.getType(), type)) == null) {
                types.add(type);
            }
        }
        return types;
    }

    /**
     * Places a new symbol of the type's first variant at its default size, centred on the point.
     */
    MTCompleteVertex place(MTCompleteModel model, SymbolType type, Point centre)
            throws RefusedException, MTAccessException, MTRemoteChangeException {
        refuse(model, r -> r.acceptSymbol(model.getType(), type));
        SymbolVariant variant = type.getVariants().get(0);
        MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(variant, UUID.randomUUID().toString());
        for (MTLanguage each : store.getCurrentLanguages()) {
            symbol.setTitle(each, type.getName());
        }
        refuse(model, r -> r.accept(model, symbol));
        symbol.save();
        MTCompleteVertex vertex = model.addSymbol(symbol, centre);
        Dimension size = ModelingLookAndFeel.findPrio(lafs, model.getType(), laf -> laf.getDefaultSize(model, variant))
                .orElse(null);
        if (size != null) {
            vertex.setSize(size, true);
        }
        Rectangle bounds = vertex.getBounds();
        vertex.setBounds(new Rectangle(centre.x - bounds.width / 2, centre.y - bounds.height / 2, bounds.width,
                bounds.height));
        ModelingLookAndFeel.findPrio(lafs, model.getType(), laf -> laf.getPlaceAction(vertex)).ifPresent(Runnable::run);
        vertex.save();
        return vertex;
    }

    /**
     * Connects the two vertices with an edge of the type, routed by the model's router.
     */
    MTCompleteEdge connect(MTCompleteModel model, EdgeType type, MTCompleteVertex from, MTCompleteVertex to)
            throws RefusedException, MTAccessException, MTRemoteChangeException {
        refuse(model, r -> r.acceptRelation(model.getType(), type));
        refuse(model, r -> r.accept(model, type, from, to));
        EdgeRouter router = router(model);
        List<Point> points = router == null
                ? List.of(centre(from.getBounds()), centre(to.getBounds()))
                : router.getDefaultControlPoints(outline(from), outline(to));
        MTCompleteEdge edge = model.createEdge(type, router, from, to, new ArrayList<>(points));
        edge.save();
        return edge;
    }

    /**
     * @return the vertices that may move, with the symbols that a holder among them holds
     */
    Set<MTCompleteVertex> moving(MTCompleteModel model, Collection<MTCompleteVertex> vertices) {
        Set<MTCompleteVertex> moved = new LinkedHashSet<>();
        for (MTCompleteVertex vertex : vertices) {
            if (isMovable(vertex)) {
                moved.add(vertex);
                if (vertex.isHolder()) {
                    for (MTCompleteVertex other : model.getVertices()) {
                        if (other != vertex && isMovable(other) && vertex.getBounds().contains(other.getBounds())) {
                            moved.add(other);
                        }
                    }
                }
            }
        }
        return moved;
    }

    /**
     * Moves the vertices that may move, with the symbols that a holder among them holds, by the
     * offset; their edges follow.
     */
    void move(MTCompleteModel model, Collection<MTCompleteVertex> vertices, int dx, int dy)
            throws MTAccessException, MTRemoteChangeException {
        Set<MTCompleteVertex> moved = moving(model, vertices);
        Map<MTCompleteVertex, Shape> before = new HashMap<>();
        for (MTCompleteVertex vertex : moved) {
            before.put(vertex, outline(vertex));
            Rectangle bounds = vertex.getBounds();
            bounds.translate(dx, dy);
            vertex.setBounds(bounds);
        }
        updateEdges(model, before, new Point(dx, dy));
        for (MTCompleteVertex vertex : moved) {
            vertex.save();
        }
    }

    /**
     * Gives the vertex the bounds where its size may be changed; its edges follow.
     */
    void resize(MTCompleteVertex vertex, Rectangle bounds) throws MTAccessException, MTRemoteChangeException {
        if (!isSizeEditable(vertex)) {
            return;
        }
        Map<MTCompleteVertex, Shape> before = Map.of(vertex, outline(vertex));
        vertex.setBounds(new Rectangle(bounds));
        for (MTLanguage language : store.getCurrentLanguages()) {
            vertex.setDefaultLabelBounds(language);
        }
        updateEdges(vertex.getModel(), before, null);
        vertex.save();
    }

    /**
     * Removes the vertices and edges, with the edges of the vertices, as the rules allow.
     */
    void remove(MTCompleteModel model, Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges)
            throws RefusedException, MTAccessException, MTRemoteChangeException {
        List<MTCompleteVertex> removedVertices = new ArrayList<>(vertices);
        List<MTCompleteEdge> removedEdges = new ArrayList<>(edges);
        refuse(model, r -> r.canRemove(model, removedVertices, removedEdges));
        for (ModelingRules rule : rules(model)) {
            rule.modifyRemovedContent(removedVertices, removedEdges);
        }
        Set<MTCompleteEdge> allEdges = new LinkedHashSet<>(removedEdges);
        for (MTCompleteEdge edge : model.getEdges()) {
            if (removedVertices.contains(edge.getFrom()) || removedVertices.contains(edge.getTo())) {
                allEdges.add(edge);
            }
        }
        for (MTCompleteEdge edge : allEdges) {
            edge.remove();
        }
        for (MTCompleteVertex vertex : removedVertices) {
            vertex.remove();
        }
    }

    /**
     * Gives the symbol of the vertex the title in the language.
     */
    void rename(MTCompleteVertex vertex, MTLanguage language, String title)
            throws MTAccessException, MTRemoteChangeException {
        vertex.getSymbol().setTitle(language, title);
        vertex.getSymbol().save();
        vertex.setDefaultLabelBounds(language);
        vertex.save();
    }

    /**
     * Fills the vertex with the colour, or with that of the colour scheme for null.
     */
    void fill(MTCompleteVertex vertex, Color color) throws MTAccessException, MTRemoteChangeException {
        vertex.setColorTransformer(color == null ? null : store.getServer().createRgbColorTransformer(color));
        vertex.save();
    }

    /**
     * Draws the edge in the colour, or in that of the colour scheme for null.
     */
    void color(MTCompleteEdge edge, Color color) throws MTAccessException, MTRemoteChangeException {
        edge.setStrokeColor(color);
        edge.save();
    }

    void freeze(MTCompleteVertex vertex, boolean frozen) throws MTAccessException, MTRemoteChangeException {
        vertex.setFrozen(frozen);
        vertex.save();
    }

    void holder(MTCompleteVertex vertex, boolean holder) throws MTAccessException, MTRemoteChangeException {
        vertex.setHolder(holder);
        vertex.save();
    }

    void showArrows(MTCompleteEdge edge, boolean show) throws MTAccessException, MTRemoteChangeException {
        edge.setHideArrows(!show);
        edge.save();
    }

    void addControlPoint(MTCompleteEdge edge, Point point) throws MTAccessException, MTRemoteChangeException {
        EdgeRouter router = edge.getEdgeRouter();
        if (router != null) {
            edge.getPath().setControlPoints(router.addControlPoint(edge.getPath().getControlPoints(), point));
            edge.save();
        }
    }

    void clearControlPoints(MTCompleteEdge edge) throws MTAccessException, MTRemoteChangeException {
        edge.getPath().clearControlPoints();
        edge.save();
    }

    /**
     * As on the drawing board: a model may be changed only in DRAFT, EDITABLE or UNDER_REVISION,
     * and only where the user may write it.
     */
    boolean isModelEditable(MTCompleteModel model) {
        return List.of(WorkflowState.DRAFT, WorkflowState.EDITABLE, WorkflowState.UNDER_REVISION)
                .contains(model.getWorkflowState()) && model.canUserWrite();
    }

    /**
     * As on the drawing board: a vertex may be changed only where its model may, its symbol is not
     * revision-locked and the user may write the symbol.
     */
    boolean isVertexEditable(MTCompleteVertex vertex) {
        return isModelEditable(vertex.getModel()) && !vertex.getSymbol().isRevisionLocked()
                && vertex.getSymbol().canUserWrite();
    }

    boolean isMovable(MTCompleteVertex vertex) {
        return isVertexEditable(vertex) && !vertex.isFrozen()
                && !Boolean.FALSE.equals(ModelingLookAndFeel.findPrio(lafs,
                vertex.getModel().getType(), laf -> laf.isMovable(vertex)).orElse(null));
    }

    boolean isSizeEditable(MTCompleteVertex vertex) {
        return isVertexEditable(vertex) && !vertex.isFrozen()
                && !Boolean.FALSE.equals(ModelingLookAndFeel.findPrio(lafs,
                vertex.getModel().getType(), laf -> laf.isSizeEditable(vertex)).orElse(null));
    }

    /**
     * @return the router of the model's edges, else the default router, else the first there is
     */
    EdgeRouter router(MTCompleteModel model) {
        for (MTCompleteEdge edge : model.getEdges()) {
            for (EdgeRouter router : routers) {
                if (router.getID().equals(edge.getEdgeRouterID())) {
                    return router;
                }
            }
        }
        for (EdgeRouter router : routers) {
            if (DEFAULT_ROUTER.equals(router.getID())) {
                return router;
            }
        }
        return routers.isEmpty() ? null : routers.get(0);
    }

    /**
     * Lets the edges of the moved vertices follow them: an edge with both ends moved is moved
     * whole, at the other edges the router lays out the end at the moved vertex again; a resized
     * vertex has no offset.
     */
    private void updateEdges(MTCompleteModel model, Map<MTCompleteVertex, Shape> before, Point offset)
            throws MTAccessException, MTRemoteChangeException {
        for (MTCompleteEdge edge : model.getEdges()) {
            Shape from = before.get(edge.getFrom());
            Shape to = before.get(edge.getTo());
            List<Point> points = edge.getPath().getControlPoints();
            EdgeRouter router = edge.getEdgeRouter();
            if (from != null && to != null && offset != null) {
                List<Point> moved = new ArrayList<>();
                for (Point point : points) {
                    moved.add(new Point(point.x + offset.x, point.y + offset.y));
                }
                edge.getPath().setControlPoints(moved);
            } else if ((from != null || to != null) && router != null) {
                edge.getPath().setControlPoints(router.updateEndpoints(points, new ArrayList<>(points), from,
                        outline(edge.getFrom()), to, outline(edge.getTo()), offset));
            } else {
                continue;
            }
            edge.save();
        }
    }

    private List<ModelingRules> rules(MTCompleteModel model) {
        List<ModelingRules> applying = new ArrayList<>();
        for (ModelingRules rule : rules) {
            if (rule.applyTo(model.getType())) {
                applying.add(rule);
            }
        }
        return applying;
    }

    /**
     * @return the fail message of the first rule of the model's type that refuses, or null
     */
    private String refusal(MTCompleteModel model, Function<ModelingRules, ModelingRules.Result> question) {
        for (ModelingRules rule : rules(model)) {
            ModelingRules.Result result = question.apply(rule);
            if (result != null && !result.isOk()) {
                return Optional.ofNullable(result.getFailMessage()).orElse("");
            }
        }
        return null;
    }

    private void refuse(MTCompleteModel model, Function<ModelingRules, ModelingRules.Result> question)
            throws RefusedException {
        String message = refusal(model, question);
        if (message != null) {
            throw new RefusedException(message);
        }
    }

    static Shape outline(MTCompleteVertex vertex) {
        return vertex.getDrawable() == null ? vertex.getBounds() : vertex.getDrawable().getOutline(vertex.getBounds());
    }

    private static Point centre(Rectangle bounds) {
        return new Point((int) bounds.getCenterX(), (int) bounds.getCenterY());
    }
}
