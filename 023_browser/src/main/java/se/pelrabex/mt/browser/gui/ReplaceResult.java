package se.pelrabex.mt.browser.gui;

import se.pelrabex.extensions.store.MTRemoteChangeException;

/**
 * Status of the replace operation in the browser.
 */
public class ReplaceResult {
    
    /**
     * The header of the replaced item. The dialog renderer shows a title only for symbol, model
     * and document headers.
     */
    private Object object;
    /**
     * Null means success; isFinishedSuccessfully depends on this field alone.
     */
    private MTRemoteChangeException error = null;
    
    
    /**
     * Get an error associated with the result.
     * @return The error or null if there is no error associated with the
     * result.
     */
    public MTRemoteChangeException getError() {
        return error;
    }

    /**
     * Attach the given error to the result.
     */
    public void setError(MTRemoteChangeException ex) {
        this.error = ex;
    }
    
    /**
     * Check if the replace operation finished successfully meaning no error.
     */
    public boolean isFinishedSuccessfully() {        
        return this.error == null;
    }

    /**
     * Get the object this result refers to.
     */
    public Object getObject() {
        return object;
    }

    /**
     * Set the object this result refers to.
     */
    public void setObject(Object object) {
        this.object = object;
    }    
}
