/*
 * Resolves a relation validation error by retyping the edge to a chosen edge type or, when that
 * type is null, by removing the edge. The constructor turns the null test into the inherited
 * remove flag. Both performAction and getDescription branch on that flag, and performAction sets
 * the flag that isCorrectionDone reads.
 */
package se.pelrabex.validator.ui.actions;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.validator.Babel;
import se.pelrabex.validator.errors.RelationValidationError;
import se.pelrabex.validator.errors.ValidationError;

public class RelationErrorAction extends AbstractErrorAction {
	EdgeType edgeType;
	private boolean corrected = false;
	
	/**
	 * @param edgeType null removes the edge
	 */
	public RelationErrorAction(EdgeType edgeType) {
		super(edgeType == null);
		this.edgeType = edgeType;
	}
	
	/**
	 * @see se.pelrabex.validator.ui.actions.ErrorAction#performAction(se.pelrabex.validator.errors.ValidationError)
	 */
	public void performAction(ValidationError error) throws MTAccessException,
	MTRemoteChangeException {
		// Requires a RelationValidationError; any other error type throws ClassCastException.
		MTCompleteEdge edge = ((RelationValidationError) error).getEdge();
		if (remove) {
			// A removed edge is not saved afterwards.
			edge.remove();
		} else {
			edge.setType(edgeType);
			edge.save();
		}
		corrected = true;
	}

	/**
	 * @see se.pelrabex.validator.ui.actions.ErrorAction#isCorrectionDone()
	 */
	public boolean isCorrectionDone() {
		return corrected;
	}

	/**
	 * @see se.pelrabex.validator.ui.actions.AbstractErrorAction#getDescription()
	 */
	@Override
	public String getDescription() {
		if (!remove) {
			// edgeType is non-null on this branch, because remove is false only when a type was
			// passed in.
			return String.format(Babel.getInstance().getString("AbstractErrorAction.changeToX"),
					edgeType.getName());
		} else {
			return super.getDescription();
		}
	}
	
}
