/*
 * Callbacks that write a complete model, vertices, symbols and documents, plus a finished
 * notification.
 */
package se.pelrabex.mt.publish.custom.engine.steps;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTSymbol;

public interface WriteStep {
	
	public void write(MTCompleteModel model) throws Exception;
	public void write(MTCompleteVertex vertex) throws Exception;
	/**
	 * Symbols are ignored unless an implementation overrides this.
	 */
	public default void write(MTSymbol symbol) throws Exception {}
	public void write(Document document) throws Exception;
	
	public void finished() throws Exception;
}
