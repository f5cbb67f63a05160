/*
 * Lets a content panel answer asynchronously whether it agrees to close.
 */
package se.pelrabex.mt.drawingboard.uistate;

import java.util.concurrent.CompletableFuture;

public interface DisposablePanel {
	
	public CompletableFuture<Boolean> disposePanel();

}
