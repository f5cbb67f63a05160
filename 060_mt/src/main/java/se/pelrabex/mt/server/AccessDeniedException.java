package se.pelrabex.mt.server;

/**
 * Signals that a user isn't allowed to access an object.
 */
public class AccessDeniedException extends RuntimeException
{
    /**
     * Unchecked, so service methods can throw it without declaring it.
     */
    public AccessDeniedException(String message)
    {
        super(message);
    }
}
