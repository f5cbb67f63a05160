/*
 * Compares an existing model with a new version of it and turns each mismatch into a difference
 * that can be resolved to keep the old value or take the new one. The constructor runs the check
 * methods in a fixed order, and every difference goes through addDifference into the shared list.
 * Vertex and edge differences are also indexed per object, and edge and label-bounds differences
 * tied to moved vertices are held back in hidden maps. Accepting a difference writes the new value
 * into the existing model's objects and records them in updatedVertices or updatedEdges.
 * saveChanges then persists the model, extension documents, added and removed items, vertices and
 * edges, in that order. Change listeners keep added and removed vertices consistent with the edges
 * that depend on them.
 */
package se.pelrabex.mt.merge;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.merge.Difference;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.store.EdgeTypeWithDirection;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSwimlaneModel;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.merge.diff.AbstractDifference;
import se.pelrabex.mt.merge.diff.AddedEdgeDifference;
import se.pelrabex.mt.merge.diff.AddedModelDescriptionDifference;
import se.pelrabex.mt.merge.diff.AddedVertexDifference;
import se.pelrabex.mt.merge.diff.BooleanDifference;
import se.pelrabex.mt.merge.diff.BoundsDifference;
import se.pelrabex.mt.merge.diff.ColorDifference;
import se.pelrabex.mt.merge.diff.DateDifference;
import se.pelrabex.mt.merge.diff.DifferenceHeader;
import se.pelrabex.mt.merge.diff.EdgeTypeDifference;
import se.pelrabex.mt.merge.diff.FontDifference;
import se.pelrabex.mt.merge.diff.IntegerDifference;
import se.pelrabex.mt.merge.diff.LabelBoundsDifference;
import se.pelrabex.mt.merge.diff.LanguageDifference;
import se.pelrabex.mt.merge.diff.ListDifference;
import se.pelrabex.mt.merge.diff.ModelTypeDifference;
import se.pelrabex.mt.merge.diff.RemovedEdgeDifference;
import se.pelrabex.mt.merge.diff.RemovedVertexDifference;
import se.pelrabex.mt.merge.diff.StringDifference;
import se.pelrabex.mt.merge.diff.SwimlaneSettingsDifference;
import se.pelrabex.mt.merge.diff.TranslatedDifference;
import se.pelrabex.mt.merge.diff.URLDifference;
import se.pelrabex.mt.merge.diff.UserDifference;
import se.pelrabex.mt.merge.diff.VertexColorDifference;
import se.pelrabex.mt.merge.diff.VertexLayerDifference;
import se.pelrabex.mt.merge.diff.VertexSymbolDifference;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.tools.graphics.GraphicsUtil;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Toplevel difference class, including model, vertex, and edge
 * level differences.
 */
public class ModelDifferences extends AbstractDifferences<MTCompleteModel> {

    // Updated vertices and edges from old model
    private final Set<MTCompleteVertex> updatedVertices = new HashSet<>();
    /**
     * Existing edges whose fields were changed by an accepted difference or by the control point
     * handling in saveChanges. Being a set, an edge touched by several differences is saved only
     * once. updateHistories also reads this set to copy the matching new edge history.
     */
    private final Set<MTCompleteEdge> updatedEdges = new HashSet<>();

    // Vertex and edge differences separated from the rest of the differences,
    // fast access
    private final Map<MTCompleteVertex, List<AbstractDifference>> vertexDiffs = new HashMap<>();
    /**
     * Visible differences per existing edge, in the order they were added. The first entry
     * receives the edge header in checkEdge, so list order decides where the header is drawn.
     */
    private final Map<MTCompleteEdge, List<AbstractDifference>> edgeDiffs = new HashMap<>();

    // Bounds differences of moved vertices, by vertex UUID
    private final Map<String, BoundsDifference> movedVertices = new HashMap<>();

    // Edge and vertex diffs that depend on moved vertices; not shown, but applied when saving
    private final Map<MTCompleteEdge, List<AbstractDifference>> hiddenEdgeDiffs = new HashMap<>();
    /**
     * Label-bounds differences of vertices that also have a bounds difference. They never go
     * through addDifference, so they get no listener and do not appear in getDifferences.
     * saveChanges applies them only when the vertex ends up with the new bounds.
     */
    private final Map<MTCompleteVertex, List<AbstractDifference>> hiddenVertexDiffs = new HashMap<>();

    // Existing extension document that will be removed
    private final Set<MTExtensionDocument> removedExtensionDocuments = new HashSet<>();

    /**
     * Set once by checkPluginData from the existing model; when true, updatePluginData wipes the
     * stored plugin data before copying the new data in.
     */
    private boolean hasExistingPluginData;
    /**
     * True when the new model has stored plugin data or a non-empty list of pending new plugin
     * data; updatePluginData copies data only in this case.
     */
    private boolean hasNewPluginData;
    /**
     * Set only by the plugin data difference's updateExistingEntity. While it stays false,
     * updatePluginData returns without touching anything, so plugin data is left as it is unless
     * that difference was applied.
     */
    private boolean shouldUpdatePluginData;

    /**
     * Create the difference model.
     *
     * @param store {@link MTStore} to handle the differences against
     * @param iconFactory {@link DrawableIconFactory} used for differences that
     *        use richer presentations.
     * @param attributeHandler For tool specific stringification.
     * @param existingModel Existing model (left side)
     * @param newModel New model (right side)
     * @param languages The languages that a syncronization should be handled in
     */
    public ModelDifferences(MTStore store, DrawableIconFactory iconFactory,
            AttributeHandler attributeHandler,
            MTCompleteModel existingModel, MTCompleteModel newModel,
            Collection<MTLanguage> languages) {
        super(store, iconFactory, attributeHandler, existingModel, newModel, languages);

        // The order of these checks matters. Added and removed vertices must exist before
        // checkAddedAndRemovedEdges ends with updateEdgeDifferences, which asks willVertexExist.
        // checkUpdatedVertices fills movedVertices, which checkUpdatedEdges reads through
        // addPossiblyHiddenEdgeDifference to hide edge differences next to moved vertices. Running
        // the edge checks first would show those edge differences instead of hiding them.
        checkFields();
        checkLanguages();
        checkPluginData();
        checkProperties();
        checkDocuments();
        checkDescriptions();
        checkExtensionDocuments();
        checkAddedAndRemovedVertices();
        checkAddedAndRemovedEdges();
        checkUpdatedVertices();
        checkUpdatedEdges();
        checkSwimlaneSettings();
    }

    @Override public String getTitle(MTCompleteModel entity) {
        return entity.getTitle();
    }

    @Override public Icon getIcon(MTCompleteModel entity) {
        // The header icon is drawn from the new-or-existing model's type as a fixed 32 by 32
        // drawable icon, whichever entity the caller passes.
        return getIconFactory().createDrawableIcon(entity.getType(), new Dimension(32, 32));
    }

    @Override public Class<MTCompleteModel> getEntityType() {
        return MTCompleteModel.class;
    }

    /**
     * Persists the resolved merge in dependency order: the model itself, removed and then
     * not-yet-stored extension documents, added and removed vertices and edges, changed vertices,
     * and finally edges. Edges come last because their control points are recomputed from the
     * final vertex bounds. The snapshot of existing edges is taken before anything changes, so
     * edges later detached from the existing model are still checked at the end.
     */
    @Override
    public void saveChanges(MTBulkOperations ops) {

        // Keep a temporary list of edges in the existing model, these will be updated below
        List<MTCompleteEdge> existingEdges = new ArrayList<>(getExistingEntity().getEdges());

        // Save top level changes
        ops.saveModel((MTModel) getExistingEntity());

        // Variables used in the resolution changes below
        Difference diff;

        // Remove any marked extension document
        for (MTExtensionDocument doc : removedExtensionDocuments) {
            // removedExtensionDocuments is filled only when the extension document difference was
            // applied and a document of the existing model has no UUID match in the new one.
            ops.removeExtensionDocument(doc);
        }

        // Save the changes from all added extension documents
        for (String provider : getExistingEntity().getExtensionDocumentProviders()) {
            // Walks every provider's documents in the existing model. An ID of 0 marks a document
            // that has no database ID yet; documents that are already stored are skipped here.
            for (MTExtensionDocument doc : getExistingEntity().getExtensionDocuments(provider)) {

                // Only care about documents with no DB ID (just added)
                if (doc.getID() == 0) {
                    ops.saveExtensionDocument(doc);
                }
            }
        }

        // Save added and removed vertices and edges
        for (Difference d : getDifferences()) {
            // Only these four kinds of difference save themselves. All field differences instead
            // write into the existing model, vertex and edge objects through updateExistingEntity,
            // and those objects are persisted by the saveModel, saveVertex and saveEdge calls
            // around this loop.
            if (d instanceof AddedVertexDifference) {
                ((AddedVertexDifference) d).saveChanges(ops);
            }
            if (d instanceof RemovedVertexDifference) {
                ((RemovedVertexDifference) d).saveChanges(ops);
            }
            if (d instanceof AddedEdgeDifference) {
                ((AddedEdgeDifference) d).saveChanges(ops);
            }
            if (d instanceof RemovedEdgeDifference) {
                ((RemovedEdgeDifference) d).saveChanges(ops);
            }
        }

        // Handle hidden vertex diffs, if the resolution is "use new bounds" (without other changes...)
        for (Map.Entry<MTCompleteVertex, List<AbstractDifference>> entry : hiddenVertexDiffs.entrySet()) {
            // Every vertex in hiddenVertexDiffs also has an entry in movedVertices, because
            // checkVertex hides label bounds only after registering the bounds difference. The
            // null check still treats a missing bounds difference as new bounds.
            MTCompleteVertex vertex = entry.getKey();

            // Was the bounds of the new vertex used or not?
            diff = movedVertices.get(vertex.getUUID());
            // isKeepExisting on the bounds difference says the old bounds were kept; otherwise the
            // new bounds were taken, and the hidden label bounds must follow them.
            boolean usingNewBounds = (diff == null) || !diff.isKeepExisting();

            if (usingNewBounds) {
                // If using the new bounds without other changes, apply them to the old vertex
                // then save
                for (AbstractDifference d : entry.getValue()) {
                    // Forcing each hidden difference to the new side before applying it moves the
                    // labels together with the new vertex bounds. When the old bounds were kept,
                    // this is skipped and the old label bounds stay as they are. The vertex is
                    // added to updatedVertices either way, so it is saved in both cases.
                    d.setKeepExisting(false);
                    d.applyChanges();
                }
            }

            // Schedule the vertex for saving
            updatedVertices.add(vertex);
        }

        // Now we can update the old model's vertices since all the edges has been added or removed successfully
        for (MTCompleteVertex v : updatedVertices) {
            // Saved only after the added and removed vertices and edges have been written. Each
            // vertex is saved once even if several differences touched it, because updatedVertices
            // is a set.
            ops.saveVertex(v);
        }

        // Use the hidden edge diffs, not to soon,
        // to update the old model's edges to match the new model's edge
        for (Map.Entry<MTCompleteEdge, List<AbstractDifference>> entry : hiddenEdgeDiffs.entrySet()) {
            // Each hidden edge has a control point or label-bounds difference and at least one end
            // vertex with a bounds difference. The code below decides whether the new points fit
            // the bounds each end ends up with.
            MTCompleteEdge edge = entry.getKey();

            // Figure out the difference in bounds for the two vertices that this edge connect to
            BoundsDifference fromBoundsDiff = movedVertices.get(edge.getFrom().getUUID());
            // A missing bounds difference sets both the old and the new flag for that end, since
            // an unmoved vertex fits either version. Example: the from vertex moved with new
            // bounds taken and the to vertex did not move; usingNewFrom and usingNewTo are both
            // true, so the new points are applied as they are.
            boolean usingOldFromBounds = (fromBoundsDiff == null) || fromBoundsDiff.isKeepExisting();
            boolean usingNewFromBounds = (fromBoundsDiff == null) || !fromBoundsDiff.isKeepExisting();

            BoundsDifference toBoundsDiff = movedVertices.get(edge.getTo().getUUID());
            boolean usingOldToBounds = (toBoundsDiff == null) || toBoundsDiff.isKeepExisting();
            // Example of the mixed case: from moved and kept old, to moved and took new.
            // usingNewFrom is false, so the first branch is skipped; usingOldTo is false, so the
            // second branch recomputes the path. If both ends moved and both kept old, neither
            // branch runs and the old points stay.
            boolean usingNewToBounds = (toBoundsDiff == null) || !toBoundsDiff.isKeepExisting();

            ListDifference<MTCompleteModel, Point> pointsDiff = null;

            // Both ends use new-or-unchanged bounds, so every hidden difference of this edge, both
            // control points and label bounds, is applied from the new side.
            if (usingNewFromBounds && usingNewToBounds) {
                // Use the new points...
                for (AbstractDifference d : entry.getValue()) {
                    d.setKeepExisting(false);
                    d.applyChanges();
                }

            } else if (!usingOldFromBounds || !usingOldToBounds) {

                // Find the points diff
                for (AbstractDifference d : entry.getValue()) {
                    // Picks the control points difference out of the hidden differences for this
                    // edge. It stays null when only label bounds differed, which leads to the
                    // plain clear below.
                    if (d instanceof ListDifference) {
                        pointsDiff = (ListDifference<MTCompleteModel, Point>) d;
                    }
                }

                // A ListDifference is only present when the control points differed. Without one,
                // or when either side has no points, there are no points to measure angles from,
                // and the path is cleared without angles.
                if (pointsDiff != null && !pointsDiff.getExistingValue().isEmpty()
                        && !pointsDiff.getNewValue().isEmpty()) {

                    // Recompute the connection points based on the angle of the control points...
                    double fromAngle;
                    double toAngle;
                    Rectangle bounds;

                    // Grab the point lists from the listdifference
                    List<Point> oldPoints = pointsDiff.getExistingValue();
                    List<Point> newPoints = pointsDiff.getNewValue();

                    // Reaching this branch with usingOldFromBounds true means usingOldToBounds is
                    // false. That in turn means toBoundsDiff is non-null and took the new bounds,
                    // so its getNewValue below is safe. In the else branch fromBoundsDiff is
                    // likewise non-null and took the new bounds.
                    if (usingOldFromBounds) {

                        // If using existing/old from bounds, use the old first point and
                        // the new last point
                        bounds = edge.getFrom().getBounds();
                        // Each end takes the angle of the control point that belongs to the
                        // version whose bounds that end ends up with. Here the old first point is
                        // measured against the old from bounds, and the new last point against the
                        // new to bounds.
                        fromAngle = getControlPointAngle(bounds, oldPoints.get(0));

                        bounds = toBoundsDiff.getNewValue();
                        toAngle = getControlPointAngle(bounds, newPoints.get(newPoints.size() - 1));

                    } else {

                        // If not using old from bounds, the new should be used, which mean new first point,
                        // and old last point
                        bounds = fromBoundsDiff.getNewValue();
                        // The mirror case: the from end uses its new bounds with the new first
                        // point, and the to end keeps its old bounds, measured with the old last
                        // point.
                        fromAngle = getControlPointAngle(bounds, newPoints.get(0));

                        bounds = edge.getTo().getBounds();
                        toAngle = getControlPointAngle(bounds, oldPoints.get(oldPoints.size() - 1));
                    }

                    // Recompute the edge points, to make sure they use the new bounds, if needed
                    edge.getPath().clearControlPoints(fromAngle, toAngle);

                } else {
                    // There was no points anyway, just clear
                    edge.getPath().clearControlPoints();
                }
            }

            // Schedule for update
            updatedEdges.add(edge);
        }

        // Compare the edges between new and old, and if an edge in old
        // that are not in new has a vertex with difference bounds we must
        // handle the possible control points...
        for (MTCompleteEdge existingEdge : existingEdges) {

            // Only care about edges missing in the new model and connected to moved vertices
            if (!contains(getNewEntity().getEdges(), existingEdge)) {
                // Catches existing edges that have no UUID match in the new model but touch a
                // moved vertex. They got no hidden difference, so their control points could no
                // longer fit the moved vertex. Clearing them and scheduling a save keeps the
                // stored path consistent.
                if (movedVertices.containsKey(existingEdge.getFrom().getUUID()) || movedVertices.containsKey(existingEdge.getTo().getUUID())) {

                    // Connected vertex moved and we don't have an diff on the edge
                    // this means we will remove any control points
                    existingEdge.getPath().clearControlPoints();
                    updatedEdges.add(existingEdge);
                }
            }
        }

        // Finally, update all types of changed edges along all the above content.
        for (MTCompleteEdge e : updatedEdges) {
            // Runs last so that every edge recorded by applied differences, hidden difference
            // handling and the orphan loop above is written exactly once.
            ops.saveEdge(e);
        }
    }

    @Override
    public void updatePluginData(Function<MTPluginDataOperations.Data, MTPluginDataOperations.Data> languageUpdater) {
        // Does nothing unless the plugin data difference was applied. The existing data is removed
        // before the new data is written, so the existing model ends up with the new data or none
        // at all.
        if (shouldUpdatePluginData) {
            MTPluginDataOperations existingOps = getExistingEntity().getPluginDataBulkOperations();

            // Without this removal the copied data would be added on top of the old records
            // instead of replacing them.
            if (hasExistingPluginData) {
                existingOps.removeData();
            }

            if (hasNewPluginData) {
                List<MTPluginDataOperations.Data> newData = getNewEntity().getNewPluginData();
                List<MTPluginDataOperations.Relation> newRelations = getNewEntity().getNewPluginRelations();
                // When the new model has no pending in-memory plugin data, the stored data is read
                // from the new model instead. Each record is copied, and its database ID is mapped
                // to its UUID so findRelations can express the relations by UUID.
                if (newData == null || newData.isEmpty()) {
                    MTPluginDataOperations newOps = getNewEntity().getPluginDataBulkOperations();
                    newData = new ArrayList<>();
                    MTIterator<MTPluginData> it = newOps.findPluginData();
                    Map<Long, String> dataUUIDs = new HashMap<>();
                    while (it.hasNext()) {
                        MTPluginData original = it.next();
                        dataUUIDs.put(original.getID(), original.getUUID());
                        newData.add(newOps.copyData(original));
                    }
                    newRelations = newOps.findRelations(dataUUIDs);
                }

                // Map of generated uuid to database ID
                Map<String, Long> idMap = new HashMap<>();
                // Creates the data in batches of 10, passing each element through languageUpdater
                // first. The loop relies on removeFirstNElements shrinking newData. createData
                // returns generated UUID to new database ID pairs, which are collected in idMap
                // for the relation step.
                while (!newData.isEmpty()) {
                    List<MTPluginDataOperations.Data> subset = removeFirstNElements(newData, 10)
                        .stream()
                        .map(languageUpdater)
                        .collect(Collectors.toList());
                    idMap.putAll(existingOps.createData(subset));
                }

                // Relations go in batches of 100 and only after all data exists, because
                // createRelations resolves endpoints through idMap, which is complete only once
                // every data batch has been created.
                while (!newRelations.isEmpty()) {
                    List<MTPluginDataOperations.Relation> subset = removeFirstNElements(newRelations, 100);
                    existingOps.createRelations(subset, idMap);
                }
            }
        }
    }

    @Override
    void addDifference(final AbstractDifference<MTCompleteModel> diff) {
        // Registers the difference in the shared list and attaches a listener, so every later
        // state change of the difference is routed to diffChanged for the vertex and edge
        // consistency rules.
        super.addDifference(diff);

        diff.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                diffChanged(diff);
            }
        });
    }

    /**
     * Copies histories from new to existing objects. The model header is always handled, but
     * vertices and edges are handled only when they were recorded as updated. Matching is by UUID
     * with a linear scan of the new model, so an updated object missing from the new model is
     * skipped.
     */
    @Override
    void updateHistories() {

        // O > N model header
        updateSingleHistory(getExistingEntity().getHistory(),
                getNewEntity().getHistory());

        // O > N vertices
        for (MTCompleteVertex v : updatedVertices) {
            MTCompleteVertex newMatch = null;

            for (MTCompleteVertex nv : getNewEntity().getVertices()) {
                if (v.getUUID().equals(nv.getUUID())) {
                    newMatch = nv;
                    break;
                }                    
            }

            if (newMatch != null) {
                updateSingleHistory(v.getHistory(), newMatch.getHistory());
            }
        }

        // O > N edges
        for (MTCompleteEdge e : updatedEdges) {
            MTCompleteEdge newMatch = null;

            for (MTCompleteEdge ne : getNewEntity().getEdges()) {
                if (e.getUUID().equals(ne.getUUID())) {
                    newMatch = ne;
                    break;
                }                    
            }

            if (newMatch != null) {
                updateSingleHistory(e.getHistory(), newMatch.getHistory());
            }
        }
    }

    /**
     * Will this vertex exist when the all differences are resolved?
     *
     * @param vertex The vertex to check for
     * @return True if this vertex will exists in the persistent store.
     */
    public boolean willVertexExist(MTCompleteVertex vertex) {
        // The first added or removed vertex difference for this UUID that resolved to take the new
        // side decides: an accepted addition returns true and an accepted removal returns false.
        // Otherwise the vertex exists only if the existing model already has it. Example: a
        // new-only vertex whose addition is kept as existing falls through both checks and returns
        // false.
        for (Difference diff : getDifferences()) {
            if (diff instanceof AddedVertexDifference) {

                // Check for resolved additions
                if (vertex.getUUID().equals(
                        ((AddedVertexDifference) diff).getNewValue().getUUID())) {
                    // Evaluate the resolution
                    if (!diff.isKeepExisting()) {
                        return true;
                    }
                }
            }
            if (diff instanceof RemovedVertexDifference) {

                // Check for resolved removals
                if (vertex.getUUID().equals(
                        ((RemovedVertexDifference) diff).getExistingValue().getUUID())) {
                    // Evaluate the resolution
                    if (!diff.isKeepExisting()) {
                        return false;
                    }
                }
            }
        }

        // Not added or removed, and since it is part of the existing model, it must exist
        for (MTCompleteVertex v : getExistingEntity().getVertices()) {
            if (v.getUUID().equals(vertex.getUUID())) {
                return true;
            }
        }

        // Non existent or resolved to be non existent
        return false;
    }

    /**
     * Get any vertex bounds difference associated with the vertex.
     */
    public Difference getVertexBoundsDifference(MTCompleteVertex vertex) {
        // Returns null for vertices whose bounds are equal in both models, or that are not present
        // in both models.
        return movedVertices.get(vertex.getUUID());
    }

    /**
     * React upon that the state of the input difference has changed, handle
     * specific edge/vertex cases.
     */
    private void diffChanged(Difference diff) {

        // If something has been added or removed, we migth need to
        // update other connected vertex or edge differences
        if (diff instanceof AddedVertexDifference || diff instanceof RemovedVertexDifference) {
            // Toggling any vertex addition or removal re-evaluates every added and removed edge
            // difference, because an edge cannot survive without both of its end vertices.
            updateEdgeDifferences();

        } else if (diff instanceof AddedEdgeDifference) {
            // Only an accepted edge addition matters here. It may pull back a removed end vertex
            // or accept an added one; rejecting an edge addition changes nothing for the vertices.
            if (!diff.isKeepExisting()) {

                // If an edge has been added, make sure that any connected,
                // removed vertex is present
                updateVertexDifferences(((AddedEdgeDifference) diff).getNewValue());
            }
        }
    }

    /**
     * Get the angle that the input point has related to the connection type side
     *
     * @param bounds Bounds to find connection side
     * @param p The point
     * @return The angle in radians
     */
    private double getControlPointAngle(Rectangle bounds, Point p) {
        // Maps the side of the bounds that the point lies on, as reported by ShapeTools.side, to a
        // fixed angle: TOP to π/2 (about 1.571), LEFT to π, BOTTOM to 3π/2 (about 4.712), and
        // RIGHT to 0. Any other direction also falls to 0.
        ShapeTools.Direction dir = ShapeTools.side(bounds, p);
        switch (dir) {
            case TOP:
                return Math.PI / 2;
            case BOTTOM:
                return 3 * Math.PI / 2;
            case LEFT:
                return Math.PI;
            case RIGHT:
            default:
                return 0;
        }
    }

    /**
     * Model-level scalar fields. Each field gets its own difference only when the two values
     * differ according to isEqual, and each difference writes just that one field back.
     */
    private void checkFields() {
        // Save top level model info
        if (!getExistingEntity().isPrefixLocked() && !isEqual(getExistingEntity().getPrefix(), getNewEntity().getPrefix())) {
            addDifference(new StringDifference<MTCompleteModel>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "Differences.prefix") {

                @Override public String getExistingValue() {
                    return getExistingEntity().getPrefix();
                }

                @Override public String getNewValue() {
                    return getNewEntity().getPrefix();
                }

                @Override public void updateExistingEntity() {
                    getExistingEntity().setPrefix(getNewValue());
                }
            });
        }
        // A difference is raised only for going from unlocked to locked. An existing locked model
        // with an unlocked new one produces nothing, and once locked, the prefix check above is
        // skipped as well.
        if (!getExistingEntity().isPrefixLocked() && getNewEntity().isPrefixLocked()) {
            addDifference(new BooleanDifference<MTCompleteModel>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "Differences.prefixLocked") {

                @Override public Boolean getExistingValue() {
                    return getExistingEntity().isPrefixLocked();
                }

                @Override public Boolean getNewValue() {
                    return getNewEntity().isPrefixLocked();
                }

                @Override public void updateExistingEntity() {
                    getExistingEntity().setPrefixLocked(getNewValue());
                }
            });
        }

        if (!isEqual(getExistingEntity().getType(), getNewEntity().getType())) {
            addDifference(new ModelTypeDifference<MTCompleteModel>(
                    getStore(), getIconFactory(),
                    getExistingEntity(), getNewEntity(),
                    "ModelDifferences.type") {

                @Override public ModelType getExistingValue() {
                    return getExistingEntity().getType();
                }

                @Override public ModelType getNewValue() {
                    return getNewEntity().getType();
                }

                @Override public void updateExistingEntity() {
                    getExistingEntity().setType(getNewValue());
                }
            });
        }

        if (!isEqual(getExistingEntity().getCreated(), getNewEntity().getCreated())) {
            addDifference(new DateDifference<MTCompleteModel>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "Differences.created") {

                @Override public Date getExistingValue() {
                    return getExistingEntity().getCreated();
                }

                @Override public Date getNewValue() {
                    return getNewEntity().getCreated();
                }

                @Override public void updateExistingEntity() {
                    getExistingEntity().setCreated(getNewValue());
                }
            });
        }

        if (!isEqual(getExistingEntity().getCreatedBy(), getNewEntity().getCreatedBy())) {
            addDifference(new UserDifference<MTCompleteModel>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "Differences.createdBy") {

                @Override public MTUserHeader getExistingValue() {
                    return getExistingEntity().getCreatedBy();
                }

                @Override public MTUserHeader getNewValue() {
                    return getNewEntity().getCreatedBy();
                }

                @Override public void updateExistingEntity() {
                    getExistingEntity().setCreatedBy(getNewValue());
                }
            });
        }

        if (!isEqual(getExistingEntity().getLastModifiedBy(), getNewEntity().getLastModifiedBy())) {
            addDifference(new UserDifference<MTCompleteModel>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "Differences.lastModifiedBy") {

                @Override public MTUserHeader getExistingValue() {
                    return getExistingEntity().getLastModifiedBy();
                }

                @Override public MTUserHeader getNewValue() {
                    return getNewEntity().getLastModifiedBy();
                }

                @Override public void updateExistingEntity() {
                    getExistingEntity().setLastModifiedBy(getNewValue());
                }
            });
        }

        // This difference reuses the symbol-level reference ID text key for its label.
        if (!isEqual(getExistingEntity().getReferenceID(), getNewEntity().getReferenceID())) {
            addDifference(new StringDifference<MTCompleteModel>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "SymbolDifferences.referenceID") {

                @Override public String getExistingValue() {
                    return getExistingEntity().getReferenceID();
                }

                @Override public String getNewValue() {
                    return getNewEntity().getReferenceID();
                }

                @Override public void updateExistingEntity() {
                    getExistingEntity().setReferenceID(getNewValue());
                }
            });
        }
    }

    /**
     * Titles and translated flags are compared only in the languages given to the constructor,
     * with one difference per language and field, so changes in other languages are ignored.
     */
    private void checkLanguages() {
        // Check model fields
        for (final MTLanguage language : getLanguages()) {

            if (!isEqual(getExistingEntity().getTitle(language), getNewEntity().getTitle(language))) {
                addDifference(new LanguageDifference<MTCompleteModel>(
                        getStore(), getExistingEntity(), getNewEntity(),
                        "Differences.title",
                        language) {

                    @Override public String getExistingValue() {
                        return getExistingEntity().getTitle(getLanguage());
                    }

                    @Override public String getNewValue() {
                        return getNewEntity().getTitle(getLanguage());
                    }

                    @Override public void updateExistingEntity() {
                        getExistingEntity().setTitle(getLanguage(), getNewValue());
                    }
                });
            }

            if (!isEqual(getExistingEntity().isTranslated(language), getNewEntity().isTranslated(language))) {
                addDifference(new TranslatedDifference<MTCompleteModel>(
                        getStore(), getExistingEntity(), getNewEntity(),
                        "Differences.translated",
                        language) {

                    @Override public Boolean getExistingValue() {
                        return getExistingEntity().isTranslated(getLanguage());
                    }

                    @Override public Boolean getNewValue() {
                        return getNewEntity().isTranslated(getLanguage());
                    }

                    @Override public void updateExistingEntity() {
                        getExistingEntity().setTranslated(getLanguage(), getNewValue());
                    }
                });
            }
        }
    }

    /**
     * Plugin data is compared only by presence, not by content. A difference is added whenever
     * either side has any data, even if the data is identical, and accepting it replaces the
     * existing data with the new.
     */
    private void checkPluginData() {
        hasExistingPluginData = getExistingEntity().hasPluginData();
        List<MTPluginDataOperations.Data> newData = getNewEntity().getNewPluginData();
        hasNewPluginData = getNewEntity().hasPluginData() || (newData != null && !newData.isEmpty());

        if (hasExistingPluginData || hasNewPluginData) {
            addDifference(new StringDifference<MTCompleteModel>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "Differences.pluginData") {

                @Override public String getExistingValue() {
                    // Both sides show the same placeholder text when data exists and null when it
                    // does not, so the user sees presence rather than content.
                    return hasExistingPluginData ? Babel.getInstance().getString("Differences.binaryData") : null;
                }

                @Override public String getNewValue() {
                    return hasNewPluginData ? Babel.getInstance().getString("Differences.binaryData") : null;
                }

                @Override public void updateExistingEntity() {
                    // Applying this difference only raises the flag. The data is copied later by
                    // updatePluginData, which needs the languageUpdater that is not available
                    // here.
                    shouldUpdatePluginData = true;
                }

                @Override public Icon getIconForValue(String value) {
                    return new HiDpiIcon(URLS.createURL("icon:t16/piece.png"));
                }
            });
        }
    }

    private void checkProperties() {
        // Both lists come sorted from getProperties, so a comparison does not depend on the order
        // in which providers and keys are listed.
        final List<Property> existingProps = getProperties(getExistingEntity());
        final List<Property> newProps = getProperties(getNewEntity());

        if (!isEqual(existingProps, newProps)) {
            addDifference(new ListDifference<MTCompleteModel, Property>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "Differences.properties") {

                @Override public List<Property> getExistingValue() {
                    return existingProps;
                }

                @Override public List<Property> getNewValue() {
                    return newProps;
                }

                @Override public void updateExistingEntity() {
                    // Property equality covers provider, key and value, so a changed value shows
                    // up as one removal and one addition. Example: ("p","k","1") old and
                    // ("p","k","2") new first removes p/k and then sets it to "2"; doing it the
                    // other way round would delete the new value.
                    for (Property prop : existingProps) {
                        if (!newProps.contains(prop)) {
                            getExistingEntity().removeProperty(prop.provider, prop.key);
                        }
                    }
                    for (Property prop : newProps) {
                        if (!existingProps.contains(prop)) {
                            getExistingEntity().setProperty(prop.provider, prop.key, prop.value);
                        }
                    }
                }

                @Override public String getStringForItem(Property item) {
                    return item.key + " = " + item.value;
                }

                @Override public Icon getIconForItem(Property item) {
                    return new HiDpiIcon(URLS.createURL("icon:t16/document_pinned.png"));
                }
            });
        }
    }

    /**
     * The vertex counterpart of checkProperties. The difference is registered under the existing
     * vertex, so it shares the vertex's preset resolution and header.
     */
    private void checkVertexProperties(final MTCompleteVertex existingVertex,
            final MTCompleteVertex newVertex,
            final MTMerger.CompareResult compareResult) {
        final List<Property> existingProps = getProperties(existingVertex);
        final List<Property> newProps = getProperties(newVertex);

        if (!isEqual(existingProps, newProps)) {
            addVertexDifference(existingVertex,
                    new ListDifference<MTCompleteModel, Property>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "Differences.properties") {

                @Override public List<Property> getExistingValue() {
                    return existingProps;
                }

                @Override public List<Property> getNewValue() {
                    return newProps;
                }

                @Override public void updateExistingEntity() {
                    // Removal runs before setting for the same reason as on the model: a changed
                    // value is a removed and an added Property with the same provider and key.
                    for (Property prop : existingProps) {
                        if (!newProps.contains(prop)) {
                            existingVertex.removeProperty(prop.provider, prop.key);
                        }
                    }
                    for (Property prop : newProps) {
                        if (!existingProps.contains(prop)) {
                            existingVertex.setProperty(prop.provider, prop.key, prop.value);
                        }
                    }
                }

                @Override public String getStringForItem(Property item) {
                    return item.key + " = " + item.value;
                }

                @Override public Icon getIconForItem(Property item) {
                    return new HiDpiIcon(URLS.createURL("icon:t16/document_pinned.png"));
                }
            }, compareResult);
        }
    }

    private void checkDocuments() {
        // Connected documents are first compared cheaply by ID, ignoring order. The full documents
        // are loaded only when the ID sets differ.
        List<Document.DocumentID> existingDocIds = new ArrayList<>(getExistingEntity().getConnectedDocumentIDs());
        List<Document.DocumentID> newDocIds = new ArrayList<>(getNewEntity().getConnectedDocumentIDs());

        if (!isContentEqualNoOrder(existingDocIds, newDocIds)) {
            final List<Document> existingDocs = new ArrayList<>(getExistingEntity().findConnectedDocuments());
            final List<Document> newDocs = new ArrayList<>(getNewEntity().findConnectedDocuments());

            addDifference(new ListDifference<MTCompleteModel, Document>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "Differences.connectedDocuments") {

                @Override public List<Document> getExistingValue() {
                    return existingDocs;
                }

                @Override public List<Document> getNewValue() {
                    return newDocs;
                }

                @Override public void updateExistingEntity() {
                    // Disconnects documents missing from the new list, then connects those missing
                    // from the existing list, so documents present on both sides are left
                    // untouched.
                    for (Document old : existingDocs) {
                        if (!newDocs.contains(old)) {
                            getExistingEntity().disconnectDocument(old);
                        }
                    }
                    for (Document newDoc : newDocs) {
                        if (!existingDocs.contains(newDoc)) {
                            getExistingEntity().connectDocument(newDoc);
                        }
                    }
                }

                @Override public String getStringForItem(Document item) {
                    return item.getTitle();
                }

                @Override public Icon getIconForItem(Document item) {
                    return new HiDpiIcon(URLS.createURL("icon:t16/document_empty.png"));
                }
            });
        }
    }

    /**
     * Only non-empty descriptions take part. A type that has a non-empty description on just one
     * side gets a single added or removed difference. Types non-empty on both sides are compared
     * per language for data and translated flag.
     */
    private void checkDescriptions() {
        // Check for model descriptions that exists in only one of the models
        Set<MTAttributeTypeHeader> addedOrRemoved = new HashSet<>();

        // Find all existing descriptions that can't be found in the new model description list
        for (final MTAttribute desc : getExistingEntity().getAttributes(attr -> !attr.isEmpty())) {
            if (!hasDescription(getNewEntity(), desc.getType())) {
                addedOrRemoved.add(desc.getType());
            }
        }

        // Find all new descriptions that can't be found in the existing model description list
        for (final MTAttribute desc : getNewEntity().getAttributes(attr -> !attr.isEmpty())) {
            if (!hasDescription(getExistingEntity(), desc.getType())) {
                addedOrRemoved.add(desc.getType());
            }
        }

        // For all description types that only exists in one of the description lists, add an added/removed diff
        for (MTAttributeTypeHeader type : addedOrRemoved) {
            addDifference(new AddedModelDescriptionDifference(getStore(), getExistingEntity(), getNewEntity(), type));
        }

        // Compare the descriptions that exist in both models
        for (final MTAttribute existingDescription : getExistingEntity().getAttributes(attr -> !attr.isEmpty())) {

            final MTAttributeTypeHeader type = existingDescription.getType();

            // Descriptions that were added or removed are already handled above
            if (!addedOrRemoved.contains(type)) {
                // The type is not in addedOrRemoved and is non-empty on the existing side, so
                // hasDescription found a non-empty description of it in the new model too.
                final MTAttribute newDescription = getNewEntity().getAttribute(type);

                for (final MTLanguage language : getLanguages()) {
                    if (!isEqual(existingDescription.getData(language), newDescription.getData(language))) {
                        addDifference(new LanguageDifference<MTCompleteModel>(
                                getStore(), getExistingEntity(), getNewEntity(),
                                null,
                                language) {

                            @Override public String getExistingValue() {
                                return getAttributeHandler().stringPresentation(
                                        existingDescription.getType().getDataType(),
                                        existingDescription.getType().getRefinement(getLanguage()),
                                        existingDescription.getData(getLanguage()),
                                        getExistingEntity().getUUID());
                            }

                            @Override public String getNewValue() {
                                return getAttributeHandler().stringPresentation(
                                        newDescription.getType().getDataType(),
                                        newDescription.getType().getRefinement(getLanguage()),
                                        newDescription.getData(getLanguage()),
                                        getNewEntity().getUUID());
                            }

                            // Copies the raw data for this one language only; the other languages
                            // of the description are left as they are.
                            @Override public void updateExistingEntity() {
                                final MTLanguage language = getLanguage();
                                existingDescription.setData(language, newDescription.getData(language));
                            }

                            @Override public String getDescription() {
                                String s = Babel.getInstance().getString("Differences.descriptionText");
                                return String.format(s, type.getTitle(), getLanguage().getTitle());
                            }
                        });
                    }

                    if (!isEqual(existingDescription.isTranslated(language), newDescription.isTranslated(language))) {
                        addDifference(new TranslatedDifference<MTCompleteModel>(
                                getStore(), getExistingEntity(), getNewEntity(),
                                null,
                                language) {

                            @Override public Boolean getExistingValue() {
                                return existingDescription.isTranslated(getLanguage());
                            }

                            @Override public Boolean getNewValue() {
                                return newDescription.isTranslated(getLanguage());
                            }

                            @Override public void updateExistingEntity() {
                                existingDescription.setTranslated(getLanguage(), getNewValue());
                            }

                            @Override public String getDescription() {
                                String s = Babel.getInstance().getString("Differences.descriptionTranslated");
                                return String.format(s, type.getTitle(), getLanguage().getTitle());
                            }
                        });
                    }
                }
            }
        }
    }

    private void checkExtensionDocuments() {
        // Flattens the documents of every provider on each side into one list, since the
        // comparison below ignores providers and matches by UUID only.
        final List<MTExtensionDocument> existingDocs = new ArrayList<>();
        for (String provider : getExistingEntity().getExtensionDocumentProviders()) {
            for (MTExtensionDocument doc : getExistingEntity().getExtensionDocuments(provider)) {
                existingDocs.add(doc);
            }
        }

        final List<MTExtensionDocument> newDocs = new ArrayList<>();
        for (String provider : getNewEntity().getExtensionDocumentProviders()) {
            for (MTExtensionDocument doc : getNewEntity().getExtensionDocuments(provider)) {
                newDocs.add(doc);
            }
        }

        // Orders documents by UUID so isContentEqualNoOrder can compare the two lists regardless
        // of order.
        Comparator comp = new Comparator() {

            @Override public int compare(Object o1, Object o2) {
                return ((MTExtensionDocument) o1).getUUID().compareTo(((MTExtensionDocument) o2).getUUID());
            }
        };

        if (!isContentEqualNoOrder(existingDocs, newDocs, comp)) {

            addDifference(new ListDifference<MTCompleteModel, MTExtensionDocument>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "Differences.connectedDocuments") {

                // Decoded icons per document UUID, so each image is decoded at most once even as
                // the list is repainted.
                private final Map<String, Icon> iconMap = new HashMap<>();

                @Override public List<MTExtensionDocument> getExistingValue() {
                    return existingDocs;
                }

                @Override public List<MTExtensionDocument> getNewValue() {
                    return newDocs;
                }

                @Override public void updateExistingEntity() {
                    // Existing documents without a UUID match are not removed here. They are
                    // queued in removedExtensionDocuments and deleted in saveChanges through the
                    // bulk operations.
                    for (MTExtensionDocument old : existingDocs) {
                        boolean found = false;
                        for (MTExtensionDocument newDoc : newDocs) {
                            if (newDoc.getUUID().equals(old.getUUID())) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            removedExtensionDocuments.add(old);
                        }
                    }
                    for (MTExtensionDocument newDoc : newDocs) {
                        boolean found = false;
                        for (MTExtensionDocument old : existingDocs) {
                            if (old.getUUID().equals(newDoc.getUUID())) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {

                            // Move the document over to the existing model
                            newDoc.remove();
                            newDoc.connectTo((MTModelHeader) getExistingEntity());
                        }
                    }
                }

                @Override public String getStringForItem(MTExtensionDocument item) {
                    return item.getName();
                }

                @Override public Icon getIconForItem(MTExtensionDocument item) {
                    if (item.getIcon() != null) {
                        Icon icon = null;
                        // The finally block caches the result even when decoding fails, storing
                        // null, so a broken image is not decoded again on every call.
                        if (!iconMap.containsKey(item.getUUID())) {
                            try {
                                ByteArrayInputStream bi = new ByteArrayInputStream(item.getIcon());
                                BufferedImage img = ImageIO.read(bi);
                                icon = new HiDpiIcon(new Image[]{img});
                            } catch (IOException ioe) {
                                // Do nothing, we were unable to parse out the image
                            } finally {
                                iconMap.put(item.getUUID(), icon);
                            }
                        }
                    }

                   // Documents without icon bytes are never cached, so for them this lookup
                   // returns null.
                   return iconMap.get(item.getUUID());
                }
            });
        }
    }

    private void checkSwimlaneSettings() {
        // Swimlane settings are compared only when both models are swimlane models; otherwise no
        // difference is raised.
        if (getExistingEntity() instanceof MTSwimlaneModel && getNewEntity() instanceof MTSwimlaneModel) {
            MTSwimlaneModel existingModel = (MTSwimlaneModel) getExistingEntity();
            MTSwimlaneModel newModel = (MTSwimlaneModel) getNewEntity();

            final Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> existingSettings = existingModel.getSwimlaneSettings();
            final Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> newSettings = newModel.getSwimlaneSettings();
            if (!isEqual(existingSettings, newSettings)) {

                addDifference(new SwimlaneSettingsDifference(getStore(), getExistingEntity(), getNewEntity()));
            }
        }
    }

    private void checkAddedAndRemovedVertices() {
        // Check the removed vertices
        for (MTCompleteVertex v : getExistingEntity().getVertices()) {
            // A vertex is absent from the new model. If the new model has no removal record for
            // it, it is treated as not deleted there and resolved to stay. If a removal record
            // exists, the histories decide: OVERWRITE_EXISTING resolves to delete, and any other
            // result leaves the difference open for the user.
            if (!contains(getNewEntity().getVertices(), v)) {
                AbstractDifference diff = new RemovedVertexDifference(this, getStore(), getIconFactory(), getExistingEntity(), getNewEntity(), v);
                addDifference(diff);

                String removalPath = getNewEntity().getRemovalHistory().get(v.getUUID());

                if (removalPath == null) {

                    diff.setKeepExisting(true);
                    diff.setResolved(true);

                } else {

                    // The removal path, wrapped in RemovalHistory, stands in for the new-side
                    // history, so compareHistoriesImpl weighs the vertex's edits against the
                    // deletion.
                    MTMerger.CompareResult result = MTMergerImpl.compareHistoriesImpl(v.getHistory(), new RemovalHistory(removalPath));
                    if (result == MTMerger.CompareResult.OVERWRITE_EXISTING) {

                        diff.setKeepExisting(false);
                        diff.setResolved(true);
                    }
                }
            }
        }

        // Check the added vertices
        for (MTCompleteVertex v : getNewEntity().getVertices()) {
            // The mirror case for new vertices. With no removal record in the existing model, the
            // addition is resolved as accepted. If the existing model removed it, KEEP_EXISTING
            // resolves to reject, and any other result stays open.
            if (!contains(getExistingEntity().getVertices(), v)) {
                AbstractDifference diff = new AddedVertexDifference(this, getStore(), getIconFactory(), getExistingEntity(), getNewEntity(), v);
                addDifference(diff);

                String removalPath = getExistingEntity().getRemovalHistory().get(v.getUUID());

                if (removalPath == null) {

                    diff.setKeepExisting(false);
                    diff.setResolved(true);

                } else {

                    MTMerger.CompareResult result = MTMergerImpl.compareHistoriesImpl(new RemovalHistory(removalPath), v.getHistory());
                    if (result == MTMerger.CompareResult.KEEP_EXISTING) {

                        diff.setKeepExisting(true);
                        diff.setResolved(true);
                    }
                }
            }            
        }
    }

    /**
     * Membership is decided by UUID, not by object identity, because the two models hold separate
     * objects for the same vertex.
     */
    private boolean contains(Collection<MTCompleteVertex> edges, MTCompleteVertex vertex) {
        for (MTCompleteVertex v : edges) {
            if (v.getUUID().equals(vertex.getUUID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only vertices with a UUID present in both models are compared field by field; additions and
     * removals are left to checkAddedAndRemovedVertices.
     */
    private void checkUpdatedVertices() {
        // Check vertex fields
        for (MTCompleteVertex existingVertex : getExistingEntity().getVertices()) {
            for (MTCompleteVertex newVertex : getNewEntity().getVertices()) {
                if (newVertex.getUUID().equals(existingVertex.getUUID())) {
                    checkVertex(existingVertex, newVertex);
                    break;
                }
            }
        }
    }

    private void checkVertex(final MTCompleteVertex existingVertex, final MTCompleteVertex newVertex) {

        // One history comparison is made per vertex and passed to every difference of that vertex.
        // All its field differences are therefore preset the same way, or all left open.
        MTMerger.CompareResult compareResult = MTMergerImpl.compareHistoriesImpl(existingVertex.getHistory(), newVertex.getHistory());

        if (!isEqual(existingVertex.getBounds(), newVertex.getBounds())) {

            final BoundsDifference diff = new BoundsDifference<MTCompleteModel>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "Differences.bounds") {

                @Override public Rectangle getExistingValue() {
                    return existingVertex.getBounds();
                }

                @Override public Rectangle getNewValue() {
                    return newVertex.getBounds();
                }

                @Override public void updateExistingEntity() {
                    existingVertex.setBounds(getNewValue(), false);
                    updatedVertices.add(existingVertex);
                }
            };
            addVertexDifference(existingVertex,
                    diff,
                    compareResult);
            // Registered right after the bounds difference and before the label bounds loop below.
            // That loop, and later addPossiblyHiddenEdgeDifference, use this map to decide what to
            // hide.
            movedVertices.put(existingVertex.getUUID(), diff);
        }

        if (!isEqual(existingVertex.getLabelFont(), newVertex.getLabelFont())) {
            addVertexDifference(existingVertex, new FontDifference<MTCompleteModel>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "Differences.font") {

                @Override public Font getExistingValue() {
                    return existingVertex.getLabelFont();
                }

                @Override public Font getNewValue() {
                    return newVertex.getLabelFont();
                }

                @Override public void updateExistingEntity() {
                    existingVertex.setLabelFont(getNewValue());
                    updatedVertices.add(existingVertex);
                }
            }, compareResult);
        }

        if (!isEqual(existingVertex.getLabelColor(), newVertex.getLabelColor())) {
            addVertexDifference(existingVertex, new ColorDifference<MTCompleteModel>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "Differences.textColor") {

                @Override public Color getExistingValue() {
                    return existingVertex.getLabelColor();
                }

                @Override public Color getNewValue() {
                    return newVertex.getLabelColor();
                }

                @Override public void updateExistingEntity() {
                    existingVertex.setLabelColor(getNewValue());
                    updatedVertices.add(existingVertex);
                }
            }, compareResult);
        }

        if (!isEqual(existingVertex.getZOrder(), newVertex.getZOrder())) {
            addVertexDifference(existingVertex, new IntegerDifference<MTCompleteModel>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "ModelDifferences.zOrder") {

                @Override public Integer getExistingValue() {
                    return existingVertex.getZOrder();
                }

                @Override public Integer getNewValue() {
                    return newVertex.getZOrder();
                }

                @Override public void updateExistingEntity() {
                    existingVertex.setZOrder(getNewValue());
                    updatedVertices.add(existingVertex);
                }
            }, compareResult);
        }

        // Scale images to avoid having to do it multiple times
        BufferedImage existingImage = getScaledImage(existingVertex.getCachedImage(true));
        // Both images are scaled to fit 150 by 150 once per vertex, outside the difference, so
        // icon lookups reuse them instead of rescaling on every paint.
        BufferedImage newImage = getScaledImage(newVertex.getCachedImage(true));

        if (!isEqual(existingVertex.getImageURL(), newVertex.getImageURL())) {
            addVertexDifference(existingVertex, new URLDifference<MTCompleteModel>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "ModelDifferences.image") {

                @Override public URL getExistingValue() {
                    return existingVertex.getImageURL();
                }

                @Override public URL getNewValue() {
                    return newVertex.getImageURL();
                }

                @Override public void updateExistingEntity() {
                    existingVertex.setImageURL(getNewValue());
                    updatedVertices.add(existingVertex);
                }

                @Override public String getStringForValue(URL value) {
                    if (value == null) {
                        return super.getStringForValue(value);
                    }
                    // A non-null URL is shown as empty text, since the preview icon from
                    // getIconForValue represents it; null falls back to the default presentation.
                    return "";
                }

                @Override public Icon getIconForValue(URL value) {
                    if (value == null) {
                        return null;
                    }

                    // Chooses which cached preview to show by comparing the value with each side's
                    // URL; a URL with no decodable image gives no icon.
                    if (value.equals(getExistingValue()) && existingImage != null) {

                        return new HiDpiIcon(new Image[]{existingImage});

                    } else if (value.equals(getNewValue()) && newImage != null) {

                        return new HiDpiIcon(new Image[]{newImage});
                    }

                    return null;
                }
            }, compareResult);
        }

        if (!isEqual(existingVertex.isShowLabel(), newVertex.isShowLabel())) {
            addVertexDifference(existingVertex, new BooleanDifference<MTCompleteModel>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "ModelDifferences.showLabel") {

                @Override public Boolean getExistingValue() {
                    return existingVertex.isShowLabel();
                }

                @Override public Boolean getNewValue() {
                    return newVertex.isShowLabel();
                }

                @Override public void updateExistingEntity() {
                    existingVertex.setShowLabel(getNewValue());
                    updatedVertices.add(existingVertex);
                }
            }, compareResult);
        }

        if (!isEqual(existingVertex.isLockedProportions(), newVertex.isLockedProportions())) {
            addVertexDifference(existingVertex, new BooleanDifference<MTCompleteModel>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "ModelDifferences.lockProportions") {

                @Override public Boolean getExistingValue() {
                    return existingVertex.isLockedProportions();
                }

                @Override public Boolean getNewValue() {
                    return newVertex.isLockedProportions();
                }

                @Override public void updateExistingEntity() {
                    existingVertex.setLockedProportions(getNewValue());
                    // The size ratio is copied together with the lock flag, so the existing vertex
                    // takes the ratio that belongs with the new lock setting.
                    existingVertex.setSizeRatio(newVertex.getSizeRatio());
                    updatedVertices.add(existingVertex);
                }
            }, compareResult);
        }

        if (!isEqual(existingVertex.isCenterLabel(), newVertex.isCenterLabel())) {
            addVertexDifference(existingVertex, new BooleanDifference<MTCompleteModel>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "ModelDifferences.centerLabel") {

                @Override public Boolean getExistingValue() {
                    return existingVertex.isCenterLabel();
                }

                @Override public Boolean getNewValue() {
                    return newVertex.isCenterLabel();
                }

                @Override public void updateExistingEntity() {
                    existingVertex.setCenterLabel(getNewValue());
                    updatedVertices.add(existingVertex);
                }
            }, compareResult);
        }

        if (!isEqual(existingVertex.getColorTransformer(), newVertex.getColorTransformer())) {
            addVertexDifference(existingVertex, new VertexColorDifference(
                    getStore(), getIconFactory(), getExistingEntity(), getNewEntity(), existingVertex, newVertex) {

                @Override public void updateExistingEntity() {
                    super.updateExistingEntity();
                    updatedVertices.add(existingVertex);
                }
            }, compareResult);
        }

        if (!isEqual(existingVertex.isHolder(), newVertex.isHolder())) {
            addVertexDifference(existingVertex, new BooleanDifference<MTCompleteModel>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "ModelDifferences.holder") {

                @Override public Boolean getExistingValue() {
                    return existingVertex.isHolder();
                }

                @Override public Boolean getNewValue() {
                    return newVertex.isHolder();
                }

                @Override public void updateExistingEntity() {
                    existingVertex.setHolder(getNewValue());
                    updatedVertices.add(existingVertex);
                }
            }, compareResult);
        }

        if (!isEqual(existingVertex.isFrozen(), newVertex.isFrozen())) {
            addVertexDifference(existingVertex, new BooleanDifference<MTCompleteModel>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "ModelDifferences.frozen") {

                @Override public Boolean getExistingValue() {
                    return existingVertex.isFrozen();
                }

                @Override public Boolean getNewValue() {
                    return newVertex.isFrozen();
                }

                @Override public void updateExistingEntity() {
                    existingVertex.setFrozen(getNewValue());
                    updatedVertices.add(existingVertex);
                }
            }, compareResult);
        }

        if (!isEqual(existingVertex.getBorderColor(), newVertex.getBorderColor())) {
            addVertexDifference(existingVertex, new ColorDifference<MTCompleteModel>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "ModelDifferences.borderColor") {

                @Override public Color getExistingValue() {
                    return existingVertex.getBorderColor();
                }

                @Override public Color getNewValue() {
                    return newVertex.getBorderColor();
                }

                @Override public void updateExistingEntity() {
                    existingVertex.setBorderColor(getNewValue());
                    updatedVertices.add(existingVertex);
                }
            }, compareResult);
        }

        if (!isEqual(existingVertex.getBorderStroke(), newVertex.getBorderStroke())) {
            addVertexDifference(existingVertex, new StringDifference<MTCompleteModel>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "ModelDifferences.border") {

                @Override public String getExistingValue() {
                    // Stroke objects are not shown directly; each side shows a placeholder text
                    // when a stroke is set and null when it is not.
                    return existingVertex.getBorderStroke() != null ? Babel.getInstance().getString("Differences.binaryData") : null;
                }

                @Override public String getNewValue() {
                    return newVertex.getBorderStroke() != null ? Babel.getInstance().getString("Differences.binaryData") : null;
                }

                @Override public void updateExistingEntity() {
                    existingVertex.setBorderStroke(newVertex.getBorderStroke());
                    updatedVertices.add(existingVertex);
                }
            }, compareResult);
        }

        // Layers are compared by layer type only, so two vertices on different layers of the same
        // type raise no difference.
        if (!isEqual(existingVertex.getLayer().getLayerType(), newVertex.getLayer().getLayerType())) {
            addVertexDifference(existingVertex,
                    new VertexLayerDifference(
                    getStore(), getIconFactory(), getExistingEntity(), getNewEntity(), existingVertex, newVertex) {
                @Override public void updateExistingEntity() {
                    super.updateExistingEntity();
                    updatedVertices.add(existingVertex);
                }
            }, compareResult);
        }

        if (!isEqual(existingVertex.getSymbol(), newVertex.getSymbol())) {
            addVertexDifference(existingVertex,
                    new VertexSymbolDifference(
                    getStore(), getIconFactory(), getExistingEntity(), getNewEntity(), existingVertex, newVertex) {
                @Override public void updateExistingEntity() {
                    super.updateExistingEntity();
                    updatedVertices.add(existingVertex);
                }
            }, compareResult);
        }

        // Check label bounds, these needs to be treated differently if
        // the vertex bounds are also moved
        for (final MTLanguage language : getLanguages()) {
            // Label bounds are checked per language. When the vertex itself moved, the label
            // difference is hidden and applied in saveChanges only if the new vertex bounds are
            // taken, so the label moves together with the vertex.
            Rectangle oldBounds = existingVertex.getLabelBounds(language);
            Rectangle newBounds = newVertex.getLabelBounds(language);

            if (!isEqual(oldBounds, newBounds)) {
                AbstractDifference diff = new LabelBoundsDifference<MTCompleteModel>(
                        getStore(), getExistingEntity(), getNewEntity(),
                        "Differences.labelBounds",
                        language) {

                    @Override public Rectangle getExistingValue() {
                        return existingVertex.getLabelBounds(getLanguage());
                    }

                    @Override public Rectangle getNewValue() {
                        return newVertex.getLabelBounds(getLanguage());
                    }

                    @Override public void updateExistingEntity() {
                        existingVertex.setLabelBounds(getLanguage(), getNewValue());
                        updatedVertices.add(existingVertex);
                    }
                };

                Point oldPos = new Point((int) (oldBounds.getX() - existingVertex.getBounds().x), (int) (oldBounds.getY() - existingVertex.getBounds().y));
                Point newPos = new Point((int) (newBounds.getX() - newVertex.getBounds().x), (int) (newBounds.getY() - newVertex.getBounds().y));

                if (movedVertices.containsKey(existingVertex.getUUID())) {

                    addHiddenVertexDifference(existingVertex, diff, compareResult);

                } else {
                    addVertexDifference(existingVertex, diff, compareResult);
                }
            }
        }

        // Check properties
        checkVertexProperties(existingVertex, newVertex, compareResult);

        // The first difference registered for this vertex gets a header naming the vertex's symbol
        // and its variant icon at 24 by 24; vertices with only hidden differences get no header.
        if (vertexDiffs.containsKey(existingVertex)) {
            vertexDiffs.get(existingVertex).get(0).setHeader(
                    new DifferenceHeader() {

                        @Override public String getLeftText() {
                            return null;
                        }

                        @Override public String getRightText() {
                            return existingVertex.getSymbol().getTitle();
                        }

                        @Override public Icon getIcon() {
                            return getIconFactory().createDrawableIcon(
                                    existingVertex.getVariant(), new Dimension(24, 24));
                        }
                    });
        }
    }

    /**
     * Update the added and removed vertex differences connected to an added edge.
     */
    private void updateVertexDifferences(MTCompleteEdge addedEdge) {
        // Called after an edge addition is accepted. Any end vertex whose addition was rejected is
        // accepted, and any end vertex resolved to be removed is kept. Example: an accepted new
        // edge whose to vertex was marked for removal flips that removal to keep existing.
        for (Difference diff : getDifferences()) {
            if (diff instanceof AddedVertexDifference && diff.isKeepExisting()) {
                // Check if the added vertex matches on for the connected edges of the new edge
                // if so, disable keep existing for that vertex
                MTCompleteVertex v = ((AddedVertexDifference) diff).getNewValue();
                if (v.equals(addedEdge.getFrom()) || v.equals(addedEdge.getTo())) {
                    ((AddedVertexDifference) diff).setKeepExisting(false);
                }
            }
            if (diff instanceof RemovedVertexDifference && !diff.isKeepExisting()) {
                // Check if the removed vertex matches on for the connected edges of the new edge
                // if so, enable keep existing for that vertex
                MTCompleteVertex v = ((RemovedVertexDifference) diff).getExistingValue();
                if (v.equals(addedEdge.getFrom()) || v.equals(addedEdge.getTo())) {
                    ((RemovedVertexDifference) diff).setKeepExisting(true);
                }
            }
        }
    }

    /**
     * Enforces that edges need both ends. A removed edge whose end vertex will not exist is forced
     * to be removed, and an added edge whose end vertex will not exist is forced to be rejected,
     * as decided by willVertexExist.
     */
    private void updateEdgeDifferences() {
        for (Difference diff : getDifferences()) {
            if (diff instanceof RemovedEdgeDifference) {
                MTCompleteEdge edge = ((RemovedEdgeDifference) diff).getExistingValue();
                if (!willVertexExist(edge.getFrom()) || !willVertexExist(edge.getTo())) {
                    diff.setKeepExisting(false);
                }
            }
            if (diff instanceof AddedEdgeDifference) {
                MTCompleteEdge edge = ((AddedEdgeDifference) diff).getNewValue();
                if (!willVertexExist(edge.getFrom()) || !willVertexExist(edge.getTo())) {
                    diff.setKeepExisting(true);
                }
            }
        }
    }

    private void checkAddedAndRemovedEdges() {
        // Check the removed edges
        for (MTCompleteEdge e : getExistingEntity().getEdges()) {
            if (!contains(getNewEntity().getEdges(), e)) {
                AbstractDifference diff = new RemovedEdgeDifference(this, getStore(), getIconFactory(), getExistingEntity(), getNewEntity(), e);
                // The same removal-record rules as for vertices apply to edges: no record in the
                // new model keeps the edge, and OVERWRITE_EXISTING from the history comparison
                // removes it.
                addDifference(diff);

                String removalPath = getNewEntity().getRemovalHistory().get(e.getUUID());

                if (removalPath == null) {

                    diff.setKeepExisting(true);
                    diff.setResolved(true);

                } else {

                    MTMerger.CompareResult result = MTMergerImpl.compareHistoriesImpl(e.getHistory(), new RemovalHistory(removalPath));
                    if (result == MTMerger.CompareResult.OVERWRITE_EXISTING) {

                        diff.setKeepExisting(false);
                        diff.setResolved(true);
                    }
                }
            }
        }

        // Check the added edges
        for (MTCompleteEdge e : getNewEntity().getEdges()) {
            if (!contains(getExistingEntity().getEdges(), e)) {
                AbstractDifference diff = new AddedEdgeDifference(this, getStore(), getIconFactory(), getExistingEntity(), getNewEntity(), e);
                addDifference(diff);

                String removalPath = getExistingEntity().getRemovalHistory().get(e.getUUID());

                if (removalPath == null) {

                    diff.setKeepExisting(false);
                    diff.setResolved(true);

                } else {

                    // The removal path from the existing model acts as the existing history;
                    // KEEP_EXISTING resolves the new edge to be rejected, and other results stay
                    // open.
                    MTMerger.CompareResult result = MTMergerImpl.compareHistoriesImpl(new RemovalHistory(removalPath), e.getHistory());
                    if (result == MTMerger.CompareResult.KEEP_EXISTING) {

                        diff.setKeepExisting(true);
                        diff.setResolved(true);
                    }
                }
            }
        }

        // Update edge diff enablement depending of the enablement of the vertex differences
        updateEdgeDifferences();
    }

    /**
     * Edge membership, like vertex membership, is decided by UUID across the two models.
     */
    private boolean contains(Collection<MTCompleteEdge> edges, MTCompleteEdge edge) {
        for (MTCompleteEdge e : edges) {
            if (e.getUUID().equals(edge.getUUID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only edges with a UUID present in both models are compared field by field; each existing
     * edge stops at its first UUID match.
     */
    private void checkUpdatedEdges() {
        // Check updated edges
        for (MTCompleteEdge existingEdge : getExistingEntity().getEdges()) {
            for (MTCompleteEdge newEdge : getNewEntity().getEdges()) {
                if (newEdge.getUUID().equals(existingEdge.getUUID())) {
                    checkEdge(existingEdge, newEdge);
                    break;
                }
            }
        }
    }

    private void checkEdge(final MTCompleteEdge existingEdge, final MTCompleteEdge newEdge) {
        // One history comparison per edge presets every visible difference of that edge. Hidden
        // differences ignore it and are resolved in saveChanges from the vertex bounds.
        MTMerger.CompareResult compareResult = MTMergerImpl.compareHistoriesImpl(existingEdge.getHistory(), newEdge.getHistory());
        if (!isEqual(existingEdge.getType(), newEdge.getType())) {
            addEdgeDifference(existingEdge, new EdgeTypeDifference<MTCompleteModel>(
                    getStore(), getIconFactory(), getExistingEntity(), getNewEntity(),
                    "ModelDifferences.relationType") {

                @Override public EdgeType getExistingValue() {
                    return existingEdge.getType();
                }

                @Override public EdgeType getNewValue() {
                    return newEdge.getType();
                }

                @Override public void updateExistingEntity() {
                    existingEdge.setType(getNewValue());
                    updatedEdges.add(existingEdge);
                }
            }, compareResult);
        }

        if (!isEqual(existingEdge.getLabelFont(), newEdge.getLabelFont())) {
            addEdgeDifference(existingEdge, new FontDifference<MTCompleteModel>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "Differences.font") {

                @Override public Font getExistingValue() {
                    return existingEdge.getLabelFont();
                }

                @Override public Font getNewValue() {
                    return newEdge.getLabelFont();
                }

                @Override public void updateExistingEntity() {
                    existingEdge.setLabelFont(getNewValue());
                    updatedEdges.add(existingEdge);
                }
            }, compareResult);
        }

        if (!isEqual(existingEdge.getLabelColor(), newEdge.getLabelColor())) {
            addEdgeDifference(existingEdge, new ColorDifference<MTCompleteModel>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "Differences.textColor") {

                @Override public Color getExistingValue() {
                    return existingEdge.getLabelColor();
                }

                @Override public Color getNewValue() {
                    return newEdge.getLabelColor();
                }

                @Override public void updateExistingEntity() {
                    existingEdge.setLabelColor(getNewValue());
                    updatedEdges.add(existingEdge);
                }
            }, compareResult);
        }

        if (!isEqual(existingEdge.isHideArrows(), newEdge.isHideArrows())) {
            addEdgeDifference(existingEdge, new BooleanDifference<MTCompleteModel>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "ModelDifferences.hideArrows") {

                @Override public Boolean getExistingValue() {
                    return existingEdge.isHideArrows();
                }

                @Override public Boolean getNewValue() {
                    return newEdge.isHideArrows();
                }

                @Override public void updateExistingEntity() {
                    existingEdge.setHideArrows(getNewValue());
                    updatedEdges.add(existingEdge);
                }
            }, compareResult);
        }

        if (!isEqual(existingEdge.isLabelAlongLine(), newEdge.isLabelAlongLine())) {
            addEdgeDifference(existingEdge, new BooleanDifference<MTCompleteModel>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "ModelDifferences.labelAlongLine") {

                @Override public Boolean getExistingValue() {
                    return existingEdge.isLabelAlongLine();
                }

                @Override public Boolean getNewValue() {
                    return newEdge.isLabelAlongLine();
                }

                @Override public void updateExistingEntity() {
                    existingEdge.setLabelAlongLine(getNewValue());
                    updatedEdges.add(existingEdge);
                }
            }, compareResult);
        }

        if (!isEqual(existingEdge.getStrokeColor(), newEdge.getStrokeColor())) {
            addEdgeDifference(existingEdge, new ColorDifference<MTCompleteModel>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "ModelDifferences.strokeColor") {

                @Override public Color getExistingValue() {
                    return existingEdge.getStrokeColor();
                }

                @Override public Color getNewValue() {
                    return newEdge.getStrokeColor();
                }

                @Override public void updateExistingEntity() {
                    existingEdge.setStrokeColor(getNewValue());
                    updatedEdges.add(existingEdge);
                }
            }, compareResult);
        }

        if (!isEqual(existingEdge.getStroke(), newEdge.getStroke())) {
            addEdgeDifference(existingEdge, new StringDifference<MTCompleteModel>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "ModelDifferences.stroke") {

                @Override public String getExistingValue() {
                    return existingEdge.getStroke() != null ? Babel.getInstance().getString("Differences.binaryData") : null;
                }

                @Override public String getNewValue() {
                    return newEdge.getStroke() != null ? Babel.getInstance().getString("Differences.binaryData") : null;
                }

                @Override public void updateExistingEntity() {
                    existingEdge.setStroke(newEdge.getStroke());
                    updatedEdges.add(existingEdge);
                }
            }, compareResult);
        }

        if (!isEqual(existingEdge.getPath().getControlPoints(), newEdge.getPath().getControlPoints())) {
            AbstractDifference diff = new ListDifference<MTCompleteModel, Point>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "ModelDifferences.controlPoints") {

                @Override public List<Point> getExistingValue() {
                    return existingEdge.getPath().getControlPoints();
                }

                @Override public List<Point> getNewValue() {
                    return newEdge.getPath().getControlPoints();
                }

                @Override public void updateExistingEntity() {
                    existingEdge.getPath().setControlPoints(getNewValue());
                    updatedEdges.add(existingEdge);
                }

                @Override public String getStringForItem(Point item) {
                    return "(" + item.x + "," + item.y + ")";
                }
            };
            // Control points depend on where the end vertices are, so when either end moved, this
            // difference is hidden and decided in saveChanges from the chosen vertex bounds.
            addPossiblyHiddenEdgeDifference(existingEdge, diff, compareResult);
        }

        for (final MTLanguage language : getLanguages()) {
            if (!isEqual(existingEdge.getLabelBounds(language), newEdge.getLabelBounds(language))) {
                AbstractDifference diff = new LabelBoundsDifference<MTCompleteModel>(
                        getStore(), getExistingEntity(), getNewEntity(),
                        "Differences.labelBounds",
                        language) {

                    @Override public Rectangle getExistingValue() {
                        return existingEdge.getLabelBounds(getLanguage());
                    }

                    @Override public Rectangle getNewValue() {
                        return newEdge.getLabelBounds(getLanguage());
                    }

                    @Override public void updateExistingEntity() {
                        existingEdge.setLabelBounds(getLanguage(), getNewValue());
                        updatedEdges.add(existingEdge);
                    }
                };
                // Edge label bounds are hidden under the same rule as control points, so the label
                // follows whichever path the edge ends up with.
                addPossiblyHiddenEdgeDifference(existingEdge, diff, compareResult);
            }

            if (!isEqual(existingEdge.getTitle(language), newEdge.getTitle(language))) {
                addEdgeDifference(existingEdge, new LanguageDifference<MTCompleteModel>(
                        getStore(), getExistingEntity(), getNewEntity(),
                        "Differences.title",
                        language) {

                    @Override public String getExistingValue() {
                        return existingEdge.getTitle(getLanguage());
                    }

                    @Override public String getNewValue() {
                        return newEdge.getTitle(getLanguage());
                    }

                    @Override public void updateExistingEntity() {
                        existingEdge.setTitle(getLanguage(), getNewValue());
                        updatedEdges.add(existingEdge);
                    }
                }, compareResult);
            }

            if (!isEqual(existingEdge.isTranslated(language), newEdge.isTranslated(language))) {
                addEdgeDifference(existingEdge, new TranslatedDifference<MTCompleteModel>(
                        getStore(), getExistingEntity(), getNewEntity(),
                        "Differences.translated",
                        language) {

                    @Override public Boolean getExistingValue() {
                        return existingEdge.isTranslated(getLanguage());
                    }

                    @Override public Boolean getNewValue() {
                        return newEdge.isTranslated(getLanguage());
                    }

                    @Override public void updateExistingEntity() {
                        existingEdge.setTranslated(getLanguage(), getNewValue());
                        updatedEdges.add(existingEdge);
                    }
                }, compareResult);
            }
        }

        // The first visible difference of the edge gets a header showing the symbol titles of both
        // end vertices and the edge type icon at 24 by 24.
        if (edgeDiffs.containsKey(existingEdge)) {
            edgeDiffs.get(existingEdge).get(0).setHeader(
                    new DifferenceHeader() {

                        @Override public String getLeftText() {
                            return existingEdge.getFrom().getSymbol().getTitle();
                        }

                        @Override public String getRightText() {
                            return existingEdge.getTo().getSymbol().getTitle();
                        }

                        @Override public Icon getIcon() {
                            return getIconFactory().createDrawableIcon(
                                    existingEdge.getType(), new Dimension(24, 24));
                        }
                    });
        }
    }

    /**
     * Stores the difference only in hiddenVertexDiffs. It is not added to the shared list, and its
     * resolution is set later in saveChanges, so compareResult is not applied here.
     */
    private void addHiddenVertexDifference(MTCompleteVertex vertex, AbstractDifference<MTCompleteModel> diff, MTMerger.CompareResult compareResult) {
        List<AbstractDifference> list = hiddenVertexDiffs.get(vertex);
        if (list == null) {
            list = new ArrayList<>();
            hiddenVertexDiffs.put(vertex, list);
        }
        list.add(diff);
    }

    /**
     * Adds the difference to the shared list and the per-vertex index. KEEP_EXISTING or
     * OVERWRITE_EXISTING presets and resolves it; any other comparison result leaves it open for
     * the user.
     */
    private void addVertexDifference(MTCompleteVertex vertex, AbstractDifference<MTCompleteModel> diff, MTMerger.CompareResult compareResult) {
        addDifference(diff);
        List<AbstractDifference> list = vertexDiffs.get(vertex);
        if (list == null) {
            list = new ArrayList<>();
            vertexDiffs.put(vertex, list);
        }
        list.add(diff);

        if (compareResult == MTMerger.CompareResult.KEEP_EXISTING) {

            diff.setKeepExisting(true);
            diff.setResolved(true);

        } else if (compareResult == MTMerger.CompareResult.OVERWRITE_EXISTING) {

            diff.setKeepExisting(false);
            diff.setResolved(true);
        }
    }

    private void addPossiblyHiddenEdgeDifference(MTCompleteEdge edge, AbstractDifference<MTCompleteModel> diff, MTMerger.CompareResult compareResult) {
        // An edge whose ends are both unmoved gets a normal visible difference; otherwise the
        // difference goes only to hiddenEdgeDiffs and is resolved in saveChanges.
        if (!movedVertices.containsKey(edge.getFrom().getUUID()) && !movedVertices.containsKey(edge.getTo().getUUID())) {

            addEdgeDifference(edge, diff, compareResult);

        } else {
            // Edge where a connected vertex will move, these are applied together with the vertex move
            // when saving, hence we "hide" these edge diffs
            List<AbstractDifference> list = hiddenEdgeDiffs.get(edge);
            if (list == null) {
                list = new ArrayList<>();
                hiddenEdgeDiffs.put(edge, list);
            }
            list.add(diff);
        }
    }

    /**
     * The edge counterpart of addVertexDifference: shared list, per-edge index, and the same
     * preset resolution from the history comparison.
     */
    private void addEdgeDifference(MTCompleteEdge edge, AbstractDifference<MTCompleteModel> diff, MTMerger.CompareResult compareResult) {
        addDifference(diff);
        List<AbstractDifference> list = edgeDiffs.get(edge);
        if (list == null) {
            list = new ArrayList<>();
            edgeDiffs.put(edge, list);
        }
        list.add(diff);

        if (compareResult == MTMerger.CompareResult.KEEP_EXISTING) {

            diff.setKeepExisting(true);
            diff.setResolved(true);

        } else if (compareResult == MTMerger.CompareResult.OVERWRITE_EXISTING) {

            diff.setKeepExisting(false);
            diff.setResolved(true);
        }
    }

    /**
     * Only non-empty descriptions count, so a type whose description is empty is treated as
     * absent.
     */
    private boolean hasDescription(MTCompleteModel model, MTAttributeTypeHeader type) {
        for (MTAttribute desc : model.getAttributes(attr -> !attr.isEmpty())) {
            if (type.equals(desc.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects one Property per provider and key, then sorts them so that lists from two entities
     * can be compared in a fixed order.
     */
    private List<Property> getProperties(final MTCompleteModel entity) {
        List<Property> props = new ArrayList<>();

        for (String provider : entity.getPropertyProviders()) {
            for (String key : entity.getPropertyKeys(provider)) {
                props.add(new Property(provider, key, entity.getProperty(provider, key)));
            }
        }

        Collections.sort(props);

        return props;
    }

    private List<Property> getProperties(final MTCompleteVertex vertex) {
        List<Property> props = new ArrayList<>();

        for (String provider : vertex.getPropertyProviders()) {
            for (String key : vertex.getPropertyKeys(provider)) {
                props.add(new Property(provider, key, vertex.getProperty(provider, key)));
            }
        }

        Collections.sort(props);

        return props;
    }

    /**
     * Null stays null, so vertices without an image give no preview; otherwise the image is fitted
     * into 150 by 150.
     */
    private BufferedImage getScaledImage(BufferedImage img) {
        if (img == null) {
            return null;
        }
        return GraphicsUtil.fit(img, 150, 150);
    }

    /**
     * A provider, key and value triple used to compare and apply properties; equals and hashCode
     * use all three fields, so a change of value makes two distinct Property objects.
     */
    private class Property implements Comparable<Property> {

        String provider;
        String key;
        String value;

        public Property(String provider, String key, String value) {
            this.provider = provider;
            this.key = key;
            this.value = value;
        }

        @Override public int compareTo(Property o) {
            // Orders by the plain concatenation of provider, key and value, which is enough to
            // give both lists the same fixed order before they are compared.
            String s1 = provider + key + value;
            String s2 = o.provider + o.key + o.value;

            return s1.compareTo(s2);
        }

        @Override public boolean equals(Object obj) {

            if (obj == null) {
                return false;
            }

            if (getClass() != obj.getClass()) {
                return false;
            }

            final Property other = (Property) obj;

            // Delegates to the outer class's isEqual for each field, so null fields are compared
            // in the same way as elsewhere in the merge.
            return ModelDifferences.this.isEqual(this.provider, other.provider)
                    && ModelDifferences.this.isEqual(this.key, other.key)
                    && ModelDifferences.this.isEqual(this.value, other.value);
        }

        /**
         * Combines the same three fields as equals, treating null as 0, so equal properties hash
         * alike.
         */
        @Override public int hashCode() {
            int hash = 7;
            hash = 41 * hash + (this.provider != null ? this.provider.hashCode() : 0);
            hash = 41 * hash + (this.key != null ? this.key.hashCode() : 0);
            hash = 41 * hash + (this.value != null ? this.value.hashCode() : 0);
            return hash;
        }
    }

    /**
     * Removal history, used in diffs when doing removal evaulations
     */
    private class RemovalHistory implements MTHistory {

        /**
         * The removal path recorded when the object was deleted on the other side.
         */
        private final String path;

        public RemovalHistory(String path) {
            this.path = path;
        }

        /**
         * Each call returns the removal path followed by a colon and a fresh random UUID. The
         * result always extends the recorded path by one segment that matches no other history.
         */
        @Override public String getPath() {
            // Append a random element to the removal path
            return path + ":" + UUID.randomUUID().toString();
        }

        /**
         * A removal record is never reported as edited.
         */
        @Override public boolean isEdited() {
            return false;
        }

        /**
         * Only the path and edit flag are used in history comparison; the write operations of the
         * history interface throw UnsupportedOperationException.
         */
        public void lock() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void lock(MTBulkOperations ops) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void save() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override public void update(String path, boolean edited) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
