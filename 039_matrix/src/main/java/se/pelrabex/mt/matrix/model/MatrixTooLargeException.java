/*
 * Signals that columns times rows exceeds the build's cell limit.
 */
package se.pelrabex.mt.matrix.model;

public class MatrixTooLargeException extends Exception {

}
