/*
 * Produces the successor state by delegating the move to State.move.
 */
package se.pelrabex.mt.router.def.search;

public class MoveApplyer {

	public State result(State state, Move action) {
		Move move = action;
	 	return state.move(move);
	}
}
