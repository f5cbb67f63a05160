/*
 * Unchecked exception that RevisionService declares for its model and symbol locking.
 */
package se.pelrabex.mt.server;

public class RevisionException extends RuntimeException {
}
