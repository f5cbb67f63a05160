/*
 * Declares the service that returns a model's vertices in reading order, limited to the vertices a
 * given filter accepts.
 */
package se.pelrabex.mt.graph;

import java.util.List;
import java.util.function.Predicate;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;

public interface ModelOrderGenerator {

	public List<MTCompleteVertex> generateReadOrder(MTCompleteModel model, Predicate<MTCompleteVertex> vertexFilter);
	
}
