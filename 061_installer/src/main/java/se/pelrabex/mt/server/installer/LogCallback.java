package se.pelrabex.mt.server.installer;

/**
 * Callback for writing logging messages.
 */
public interface LogCallback {
	/**
	 * Writes one message for the user; error also passes the cause.
	 */
	void write(String message);
	void error(String message, Throwable cause);
}
