package se.pelrabex.mt.publish.custom.engine.steps;

import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.mt.publish.custom.engine.SummaryCache;

/**
 * Step executed with the summary cache and a progress callback; its description is shown as
 * progress text.
 */
public interface PostStep {

    String getDescription();
    
    boolean isIndeterminate();

    /**
     * Run the process. 
     * 
     * @param cache the summary cache
     * @param progress the progress callback
     * @throws Exception if the step fails
     */
    void execute(SummaryCache cache, ProgressCallback progress) throws Exception;
	
	
}
