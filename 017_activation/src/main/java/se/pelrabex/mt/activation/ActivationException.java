/*
 * Checked exception that only wraps a message and a cause.
 */
package se.pelrabex.mt.activation;

public class ActivationException extends Exception {

	public ActivationException(String message, Throwable cause) {
		super(message, cause);
	}

}
