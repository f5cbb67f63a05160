/*
 * Collects drawing ops per vertex, edge and label into separate canvases, then writes them as one
 * self-invoking JavaScript function that hands the results to a callback. Scope methods return a
 * canvas, reusing the existing one for a known vertex or edge id, and record which layers each
 * vertex and edge belongs to. serialize then emits one factory function per canvas, the layer and
 * edge maps, the layer ids in z-order and the canvas size. Ops can only go into scopes because the
 * root addOp throws, so every op must come through a scope before serialize runs.
 */
package se.pelrabex.mt.renderer.vector.javascript.raphael;

import java.awt.Dimension;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class RaphaelTargetImpl implements RaphaelTarget {
    
    /**
     * Linked maps keep first-request order, which is also the order the factory functions are
     * written in.
     */
    private Map<String, VertexCanvas> vertices = new LinkedHashMap<String, VertexCanvas>();
    private Map<String, EdgeCanvas> edges = new LinkedHashMap<String, EdgeCanvas>();
    /**
     * A list rather than a map: each labelScope call adds a new canvas, even for a repeated
     * language and object pair.
     */
    private List<LabelCanvas> labels = new ArrayList<LabelCanvas>();
    /**
     * Languages seen in any label scope; serialize declares one empty label table per language
     * before the label functions assign into it.
     */
    private Set<String> languageUUIDs = new HashSet<String>();
    /**
     * Size written out when setDimension is never called.
     */
    private Dimension dim = new Dimension(640, 480);
    
    /**
     * Layer type id to the vertex ids drawn in it, kept in insertion order.
     */
    private Map<Long, Set<String>> layerVertices = new HashMap<Long, Set<String>>();
    /**
     * Sorted by z-order key, so its values list layer ids from lowest to highest z-order; it holds
     * one layer id per z-order value.
     */
    private Map<Integer, Long> layersByZOrder = new TreeMap<Integer, Long>();
    /**
     * Edge id to the layer type ids of its endpoints; the set holds a single id when both ends
     * share a layer.
     */
    private Map<String, Set<Long>> edgeLayers = new HashMap<String, Set<Long>>();
    
    private long backgroundLayerTypeID = -1L;
    
    private String callback = "MT.renderer.loadedRenderers";
    
    @Override
    public void setDimension(final Dimension dim) {
        // Copies the dimension, so later changes to the caller's object do not alter the
        // serialized size.
        this.dim = new Dimension(dim.width, dim.height);
    }
    
    @Override
    public RaphaelTarget vertexScope(final long layerID, int layerZOrder, final String vertexUUID) {
        // The first vertex seen in a layer creates that layer's set and records its z-order; later
        // vertices in the layer leave the z-order entry untouched.
        Set<String> layer = layerVertices.get(layerID);
        if (layer == null) {
            layer = new LinkedHashSet<String>();
            layerVertices.put(layerID, layer);
            layersByZOrder.put(layerZOrder, layerID);
        }
        
        layer.add(vertexUUID);
        
        // Repeated calls with the same vertex id return the same canvas, so a vertex's body and
        // decoration ops end up in one function.
        VertexCanvas vertex = vertices.get(vertexUUID);
        if (vertex == null) {
            vertex = new VertexCanvas(vertexUUID);
            vertices.put(vertexUUID, vertex);
        }
        
        return vertex;
    }
    
    @Override
    public RaphaelTarget edgeScope(final String uuid, final long layer1ID, final long layer2ID) {
        Set<Long> layers = edgeLayers.get(uuid);
        if (layers == null) {
            layers = new HashSet<Long>();
            edgeLayers.put(uuid, layers);
        }
        layers.add(layer1ID);
        layers.add(layer2ID);
        
        EdgeCanvas edge = edges.get(uuid);
        if (edge == null) {
            edge = new EdgeCanvas(uuid);
            edges.put(uuid, edge);
        }
        
        return edge;
    }
    
    @Override
    public RaphaelTarget labelScope(final String languageUUID, final String objectUUID) {
        LabelCanvas label = new LabelCanvas(languageUUID, objectUUID);
        languageUUIDs.add(languageUUID);
        labels.add(label);
        return label;
    }
    
    @Override
    public void serialize(final PrintWriter writer) {
        // The generated code is an immediately invoked function that receives the callback and
        // measures how long building its tables takes.
        writer.println("(function(callback) {");
        writer.println("    var time = (new Date()).getTime();");
        writer.println("    var create = { vertex: {}, edge: {}, label: {} }, ");
        // These initial values are reassigned further down in the output, before the callback
        // runs.
        writer.println("        layers = { 'layer-uuid': ['vertex-uuid'] }, ");
        writer.println("        layerIDsInZOrder = [], ");
        writer.println("        edges = { 'edge-uuid': ['layer-uuid'] }; ");
        writer.println("    var txtOffsetX=0, txtOffsetY = 0;");
        // The id is written inside quotes, so the script receives it as a string.
        writer.format("    var backgroundLayerUUID = \"%s\"; %n", backgroundLayerTypeID);
        writer.format("    var width = %d, height = %d; %n", dim.width, dim.height);
        writer.println();
        
        // Each language table must exist before the label functions below assign into it.
        for (String languageUUID : languageUUIDs) {
            writer.format("    create.label[\"%s\"] = {}; %n", languageUUID);
        }
        
        for (VertexCanvas vertex : vertices.values()) {
            vertex.serialize(writer);
        }
        
        for (EdgeCanvas edge : edges.values()) {
            edge.serialize(writer);
        }
        
        for (LabelCanvas label : labels) {
            label.serialize(writer);
        }
        
        // virgin marks the first entry, so separators go only between entries and never before the
        // first.
        boolean virgin = true;
        writer.println("    layers = { ");
        for (long layerTypeID : layerVertices.keySet()) {
            if (!virgin) {
                writer.println(", ");
            }

            virgin = false;

            Set<String> vertexUUIDs = layerVertices.get(layerTypeID);
            // Each layer key becomes a quoted string, e.g. layer 3 with vertices a and b gives
            // "3": ["a", "b"].
            writer.format("        \"%d\": [%s]", layerTypeID, toString(vertexUUIDs));
        }
        writer.println();
        writer.println("    };");
        
        virgin = true;
        // The TreeMap values come out sorted by z-order, e.g. z-orders 5 and 1 for layers 7 and 2
        // give ["2", "7"].
        writer.format("    layerIDsInZOrder = [%s];", toString(new ArrayList<Long>(layersByZOrder.values())));
        
        virgin = true;
        writer.println("    edges = { ");
        for (String edgeUUID : edgeLayers.keySet()) {
            if (!virgin) {
                writer.println(", ");
            }
            
            virgin = false;
            
            Set<Long> layerTypeIDs = edgeLayers.get(edgeUUID);
            writer.format("        \"%s\": [%s]", edgeUUID, toString(layerTypeIDs));
        }
        writer.println();
        writer.println("    }; ");
        
        writer.println();
        writer.println("    time = (new Date()).getTime() - time;");
        writer.println("    callback(create, layers, layerIDsInZOrder, edges, backgroundLayerUUID, width, height, time);");
        
        // The callback expression is written unquoted, so the script resolves it as a name when it
        // runs.
        writer.format("})(%s); %n", callback);
    }
    
    /**
     * Joins the items as double-quoted strings separated by a comma and a space; an empty
     * collection gives an empty string.
     */
    private String toString(final Collection col) {
        StringBuilder builder = new StringBuilder();
        boolean virgin = true;
        for (Object item : col) {
            if (!virgin) builder.append(", ");
            virgin = false;
            builder.append("\"");
            builder.append(item.toString());
            builder.append("\"");
        }
        return builder.toString();
    }
    
    @Override
    public void addOp(final RaphaelOp op) {
        // The root only hands out scopes; an op added here would have no canvas to go into.
        throw new UnsupportedOperationException("Not supported in this scope");
    }
    
    private static class VertexCanvas extends AbstractRaphaelOpCanvas {
        
        private String uuid;
        
        public VertexCanvas(final String uuid) {
            this.uuid = uuid;
        }
        
        @Override
        public void serialize(final PrintWriter writer) {
            writer.format("    create.vertex[\"%s\"] = function(p) { %n", uuid);
            super.serialize(writer);
            writer.format("    }; %n");
        }
        
    }
    
    private static class EdgeCanvas extends AbstractRaphaelOpCanvas {
        
        private String uuid;
        
        public EdgeCanvas(final String uuid) {
            this.uuid = uuid;
        }
        
        @Override
        public void serialize(final PrintWriter writer) {
            writer.format("    create.edge[\"%s\"] = function(p) { %n", uuid);
            super.serialize(writer);
            writer.format("    }; %n");
        }
        
    }
    
    private static class LabelCanvas extends AbstractRaphaelOpCanvas {
        
        private String languageUUID;
        private String objectUUID;
        
        public LabelCanvas(final String langUUID, final String objUUID) {
            this.languageUUID = langUUID;
            this.objectUUID = objUUID;
        }
        
        @Override
        public void serialize(final PrintWriter writer) {
            // A label with no ops writes nothing, so its language table has no entry for that
            // object id.
            if (isNop()) return;
            
            writer.format("    create.label[\"%s\"][\"%s\"] = function(p) { %n", languageUUID, objectUUID);
            super.serialize(writer);
            writer.format("    }; %n");
        }
        
    }
    
    /**
     * Base for the scoped canvases: it accepts and writes ops, and throws on nested scopes and on
     * sizing.
     */
    private static abstract class AbstractRaphaelOpCanvas implements RaphaelTarget {
        
        private List<RaphaelOp> ops = new ArrayList<RaphaelOp>();
        
        @Override
        public void addOp(final RaphaelOp op) {
            ops.add(op);
        }
        
        protected boolean isNop() {
            return ops.isEmpty();
        }
        
        @Override
        public void serialize(final PrintWriter writer) {
            // The generated function takes paper p, builds each op into s, pushes s into the set g
            // and returns g.
            writer.format("        var s, g = p.set(); %n");
            // Ops are written in the order they were added.
            for (RaphaelOp op : ops) {
                writer.print(op.toJs("p", "s", 2));
                writer.println("        g.push(s);");
            }
            writer.format("        return g; %n");
        }
        
        @Override
        public RaphaelTarget vertexScope(final long layerTypeID, final int layerZOrder, final String vertexUUID) {
            throw new UnsupportedOperationException("Not supported in this scope.");
        }

        @Override
        public RaphaelTarget labelScope(final String languageUUID, final String objectUUID) {
            throw new UnsupportedOperationException("Not supported in this scope.");
        }

        @Override
        public RaphaelTarget edgeScope(final String uuid, final long lt1, final long lt2) {
            throw new UnsupportedOperationException("Not supported in this scope.");
        }

        @Override
        public void setDimension(final Dimension dim) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        
    }
}
