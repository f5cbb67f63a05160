package se.pelrabex.mt.router.def.search;

/**
 * A* orders nodes by path cost plus this value.
 */
public interface HeuristicFunction {
	/**
	 * Estimates the path distance between the state and the goal.
	 * @param s - the state
	 * @return - estimated distance
	 */
	public double h(State s);
}
