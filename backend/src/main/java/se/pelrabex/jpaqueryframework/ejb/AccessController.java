package se.pelrabex.jpaqueryframework.ejb;

/**
 * Tells the query bean who is calling.
 */
public interface AccessController {

    /**
     * True when the caller may read every row, so that no security restriction applies.
     */
    boolean isAdminAccess();

    String getUserId();
}
