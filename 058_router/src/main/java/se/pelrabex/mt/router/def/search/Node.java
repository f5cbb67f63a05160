/*
 * Search tree node linking a state to its parent, to the move that produced it and to the cost
 * accumulated from the root.
 */
package se.pelrabex.mt.router.def.search;

import java.util.ArrayList;
import java.util.List;

public class Node {
	private State state;
	private Node parent; 
	private Move move; 
	private double pathCost;
	
	public Node(State state) {
		this.state = state;
		this.pathCost = 0.0;
	}

	public Node(State state, Node parent, Move move, double stepCost) {
		this(state);
		this.parent = parent;
		this.move = move;
		// The cost accumulates along the chain: a root at 0 followed by steps of 5 and 12.5 gives
		// 17.5.
		this.pathCost = parent.pathCost + stepCost;
	}

	public State getState() {
		return state;
	}

	public Node getParent() {
		return parent;
	}

	public Move getAction() {
		return move;
	}

	public double getPathCost() {
		return pathCost;
	}

	public boolean isRootNode() {
		return (parent == null);
	}
	
	/**
	 * Walks the parent links and prepends each node, so the list runs root-first. The root carries
	 * no move.
	 */
	public List<Node> getPathFromRoot() {
		List<Node> path = new ArrayList<Node>();
		
		Node current;
		for (current = this; !current.isRootNode(); current = current.getParent()) {
			path.add(0, current);
		}

		path.add(0, current);
		
		return path;
	}
}
