package se.pelrabex.fop;

import org.apache.fop.apps.FOPException;

/**
 * Wrap a {@link FOPException} into a runtime exception.
 */
public class WrappedFOPException extends RuntimeException {
    /**
     * Keeps the message and stack trace, but the original is not attached as the cause.
     */
    public WrappedFOPException(FOPException ex) {
        super(ex.getMessage());
        setStackTrace(ex.getStackTrace());
    }
}
