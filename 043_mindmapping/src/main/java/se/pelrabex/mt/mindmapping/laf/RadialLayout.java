/*
 * Computes bounds for the visible mind map vertices and control points for their edges, and
 * collects the changes in a Delta before writing them back. getDelta picks a visible vertex with
 * no out edges as the root and builds a Node tree from in edges, split by LEFT or RIGHT direction.
 * Each Node measures its own size and its subtree sizes bottom-up in its constructor. layout then
 * walks top-down from the central bounds, recording only values that differ from the current ones.
 * visibleVertices is shared state set by getDelta and read by every Node, so getDelta must run
 * before any Node is built.
 */
package se.pelrabex.mt.mindmapping.laf;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;

/**
 * Lays out a mind map as a horizontal tree around a central vertex (the one without out edges),
 * placing its children to the left and/or to the right of it.
 */
public class RadialLayout {

    /**
     * Lowest offset used for the central node, and the extra space kept left of its left subtree.
     */
    public final static int MARGIN = 50;
    /**
     * Horizontal gap between a node and its children, and vertical gap between sibling subtrees;
     * edges bend at half of it.
     */
    public final static int NODE_PADDING = 30;

    private final MindMapLAF laf;
    private final MTRemoteChangeHandler errorHandler;
    /**
     * Replaced on each getDelta call; Node construction and edge filtering depend on it.
     */
    private Collection<MTCompleteVertex> visibleVertices;

    public RadialLayout(MindMapLAF laf, MTRemoteChangeHandler errorHandler) {
        this.laf = laf;
        this.errorHandler = errorHandler;
    }

    public void update(MTCompleteModel model) {
        getDelta(model).ifPresent(Delta::apply);
    }

    public Optional<Delta> getDelta(MTCompleteModel model) {
        visibleVertices = laf.createFilter().getVertices(model);
        // If several visible vertices have no out edges, any one of them becomes the root; if none
        // does, the result is empty and update changes nothing.
        return visibleVertices.stream().filter(v -> v.getOutEdges().isEmpty()).findAny().map(vertex -> new Node(vertex)).map(node -> update(model, node, MindMapLAF.getLayout(model)));
    }

    private Delta update(MTCompleteModel model, Node central, MindMapLAF.LayoutDirection modelDirection) {
        final Delta delta = new Delta(model);
        central.layout(delta, getCentralBounds(central, modelDirection));
        return delta;
    }

    /**
     * Example for BOTH: left tree width 400, node 100x40, tallest side 800. leftSpace = 400 - 100
     * + 50 = 350, so x = max(350 - 50, 350 + 50) = 400. y = max(300 - 20, (800 - 40) / 2 + 50) =
     * 430. RIGHT always puts x at MARGIN because nothing is laid out to the left.
     */
    private Rectangle getCentralBounds(Node central, MindMapLAF.LayoutDirection modelDirection) {
        int leftSpace = central.leftTreeSize.width - central.nodeSize.width + MARGIN, height = Math.max(central.leftTreeSize.height, central.rightTreeSize.height);
        final Dimension neededSize = new Dimension(leftSpace, height);
        int defaultY = 300 - (central.nodeSize.height / 2);
        
        switch (modelDirection) {
            case BOTH: {
                    int defaultX = 350 - (central.nodeSize.width / 2);
                    return new Rectangle(Math.max(defaultX, leftSpace + MARGIN), 
                                         Math.max(defaultY, (neededSize.height - central.nodeSize.height) / 2 + MARGIN),
                                         central.nodeSize.width, central.nodeSize.height);
                }

            case LEFT: {
                    int defaultX = 600 - (central.nodeSize.width / 2);
                    return new Rectangle(Math.max(defaultX, leftSpace + MARGIN), 
                                         Math.max(defaultY, (neededSize.height - central.nodeSize.height) / 2 + MARGIN),
                                         central.nodeSize.width, central.nodeSize.height);
                   
                }
                    
            case RIGHT:
                return new Rectangle(MARGIN, Math.max(defaultY, (neededSize.height - central.nodeSize.height) / 2 + MARGIN), central.nodeSize.width, central.nodeSize.height);
                
            default:
                throw new IllegalArgumentException("Invalid layout: " + modelDirection.name());
        }
    }

    /**
     * Pending changes keyed by UUID. Nothing touches the model until apply, so callers can inspect
     * new bounds and points first.
     */
    public class Delta {

        private final MTCompleteModel model;
        private final Map<Key<MTCompleteVertex>, Rectangle> vertices = new HashMap<>();
        private final Map<Key<MTCompleteVertex>, java.awt.Font> vertexFonts = new HashMap<>();
        private final Map<Key<MTCompleteEdge>, List<Point>> edges = new HashMap<>();

        public Delta(MTCompleteModel model) {
            this.model = model;
        }

        void addVertex(Node node, Rectangle bounds) {
            // The font is stored only alongside changed bounds, so apply updates fonts only for
            // vertices that moved.
            this.vertices.put(vertexKey(node.vertex), bounds);
            this.vertexFonts.put(vertexKey(node.vertex), node.nodeFont);
        }

        void addEdge(MTCompleteEdge edge, List<Point> points) {
            this.edges.put(edgeKey(edge), points);
        }

        /**
         * Writes each recorded vertex's bounds and font, then each edge's control points, and
         * queues a save per element with the shared error handler.
         */
        void apply() {
            vertices.forEach((key, bounds) -> {
                key.value.setBounds(bounds);
                key.value.setLabelFont(vertexFonts.get(key));
                key.value.queueSave(errorHandler);
            });
            edges.forEach((key, points) -> {
                key.value.getPath().setControlPoints(points);
                key.value.queueSave(errorHandler);
            });
        }

        public Collection<MTCompleteVertex> getVertices() {
            return vertices.keySet().stream().map(key -> key.value).collect(Collectors.toSet());
        }

        public boolean isVertexMoved(MTCompleteVertex vertex) {
            return vertices.containsKey(vertexKey(vertex));
        }

        public Rectangle getNewBounds(MTCompleteVertex vertex) {
            return vertices.get(vertexKey(vertex));
        }
        
        public Collection<MTCompleteEdge> getEdges() {
            return edges.keySet().stream().map(key -> key.value).collect(Collectors.toSet());
        }

        public boolean isEdgeMoved(MTCompleteEdge edge) {
            return edges.containsKey(edgeKey(edge));
        }
        
        public List<Point> getNewPoints(MTCompleteEdge edge) {
            return edges.get(edgeKey(edge));
        }
    }
    
    /**
     * Keys compare by UUID only, so different objects for the same vertex share one map entry.
     */
    private Key<MTCompleteVertex> vertexKey(MTCompleteVertex vertex) {
        return new Key<>(vertex.getUUID(), vertex);
    }
    
    private Key<MTCompleteEdge> edgeKey(MTCompleteEdge edge) {
        return new Key<>(edge.getUUID(), edge);
    }
    
    /**
     * Equality and hash use only the UUID string; the wrapped value is ignored, which lets lookups
     * with a fresh key find an earlier entry.
     */
    private class Key<T> {
        String key; T value;
        Key(String key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public int hashCode() {
            int hash = 3;
            hash = 43 * hash + Objects.hashCode(this.key);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Key<?> other = (Key<?>) obj;
            if (!Objects.equals(this.key, other.key)) {
                return false;
            }
            return true;
        }
    }

    private class Node {

        private final MTCompleteVertex vertex;
        private final java.util.List<Node> leftChildren, rightChildren;
        private final Dimension nodeSize;
        private final java.awt.Font nodeFont;
        private final Dimension leftTreeSize, rightTreeSize;

        /**
         * Children are built recursively first, so their tree sizes already exist when this node's
         * tree sizes are calculated.
         */
        Node(MTCompleteVertex vertex) {
            this.vertex = vertex;
            
            // Check if this node has been collapsed...
            this.leftChildren = laf.isCollapsed(vertex, MindMapLAF.LayoutDirection.LEFT) ? new ArrayList<>() : vertex.getInEdges().stream()
                    .map(MTCompleteEdge::getFrom)
                    .filter(v -> visibleVertices.contains(v) && MindMapLAF.LayoutDirection.LEFT == MindMapLAF.getDirection(v))
                    .sorted((a, b) -> Integer.compare(getIndex(a), getIndex(b)))
                    .map(child -> new Node(child))
                    .collect(Collectors.toList());

            // A collapsed side gets an empty list, so its subtree is neither measured nor
            // positioned; children are ordered by their stored index.
            this.rightChildren = laf.isCollapsed(vertex, MindMapLAF.LayoutDirection.RIGHT) ? new ArrayList<>() : vertex.getInEdges().stream()
                    .map(MTCompleteEdge::getFrom)
                    .filter(v -> visibleVertices.contains(v) && MindMapLAF.LayoutDirection.RIGHT == MindMapLAF.getDirection(v))
                    .sorted((a, b) -> Integer.compare(getIndex(a), getIndex(b)))
                    .map(child -> new Node(child))
                    .collect(Collectors.toList());

            // Must come before calculateNodeSize, which measures text with nodeFont.
            this.nodeFont = getVertexFont();
            this.nodeSize = calculateNodeSize(vertex);
            this.leftTreeSize = calculateTreeSize(n -> n.leftChildren, n -> n.leftTreeSize);
            this.rightTreeSize = calculateTreeSize(n -> n.rightChildren, n -> n.rightTreeSize);
        }

        /**
         * Re-position a node and its sub-trees, recording the changes in the delta.
         */
        public void layout(Delta delta, Rectangle bounds) {
            // Unchanged bounds are skipped, which keeps the delta and the later saves limited to
            // real moves.
            if (!bounds.equals(vertex.getBounds())) {
                delta.addVertex(this, bounds);
            }
            int height = leftTreeSize.height;
            // A single child whose subtree fits within this node's height is centred on its own
            // node height, so it lines up with this node. Example: bounds height 40, child 30
            // high: yStart = centerY - 15, and the child's centre equals this node's centre.
            if (leftChildren.size() == 1) {
                Node child = leftChildren.get(0);
                if (leftTreeSize.height <= bounds.height) {
                    height = child.nodeSize.height;
                }
            }
            
            // Otherwise the whole block of child subtrees is centred vertically on this node.
            int yStart = (int) bounds.getCenterY() - (height / 2);
            for (Node child : leftChildren) {
                // Left children end NODE_PADDING before this node's left edge.
                int x = bounds.x - NODE_PADDING - child.nodeSize.width;
                // Centres the child within its own same-side subtree band; yStart then advances by
                // that band plus padding.
                int y = yStart + ((child.leftTreeSize.height - child.nodeSize.height) / 2);
                child.layout(delta, new Rectangle(x, y, child.nodeSize.width, child.nodeSize.height));
                yStart += child.leftTreeSize.height + NODE_PADDING;
            }
            
            height = rightTreeSize.height;
            if (rightChildren.size() == 1) {
                Node child = rightChildren.get(0);
                if (rightTreeSize.height <= bounds.height) {
                    height = child.nodeSize.height;
                }
            }
            yStart = (int) bounds.getCenterY() - (height / 2);
            for (Node child : rightChildren) {
                // Right children start NODE_PADDING after this node's right edge.
                int x = bounds.x + bounds.width + NODE_PADDING;
                int y = yStart + ((child.rightTreeSize.height - child.nodeSize.height) / 2);
                child.layout(delta, new Rectangle(x, y, child.nodeSize.width, child.nodeSize.height));
                yStart += child.rightTreeSize.height + NODE_PADDING;
            }

            // Runs after all children are laid out, so each child's new bounds are already in the
            // delta. Edges from hidden vertices are left untouched.
            vertex.getInEdges().stream().filter(e -> visibleVertices.contains(e.getFrom())).forEach(edge -> {
                Rectangle from = delta.isVertexMoved(edge.getFrom())
                        ? delta.getNewBounds(edge.getFrom())
                        : edge.getFrom().getBounds();
                Rectangle to = delta.isVertexMoved(edge.getTo())
                        ? delta.getNewBounds(edge.getTo())
                        : edge.getTo().getBounds();
                List<Point> points = new ArrayList<>();
                // A child left of the target leaves from its right side; otherwise it leaves from
                // its left side.
                if ((int) from.getCenterX() < (int) to.getCenterX()) {
                    // More than 5 pixels of vertical offset gives an elbow. Example: child x=100,
                    // w=80, y=50, h=30 and target x=210, y=100, h=40 give (180,65), (195,65),
                    // (195,120), (210,120).
                    if (Math.abs(from.getCenterY() - to.getCenterY()) > 5) {
                        points.add(new Point(from.x + from.width, from.y + from.height / 2));
                        points.add(new Point(from.x + from.width + NODE_PADDING / 2, from.y + from.height / 2));
                        points.add(new Point(from.x + from.width + NODE_PADDING / 2, to.y + to.height / 2));
                        points.add(new Point(to.x, to.y + to.height / 2));
                    } else {
                        // Nearly aligned centres give a straight horizontal line at the target's
                        // centre height.
                        points.add(new Point(from.x + from.width, to.y + to.height / 2));
                        points.add(new Point(to.x, to.y + to.height / 2));
                    }
                } else {
                    if (Math.abs(from.getCenterY() - to.getCenterY()) > 5) {
                        points.add(new Point(from.x, from.y + from.height / 2));
                        points.add(new Point(from.x - NODE_PADDING / 2, from.y + from.height / 2));
                        points.add(new Point(from.x - NODE_PADDING / 2, to.y + to.height / 2));
                        points.add(new Point(to.x + to.width, to.y + to.height / 2));
                    } else {
                        points.add(new Point(from.x, to.y + to.height / 2));
                        points.add(new Point(to.x + to.width, to.y + to.height / 2));
                    }
                }
                // Points are recorded only when they differ from the current path, as with vertex
                // bounds.
                if (!edge.getPath().getControlPoints().equals(points)) {
                    delta.addEdge(edge, points);
                }
            });
        }

        /**
         * Font metrics come from a throwaway 1x1 image's graphics, disposed at once. Width is the
         * widest of the title and attribute nodes. Height is one text line plus every attribute
         * node's height.
         */
        private Dimension calculateNodeSize(MTCompleteVertex vertex) {
            java.awt.Graphics2D g2 = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(1, 1).createGraphics();
            java.awt.FontMetrics fm = g2.getFontMetrics(nodeFont);
            int width = fm.stringWidth(vertex.getSymbol().getTitle());
            int height = fm.getHeight();
            g2.dispose();

            for (AttributeLayout.AttributeNode node : new AttributeLayout(vertex, laf.getPresenters(), laf.getDataTypes()).getNodes()) {
                width = Math.max(width, node.getSize().width);
                height += node.getSize().height;
            }
            return withPadding(width, height);
        }
        
        /**
         * Example: a level 1 node with a 120x19 content area becomes 166x44.
         */
        private Dimension withPadding(int width, int height) {
            switch (laf.getLevel(vertex)) {
                case 0:
                    return new Dimension(width + 52, height + 28);
                case 1:
                    return new Dimension(width + 46, height + 25);
                case 2:
                    return new Dimension(width + 30, height + 20);
                default:
                    return new Dimension(width + 25, height + 25);
            }
        }

        /**
         * Size follows depth: 18 at the root, then 16 and 14, and 12 from level 3 on.
         */
        private Font getVertexFont() {
            switch (laf.getLevel(vertex)) {
                case 0:
                    return vertex.getLabelFont().deriveFont(18.0f);
                case 1:
                    return vertex.getLabelFont().deriveFont(16.0f);
                case 2:
                    return vertex.getLabelFont().deriveFont(14.0f);
                default:
                    return vertex.getLabelFont().deriveFont(12.0f);
            }
        }

        /**
         * Calculates the size of the sub-tree made of this node and the children given by the child function,
         * using the already calculated tree sizes of those children.
         *
         * @return the size of the children sub-tree base
         */
        private Dimension calculateTreeSize(Function<Node, List<Node>> childFunction, Function<Node, Dimension> childTreeSize) {
            int width = nodeSize.width, height = nodeSize.height;
            final List<Node> children = childFunction.apply(this);

            if (!children.isEmpty()) {
                width += NODE_PADDING; // Add the padding before the children
                width += children.stream().mapToInt(n -> childTreeSize.apply(n).width).max().orElse(0);
                // Example: node 100x40 with child trees 200x40 and 150x100 gives width 100 + 30 +
                // 200 = 330 and height max(40, 30 + 140) = 170.
                height = NODE_PADDING * (children.size() - 1);
                height += children.stream().mapToInt(n -> childTreeSize.apply(n).height).sum();
                height = Math.max(nodeSize.height, height);
            }
            return new Dimension(width, height);
        }

        /**
         * A missing or non-numeric index property makes Integer.parseInt throw
         * NumberFormatException, which aborts the whole tree build.
         */
        private int getIndex(MTCompleteVertex vertex) {
            return Integer.parseInt(vertex.getProperty("radial-map", "index"));
        }
    } // End of node
}
