/*
 * Supplies the moves available from a search state; Map implements it.
 */
package se.pelrabex.mt.router.def.search;

import java.util.Set;

interface MoveFunction {
	Set<Move> moves(State state);
}
