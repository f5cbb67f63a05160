/*
 * Declares a step with a description and progress mode that runs with only a progress callback.
 */
package se.pelrabex.mt.publish.custom.engine.steps;

import se.pelrabex.extensions.ui.ProgressCallback;

public interface PreStep {

    String getDescription();
    
    boolean isIndeterminate();

    void execute(ProgressCallback progress) throws Exception;
	
	
}
