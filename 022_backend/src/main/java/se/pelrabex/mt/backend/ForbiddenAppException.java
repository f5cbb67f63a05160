/*
 * Signals HTTP 403 Forbidden; as an EJB application exception it reaches JAX-RS unwrapped and
 * leaves the transaction committable.
 */
package se.pelrabex.mt.backend;

import jakarta.ejb.ApplicationException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

@ApplicationException(rollback = false)
public class ForbiddenAppException extends WebApplicationException {
    public ForbiddenAppException(String message) {
        super(message, Response.Status.FORBIDDEN);
    }
}
