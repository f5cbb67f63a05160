package se.pelrabex.mt.router.def.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A* tree search keeping no explored set, so a state may be queued and expanded more than once.
 * frontier and metrics are per-instance and reset on each search.
 */
public class AStarSearch {
	private final static String METRIC_QUEUE_SIZE = "queueSize";
	private final static String METRIC_MAX_QUEUE_SIZE = "maxQueueSize";
	private final static String METRIC_PATH_COST = "pathCost";
	private final static String METRIC_NODES_EXPANDED = "nodesExpanded";
	private final Comparator<Node> comparator;
	private final HeuristicFunction hf;

	private PriorityQueue<Node> frontier = null;
	private Metrics metrics = new Metrics();

  public AStarSearch(HeuristicFunction hf) {
    this.hf = hf;
		// Nodes are ordered by f = path cost + heuristic.
		comparator = new Comparator<Node>() {
			@Override
			public int compare(Node n1, Node n2) {
				Double f1 = f(n1);
				Double f2 = f(n2);

				return f1.compareTo(f2);
			}
		};
  }
  
  public List<Move> search(State start, MoveFunction mFunc, MoveApplyer applyer) {
		Problem p = new Problem(start,
								mFunc,
								applyer,
								new StepCostFunction() {

									@Override
									public double c(State state, Move move, State successor) {
										Move creator = state.getCreator();
										if (creator != null && creator.sameDirection(move)) {
											return move.distance()/move.speed();
										} else {
											// changing direction is penalised
											return move.distance()/(move.speed()*(1-0.2*1d));
										}
									}
									
								});
		
		return search(start, p, new PriorityQueue<Node>(10, comparator));
  }
	
	private double f(Node n) {
		return n.getPathCost() + hf.h(n.getState());
	}
  
  /**
	 * function A*-SEARCH(problem) returns a solution, or failure
	 */
	private List<Move> search(State start, Problem problem,
			PriorityQueue<Node> frontier) {
		this.frontier = frontier;

		clearInstrumentation();
		// node <- a node with STATE = problem.INITIAL-STATE,
		// PATH-COST = 0
		Node root = new Node(start);
		// frontier <- a priority queue ordered by PATH-COST, with node
		// as the only element
		frontier.insert(root);
		setQueueSize(frontier.size());
		// The goal is tested when a node is popped, not when it is generated.
		do {
			// if EMPTY?(frontier) then return failure
			if (frontier.isEmpty()) {
				// Failure is an empty list, distinct from the [NO_OP] returned when start is
				// already the goal.
				return failure();
			}

			// node <- POP(frontier) /* chooses the lowest-cost node in
			// frontier */
			Node nodeToExpand = popNodeFromFrontier();
			setQueueSize(frontier.size());
			// if problem.GOAL-TEST(node.STATE) then return SOLUTION(node)
			if (nodeToExpand.getState().isGoal()) {
				setPathCost(nodeToExpand.getPathCost());

				// The path cost metric is recorded only when a goal is found.
				return actionsFromNodes(nodeToExpand.getPathFromRoot());
			}
			// for each action, result in SUCCESSOR-FN(problem, node.STATE)
			// do
			for (Node fn : getResultingNodesToAddToFrontier(nodeToExpand,
					problem)) {
				// s <- a new node
				// s.STATE <- result
				// s.PARENT-NODE <- node
				// s.ACTION <- action
				// s.PATH-COST <- node.PATH-COST +
				// problem.STEP-COST(node.STATE, action, s.STATE)
				Node s = fn;

				// insert s into frontier
				insertNodeIntoFrontier(s);
			}
			setQueueSize(frontier.size());
			// end
		} while (true);
	}

	private void clearInstrumentation() {
		metrics.set(METRIC_NODES_EXPANDED, 0);
		metrics.set(METRIC_QUEUE_SIZE, 0);
		metrics.set(METRIC_MAX_QUEUE_SIZE, 0);
		metrics.set(METRIC_PATH_COST, 0);
	}

	/**
	 * Keeps the current size and the largest size seen since clearInstrumentation.
	 */
	private void setQueueSize(int queueSize) {
		metrics.set(METRIC_QUEUE_SIZE, queueSize);
		int maxQSize = metrics.getInt(METRIC_MAX_QUEUE_SIZE);
		if (queueSize > maxQSize) {
			metrics.set(METRIC_MAX_QUEUE_SIZE, queueSize);
		}
	}

	private Node popNodeFromFrontier() {
		return frontier.pop();
	}

	private void setPathCost(Double pathCost) {
		metrics.set(METRIC_PATH_COST, pathCost.doubleValue());
	}

	private void insertNodeIntoFrontier(Node s) {
		frontier.insert(s);
	}

	private List<Node> getResultingNodesToAddToFrontier(
			Node nodeToExpand, Problem problem) {
		List<Node> result = null;

		// tree search: every node is expanded, no explored set is kept
		result = expandNode(nodeToExpand, problem);

		return result;
	}

	private List<Node> expandNode(Node node, Problem problem) {
		List<Node> childNodes = new ArrayList<Node>();
		
		MoveFunction actionsFunction = problem.getActionGenerator();
		MoveApplyer resultFunction = problem.getResultFunction();
		StepCostFunction stepCostFunction = problem.getStepCostFunction();
		
		for (Move move : actionsFunction.moves(node.getState())) {
			State successorState = resultFunction.result(node.getState(), move);
			double stepCost = stepCostFunction.c(node.getState(), move, successorState);

			childNodes.add(new Node(successorState, node, move, stepCost));
		}
		metrics.set(METRIC_NODES_EXPANDED, metrics.getInt(METRIC_NODES_EXPANDED) + 1);

		return childNodes;
	}
	

	private List<Move> failure() {
		return Collections.emptyList();
	}

	/**
	 * A single-node path means start was the goal; NO_OP marks it so callers can tell it from
	 * failure.
	 */
	private List<Move> actionsFromNodes(List<Node> nodeList) {
		List<Move> actions = new ArrayList<Move>();

		// Start with the root node, so skip it as you have no action for it.
		if (nodeList.size() == 1) {
			actions.add(Move.NO_OP);
		} else {
			for (int i = 1; i < nodeList.size(); i++) {
				Node node = nodeList.get(i);
				actions.add(node.getAction());
			}
		}

		return actions;
	}
}
