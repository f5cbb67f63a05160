/*
 * Decides which header entities are kept; prefixes show unless overridden.
 */
package se.pelrabex.mt.matrix.model;

import java.util.Collection;

public interface MatrixFilter {

	boolean test(
		Object entityUident,
		Collection<String> context);

	default boolean isShowPrefix(Object entityUident) {
		return true;
	}

}
