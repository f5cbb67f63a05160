/*
 * Defines the cost charged for one move between two states.
 */
package se.pelrabex.mt.router.def.search;

public interface StepCostFunction {

	public double c(State s1, Move m, State s2);

}
