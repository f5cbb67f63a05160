/*
 * Represents an edge that belongs to a complete model and joins two complete vertices, adding the
 * owning model reference on top of the base edge. Saving adds the model's ID and UUID; removal
 * detaches the edge from the model first and only delegates to the base removal when the model has
 * a non-zero ID. copy assembles a full value map from this edge's data, builds a new edge from it,
 * attaches the target vertices and inserts it into the target model. setCompleteVertices swaps the
 * endpoint references for the complete vertex objects whose UUIDs match.
 */
package se.pelrabex.mt.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.tools.xml.BorderParser;

/**
 * Implementation of MTCompleteEdge.
 *
 */
public class MTCompleteEdgeImpl extends MTEdgeImpl implements MTCompleteEdge {
    /**
     * Not final: cleared on removal and assigned by setModel, so it is null after remove or
     * queueRemove.
     */
    private MTCompleteModelImpl model;

    /**
     * Called only from copy, which supplies a fully built value map.
     */
    private MTCompleteEdgeImpl(MTStoreImpl store, ValueMap vm, ModelType modelType) {
        super(store, vm, modelType);
    }

    MTCompleteEdgeImpl(MTStoreImpl store, String uuid, MTCompleteModelImpl model, MTVertexHeader from, MTVertexHeader to,
            EdgeType type, EdgeRouter router, List<Point> controlPoints) {
        super(store, uuid, model, from, to, type, router, controlPoints);
        // For each current language the title starts empty and the label box is 75 by 20 anchored
        // at the first control point, or at the origin when there are none; a first point at (120,
        // 40) gives bounds (120, 40, 75, 20).
        for (MTLanguage lang : getStore().getCurrentLanguages()) {
            setTitle(lang, "");
            Point p = controlPoints.isEmpty() ? new Point(0, 0) : controlPoints.get(0);
            setLabelBounds(lang, new Rectangle(p.x, p.y, 75, 20));
        }

        // The model field is set only after the labels, so the loop above does not read it.
        this.model = model;
    }

    MTCompleteEdgeImpl(MTStoreImpl store, MTCompleteModelImpl model, ValueMap vm) {
        super(store, vm, model.getType());
        this.model = model;
        // An ID of 0 marks an unsaved edge, so this constructor only loads edges that already
        // exist; the check runs after the base constructor has read the map.
        if (vm.getLong("id") == 0) {
            throw new IllegalArgumentException("Cannot use this constructor for new edges");
        }
    }

    @Override
    public ValueMap getBulkSaveValueMap() {
        ValueMap saveMap = super.getBulkSaveValueMap();
        saveMap.putLong("modelID", getModel().getID());
        saveMap.putString("modelUUID", getModel().getUUID());
        return saveMap;
    }

    public MTCompleteModel getModel() {
        return model;
    }

    @Override
    public MTCompleteVertexImpl getFrom() {
        // The cast relies on the endpoints being complete vertices, as set by setCompleteVertices
        // or copy; any other endpoint makes it throw ClassCastException.
        return (MTCompleteVertexImpl) super.getFrom();
    }

    @Override
    public MTCompleteVertexImpl getTo() {
        return (MTCompleteVertexImpl) super.getTo();
    }

    @Override
    public void remove() throws MTAccessException, MTRemoteChangeException {
        // Persistence is read before the model reference is cleared; a model with ID 0 has never
        // been saved, so the edge is only detached locally. The edge can be removed once, since a
        // second call finds the model null.
        boolean persistedModel = model.getID() != 0;
        model.removeEdge(this);
        model = null;
        if (persistedModel) {
            super.remove();
        }
    }

    @Override
    public void queueRemove(MTRemoteChangeHandler exceptionHandler) {
        // Same order as remove, but hands the base removal to the queue with the given handler.
        boolean persistedModel = model.getID() != 0;
        model.removeEdge(this);
        model = null;
        if (persistedModel) {
            super.queueRemove(exceptionHandler);
        }
    }

    public MTCompleteEdge copy(MTCompleteModel model, MTCompleteVertex f, MTCompleteVertex t) {
        // Delegates with keepIdentity false, so the copy gets a fresh UUID.
        return copy(model, f, t, false);
    }

    public MTCompleteEdge copy(MTCompleteModel model, MTCompleteVertex f, MTCompleteVertex t, boolean keepIdentity)
            throws IllegalArgumentException, NullPointerException {

        // Each check throws IllegalArgumentException before any value is read, because the casts
        // and model calls below need these classes.
        if (!(model instanceof MTCompleteModelImpl)) {
            throw new IllegalArgumentException(
                    "Cannot copy to a model implemented by someone else");
        }

        if (!(f instanceof MTCompleteVertexImpl)) {
            throw new IllegalArgumentException(
                    "Cannot copy with a from vertex implemented by someone else");
        }

        if (!(t instanceof MTCompleteVertexImpl)) {
            throw new IllegalArgumentException(
                    "Cannot copy with a to vertex implemented by someone else");
        }

        // Snapshot of this edge's values; lists, maps, points and rectangles taken from it are
        // copied below so the new edge does not hold the original's containers.
        ValueMap thisValueMap = toValueMap();
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, "EdgeEntity");
        vm.setLastSeenDate(new Date());
        MTCompleteVertexImpl from = (MTCompleteVertexImpl) f;
        MTCompleteVertexImpl to = (MTCompleteVertexImpl) t;

        // Both the old and the new breakdown lists are seeded from the original's
        // breakdownModelUUIDs.
        vm.putList("breakdownModelUUIDs", new ArrayList<>(thisValueMap.getList("breakdownModelUUIDs")));
        vm.putList("newBreakdownModelUUIDs", new ArrayList<>(thisValueMap.getList("breakdownModelUUIDs")));

        List<Point> controlPoints = new ArrayList<>();
        for (Point p : getControlPoints()) {
            controlPoints.add(new Point(p));
        }
        vm.putList("controlPoints", controlPoints);

        vm.putString("edgeType", getTypeID());
        vm.putLong("fromSymbol", getFromSymbolID());
        vm.putValueMap("fromVertex", from.toValueMap());
        vm.putBoolean("hideArrows", isHideArrows());
        // ID 0 marks the copy as not yet saved.
        vm.putLong("id", 0L);

        Map<Long, Rectangle> labelBounds = new HashMap<>();
        // Label bounds are keyed by language ID, and each rectangle is copied.
        Map boundsMap = thisValueMap.getMap("labelBounds");
        for (Object o : boundsMap.keySet()) {
            Rectangle bounds = (Rectangle) boundsMap.get(o);
            labelBounds.put((Long) o, new Rectangle(bounds));
        }
        vm.putMap("labelBounds", labelBounds);

        vm.putInteger("labelColorRGB", thisValueMap.getInteger("labelColorRGB"));
        vm.putString("labelFontName", thisValueMap.getString("labelFontName"));
        vm.putInteger("labelFontSize", thisValueMap.getInteger("labelFontSize"));
        vm.putInteger("labelFontStyle", thisValueMap.getInteger("labelFontStyle"));

        HashMap<Long, Map> newLangMap = new HashMap<>();
        // Each per-language map is copied one level deep.
        Map<Long, Map> langMap = toValueMap().getMap("languageMap");
        for (Map.Entry<Long, Map> entry : langMap.entrySet()) {
            newLangMap.put(entry.getKey(), new HashMap<>(entry.getValue()));
        }
        vm.putMap("languageMap", newLangMap);

        // The copy belongs to the target model, not to the source edge's model.
        vm.putLong("modelID", model.getID());
        vm.putLong("repositoryID", thisValueMap.getLong("repositoryID"));
        vm.putLong("toSymbol", getToSymbolID());
        vm.putValueMap("toVertex", to.toValueMap());

        if (thisValueMap.getMap("userData") != null) {
            Map<String, String> userData = new HashMap<>(thisValueMap.getMap("userData"));
            vm.putMap("userData", userData);
        } else {
            vm.putMap("userData", null);
        }

        // With keepIdentity the UUID, path and edited flag are taken over; otherwise only a new
        // random UUID is set and path and edited are left out.
        if (keepIdentity) {
            vm.putString("uuid", thisValueMap.getString("uuid"));
        } else {
            vm.putString("uuid", UUID.randomUUID().toString());
        }

        vm.putString("routerID", getEdgeRouterID());
        vm.putBoolean("rotateLabel", isLabelAlongLine());

        if (keepIdentity) {
            vm.putString("path", thisValueMap.getString("path"));
            vm.putBoolean("edited", thisValueMap.getBoolean("edited"));
        }
        // The stroke entry is written only when a stroke or a stroke colour is set.
        if (stroke != null || strokeColor != null) {
            vm.putString("stroke", BorderParser.toString(stroke, strokeColor));
        }

        // Endpoints are set to the target vertex objects before insertion into the model, and
        // treatAsNew runs last on the inserted copy.
        MTCompleteEdgeImpl copy = new MTCompleteEdgeImpl(getStore(), vm, model.getType());
        copy.setFrom(from);
        copy.setTo(to);
        model.insertEdge(copy);
        copy.treatAsNew();
        return copy;
    }

    /**
     * Allowed when no model is set yet or when it is the same model; passing null while a model is
     * set throws, since equals(null) is false.
     */
    void setModel(MTCompleteModelImpl model) throws IllegalArgumentException {
        if (this.model != null && !this.model.equals(model)) {
            throw new IllegalArgumentException("Already part of a different model.");
        }
        this.model = model;
        super.setModel(model);
    }

    /**
     * Endpoints are matched by UUID, so one vertex can fill both ends of a self-loop; with
     * duplicate UUIDs the last match wins. A warning is logged for each end not found, and the
     * result is true only when both were replaced.
     */
    boolean setCompleteVertices(Collection<MTCompleteVertexImpl> completeVertices) {
        String toUUID = super.getTo().getUUID();
        String fromUUID = super.getFrom().getUUID();
        boolean updatedTo = false;
        boolean updatedFrom = false;
        for (MTCompleteVertexImpl v : completeVertices) {
            if (v.getUUID().equals(toUUID)) {
                super.setTo(v);
                updatedTo = true;
            }
            if (v.getUUID().equals(fromUUID)) {
                super.setFrom(v);
                updatedFrom = true;
            }
        }
        if (!updatedTo) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
                    "Failed to update the to vertex in the edge, vertex with uuid " + toUUID
                    + " was not in the collection");
        }
        if (!updatedFrom) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
                    "Failed to update the from vertex in the edge, vertex with uuid " + fromUUID
                    + " was not in the collection");
        }

        return updatedFrom && updatedTo;
    }

}
