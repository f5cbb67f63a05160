package se.pelrabex.validator.ui.actions;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.validator.errors.ValidationError;

/**
 * One way of handling a validation error. collectCorrectionInfo gathers any input that
 * performAction needs, and a false result means the correction cannot be applied.
 */
public interface ErrorAction {
	/**
	 * Perform the actual action
	 * @param error the validation error
	 * @throws MTAccessException
	 * @throws MTRemoteChangeException
	 */
	public abstract void performAction(ValidationError error) throws MTAccessException, MTRemoteChangeException;

	/**
	 * Check if the correction has been done
	 * @return has been done?
	 */
	public abstract boolean isCorrectionDone();

	/**
	 * Does the action remove an element
	 * @return element is removed?
	 */
	public abstract boolean isRemove();

	/**
	 * Get description of this action
	 * @return description of this action
	 */
	public abstract String getDescription();

	/**
	 * Collect information so that the correction can be applied
	 * @return can the correction be applied?
	 */
	public boolean collectCorrectionInfo();
}
