/*
 * Computes a reading order for a model's vertices from their positions on the canvas and the edges
 * between them. generate starts a depth-first walk from each vertex without included incoming
 * edges, taken in fuzzy top-to-bottom, left-to-right order. visit places each vertex once, first
 * pulling in its predecessors just ahead of it and then appending its successors. Vertices the
 * walk never reaches are appended at the end in the same fuzzy order. The vertex predicate and one
 * edge rule filter every vertex and edge lookup.
 */
package se.pelrabex.mt.graph.internal;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;

public class ReadOrderGenerator {

	/**
	 * Centre y differences above 75 pixels order vertices top to bottom; smaller ones fall through
	 * to the horizontal test.
	 */
	private static final int VERTICAL_CUTOFF = 75;
	/**
	 * An edge whose last control point lies more than 200 pixels left of its first counts as
	 * returning.
	 */
	private static final int RETURN_CUTOFF = 200;
	
	public static List<MTCompleteVertex> generate(MTCompleteModel model, Predicate<MTCompleteVertex> vertexFilter) {
		return new ReadOrderGenerator(model, vertexFilter).generate();
	}
	
	private final MTCompleteModel model;
	private final Predicate<MTCompleteVertex> vertexFilter;
	
	private ReadOrderGenerator(MTCompleteModel model, Predicate<MTCompleteVertex> vertexFilter) {
		this.model = model;
		this.vertexFilter = vertexFilter;
	}
	
	private List<MTCompleteVertex> generate() {
		List<MTCompleteVertex> readOrder = new ArrayList<>();
		// Start vertices have no included in-edges; in a pure cycle there are none, so all its
		// vertices land in the tail pass below.
		fuzzySorted(getStartVertices()).forEach(vertex -> visit(vertex, null, readOrder));
		List<MTCompleteVertex> unvisited = getVertices().stream().filter(v -> !readOrder.contains(v)).collect(Collectors.toList());
		fuzzySorted(unvisited).forEach(readOrder::add);
		return readOrder;
	}
	
	/**
	 * backtrackFrom is null for forward visits, which append, and is the vertex whose in-edge led
	 * here for backward visits, which insert just before that vertex.
	 */
	private void visit(MTCompleteVertex vertex, MTCompleteVertex backtrackFrom, List<MTCompleteVertex> readOrder) {
		if (!readOrder.contains(vertex)) {
			if (backtrackFrom == null)
				readOrder.add(vertex);
			else {
				// predecessors are placed before the vertex they were reached from
				int index = readOrder.indexOf(backtrackFrom);
				readOrder.add(index, vertex);
			}
			// Predecessors over non-returning in-edges are visited first, those whose ancestry
			// already reaches placed vertices ahead of the rest; returning edges are skipped here
			// but still followed as out-edges.
			getInEdges(vertex).stream().filter(e -> !isReturningEdge(e)).sorted(backtrackComparator(readOrder)).map(MTCompleteEdge::getFrom).forEach(v -> visit(v, vertex, readOrder));
			List<MTCompleteVertex> outVertices = getOutEdges(vertex).stream().map(MTCompleteEdge::getTo).collect(Collectors.toList());
			fuzzySorted(outVertices).forEach(v -> visit(v, null, readOrder));
		}
	}
	
	private boolean isVertexIncluded(MTCompleteVertex vertex) {
		// A null filter includes every vertex.
		return vertexFilter == null || vertexFilter.test(vertex);
	}
	
	private boolean isEdgeIncluded(MTCompleteEdge edge) {
		// Edges without control points are left out, as are edges with either end filtered out.
		return !edge.getPath().getControlPoints().isEmpty() && isVertexIncluded(edge.getFrom()) && isVertexIncluded(edge.getTo());
	}
	
	private Collection<MTCompleteVertex> getVertices() {
		return model.getVertices().stream().filter(this::isVertexIncluded).collect(Collectors.toList());
	}
	
	private Collection<MTCompleteEdge> getEdges() {
		return model.getEdges().stream().filter(this::isEdgeIncluded).collect(Collectors.toList());
	}
	
	private Collection<MTCompleteEdge> getOutEdges(MTCompleteVertex vertex) {
		return vertex.getOutEdges().stream().filter(this::isEdgeIncluded).collect(Collectors.toList());
	}
	
	private Collection<MTCompleteEdge> getInEdges(MTCompleteVertex vertex) {
		return vertex.getInEdges().stream().filter(this::isEdgeIncluded).collect(Collectors.toList());
	}
	
	private Collection<MTCompleteVertex> getStartVertices() {
		return getVertices().stream().filter(v -> getInEdges(v).isEmpty()).collect(Collectors.toList());
	}
	
	/**
	 * Walks included in-edges upward from the edge's source and reports whether the source or any
	 * ancestor is already placed; visited stops cycles from recursing forever.
	 */
	private boolean isBacktrackToVisited(MTCompleteEdge edge, Set<MTCompleteVertex> visited, List<MTCompleteVertex> readOrder) {
		if (readOrder.contains(edge.getFrom()))
			return true;
		if (!visited.contains(edge.getFrom())) {
			visited.add(edge.getFrom());
			for (MTCompleteEdge e : getInEdges(edge.getFrom())) {
				if (isBacktrackToVisited(e, visited, readOrder))
					return true;
			}
		}
		return false;
	}
	
	// an edge returns if it ends far to the left of its start or changes horizontal direction along its path
	private boolean isReturningEdge(MTCompleteEdge edge) {
		// Example with control point x values 100, 200, 150: dir is -100 (moving right), then
		// 200-150 gives 50 (moving left), so the edge returns. Steps with no horizontal movement
		// keep the previous direction, and a single point never returns.
		var points = edge.getPath().getControlPoints();
		if (points.size() > 1) {
			var start = points.get(0);
			var end = points.get(points.size() - 1);
			if (start.x - end.x > RETURN_CUTOFF)
				return true;
			int dir = start.x - points.get(1).x;
			var cur = points.get(1);
			for (int i = 2; i < points.size(); i++) {
				int newDir = cur.x - points.get(i).x;
				if (dir < 0 && newDir > 0 || dir > 0 && newDir < 0)
					return true;
				if (newDir != 0)
					dir = newDir;
				cur = points.get(i);
			}
		}
		
		return false;
	}
	
	private final int PROXIMITY_TRESHOLD = 15;
	/**
	 * Equal bounds tie, a vertex whose bounds contain the other's sorts first, then rows by
	 * verticalCutoff, then columns when centres differ by more than 15 pixels, and finally centre
	 * y. For centres (100,50) and (300,100) the vertical gap of 50 is under 75, so x decides and
	 * the first comes first.
	 */
	private Comparator<MTCompleteVertex> readOrderComparator(int verticalCutoff) {
		return (a, b) -> {
			var p1 = getCenter(a);
			var p2 = getCenter(b);
			if (a.getBounds().equals(b.getBounds()))
				return 0;
			if (a.getBounds().contains(b.getBounds()))
				return -1;
			if (b.getBounds().contains(a.getBounds()))
				return 1;
			if (p1.y - p2.y > verticalCutoff)
				return 1;
			if (p2.y - p1.y > verticalCutoff)
				return -1;
			if (Math.abs(p1.x - p2.x) > PROXIMITY_TRESHOLD)
				return Integer.compare(p1.x, p2.x);
			return Integer.compare(p1.y, p2.y);
		};
	}
	
	/**
	 * Insertion sort that puts each vertex before the first sorted one it does not compare greater
	 * than; unlike List.sort it never rejects an inconsistent comparator, and the result can
	 * depend on input order.
	 */
	private List<MTCompleteVertex> fuzzySorted(Collection<MTCompleteVertex> input) {
		var sorted = new ArrayList<MTCompleteVertex>();
		var comp = readOrderComparator(VERTICAL_CUTOFF);
		input.forEach(v -> {
			int index = 0;
			while (index < sorted.size() && comp.compare(v, sorted.get(index)) > 0)
				index++;
			sorted.add(index, v);
		});
		return sorted;
	}
	
	private Comparator<MTCompleteEdge> backtrackComparator(List<MTCompleteVertex> readOrder) {
		// With the cutoff at Integer.MAX_VALUE the row test practically never applies, so ties
		// between edges fall to the source's horizontal position, then its y.
		Comparator<MTCompleteVertex> readOrderComp = readOrderComparator(Integer.MAX_VALUE);
		return (a, b) -> {
			// Each comparison runs a fresh ancestry walk for both edges.
			boolean aBacktracks = isBacktrackToVisited(a, new HashSet<>(), readOrder);
			boolean bBacktracks = isBacktrackToVisited(b, new HashSet<>(), readOrder);
			if (aBacktracks && !bBacktracks)
				return -1;
			if (bBacktracks && !aBacktracks)
				return 1;
			return readOrderComp.compare(a.getFrom(), b.getFrom());
		};
	}
	
	private Point getCenter(MTCompleteVertex vertex) {
		Rectangle b = vertex.getBounds();
		// The cast truncates centre coordinates to int.
		return new Point((int)b.getCenterX(), (int)b.getCenterY());
	}
	
}
