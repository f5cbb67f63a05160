/*
 * Receives matrix service notifications; every method has an empty default, so implementers
 * override only the events they need.
 */
package se.pelrabex.mt.matrix.service;

import java.util.EventListener;

import se.pelrabex.mt.matrix.storage.Matrix;

public interface MatrixServiceListener extends EventListener {
  default void matrixRemoved(final String uuid) {};

  default void matrixAdded(Matrix m) {};

  default void matrixSaved(String uuid) {};

  default void serviceClosing() {};

  default void serviceRefreshed() {};
}
