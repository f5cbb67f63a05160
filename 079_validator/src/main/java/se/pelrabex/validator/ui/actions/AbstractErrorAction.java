package se.pelrabex.validator.ui.actions;

import se.pelrabex.validator.Babel;

/**
 * Base for actions that either change an element or remove it. Subclasses read the protected
 * remove flag in performAction and getDescription.
 */
public abstract class AbstractErrorAction implements ErrorAction {
	/** Remove the element (entity) */
	protected boolean remove;
	
	/**
	 * @param remove remove the element (entity)
	 */
	public AbstractErrorAction(boolean remove) {
		this.remove = remove;
	}
	
	/**
	 * @see se.pelrabex.validator.ui.actions.ErrorAction#getDescription()
	 */
	public String getDescription() {
		return Babel.getInstance().getString("AbstractErrorAction.remove");
	}
	
	@Override
	public String toString() {
		return getDescription();
	}
	
	/**
	 * @see se.pelrabex.validator.ui.actions.ErrorAction#isRemove()
	 */
	public boolean isRemove() {
		return remove;
	}
	
	/**
	 * @see se.pelrabex.validator.ui.actions.ErrorAction#collectCorrectionInfo()
	 */
	public boolean collectCorrectionInfo() {
		// By default no user input is needed, so the action can be applied straight away.
		return true;
	}

	
}
