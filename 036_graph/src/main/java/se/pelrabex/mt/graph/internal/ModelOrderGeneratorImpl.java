/*
 * Implements ModelOrderGenerator by passing the model and filter straight to ReadOrderGenerator,
 * which treats a null filter as accepting every vertex.
 */
package se.pelrabex.mt.graph.internal;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.graph.ModelOrderGenerator;

public class ModelOrderGeneratorImpl implements ModelOrderGenerator {

	private final AtomicReference<MTStore> store = new AtomicReference<>();
	
	/**
	 * Replaces any store set earlier.
	 */
	protected void setStore(MTStore store) {
		this.store.set(store);
	}
	
	@Override
	public List<MTCompleteVertex> generateReadOrder(MTCompleteModel model, Predicate<MTCompleteVertex> vertexFilter) {
		return ReadOrderGenerator.generate(model, vertexFilter);
	}

}
